/*
 * Read-only figures of the standard firmware: version, timestamp and frame version, and salvo,
 * time-slot and gate limits. It also gives the digitization window and gate capacities. For the
 * conventional and phased-array paths it gives emission offsets, gain offsets, amplitude bounds
 * and gain ranges.
 */
package fr.m2m.hal.fw.properties;

/** Properties of the standard firmware. */
public interface IGekkoGenericFwStandardProperties extends IHALFirmwareProperties {
	/**
	 * These seven getters, down to the window capacities, are repeated with the same names in
	 * IGenericFwATFMProperties.
	 */
	int getFwVersion();

	int getFwTimestamp();

	int getFrameVersion();

	int getCountOfSalvoMax();

	int getCountOfTimeSlotMax();

	int getDigitWindowMinCapacity();

	/**
	 * This window maximum takes no frequency, unlike the TFM firmware's per-frequency getter.
	 */
	int getDigitWindowMaxCapacity();

	int getSignalGateMinCapacity();

	int getSignalGateMaxCapacity();

	int getSignalGateCountMax();

	int getPeakGateCountMax();

	double getConvPipeDelay();

	double getConvOffsetEmission_A();

	double getConvOffsetEmission_B();

	double getConvGainAnaOffset();

	double getConvGainNum1Offset();

	double getConvAmplitudeMinValue();

	double getConvAmplitudeMaxValue();

	double getConvAmplitudeRefValue();

	double getPAOffsetEmission_A();

	double getPAOffsetEmission_B();

	double getPAGainAnaOffset();

	double getPAGainNum1Offset();

	double getPASumAmplitudeMinValue();

	double getPASumAmplitudeMaxValue();

	double getPASumAmplitudeRefValue();

	double getPAElemAmplitudeMinValue();

	double getPAElemAmplitudeMaxValue();

	double getPAElemAmplitudeRefValue();

	/**
	 * Calibration bounds are given apart from each analog gain's general min, max and resolution.
	 */
	double getAnalogGainPAMaxForCalibration();

	double getAnalogGainPAMinForCalibration();

	double getAnalogGainPAMax();

	double getAnalogGainPAMin();

	double getAnalogGainPAResolution();

	double getAnalogGainConvMaxForCalibration();

	double getAnalogGainConvMinForCalibration();

	double getAnalogGainConvMax();

	double getAnalogGainConvMin();

	double getAnalogGainConvResolution();

	double getNumericGainAjustementMax();

	double getNumericGainAjustementMin();

	double getNumericGainAjustementResolution();

	double getNumericGainMax();

	double getNumericGainMin();

	double getNumericGainResolution();

	/**
	 * These last ten getters match, name for name, the analog-gain getters of
	 * IGekkoFwTFMProperties.
	 */
	boolean useAnalogicGainRSBImprovement();

	double getAnalogicGainPAOffset1();

	double getAnalogicGainPAOffset2();

	double getAnalogicGainPAThreshold1();

	boolean useAnalogicGainPERSBImprovement();

	double getAnalogicGainPE_High_Offset();

	int getAnalogicGainPE_High_Sensitivity();

	double getAnalogicGainPE_Low_Offset();

	int getAnalogicGainPE_Low_Sensitivity();

	double getAnalogicGainPEThreshold();
}
