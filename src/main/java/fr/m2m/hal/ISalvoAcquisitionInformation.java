/*
 * One salvo's figures: shot count, PRF, pulse width, sampling frequency and gates by id. It also
 * gives durations and average intensities, several both for the current settings and at maximum
 * frequency, with min and max bounds.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.IGate;

/** Acquisition figures of one salvo. */
public interface ISalvoAcquisitionInformation {
	boolean isPhasedArray();

	int getShotCount();

	double getPRFShotMax();

	double getDurationAtMaxFreq();

	double getCurrentDuration();

	double getSamplingFrequency();

	IGate getGate(int gateId);

	double getCurrentAverageIntensity();

	double getPulseWidth();

	double getCurrentPRFShot();

	double getAverageIntensityAtMaxFreq();

	double getCurrentAverageIntensityMin();

	double getCurrentAverageIntensityMax();

	double getAverageIntensityAtMaxFreqMin();

	double getAverageIntensityAtMaxFreqMax();
}
