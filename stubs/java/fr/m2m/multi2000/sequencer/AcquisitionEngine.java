// Stand-in for the device driver library: the emulated device acquiring, one trigger per free fifo cell while started.
package fr.m2m.multi2000.sequencer;

import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.panther.PantherCoder;

import java.nio.ByteBuffer;

/**
 * Each trigger is one salvo of S shots, one gate per shot: per shot, a desc block (20-byte header
 * whose bytes 4-11 hold the trigger's offset in the data stream, the coder floats, the size of the
 * shot's one A-scan), an A-scan of the set-up's digitisation length (one byte per sample) and a
 * peak (amplitude and time, two shorts).
 */
public class AcquisitionEngine {
	private static final int NB_CELLS = 64;
	private static final int DEFAULT_SHOTS = 2;
	private static final String M2K = "fr.m2m.m2kapi.";

	private final PantherDevice device;
	private final int nbShots;
	private final int nbSamples;
	private final int nbCoders;
	private final FifoOutDesc fifoOutDesc;
	private volatile boolean started;
	private Thread thread;

	public AcquisitionEngine(PantherDevice device) {
		this.device = device;
		int[] shots = device.getNumTirPlage(0);
		nbShots = shots != null && shots.length > 0 ? shots.length : DEFAULT_SHOTS;
		nbSamples = (int) device.getLongueurNumerisation(0);
		nbCoders = device.getCodersTempsMeca().length;
		String shot = "  <shotDescSaves class=\"" + M2K + "acqaccessorextend.ShotDescSave\">\n"
				+ "    <dataSave class=\"" + M2K + "acqaccessorextend.DataSave\">\n"
				+ "      <dataDescSaves class=\"" + M2K + "acqaccessor.DataDescSave\" type=\"" + ControlDataDescSaveEx.ASCAN_KIND + "\" isArray=\"true\" nbValue=\"" + nbSamples + "\"/>\n"
				+ "    </dataSave>\n"
				+ "    <ADSave class=\"" + M2K + "acqaccessorextend.DataSave\">\n"
				+ ("      <dataDescSaves class=\"" + M2K + "acqaccessor.DataDescSave\" type=\"1\" isArray=\"false\" nbValue=\"1\"/>\n").repeat(2)
				+ "    </ADSave>\n"
				+ "  </shotDescSaves>\n";
		String xml = "<desc class=\"" + M2K + "acqaccessorextend.ControlDataDescSaveEx\" nbCodersInFrame=\"-1\" nbCartoByShot=\"" + nbCoders + "\">\n"
				+ shot.repeat(nbShots) + "</desc>\n";
		fifoOutDesc = new FifoOutDesc(nbShots * (ControlDataDescSaveEx.SHOT_HEADER_SIZE + 4 * nbCoders + 4), nbShots * nbSamples, nbShots * 4, NB_CELLS, xml);
		device.setEngine(this);
	}

	public FifoOutDesc getFifoOutDesc() {
		return fifoOutDesc;
	}

	public boolean isStarted() {
		return started;
	}

	public synchronized void start() {
		if(started)
			return;
		started = true;
		thread = new Thread(this::run, "AcquisitionEngine");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		started = false;
		Thread t = thread;
		if(t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void run() {
		long period = Math.max(1, Math.round(device.getDureeTriggerMicroSec() / 1000));
		long trigger = 0;
		long last = System.nanoTime();
		while(started) {
			ByteBuffer desc = fifoOutDesc.fifoDesc.getWritableCell();
			ByteBuffer data = fifoOutDesc.fifoData.getWritableCell();
			ByteBuffer ad = fifoOutDesc.fifoAD.getWritableCell();
			if(desc != null && data != null && ad != null) {
				long now = System.nanoTime();
				((PantherCoder) device.getCodersTempsMeca()[0]).addValueFw((now - last) * 1e-9);	// time stamp, in s
				last = now;
				writeTrigger(trigger++, desc, data, ad);
				// data and AD first: a ready desc cell means the whole trigger is there
				fifoOutDesc.fifoData.cellWritten();
				fifoOutDesc.fifoAD.cellWritten();
				fifoOutDesc.fifoDesc.cellWritten();
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void writeTrigger(long trigger, ByteBuffer desc, ByteBuffer data, ByteBuffer ad) {
		float[] coders = new float[nbCoders];
		for(int i = 0; i < nbCoders; i++) {
			Coder coder = device.getCodersTempsMeca()[i];
			coders[i] = (float) (coder.getCurrentValue() * coder.getCoeff());
		}
		for(int shot = 0; shot < nbShots; shot++) {
			desc.putInt((int) trigger).putLong(trigger * fifoOutDesc.computeControleDataSize()).putInt(shot).putInt(0);
			for(float coder : coders)
				desc.putFloat(coder);
			desc.putInt(nbSamples);
			// an echo whose depth moves with the trigger: a 16-sample period under a gaussian envelope
			double centre = (nbSamples / 4 + 8 * shot + trigger) % Math.max(1, nbSamples);
			int peak = 0;
			int peakTime = 0;
			for(int j = 0; j < nbSamples; j++) {
				double d = (j - centre) / 8;
				byte sample = (byte) Math.round(100 * Math.exp(-d * d) * Math.cos(2 * Math.PI * (j - centre) / 16));
				data.put(sample);
				if(Math.abs(sample) > peak) {
					peak = Math.abs(sample);
					peakTime = j;
				}
			}
			ad.putShort((short) peak).putShort((short) peakTime);
		}
	}
}
