/*
 * Base of the full settings types; each kind of settings supplies its trigger.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.ITrigger;

public interface IFullSettingsData {
	ITrigger getTrigger();
}
