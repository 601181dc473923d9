package fr.m2m.hal.platform.access;

import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

/**
 * The frame locked in the fifos: the first ready cell of each of the desc, data and AD fifos.
 */
public class PantherFrameInfo implements IFrameInfo, IFrame {

	ControlDataDescSaveEx descSave;
	FifoPtr desc;
	FifoPtr data;
	FifoPtr ad;

	public void init(FifoOutDesc fifoOutDesc, AcquisitionEngine engine, PlatformPanther platform) {
		descSave = fifoOutDesc.getDescSave();
	}

	public void setAdressFrame(FifoPtr desc, FifoPtr data, FifoPtr ad) {
		this.desc = desc;
		this.data = data;
		this.ad = ad;
	}

	/** The coder floats that follow the header of shot 0, coder 0 first. */
	@Override
	public double[] getCoderPositions() {
		double[] coders = new double[descSave.getNbCartoByShot()];
		for (int i = 0; i < coders.length; i++) {
			coders[i] = desc.buffer.getFloat(desc.offset + ControlDataDescSaveEx.SHOT_HEADER_SIZE + 4 * i);
		}
		return coders;
	}
}
