package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.CaptureDataProvider;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.platform.access.PantherFrameInfo;
import fr.m2m.hal.platform.access.PantherFrameRecorder;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;

import java.io.IOException;
import java.util.TreeSet;

/**
 * Runs one acquisition of the platform's device: the device's engine fills the fifos and a
 * CaptureDataProvider lends their cells as frames. In a recording, writes the lossless frames
 * marked to be recorded into the tmp root.
 */
public class AcquireEngineMediator {

	private final PlatformPanther platform;
	// The engine of the last start, kept after stop: its descriptor describes what was recorded.
	private volatile AcquisitionEngine engine;
	// Never null, so frame queries before the first start find no readable cell.
	private volatile CaptureDataProvider dataProvider;
	// The mode of the running acquisition, null when stopped (so a stopped platform is not recording).
	private volatile EAcquisitionMode modeCourCapture;
	private volatile boolean paused;
	// Lossless frame ids marked to write: the recording writes these frames to the tmp root.
	private final TreeSet<Integer> framesToWrite = new TreeSet<>();
	// The acquisition whose frames the tmp root's files hold.
	private volatile AcquisitionEngine recorded;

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
		// Ends what is left of the last run (its provider, when its engine stopped on its own).
		stop();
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

	/** Layout of the recorded triggers, else of the last acquisition's (null before any start). */
	public ControlDataDescSaveEx getDescSave() {
		AcquisitionEngine current = recorded != null ? recorded : engine;
		return current == null ? null : current.getFifoOutDesc().getDescSave();
	}

	/**
	 * The lossless frame id is to be recorded. It is still locked here: in a recording it is
	 * written now to the tmp root (once, however often it is marked).
	 */
	public void markFrameToWrite(int id) {
		if (framesToWrite.add(id)) {
			record(true);
		}
	}

	/** The lossless frame id is not to be recorded: it is trashed, nothing is written. */
	public void markFrameToTrash(int id) {
		framesToWrite.remove(id);
		record(false);
	}

	/**
	 * Only in RECORDING or RECORDING_SNAPSHOT. The first lossless frame of an acquisition, written
	 * or trashed (the moment acquisitionFileExists() turns true), starts fresh tmp files, so a
	 * recording never adds to an earlier one's.
	 */
	private void record(boolean write) {
		AcquisitionEngine current = engine;
		if (!platform.isRecording() || current == null) {
			return;
		}
		try {
			PantherFrameRecorder recorder = new PantherFrameRecorder(platform.getTmpRootFile());
			if (recorded != current) {
				recorder.create(current.getFifoOutDesc());
				recorded = current;
			}
			if (write) {
				recorder.append((PantherFrameInfo) dataProvider.getFrame(), current.getFifoOutDesc());
			}
		} catch (IOException e) {
			throw new HALException(e);
		}
	}
}
