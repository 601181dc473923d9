/*
 * Drives one Panther acquisition device. The constructor opens and initializes the device,
 * prepares its coders and data-rate limit, and builds the settings generator and acquisition
 * mediator. It then probes the processing pipe to fill the platform properties. It keeps a Windows
 * mutex handle that dispose releases. Firmware properties and tools are built per category on
 * first use and cached, and the shared currentCategory picks the default settings generator and
 * tools. Acquisition control goes to an AcquireEngineMediator, whose data provider backs the
 * lossless and visualization lock/unlock cycle, while this class counts unlocked frames. Many
 * optional features return fixed values or throw UnsupportedOperationException.
 */
package fr.m2m.hal.platform;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.cea.common.pp.wc.tfm;
import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ImpactIOUtils;
import fr.cea.impact.util.VersionTools;
import fr.deli.application.errtrace.AppliException;
import fr.hcm.client.HCMSystem;
import fr.hcm.client.IHCMSystem;
import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAutoStopCondition;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IIOManager;
import fr.m2m.hal.IPerformanceData;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.AcquireEntryDataAccess;
import fr.m2m.hal.access.AcquireFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfoCoherency;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.acquireaccess.AcquireEngineMediator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.multi2000.eprom.EpromNative;
import fr.m2m.multi2000.sequencer.Coder;
import fr.m2m.resources.IImpactDataEntry;
import fr.m2m.sonia.drv.definition.Panther;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.panther.PantherCoder;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Contrôle et acquisition pour plateforme "Panther SONIA".
 *
 */
public class PlatformPanther extends APlatformGeneric implements IPlatformAcquisitionEngine {

	/**
	 * Handle supplied by the caller. dispose releases and closes it once, then sets it to null, so
	 * a later dispose does nothing with it.
	 */
	private WinNT.HANDLE mutex;
	private HCMSystem hcmSystem;

	@Override
	public IHCMSystem getHCMSystem() {
		// Created on the first call and the same instance is returned afterwards.
		if(hcmSystem == null) { hcmSystem = new HCMSystem(); }
		return hcmSystem;
	}


	final private PantherPlatformConnection platformConnection;

	/**
	 * Chooses between PANTHER_EMU and PANTHER in getPlatform; it is also passed to the device and
	 * to its DLL as the simulation flag.
	 */
	final private boolean useEmulation;
	final private EnumMuxUS muxUS;
	final private PantherDevice pantherDevice;
	final private AcquireEngineMediator acquireEngineMediator;

	final private SettingsGeneratorStandard settingsGenerator;

	/**
	 * Created with argument 1 and returned as is by getPerformanceData.
	 */
	private final PerformanceData performanceData;


	//There is no IO byte support at all

	private final IIOManager ioManager = new PlatformPantherIOManagerNoIO();

	/**
	 * Set when the current lossless frame is marked for writing, so that unlockLosslessFrame does
	 * not also send it to trash; every successful lockLosslessFrame clears it.
	 */
	private boolean frameMark = false;

