/*
 * Calibration tables are addressed by Type, emission or reception, and by an index.
 * setCalibrationTable also takes a store flag and lnaThreshold. The calibration date is kept apart
 * from the tables.
 */
package fr.m2m.hal.calibration;

import java.util.Date;

public interface ICalibrationManager {
	enum Type {
		EMISSION,
		RECEPTION
	}

	boolean canBeCalibrated(Type type);

	boolean hasCalibration(Type type, int idx);

	boolean resetCalibration(Type type, int idx);

	int getCalibrationTableCount(Type type);

	ICalibrationData getCalibrationTable(Type type, int idx);

	boolean reloadCalibration(Type type, int idx);

	boolean setCalibrationTable(Type type, int idx, ICalibrationData calibration, boolean store, double lnaThreshold);

	boolean isCalibrated();

	Date getCalibrationDate();

	boolean resetCalibrationDate();

	boolean setCalibrationDate();
}
