/*
 * Computes acquisition figures from full settings data and returns the AcquiInfo acquisition
 * model.
 */
package fr.m2m.hal;

import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

public interface ISettingsGeneratorPanther {
	IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsData);

	AcquiInfo getAcquiInfo();
}