	/**
	 * @param useEmulation When set to {@code true} use emulation rather than real
	 * hardware.
	 */
	public PlatformPanther(PantherPlatformConnection platformConnection, File halRoot, File tmpRoot, EnumMuxUS muxUS, boolean useEmulation, boolean useFiber, WinNT.HANDLE mutex) {
		// The base constructor runs first because initProperty relies on getTmpRootFile from it.
		super(halRoot, tmpRoot);
		this.mutex = mutex;
		// Runs before the device is opened, so the temporary directory and its system property are
		// in place before any acquisition code runs.
		initProperty(halRoot);
		this.platformConnection = platformConnection;
		this.useEmulation = useEmulation;
		this.muxUS = muxUS;
		performanceData = new PerformanceData(1);	// TODO: be a bit more flexible
		try {
			// Only the first device returned by the connection is used; the cast throws
			// ClassCastException if it is not a PantherDevice.
			this.pantherDevice = (PantherDevice) platformConnection.createDevices().get(0);

			// The simulation flag is set on both the device and its DLL before open and initialize
			// are called.
			this.pantherDevice.setSimulation(useEmulation);
			//Set simulation to dll too

			this.pantherDevice.getDll().setSimulation(useEmulation);

			this.pantherDevice.open();
			// A negative return means failure; the sign is flipped so the exception carries a
			// positive code, e.g. -5 becomes 5.
			int error = this.pantherDevice.initialize(null);
			if (error < 0) {
				throw new IPlatformConnection.HALPlatformConnectionException(-error);
			}

			// Init H/W timestamp resolution.
			pantherDevice.getCodersTempsMeca()[0].setCoeff(1.0 / pantherDevice.getTimeResolution());

			// The loop starts at 1, so coder 0, whose coefficient was just set from the time
			// resolution, keeps its own input while coder i gets input i.
			Coder[] tabCoder = pantherDevice.getCodersTempsMeca();
			//Assign each coder its input number

			for (int i = 1; i < tabCoder.length; i++) {
				tabCoder[i].setInput(i);
			}
			// Leaves the device stopped until start is called.
			pantherDevice.stop();

			//Initialize Panther UB
			for(Panther module : this.pantherDevice.getModules()) {
				// Resets every module returned by getModules.
				module.getModule().resetUB();
			}
		} catch (AppliException | PropertyVetoException e) {
			// Both checked device exceptions become a HALException, so construction fails at this
			// point.
			throw new HALException(e);
		}

		// The fiber link gets the larger of the two maximum data rates.
		if(useFiber){ pantherDevice.setDebitDatasMax(943718400);}
		else {
			pantherDevice.setDebitDatasMax(346030080); 	//Fixe le nombre d'octets maximum
		}

		// The mediator and the settings generator receive this platform before platformProperties
		// is assigned at the end of the constructor.
		acquireEngineMediator = new AcquireEngineMediator(this);
		settingsGenerator = new SettingsGeneratorStandard(pantherDevice, this);
		boolean testCPUSurPcCuda = false;
		try {
			// Reads test.properties from the directory named by GEK_CFG_HOME; if the variable is
			// unset, File treats the name as a plain relative path. Any IOException, including a
			// missing file, is rethrown as RuntimeException and construction fails.
			File file = new File(System.getenv().get("GEK_CFG_HOME"), "test.properties");
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			// A missing key counts as false.
			testCPUSurPcCuda = Boolean.parseBoolean(properties.getProperty("testCPUSurPcCuda", Boolean.FALSE.toString()));

		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		boolean hasGPU;
		// Test mode sets NOGPU, opens the pipe only with false and forces hasGPU to false whatever
		// the open returns.
		if (testCPUSurPcCuda) {
			System.setProperty("NOGPU", "true");
			tfm pipe = new tfm();
			if (pipe.open(false, new int[1])) {
				System.out.println("CPU open Success");
			}
			else {
				pipe.close();
				pipe.open(false, new int[1]);
				System.out.println("GPU open Failed");
			}
			pipe.close();
			hasGPU = false;
		}
		else {
			// Normal mode tries open(true) first. On failure it sets NOGPU and reopens with false.
			// Either way the pipe is closed again, so only hasGPU survives the probe.
			tfm pipe = new tfm();
			if (pipe.open(true, new int[1])) {
				System.out.println("GPU open Success");
				hasGPU = true;
			}
			else {
				System.setProperty("NOGPU", "true");
				pipe.close();
				pipe.open(false, new int[1]);
				System.out.println("GPU open Failed");
				hasGPU = false;
			}
			pipe.close();
		}
		// Assigned last, so it reflects the outcome of the probe.
		platformProperties = new PlatformProperties(pantherDevice, hasGPU);
	}

	//création du répertoire temporaire local des acquisitions
	private void initProperty(File halRoot)
	{
		// Only the last directory level is created, and the system property is set to the path
		// whether or not mkdir succeeded.
		if(!getTmpRootFile().exists())
		{
			getTmpRootFile().mkdir();
		}
		String tmpDir = getTmpRootFile().getPath();
		System.setProperty("fr.deli.application.tmp.dir", tmpDir);
	}

	@Override
	public String getSN() {
		// Prefixes the device serial, e.g. serial 123 gives "PANTHER-123".
		return "PANTHER-" + pantherDevice.getSerialNumber();
	}

	/**
	 * Static, so it needs no platform instance; the result comes straight from the native
	 * detectHardware call and halRoot is not read.
	 */
	public static int getNbAppConnect(File halRoot) {
		//TODO: IDGEN_NAME pas d'info à l'heure actuelle
		return EpromNative.getDll().detectHardware();
	}
	@Override
	public EnumPlatform getPlatform() {
		return useEmulation ? EnumPlatform.PANTHER_EMU : EnumPlatform.PANTHER;
	}

	@Override
	public EnumMuxUS getMuxUS() {
		return muxUS;
	}

	@Override
	public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
		// Every category reports as available.
		return true;
	}

	/**
	 * One entry per category, built once by getFirmwareProperties and reused.
	 */
	private final Map<EnumFirmwareCategory, IHALFirmwareProperties> fwPropMap = new HashMap<>();

