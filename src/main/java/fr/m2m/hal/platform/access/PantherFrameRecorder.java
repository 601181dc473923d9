package fr.m2m.hal.platform.access;

import fr.m2m.hal.platform.PantherPlatformFrameService;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes locked frames into a folder as a recorded acquisition (acq_desc.xml, acq_desc.bin,
 * acq_data.bin, acq_ad.bin), laid out as AcquireEntryDataAccess reads it.
 */
public class PantherFrameRecorder {

	private static final String DESC = PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESC_FILE;
	private static final String DATA = PantherPlatformFrameService.PANTHER_ACQFILES_ACQDATA_FILE;
	private static final String AD = PantherPlatformFrameService.PANTHER_ACQFILES_ACQAD_FILE;

	private final File root;

	public PantherFrameRecorder(File root) {
		this.root = root;
	}

	/** Starts fresh files: the fifos' descriptor and three empty binaries. */
	public void create(FifoOutDesc fifoOutDesc) throws IOException {
		Files.writeString(path(PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESCXML_FILE), fifoOutDesc.getDescXml());
		for (String name : new String[] { DESC, DATA, AD }) {
			Files.write(path(name), new byte[0]);
		}
	}

	/**
	 * Appends the locked trigger. The offset at bytes 4-11 of each shot header becomes the place of
	 * the trigger's data block in acq_data.bin.
	 */
	public void append(PantherFrameInfo frame, FifoOutDesc fifoOutDesc) throws IOException {
		ByteBuffer desc = copy(frame.desc, (int) fifoOutDesc.controleDescSize);
		long dataPosition = Files.size(path(DATA));
		int block = 0;
		for (int shot = 0; shot < frame.descSave.getShotDescSavesLength(); shot++) {
			desc.putLong(block + 4, dataPosition);
			block += frame.descSave.getBinDescShotSize(shot);
		}
		append(DATA, copy(frame.data, (int) fifoOutDesc.computeControleDataSize()));
		append(AD, copy(frame.ad, fifoOutDesc.controleADSize));
		// the desc record last: a trigger counts once its record is there
		append(DESC, desc);
	}

	private static ByteBuffer copy(FifoPtr cell, int size) {
		ByteBuffer bytes = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
		bytes.put(0, cell.buffer, cell.offset, size);
		return bytes;
	}

	private void append(String name, ByteBuffer bytes) throws IOException {
		try (FileChannel channel = FileChannel.open(path(name), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			while (bytes.hasRemaining()) {
				channel.write(bytes);
			}
		}
	}

	private Path path(String name) {
		return root.toPath().resolve(name);
	}
}
