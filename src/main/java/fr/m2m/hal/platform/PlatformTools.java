package fr.m2m.hal.platform;

import fr.multi2000.deviceextend.PantherDevice;

/**
 * Platform tools of a Panther device, handed out by the TFM firmware tools.
 */
public class PlatformTools implements IPlatformTools {

	public PlatformTools(PantherDevice device) {
	}
}
