/*
 * Full settings given as an ordered list of salvoes, beside the inherited trigger.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.ISalvoBase;

import java.util.List;

public interface IFullSettingsDataGeneric extends IFullSettingsData {
	List<ISalvoBase> getSalvoes();
}
