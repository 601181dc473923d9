package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.platform.CaptureDataProvider;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;

import java.util.TreeSet;

/**
 * Runs one acquisition of the platform's device: the device's engine fills the fifos and a
 * CaptureDataProvider lends their cells as frames. Also keeps which lossless frames are to be
 * recorded.
 */
public class AcquireEngineMediator {

	private final PlatformPanther platform;
	// The engine of the last start, kept after stop: its descriptor describes what was recorded.
	private volatile AcquisitionEngine engine;
	// Never null, so frame queries before the first start find no readable cell.
	private CaptureDataProvider dataProvider;
	// The mode of the running acquisition, null when stopped (so a stopped platform is not recording).
	private EAcquisitionMode modeCourCapture;
	private boolean paused;
	// Lossless frame ids marked to write: the recording writes these frames to the tmp root.
	private final TreeSet<Integer> framesToWrite = new TreeSet<>();

	public AcquireEngineMediator(PlatformPanther platform) {
		this.platform = platform;
		dataProvider = newProvider();
	}

	private CaptureDataProvider newProvider() {
		CaptureDataProvider provider = new CaptureDataProvider();
		provider.setPlatform(platform);
		return provider;
	}

	public synchronized void start(EAcquisitionMode mode) {
		// The mode is set first: the provider reads it from the platform when it starts.
		modeCourCapture = mode;
		paused = false;
		framesToWrite.clear();
		engine = new AcquisitionEngine(platform.getDevice());
		dataProvider = newProvider();
		dataProvider.setEngine(engine);
		// Registers the provider as a consumer of the engine's fifos before any cell is produced.
		dataProvider.setFifoDesc(engine.getFifoOutDesc());
		dataProvider.start();
		engine.start();
	}

	public synchronized void stop() {
		if (engine == null) {
			return;
		}
		engine.stop();
		dataProvider.stopThread();
		modeCourCapture = null;
		paused = false;
	}

	public boolean isStarted() {
		AcquisitionEngine current = engine;
		return current != null && current.isStarted();
	}

	public EAcquisitionMode getModeCourCapture() {
		return modeCourCapture;
	}

	public void pause() {
		dataProvider.pause();
		paused = true;
	}

	public void reprise() {
		dataProvider.resume();
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public CaptureDataProvider getDataProvider() {
		return dataProvider;
	}

	/** The layout of the last acquisition's triggers (null before the first start). */
	public ControlDataDescSaveEx getDescSave() {
		AcquisitionEngine current = engine;
		return current == null ? null : current.getFifoOutDesc().getDescSave();
	}

	/**
	 * The lossless frame id is to be recorded. It is still locked here, so this is where the
	 * recording step will copy it into the tmp root (acq_desc.bin, acq_data.bin, acq_ad.bin).
	 */
	public void markFrameToWrite(int id) {
		framesToWrite.add(id);
	}

	/** The lossless frame id is not to be recorded. */
	public void markFrameToTrash(int id) {
		framesToWrite.remove(id);
	}
}
