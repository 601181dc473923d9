/*
 * Full settings made of a single PRF, the emission and reception transducer settings, and two
 * rectangular zones, material and water. Each zone gives its sizes along X and Z and its raw grid
 * steps, which together fix how many raw grid points each zone spans.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

public interface IFullSettingsDataATFM extends IFullSettingsData {
	/** A rectangular zone and its raw grid steps. */
	interface IZone {
		double getSizeX();

		double getSizeZ();

		double getRawStepX();

		double getRawStepZ();
	}

	double getPRF();

	ITransducerEmission getTransducerEmission();

	ITransducerReception getTransducerReception();

	IZone getMaterialZone();

	IZone getWaterZone();
}
