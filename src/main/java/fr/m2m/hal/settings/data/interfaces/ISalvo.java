/*
 * Adds gates and a signal type to the common salvo contract.
 */
package fr.m2m.hal.settings.data.interfaces;

import java.util.List;

/** A phased-array salvo. */
public interface ISalvo extends ISalvoBase {
	List<IGate> getGates();

	ESignalType getSignalType();
}
