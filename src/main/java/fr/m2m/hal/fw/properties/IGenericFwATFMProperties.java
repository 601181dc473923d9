/*
 * Beyond the version and capacity getters it shares with the standard firmware, it adds ATFM
 * amplitude bounds, sample and TOF counts, an interpolation flag and one analog gain maximum.
 */
package fr.m2m.hal.fw.properties;

/** Properties of the ATFM firmware. */
public interface IGenericFwATFMProperties extends IHALFirmwareProperties {
	int getFwVersion();

	int getFwTimestamp();

	int getFrameVersion();

	int getCountOfSalvoMax();

	int getCountOfTimeSlotMax();

	int getDigitWindowMinCapacity();

	int getDigitWindowMaxCapacity();

	double getATFMAmplitudeMinValue();

	double getATFMAmplitudeMaxValue();

	double getATFMAmplitudeRefValue();

	int getATFMSampleCountMax();

	boolean interpoleTFM();

	int getATFMTofCountRef();

	double getAnalogGainMax();
}
