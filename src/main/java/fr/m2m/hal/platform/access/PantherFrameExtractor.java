package fr.m2m.hal.platform.access;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.m2kapi.acqaccessorextend.DataSave;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

/**
 * Reads peaks and A-scans of the locked frame, laid out as the fifo descriptor says. The
 * descriptor numbers shots across the whole trigger: the device records one salvo, salvo 0.
 */
public class PantherFrameExtractor implements IFrameExtractor {

	private static final int PEAK_SIZE = 4;

	private PantherFrameInfo frameInfo;

	public void init(PantherFrameInfo frameInfo, PlatformPanther platform, FifoOutDesc fifoOutDesc) {
		this.frameInfo = frameInfo;
	}

	/** Peaks follow each other by shot then gate in the AD cell, 4 bytes (amplitude, time) each. */
	@Override
	public byte[] getPeak(int salvoId, int shotIndex, int gateId) {
		ControlDataDescSaveEx descSave = frameInfo.descSave;
		int offset = 0;
		for (int shot = 0; shot < shotIndex; shot++) {
			DataSave adSave = descSave.getShotDescSaves(shot).getADSave();
			if (adSave != null) {
				// two 2-byte AD scalars per peak
				offset += 2 * adSave.getDataDescSavesLength();
			}
		}
		return read(frameInfo.ad, offset + gateId * PEAK_SIZE, PEAK_SIZE);
	}

	/**
	 * The gateId-th A-scan item of the shot. The data cell holds the items of the desc record back
	 * to back, so its offset is the sum of the item sizes the desc record gives before it.
	 */
	@Override
	public byte[] getAscan(int salvoId, int shotIndex, int gateId) {
		ControlDataDescSaveEx descSave = frameInfo.descSave;
		int item = descSave.getBinDescIndex(shotIndex, ControlDataDescSaveEx.ASCAN_KIND, gateId);
		int offset = 0;
		int block = frameInfo.desc.offset;
		for (int shot = 0; shot < shotIndex; shot++) {
			offset += sumSizes(block, descSave.getShotDescSaves(shot).getDataSave().getDataDescSavesLength());
			block += descSave.getBinDescShotSize(shot);
		}
		offset += sumSizes(block, item);
		// the item's own size is the only one summed from 4 * item bytes further on
		return read(frameInfo.data, offset, sumSizes(block + 4 * item, 1));
	}

	/** Sum of the first count item sizes of the shot block starting at blockStart in the desc cell. */
	private int sumSizes(int blockStart, int count) {
		int sizes = blockStart + ControlDataDescSaveEx.SHOT_HEADER_SIZE + 4 * frameInfo.descSave.getNbCartoByShot();
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += frameInfo.desc.buffer.getInt(sizes + 4 * i);
		}
		return sum;
	}

	private static byte[] read(FifoPtr cell, int offset, int size) {
		byte[] bytes = new byte[size];
		cell.buffer.get(cell.offset + offset, bytes);
		return bytes;
	}
}
