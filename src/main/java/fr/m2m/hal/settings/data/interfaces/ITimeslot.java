/*
 * Timeslot that also exposes a TCG curve.
 */
package fr.m2m.hal.settings.data.interfaces;

public interface ITimeslot extends ITimeslotBase {
	ITCGCurve getTCGCurve();
}
