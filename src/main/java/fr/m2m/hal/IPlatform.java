/*
 * Declares the contract of a live platform, which also serves recorded entries through the
 * IPlatformFrameServices methods it extends. The example uses it in this order: create it, read
 * its identity, get the acquisition engine, save through the engine, then dispose before reopening
 * the data through a review-only platform. Firmware getters come in two forms, one taking an
 * EnumFirmwareCategory and one taking none.
 */
package fr.m2m.hal;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.File;

/** A connected platform: device, firmware, settings, acquisition engine and monitoring. */
public interface IPlatform extends IPlatformFrameServices {
	IHCMSystem getHCMSystem();

	String getSN();

	EnumPlatform getPlatform();

	EnumMuxUS getMuxUS();

	PantherDevice getDevice();

	IPlatformConnection getPlatformConnnection();

	IPlatformProperties getProperties();

	IPerformanceData getPerformanceData();

	IIOManager getIOManager();

	ICalibrationManager getCalibrationManager();

	boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId);

	void generateNativeCrash();

	/**
	 * In the example, dispose follows saveAcquisitionFile and deleteAcquisitionFile, after the
	 * engine has stopped.
	 */
	void dispose();

	// firmware
	boolean isFirmwareAvailable(EnumFirmwareCategory category);

	IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category);

	IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category);

	void selectFirmware(EnumFirmwareCategory category);

	void unselectFirmware();

	boolean isFirmwareSelected();

	EnumFirmwareCategory getFirmwareCategory();

	IHALFirmwareProperties getFirmwareProperties();

	IHALFirmwareTools getFirmwareTools();

	void openFirmware();

	boolean isFirmwareOpened();

	void closeFirmware();

	// settings and acquisition
	ISettingsGeneratorPanther getSettingsGenerator();

	ISettingsGeneratorPanther getSettingsGenerator(EnumFirmwareCategory category);

	IPlatformAcquisitionEngine getAcquisitionEngine();

	/**
	 * Unlike ISettingsGeneratorPanther.getAcquisitionInformation, this one also takes the firmware
	 * category.
	 */
	IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData);

	// monitoring
	void startHardwareMonitoring(File logFile, int refreshPeriod);

	boolean isHardwareMonitoringRunning();

	void stopHardwareMonitoring();

	void startHardwarePerformanceMonitoring(File logDirectory, int refreshPeriod);

	boolean isHardwarePerformanceMonitoringRunning();

	void stopHardwarePerformanceMonitoring();
}
