/*
 * Type returned by ITimeslot.getTCGCurve; it declares no members.
 */
package fr.m2m.hal.settings.data.interfaces;

public interface ITCGCurve {
}
