/*
 * Calibration table exchanged through ICalibrationManager's get and set calls.
 */
package fr.m2m.hal.calibration;

public interface ICalibrationData {
}
