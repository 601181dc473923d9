package fr.m2m.hal.platform;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.multi2000.deviceextend.PantherDevice;

/**
 * Firmware tools of the ATFM firmware. This firmware needs no tool beyond the common interface.
 */
public class FwATFMTools implements IHALFirmwareTools {

	public FwATFMTools(PantherDevice device) {
	}
}
