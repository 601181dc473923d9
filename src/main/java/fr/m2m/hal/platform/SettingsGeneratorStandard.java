package fr.m2m.hal.platform;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo.Porte;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo.Rafale;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.m2kapi.acqaccessorextend.DataSave;
import fr.multi2000.deviceextend.PantherDevice;

/**
 * Settings generator of the generic firmwares (standard, TFM): acquisition figures of generic
 * settings, and the description of what the device records.
 */
public class SettingsGeneratorStandard implements ISettingsGeneratorPanther {

	protected final PantherDevice device;
	protected final PlatformPanther platform;

	public SettingsGeneratorStandard(PantherDevice device, PlatformPanther platform) {
		this.device = device;
		this.platform = platform;
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData settings) {
		IFullSettingsDataGeneric generic = (IFullSettingsDataGeneric) settings;
		int shotCount = 0;
		for (ISalvoBase salvo : generic.getSalvoes()) {
			shotCount += salvo.getTimeslotCount();
		}
		return new AcquisitionInformation(device, settings, AcquisitionInformation.getAcquisitionFrameSize(generic),
				generic.getSalvoes().size(), shotCount);
	}

	/**
	 * What the device records, from the layout of its last acquisition: one salvo whose shots all
	 * have the gates of shot 0, each gate saving its peak and/or its A-scan.
	 */
	@Override
	public AcquiInfo getAcquiInfo() {
		ControlDataDescSaveEx desc = platform.getAcquireEngineMediator().getDescSave();
		int ascans = 0;
		while (desc.getBinDescIndex(0, ControlDataDescSaveEx.ASCAN_KIND, ascans) >= 0) {
			ascans++;
		}
		DataSave adSave = desc.getShotDescSaves(0).getADSave();
		// a peak is two AD scalars
		int peaks = adSave == null ? 0 : adSave.getDataDescSavesLength() / 2;
		Porte[] gates = new Porte[Math.max(ascans, peaks)];
		for (int gate = 0; gate < gates.length; gate++) {
			gates[gate] = new Porte(gate < peaks, false, gate < ascans, false, false);
		}
		return new AcquiInfo(new Rafale(device.getNbVoiesElemMaxi(), desc.getShotDescSavesLength(), gates));
	}

	/**
	 * Samples in a gate: frequency x depth / compression, in consistent units (MHz and µs, as the
	 * settings give them: AcquisitionInformation scales the frequency by 10^6 to get Hz). Rounded to
	 * the nearest sample, so 100 MHz x 10 µs gives 1000 despite floating-point error.
	 */
	public static int computeGateSampleCount(double samplingFrequency, double depth, int compression) {
		return (int) Math.round(samplingFrequency * depth / compression);
	}
}
