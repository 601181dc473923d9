/*
 * Read-only figures of the TFM firmware: TOF, sample and channel count limits, and gate counts and
 * capacities. For the TFM, phased-array elementary and summed, and conventional paths it gives
 * emission offsets, gain offsets and amplitude bounds. It also gives gain ranges with their
 * resolutions.
 */
package fr.m2m.hal.fw.properties;

import java.util.List;

/** Properties of the TFM firmware. */
public interface IGekkoFwTFMProperties extends IHALFirmwareProperties {
	/**
	 * Unlike the standard firmware's fixed getDigitWindowMaxCapacity, this capacity is asked for
	 * one frequency given in Hz.
	 */
	int getDigitWindowMaxCapacityFromNumFreqInHz(int numFreqInHz);

	double getPAOffsetEmission_A();

	double getPAOffsetEmission_B();

	double getPAGainAnaOffset();

	double getPAGainNum1Offset();

	double getTFMGainAnaOffset();

	double getTFMGainNum1Offset();

	/**
	 * Amplitudes come as min, max and reference triples, here and for PAElem, PASum and Conv.
	 */
	double getTFMAmplitudeMinValue();

	double getTFMAmplitudeMaxValue();

	double getTFMAmplitudeRefValue();

	List<Double> getTFMResolutionFactorList();

	int getTFMTofCountRef();

	int getTFMTofCountMax();

	int getTFMSampleCountMax();

	double getPAElemAmplitudeMinValue();

	double getPAElemAmplitudeMaxValue();

	double getPAElemAmplitudeRefValue();

	double getPASumAmplitudeMinValue();

	double getPASumAmplitudeMaxValue();

	double getPASumAmplitudeRefValue();

	/**
	 * The data scale factor has a maximum and a separate value for 0 dB.
	 */
	int getTFMDataScaleFactorMaxValue();

	int getTFMDataScaleFactor0dBValue();

	int getTFMTofFwCountMax();

	int getFMCMaxChannelCount();

	double getConvPipeDelay();

	double getConvOffsetEmission_A();

	double getConvOffsetEmission_B();

	double getConvAmplitudeMinValue();

	double getConvAmplitudeMaxValue();

	double getConvAmplitudeRefValue();

	int getSignalGateCountMax();

	int getPeakGateCountMax();

	int getSignalGateMinCapacity();

	int getSignalGateMaxCapacity();

	double getNumericGainAjustementMax();

	double getNumericGainAjustementMin();

	double getNumericGainAjustementResolution();

	double getNumericGainMax();

	double getNumericGainMin();

	double getNumericGainResolution();

	/**
	 * Each use flag sits next to the offsets, thresholds and sensitivities carrying the same name.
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

	/**
	 * Analog gains give a min, a max and a resolution, plus separate min and max bounds for
	 * calibration.
	 */
	double getAnalogGainConvMax();

	double getAnalogGainConvMaxForCalibration();

	double getAnalogGainConvMinForCalibration();

	double getAnalogGainConvMin();

	double getAnalogGainConvResolution();

	double getAnalogGainPAMax();

	double getAnalogGainPAMaxForCalibration();

	double getAnalogGainPAMinForCalibration();

	double getAnalogGainPAMin();

	double getAnalogGainPAResolution();
}
