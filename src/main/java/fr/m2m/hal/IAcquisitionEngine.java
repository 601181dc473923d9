/*
 * Engine contract extended by IPlatformAcquisitionEngine: mode-based start, single triggers,
 * status checks and external events.
 */
package fr.m2m.hal;

/** Runs the acquisition: start, pause, resume, stop. */
public interface IAcquisitionEngine {
	/**
	 * NoEvent is the only event value.
	 */
	enum EAcquisitionEvent {
		NoEvent
	}

	boolean start(EAcquisitionMode mode);

	boolean isStarted();

	boolean isRecording();

	EAcquisitionMode getCurrentMode();

	void pause();

	boolean isPaused();

	void resume();

	void stop();

	boolean doOneTrigger();

	EAcquisitionStatus checkAcquisitionStatus();

	void enableExternalAcquisitionEvents(boolean enable);

	EAcquisitionEvent getExternalAcquisitionEvent();
}
