package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo.Porte;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo.Rafale;
import fr.m2m.resources.FolderImpactDataEntry;
import fr.m2m.resources.IEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reader's rules, on acquisition files written by hand. */
class RecordingReaderRulesTest {
	@TempDir
	Path dir;
	AcquireEntryDataAccess access;

	/** A shot: its AD scalar count, then (kind, size) of each data item. */
	static String shot(int adScalars, int... items) {
		StringBuilder s = new StringBuilder("<shotDescSaves><dataSave>");
		for (int i = 0; i < items.length; i += 2) {
			s.append("<dataDescSaves type='" + items[i] + "' isArray='true' nbValue='" + items[i + 1] + "'/>");
		}
		s.append("</dataSave>");
		if (adScalars > 0) {
			s.append("<ADSave>" + "<dataDescSaves type='1' isArray='false' nbValue='1'/>".repeat(adScalars) + "</ADSave>");
		}
		return s + "</shotDescSaves>";
	}

	IFrameAccess open(int codersInFrame, int carto, String shots, ByteBuffer desc, byte[] data, byte[] ad, Rafale rafale) throws IOException {
		FolderImpactDataEntry entry = new FolderImpactDataEntry(dir);
		write(entry.getAcqDescXmlEntry(), ("<desc class='fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx' nbCodersInFrame='"
				+ codersInFrame + "' nbCartoByShot='" + carto + "'>" + shots + "</desc>").getBytes());
		write(entry.getAcqDescEntry(), desc.array());
		write(entry.getAcqDataEntry(), data);
		write(entry.getAcqAdEntry(), ad);
		access = new AcquireEntryDataAccess();
		access.open(entry);
		AcquiInfo info = new AcquiInfo(rafale);
		access.initUsData(info.getRafales());
		return new AcquireFrameAccess(access, info);
	}

	static void write(IEntry entry, byte[] bytes) throws IOException {
		try (OutputStream os = entry.write()) {
			os.write(bytes);
		}
	}

	static ByteBuffer header(ByteBuffer desc, int trigger, long dataOffset, int shot) {
		return desc.putInt(trigger).putLong(dataOffset).putInt(shot).putInt(0);
	}

	/**
	 * Three triggers of two shots, two gates per shot (A-scans of 3, 5 then 2, 4 bytes, two peaks
	 * per shot), coders in the desc record, data blocks stored in reverse order, plus a partial
	 * fourth desc record.
	 */
	@Test
	void triggersOffsetsPeaksAndCodersInDesc() throws IOException {
		int[][] sizes = { { 3, 5 }, { 2, 4 } };
		ByteBuffer desc = ByteBuffer.allocate(3 * 72 + 10).order(ByteOrder.nativeOrder());
		byte[] data = new byte[3 * 14];
		byte[] ad = new byte[3 * 16];
		for (int t = 0; t < 3; t++) {
			for (int shot = 0; shot < 2; shot++) {
				header(desc, t, (2 - t) * 14, shot).putFloat(1.5f * (t + 1)).putFloat(-2f * (t + 1));
				desc.putInt(sizes[shot][0]).putInt(sizes[shot][1]);
			}
			for (int i = 0; i < 14; i++) {
				data[(2 - t) * 14 + i] = (byte) (16 * t + i);
			}
			for (int i = 0; i < 16; i++) {
				ad[16 * t + i] = (byte) (16 * t + i);
			}
		}
		Porte gate = new Porte(true, false, true, false, false);
		IFrameAccess frames = open(-1, 2, shot(4, 5, 3, 5, 5) + shot(4, 5, 2, 5, 4), desc, data, ad, new Rafale(1, 2, gate, gate));

		assertEquals(3, frames.getFrameCount());
		for (int t = 0; t < 3; t++) {
			int b = 16 * t;
			assertArrayEquals(new double[] { 1.5 * (t + 1), -2.0 * (t + 1) }, frames.getCoderPositions(t));
			assertArrayEquals(new byte[] { (byte) b, (byte) (b + 1), (byte) (b + 2) }, frames.getAscan(t, 0, 0, 0));
			// offsets run across the shots: shot 1 gate 1 starts after 3 + 5 + 2 bytes
			assertArrayEquals(new byte[] { (byte) (b + 10), (byte) (b + 11), (byte) (b + 12), (byte) (b + 13) }, frames.getAscan(t, 0, 1, 1));
			// AD by shot then gate: shot 1 gate 0 is the third peak
			assertArrayEquals(new byte[] { (byte) (b + 8), (byte) (b + 9), (byte) (b + 10), (byte) (b + 11) }, frames.getPeak(t, 0, 1, 0));
			// from the address of its first shot, the peaks of gate 1 are gathered across shots
			ByteBuffer both = AcquireEntryDataAccess.allocateBufferNative(8);
			access.readAD(t, both, access.getPeakGateDataAddress(0, 0, 1), 8);
			for (int i = 0; i < 8; i++) {
				assertEquals((byte) (b + (i < 4 ? 4 : 8) + i), both.get(i));
			}
		}
	}

	/** Coders in the data block: the time coder item then the coder item, after an A-scan. */
	@Test
	void codersInData() throws IOException {
		ByteBuffer desc = ByteBuffer.allocate(2 * 32).order(ByteOrder.nativeOrder());
		ByteBuffer data = ByteBuffer.allocate(2 * 16).order(ByteOrder.nativeOrder());
		for (int t = 0; t < 2; t++) {
			header(desc, t, 16 * t, 0).putInt(4).putInt(4).putInt(8);
			data.putInt(-1).putFloat(10f * t).putFloat(t + 0.25f).putFloat(-t);
		}
		IFrameAccess frames = open(2, 0, shot(0, 5, 4, 2, 4, 3, 8), desc, data.array(), new byte[0],
				new Rafale(1, 1, new Porte(false, false, true, false, false)));

		assertEquals(2, frames.getFrameCount());
		assertArrayEquals(new double[] { 10, 1.25, -1 }, frames.getCoderPositions(1));
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, frames.getAscan(1, 0, 0, 0));
	}
}
