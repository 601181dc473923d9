/*
 * Reports ATFM acquisition figures: the frame size from the ATFM settings, one salvo, and one shot
 * per active reception channel.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.multi2000.deviceextend.PantherDevice;

/**
 * Settings generator of the ATFM firmware: one salvo of one shot per active reception channel.
 */
public class SettingsGeneratorATFM extends SettingsGeneratorStandard {

	/**
	 * Device and platform go to the standard generator's protected fields.
	 */
	public SettingsGeneratorATFM(PantherDevice device, PlatformPanther platform) {
		super(device, platform);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData settings) {
		// Settings that are not ATFM settings throw ClassCastException here.
		IFullSettingsDataATFM atfm = (IFullSettingsDataATFM) settings;
		// E.g. 64 active channels give 1 salvo of 64 shots.
		return new AcquisitionInformation(device, settings, AcquisitionInformation.getAcquisitionFrameSize(atfm), 1,
				atfm.getTransducerReception().getActiveChannels().size());
	}
}
