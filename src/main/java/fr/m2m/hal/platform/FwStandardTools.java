package fr.m2m.hal.platform;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.multi2000.deviceextend.PantherDevice;

/**
 * Firmware tools of the standard (conventional and phased array) firmware. This firmware needs no
 * tool beyond the common interface.
 */
public class FwStandardTools implements IHALFirmwareTools {

	public FwStandardTools(PantherDevice device) {
	}
}
