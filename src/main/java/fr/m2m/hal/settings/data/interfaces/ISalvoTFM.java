/*
 * Adds pixel counts and an FMC flag to the common salvo contract.
 */
package fr.m2m.hal.settings.data.interfaces;

public interface ISalvoTFM extends ISalvoBase {
	int getPixelXCount();

	int getPixelYCount();

	boolean isFMCEnabled();
}
