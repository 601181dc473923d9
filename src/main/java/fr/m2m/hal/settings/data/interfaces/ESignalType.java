/*
 * Signal kinds, one of which ISalvo.getSignalType returns.
 */
package fr.m2m.hal.settings.data.interfaces;

public enum ESignalType {
	RF,
	ENVELOPE
}
