package fr.m2m.hal;

/** Acquisition figures computed for a settings set. */
public interface IAcquisitionInformation {
	int getFrameSize();

	int getSalvoCount();

	ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx);

	double getMechanicalSpeedMax();

	double getCurrentTimerFrequency();

	double getDurationAtMaxFreq();

	double getCurrentDuration();
}