	@Override
	public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
		IHALFirmwareProperties o = fwPropMap.get(category);
		if(o == null) {
			switch(category) {
				case STANDARD: o = new FwStandardProperties(); break;
				// ATFM loads fw_ATFM.properties as soon as it is created.
				case ATFM:		o = new FwATFMProperties(); o.load(getFWPropertiesFile(category), null); break;

				case TFM:
				// TFM and TFM_HR each get their own cached FwTFMProperties. Both also load the
				// ATFM file to set the static FwTFMTools.INTERPOLE, which applies to every
				// FwTFMTools instance.
				case TFM_HR:	o = new FwTFMProperties(pantherDevice);


					FwATFMProperties aProperties = new FwATFMProperties();
					aProperties.load(getFWPropertiesFile(EnumFirmwareCategory.ATFM), null);

					FwTFMTools.INTERPOLE = aProperties.interpoleTFM();

					break;
				default: throw new HALInternalException("Unknown category <" + category + ">!");
			}

			// Stored only after creation and loading succeed, so if a load throws nothing is
			// cached and the next call tries again.
			fwPropMap.put(category, o);
		}

		return o;
	}

	private File getFWPropertiesFile(EnumFirmwareCategory category) {
		// Files live in PlatformDesktop/Panther under the HAL root; TFM and TFM_HR share
		// fw_TFM.properties.
		File platformRoot = new File(getHalRootFile(), HAL_PLATFORM_DIRECTORY);
		switch(category) {
			case STANDARD: return new File(platformRoot, "fw.properties");
			case TFM:
			case TFM_HR: return new File(platformRoot, "fw_TFM.properties");
			case ATFM: return new File(platformRoot, "fw_ATFM.properties");
			default: throw new UnsupportedOperationException();
		}
	}

	/**
	 * Cached per category in the same way as fwPropMap.
	 */
	private final Map<EnumFirmwareCategory, IHALFirmwareTools> fwToolsMap = new HashMap<>();

	@Override
	public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
		IHALFirmwareTools o = fwToolsMap.get(category);
		if(o == null) {
			switch(category) {
				case STANDARD: o = new FwStandardTools(pantherDevice); break;
				case ATFM: o = new FwATFMTools(pantherDevice); break;
				case TFM:
				// TFM tools take the cached properties of the same category, so tools and
				// properties share one FwTFMProperties.
				case TFM_HR: o = new FwTFMTools((FwTFMProperties) getFirmwareProperties(category), pantherDevice); break;
				default: throw new HALInternalException("Unknown category <" + category + ">!");
			}

			fwToolsMap.put(category, o);
		}

		return o;
	}

	/**
	 * null means no firmware is selected; the no-argument getters and the settings generator all
	 * read this value.
	 */
	private EnumFirmwareCategory currentCategory = null;

	@Override
	public void selectFirmware(EnumFirmwareCategory category) { currentCategory = category; }

	@Override
	public void unselectFirmware() { currentCategory = null; }

	@Override
	public boolean isFirmwareSelected() { return currentCategory != null; }

	@Override
	public EnumFirmwareCategory getFirmwareCategory() { return currentCategory; }

	@Override
	public IPlatformProperties getProperties() { return platformProperties;	}

	private final PlatformProperties platformProperties;

	@Override
	public IHALFirmwareProperties getFirmwareProperties() {
		// This also leaves STANDARD selected, so isFirmwareSelected returns true afterwards and
		// later getFirmwareTools() and getSettingsGenerator() calls use it.
		if(currentCategory == null) { currentCategory = EnumFirmwareCategory.STANDARD; }	// defaults to standard firmware
		return getFirmwareProperties(currentCategory);
	}

	@Override
	public IHALFirmwareTools getFirmwareTools() {
		// Unlike getFirmwareProperties(), this does not fall back to STANDARD; it passes
		// currentCategory unchanged.
		return getFirmwareTools(currentCategory);
	}

	private boolean fwOpened = false;
	@Override
	public void openFirmware() {
		// Only sets a flag; nothing is sent to the device.
		this.fwOpened = true;
	}

	@Override
	public boolean isFirmwareOpened() { return fwOpened; }

	@Override
	public void closeFirmware() {
		fwOpened = false;
	}

	@Override
	public void dispose() {
		// An AppliException from close or release is ignored. The finally block still releases the
		// mutex even if close throws.
		try {
			pantherDevice.close();
			HwIdentification.get().release();
		} catch (AppliException e) {
			;	//ignoré
		}
		finally {
			if(mutex != null) {
				// The mutex is released before its handle is closed.
				Kernel32.INSTANCE.ReleaseMutex(mutex);
				Kernel32.INSTANCE.CloseHandle(mutex);
				mutex = null;
			}
		}
	}

	@Override
	public ISettingsGeneratorPanther getSettingsGenerator() { return getSettingsGenerator(currentCategory); }
	private SettingsGeneratorATFM settingsGeneratorATFM;
	@Override
	public ISettingsGeneratorPanther getSettingsGenerator(EnumFirmwareCategory category) {
		if(category == EnumFirmwareCategory.ATFM) {
			// The ATFM generator is created on first request and reused afterwards.
			if(settingsGeneratorATFM == null) { settingsGeneratorATFM = new SettingsGeneratorATFM(pantherDevice, this); }
			return settingsGeneratorATFM;
		}
		else { return settingsGenerator; }
	}

	@Override
	public IPlatformAcquisitionEngine getAcquisitionEngine() { return this; }

	@Override
	public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData) {
		// The category chooses the generator that computes the information.
		return getSettingsGenerator(category).getAcquisitionInformation(fullSettingsGeneratorData);
	}

	/**
	 * The hardware and performance monitoring hooks do nothing, and the two is...Running queries
	 * always return false.
	 */
	@Override
	public void startHardwareMonitoring(File logFile, int refreshPeriod) {
	}

	@Override
	public boolean isHardwareMonitoringRunning() {
		return false;
	}

	@Override
	public void stopHardwareMonitoring() {
	}

	@Override
	public void startHardwarePerformanceMonitoring(File logDirectory, int refreshPeriod) {
	}

	@Override
	public boolean isHardwarePerformanceMonitoringRunning() {
		return false;
	}

	@Override
	public void stopHardwarePerformanceMonitoring() {
	}

	/**
	 * Holds the access built by the last successful openDataEntry and is returned from it.
	 */
	AcquireFrameAccess acquireFrameAccess;
	@Override
	public IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties generalPlatformProperties) throws IOException {
		AcquireEntryDataAccess fileDataAccess = null;
		try {
			// The acquisition info is read and then checked against the general platform
			// properties; the checked model provides the bursts used by initUsData and the frame
			// access.
			IAcquiInfo acquiInfo = PantherAcquiInfo.read(impactDataEntry.getAcquiInfoXmlEntry());
			acquiInfo = PantherAcquiInfoCoherency.checkModel(acquiInfo, generalPlatformProperties);
			fileDataAccess = new AcquireEntryDataAccess();
			fileDataAccess.open(impactDataEntry);
			fileDataAccess.initUsData(acquiInfo.getRafales());
			acquireFrameAccess = new AcquireFrameAccess(fileDataAccess, acquiInfo);
		} catch (IOException e) {
			// The files already opened are closed.
			if (fileDataAccess != null) {
				// Closes the data access opened before the failure, then rethrows the error
				// wrapped as "Bad file format.".
				fileDataAccess.close();
			}
			throw new IOException("Bad file format.", e);
		}
		return acquireFrameAccess;
	}

	@Override
	public IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstDataFile, Iterable<IHAL.IMergeInput> mergeInput, IGeneralPlatformProperties itfmPlatformProperties) throws IOException { throw new UnsupportedOperationException(); }

	@Override
	public boolean generateNewDataEntries(IImpactDataEntry dataFile, Set<Integer> frameIds, IGeneralPlatformProperties itfmPlatformProperties) throws IOException { throw new UnsupportedOperationException(); }

	/**
	 * Permet de déclencher une acquisition
	 *
	 * @return {@code false} si impossible de déclencher par logiciel.
	 */
	@Override
	public boolean doOneTrigger() {
		// Always returns true; nothing is sent to the device.
		return true;
	}

	/**
	 * Remise à zéro de tous les compteurs
	 * @see IPlatformAcquisitionEngine#resetAllCoders()
	 */
	@Override
	public void resetAllCoders() {
		// Every coder, coder 0 included, gets its offset cleared and is then reset.
		Coder[] tabCoder = pantherDevice.getCodersTempsMeca();
		for (Coder coder : tabCoder) {
			coder.setOffset(0);
			coder.RAZ();
		}
	}

	/**
	 * Remise à zéro d'un compteur
	 */
	@Override
	public boolean resetCoder(int inputId) {
		Coder[] tabCoder = pantherDevice.getCodersTempsMeca();
		for (Coder coder : tabCoder) {
			// The logical id is mapped first; only the first matching coder is reset, and false is
			// returned when none matches.
			if(coder.getInput() == getPantherInput(inputId)) {
				coder.setOffset(0);
				coder.RAZ();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean incrementCoderValue(int inputId, int value) {
		// Every coder with the mapped input is changed, not only the first, and true is returned
		// even when none matches.
		int input = getPantherInput(inputId);
		Coder[] tabCoderPanther = pantherDevice.getCodersTempsMeca();
		for(int i = 0; i < tabCoderPanther.length; i++) {
			if(tabCoderPanther[i].getInput() == input) {
				PantherCoder cod = (PantherCoder) tabCoderPanther[i];
				cod.addValueFw(value);
			}
		}
		return true;
	}

	@Override
	public boolean decrementCoderValue(int inputId, int value) {
		int input = getPantherInput(inputId);
		Coder[] tabCoderPanther = pantherDevice.getCodersTempsMeca();
		for(int i = 0; i < tabCoderPanther.length; i++) {
			if(tabCoderPanther[i].getInput() == input) {
				PantherCoder cod = (PantherCoder) tabCoderPanther[i];
				// Decrementing adds the negated value.
				cod.addValueFw(-value);
			}
		}
		return true;
	}

	/**
	 * Maps logical ids 0, 1, 2, 3 to device inputs 1, 2, 3, 0; any other id passes through, e.g. 5
	 * stays 5.
	 */
	private int getPantherInput(int inputId)
	{
		switch (inputId) {
			case 0:
				inputId = 1;
				break;
			case 1:
				inputId = 2;
				break;
			case 2:
				inputId = 3;
				break;
			case 3: //Use internal timestamp / Utilise le timestamp interne
				inputId = 0;
				break;
			// default => panther input id and panther serial input id are identical
		}
		return inputId;
	}

	/**
	 * Lecture des différents coders
	 */
	@Override
	public int[] getCoderValues(int[] buffer) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Positionnement des 'coders'.
	 */
	@Override
	public void setCoderValues(int[] coders) {
		// Every coder is reset. Coder 0 takes coders[0] only as a trigger: in simulation a value
		// of 0 sets its offset to the current time in milliseconds. Coders 1 and up take coders[i]
		// as their offset, so the array must be at least as long as the coder table.
		Coder[] tabCoderPanther = pantherDevice.getCodersTempsMeca();
		for(int i = 0; i < tabCoderPanther.length; i++) {
			tabCoderPanther[i].RAZ();
			if(i == 0) {
				// Use internal timestamp
				if(coders[i] == 0 && pantherDevice.isSimulation()) {		// forçage
					tabCoderPanther[i].setOffset(System.currentTimeMillis());
				}
			}
			else {
				tabCoderPanther[i].setOffset(coders[i]);
			}
		}
	}

	@Override
	public int getCoderValue(int inputId) {
		//Le Timestamp est en input3 (contre input 0 sur le fondébotiers).
		int input = getPantherInput(inputId);
		// Starts at 1, so coder 0 is never read here. The value is multiplied by the coefficient
		// and truncated, e.g. 1000 × 0.5 gives 500. Without a match the result is 0.
		Coder[] tabCoderPanther = pantherDevice.getCodersTempsMeca();
		for(int i = 1; i < tabCoderPanther.length; i++) {
			if(tabCoderPanther[i].getInput() == input) {
				return (int) (tabCoderPanther[i].getCurrentValue() * tabCoderPanther[i].getCoeff());
			}
		}
		return 0;
	}

	@Override
	public void setCoderValue(int inputId, int value) {
		//TODO: gérer les axes d'index non consécutifs sur la PANTHER.
		int input = getPantherInput(inputId);
		Coder[] tabCoderPanther = pantherDevice.getCodersTempsMeca();
		for(int i = 1; i < tabCoderPanther.length; i++) {
			if(tabCoderPanther[i].getInput() == input) {
				PantherCoder cod = (PantherCoder) tabCoderPanther[i];
				cod.setOffset(0.0D);
				cod.RAZ();
				// After clearing, the amount added takes its sign from the coefficient, e.g.
				// coefficient -2 and value 10 adds -10.
				cod.addValueFw(cod.getCoeff() < 0.0D ? -value : value);
			}
		}
	}

	@Override
	public boolean start(EAcquisitionMode mode) {
		try {
			// Both frame counters and the auto-stop flag are cleared first. A running mediator is
			// stopped before it starts again in the new mode. Any exception becomes a
			// RuntimeException.
			frameIdLossLess = 0;
			frameIdVisu = 0;
			setRecordStoppedAutomatically(false);
			if( acquireEngineMediator.isStarted() ) {
				acquireEngineMediator.stop();
			}
			acquireEngineMediator.start(mode);
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isStarted() {
		return acquireEngineMediator.isStarted();
	}

	@Override
	public boolean isRecording() {
		// True only in RECORDING or RECORDING_SNAPSHOT mode.
		if((acquireEngineMediator.getModeCourCapture() != EAcquisitionMode.RECORDING) && (acquireEngineMediator.getModeCourCapture() != EAcquisitionMode.RECORDING_SNAPSHOT) )
			return false;

		return true;
	}

	/**
	 * Retourne le mode d'acquisition courant.
	 *
	 * @return Le mode d'acquisition en cours
	 */
	@Override
	public EAcquisitionMode getCurrentMode() {
		return acquireEngineMediator.getModeCourCapture();
	}

	/**
	 * Active la génération des événements externes. Lorsqu'elle est active
	 * l'utilisation du périphérique d'acquisition sera limitée. Notamment la
	 * sauvegarde des données n'est pas autorisée durant l'utilisation
	 * d'un événement ainsi qu'aucune opération modifiant la configuration globale
	 * du matériel.
	 */
	@Override
	public void enableExternalAcquisitionEvents(boolean enable) {
		// Only logs a line; the enable flag is ignored.
		LogSettings.printLn("@Enable Acquisition à faire");
	}

	/**
	 * Retourne l'événement externe généré lors d'une acquisition.
	 */
	@Override
	public IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent() {
		// Always NoEvent.
		return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
	}

	/**
	 * Met en pause l'acquisition en cours.
	 */
	@Override
	public void pause() {
		acquireEngineMediator.pause();
	}

	/**
	 *  ret : dit si l'acquisition est en pause.
	 */
	@Override
	public boolean isPaused() {
		return acquireEngineMediator.isPaused();
	}

	/**
	 *  remet en marche l'acquisition en cours.
	 */
	@Override
	public void resume() {
		// Resuming maps to the mediator's reprise.
		acquireEngineMediator.reprise();
	}

	/**
	 *  remet à zéro les compteurs de frames.
	 */
	@Override
	public void resetFrameCount() {
		frameIdLossLess = 0;
		frameIdVisu = 0;
	}

	int nbAppel = 0;
	/**
	 * Termine les acquisitions en cours et notamment les acquisitions de données ad.
	 */
	@Override
	public void stop() {
		acquireEngineMediator.stop();
		nbAppel = 0;
	}

	/**
	 * @return <b>true</b> si un fichier est disponible
	 */
	@Override
	public boolean acquisitionFileExists() {
		// While a snapshot recording runs, a file counts as present even before any frame is
		// unlocked; otherwise at least one lossless unlock is needed.
		if( isStarted() && acquireEngineMediator.getModeCourCapture() == EAcquisitionMode.RECORDING_SNAPSHOT ) {
			return true;
		}
		return frameIdLossLess > 0;
	}

	/**
	 * Sauvegarde le fichier acquisition dans la destination souhaitée.
	 */
	@Override
	public void saveAcquisitionFile(IImpactDataEntry acquisitionFile) {
		// Copies the four temporary files into the matching entries of the target, then saves the
		// acquisition info. A missing description file is only printed; its copy is still
		// attempted, and any IOException ends as a RuntimeException.
		String rootAcqSrc = getTmpRootFile().getPath() + "/";
		try {
			File acqDescSrc = new File(rootAcqSrc + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESC_FILE);
			if( !acqDescSrc.exists() ) {
				System.out.println("File   " + acqDescSrc.getPath());
			}
			ImpactIOUtils.copyStream(acqDescSrc, acquisitionFile.getAcqDescEntry());
			File acqDataSrc = new File(rootAcqSrc + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDATA_FILE);
			ImpactIOUtils.copyStream(acqDataSrc, acquisitionFile.getAcqDataEntry());
			File acqADSrc = new File(rootAcqSrc + PantherPlatformFrameService.PANTHER_ACQFILES_ACQAD_FILE);
			ImpactIOUtils.copyStream(acqADSrc, acquisitionFile.getAcqAdEntry());
			File acqXmlSrc = new File(rootAcqSrc + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESCXML_FILE);
			ImpactIOUtils.copyStream(acqXmlSrc, acquisitionFile.getAcqDescXmlEntry());
			// The current category decides which generator supplies the acquisition info.
			AcquiInfo acquiInfo = getSettingsGenerator().getAcquiInfo();
			PantherAcquiInfo.save(acquiInfo, acquisitionFile);
		} catch (JAXBException jaxe) {
			throw new RuntimeException(jaxe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Supprime les fichiers d'acquisition temporaires
	 */
	@Override
	public void deleteAcquisitionFile() {
		// Returns quietly if the temporary directory is absent. Each of the four files is deleted
		// if present, and the result of delete is not checked.
		String tmpDir = getTmpRootFile().getPath();
		File tmpFile = new File(tmpDir);
		if( !tmpFile.exists() ) {
			return;
		}

		File acqFile = new File(tmpDir + "/" + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESC_FILE);
		if( acqFile.exists() ) {
			acqFile.delete();
		}
		acqFile = new File(tmpDir + "/" + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDATA_FILE);
		if( acqFile.exists() ) {
			acqFile.delete();
		}
		acqFile = new File(tmpDir + "/" + PantherPlatformFrameService.PANTHER_ACQFILES_ACQAD_FILE);
		if( acqFile.exists() ) {
			acqFile.delete();
		}
		acqFile = new File(tmpDir + "/" + PantherPlatformFrameService.PANTHER_ACQFILES_ACQDESCXML_FILE);
		if( acqFile.exists() ) {
			acqFile.delete();
		}
	}

	/**
	 * @return le statut de l'acquisition.
	 */
	@Override
	public EAcquisitionStatus checkAcquisitionStatus() {
		// Always NO_ERROR.
		return EAcquisitionStatus.NO_ERROR;
	}

	/**
	 * Locks the visualization frame
	 */
	@Override
	public IFrame lockVisualizationData() {

		// Returns null when no cell is readable or the lock is refused; after a non-null frame the
		// caller pairs it with unlockVisualizationData.
		if( acquireEngineMediator.getDataProvider().getNbReadableCell() == 0 ) {
			return null;
		}
		if( acquireEngineMediator.getDataProvider().lockVizualisationFrame() ) {
			return acquireEngineMediator.getDataProvider().getFrame();
		}
		return null;
	}

	/**
	 * Déverouillage de la frame visualisation afin de pouvoir la recycler
	 */
	@Override
	public void unlockVisualizationData() {
		acquireEngineMediator.getDataProvider().unlockVizualisationFrame();
		// The visualization counter grows on every unlock call.
		++frameIdVisu;
	}

	@Override
	public boolean hasDataReady() {
		return acquireEngineMediator.getDataProvider().getNbReadableCell() > 0;
	}

	@Override
	public int getLosslessFrameUnProcessedCount() {
		return 0;
	}

	/**
	 * Marque la dernière frame lue dans recorded frames pour sauvegarde future
	 */
	@Override
	public void markLosslessLockedFrameIdToRecording() {
		// Marks the index frameIdLossLess-1, the same one unlockLosslessFrame would send to trash,
		// and sets frameMark so that unlock skips the trash step.
		acquireEngineMediator.markFrameToWrite(frameIdLossLess-1);
		frameMark = true;
	}

	/**
	 * Retourne le nombre de frames lisibles
	 */
	@Override
	public int getLosslessFrameProcessedCount() {
		// Reports the data provider's readable cell count.
		return acquireEngineMediator.getDataProvider().getNbReadableCell();
	}

	/**
	 * Retourne le nombre des frames ready to be recorded
	 */
	@Override
	public int getFrameToBeRecordedCount() {
		return 0;
	}

	/**
	 * Removes some frames from the frames to be recorded list according to the given frameIds list.
	 */
	@Override
	public void removeFramesFromRecording(List<Integer> frameIds) {
		throw new UnsupportedOperationException();
	}

	private boolean recordStoppedAutomatically = false;
	IAutoStopCondition autoStopCondition;

	@Override
	public boolean isRecordStoppedAutomatically() {
		return recordStoppedAutomatically;
	}

	@Override
	public void setRecordStoppedAutomatically(boolean recordStoppedAutomatically){
		this.recordStoppedAutomatically = recordStoppedAutomatically;
	}

	@Override
	public void configureAutoStopCondition(IAutoStopCondition autoStopCondition) {
		this.autoStopCondition = autoStopCondition;
	}

	@Override
	public void clearAutoStopCondition() {
		autoStopCondition = null;
	}

	@Override
	public void logFramePoolStats() {}

	@Override
	public int getLosslessFrameAvailableCountMax() {
		// Fixed at 256.
		return 256;
	}

	@Override
	public int getLosslessFrameAvailableCount() {
		// Reports 0 in RECORDING_PAUSED mode or while the mediator is paused; otherwise it reports
		// the readable cell count.
		return (acquireEngineMediator.getModeCourCapture() != EAcquisitionMode.RECORDING_PAUSED && !acquireEngineMediator.isPaused()) ? acquireEngineMediator.getDataProvider().getNbReadableCell() : 0;
	}

	@Override
	public IFrame lockLosslessFrame() {
		// A frame is locked only when frames are available and the mediator is started; both
		// checks return null otherwise.
		if(getLosslessFrameAvailableCount() == 0) {
			return null;
		}

		if( !acquireEngineMediator.isStarted() ) {
			return null;
		}

		// A new lock clears any mark left by the previous frame.
		if( acquireEngineMediator.getDataProvider().lockLossLessFrame() ) {
			frameMark=false;
			IFrame frameLocked = acquireEngineMediator.getDataProvider().getFrame();
			// Once frameIdLossLess exceeds 1 in snapshot mode, the frame is unlocked here, which
			// advances the counter, and the stop runs on its own thread so this call does not
			// wait. The auto-stop flag is then set and the frame is still returned.
			if (acquireEngineMediator.getModeCourCapture() == EAcquisitionMode.RECORDING_SNAPSHOT && frameIdLossLess > 1) {
				Thread stopAcqui = new Thread() {

					public void run() {

						acquireEngineMediator.stop();
					};
				};
				this.unlockLosslessFrame();
				stopAcqui.start();
				setRecordStoppedAutomatically(true);
				return frameLocked;
			}

            // The auto-stop condition is checked only in RECORDING mode. The flag is set before
            // the stop thread starts, and the frame is unlocked here before it is returned.
            if (autoStopCondition != null && autoStopCondition.isAutoStopConditionReached() &&
		acquireEngineMediator.getModeCourCapture() == EAcquisitionMode.RECORDING) { // stop when auto-stop condition reached
                setRecordStoppedAutomatically(true);
                Thread stopAcqui = new Thread() {

                    public void run() { acquireEngineMediator.stop(); }
                };
                stopAcqui.start();
                this.unlockLosslessFrame();
                return frameLocked;
            }
			return frameLocked;
		}

		return null;
	}

	@Override
	public void unlockLosslessFrame() {
		// An unmarked frame goes to trash under index frameIdLossLess-1 before the provider
		// unlock; the counter advances only afterwards.
		if(!frameMark){
			acquireEngineMediator.markFrameToTrash(frameIdLossLess-1);
		}


		acquireEngineMediator.getDataProvider().unlockLossLessFrame();

		++frameIdLossLess;
	}

	/**
	 * Count of lossless and visualization unlocks since the last start or resetFrameCount.
	 */
	int frameIdLossLess = 0;
	int frameIdVisu = 0;

	@Override
	public int getLosslessLockedFrameId() {
		return frameIdLossLess;
	}

	@Override
	public IFrameInfo getLosslessLockedFrameInfo() {
		// The lossless and visualization getters both read the same data provider's current frame
		// info and extractor.
		return acquireEngineMediator.getDataProvider().getFrameInfo();
	}

	@Override
	public IFrameExtractor getLosslessLockedFrameExtractor() {
		return acquireEngineMediator.getDataProvider().getFrameExtractor();
	}

	@Override
	public int getVisualizationLockedFrameId() {
		return frameIdVisu;
	}

	@Override
	public IFrameInfo getVisualizationLockedFrameInfo() {
		return acquireEngineMediator.getDataProvider().getFrameInfo();
	}

	@Override
	public IFrameExtractor getVisualizationLockedFrameExtractor() {
		return acquireEngineMediator.getDataProvider().getFrameExtractor();
	}

	@Override
	public void exportVisualizationDataWithInfo(File dstFolder)	{ throw new UnsupportedOperationException(); }

	@Override
	public void importAllBuffers(File rootFolder) 				{ throw new UnsupportedOperationException(); }
	@Override
	public void exportAllBuffers(File rootFolder) 				{ throw new UnsupportedOperationException(); }

	@Override
	public int getHardwareTimestamp() 							{ throw new UnsupportedOperationException(); }

	@Override
	public PantherDevice getDevice() { return pantherDevice; }
	public AcquireEngineMediator getAcquireEngineMediator() { return acquireEngineMediator; }

	@Override
	public void setFifoMaxFrameCount(int frameCount) {}

	@Override
	public void resetFifoMaxFrameCount() {}

	@Override
	public IPlatformConnection getPlatformConnnection() { return platformConnection; }

	@Override
	public IPerformanceData getPerformanceData() { return performanceData; }

	@Override
	public IIOManager getIOManager() { return ioManager; }

	@Override
	public ICalibrationManager getCalibrationManager() {
		// Each call returns a new manager that reports no calibration support; every other method
		// throws UnsupportedOperationException.
		return new ICalibrationManager() {
			@Override
			public boolean canBeCalibrated(Type type) {
				return false;
			}

			@Override
			public boolean hasCalibration(Type type, int idx) {
				return false;
			}

			@Override
			public boolean resetCalibration(Type type, int idx) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getCalibrationTableCount(Type type) {
				throw new UnsupportedOperationException();
			}

			@Override
			public ICalibrationData getCalibrationTable(Type type, int idx) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean reloadCalibration(Type type, int idx) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean setCalibrationTable(Type type, int idx, ICalibrationData calibration, boolean store, double lnaThreshold) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isCalibrated() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Date getCalibrationDate() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean resetCalibrationDate() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean setCalibrationDate() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public void startPeakRecording() { /* Not implemented */ }

	@Override
	public void stopPeakRecording() { /* Not implemented */ }

	@Override
	public boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId) {
		// Accepts any software version.
		return true;
	}

	@Override
	public void generateNativeCrash() { throw new UnsupportedOperationException(); }

	/**
	 * Folder under the HAL root that holds the firmware property files.
	 */
	private static final String HAL_PLATFORM_DIRECTORY = "PlatformDesktop/Panther";


}
