/*
 * Exercises firmware selection on an emulated PANTHER platform built on a temporary copy of the
 * shipped Panther settings, so a test can edit or delete fw_ATFM.properties without touching the
 * shipped root. Properties and tools are fetched per category. The tests check that ATFM values
 * match the file and that a second request returns the same object. They also check that fetching
 * TFM or TFM_HR properties sets the static FwTFMTools.INTERPOLE from the file's InterpoleTFM key.
 * Because INTERPOLE is static and outlives each test, dispose puts it back to true.
 */
package fr.m2m.hal.platform;

import static fr.m2m.hal.fw.EnumFirmwareCategory.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformFirmwareTest {
	@TempDir
	File hal;
	@TempDir
	File tmp;
	File atfmFile;
	IPlatform platform;

	/** A platform on a copy of the shipped HAL root, so that a test may change its ATFM file. */
	@BeforeEach
	void create() throws IOException {
		// Only the entries directly under PlatformDesktop/Panther are copied, since listFiles does
		// not descend into subdirectories.
		File shipped = new File(System.getProperty("hal.root", "hal"), "PlatformDesktop/Panther");
		File copy = new File(hal, "PlatformDesktop/Panther");
		copy.mkdirs();
		for (File file : shipped.listFiles())
			Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
		atfmFile = new File(copy, "fw_ATFM.properties");
		// The platform is created after the copy, so it reads the copied files that the tests
		// change.
		platform = new CaptureHALPlatformDesktopBuilder().createPlatform(hal, tmp, tmp, EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x64, Optional.empty());
	}

	@AfterEach
	void dispose() {
		platform.dispose();
		FwTFMTools.INTERPOLE = true;
	}

	@Test
	void selectionFallbackAndOpenFlags() {
		assertFalse(platform.isFirmwareSelected());
		assertNull(platform.getFirmwareCategory());
		// no selection: STANDARD, which stays selected
		assertTrue(platform.getFirmwareProperties() instanceof FwStandardProperties);
		assertEquals(STANDARD, platform.getFirmwareCategory());
		assertTrue(platform.getFirmwareTools() instanceof FwStandardTools);
		platform.selectFirmware(ATFM);
		assertTrue(platform.isFirmwareSelected());
		// Once ATFM is selected, the no-argument getter returns the very object the category
		// getter gives.
		assertSame(platform.getFirmwareProperties(ATFM), platform.getFirmwareProperties());
		platform.unselectFirmware();
		assertFalse(platform.isFirmwareSelected());
		assertFalse(platform.isFirmwareOpened());
		platform.openFirmware();
		assertTrue(platform.isFirmwareOpened());
		platform.closeFirmware();
		assertFalse(platform.isFirmwareOpened());
		for (EnumFirmwareCategory category : EnumFirmwareCategory.values())
			assertTrue(platform.isFirmwareAvailable(category));
	}

	@Test
	void propertiesPerCategory() throws IOException {
		Properties file = new Properties();
		try (FileReader in = new FileReader(atfmFile)) {
			file.load(in);
		}
		for (FwATFMProperties.PropertyNames key : FwATFMProperties.PropertyNames.values())
			assertTrue(file.containsKey(key.name()), key.name());
		IGenericFwATFMProperties atfm = (IGenericFwATFMProperties) platform.getFirmwareProperties(ATFM);
		assertEquals(Integer.parseInt(file.getProperty("CountOfTimeSlotMax")), atfm.getCountOfTimeSlotMax());
		assertEquals(Double.parseDouble(file.getProperty("ATFMAmplitudeRefValue")), atfm.getATFMAmplitudeRefValue());
		// The list prints as, for example, [1, 2]; stripping brackets and spaces leaves 1,2 to
		// compare with the file's comma-separated value.
		assertEquals(file.getProperty("SamplingPeriodList"), atfm.getSamplingPeriodList().toString().replaceAll("[\\[\\] ]", ""));
		// Only the value 1 means interpolation is on; any other value reads as false.
		assertEquals("1".equals(file.getProperty("InterpoleTFM")), atfm.interpoleTFM());
		assertSame(atfm, platform.getFirmwareProperties(ATFM));
		assertTrue(platform.getFirmwareProperties(STANDARD) instanceof FwStandardProperties);

		// TFM and TFM_HR take INTERPOLE from the ATFM file
		FwTFMTools.INTERPOLE = false;
		assertTrue(platform.getFirmwareProperties(TFM) instanceof FwTFMProperties);
		assertEquals(atfm.interpoleTFM(), FwTFMTools.INTERPOLE);
		// The file is rewritten after the TFM load. TFM_HR then turning INTERPOLE false shows that
		// its request reads the file again instead of reusing the earlier value.
		Files.writeString(atfmFile.toPath(), Files.readString(atfmFile.toPath()).replaceAll("InterpoleTFM=.*", "InterpoleTFM=0"));
		assertTrue(platform.getFirmwareProperties(TFM_HR) instanceof FwTFMProperties);
		assertFalse(FwTFMTools.INTERPOLE);
	}

	@Test
	void missingATFMFileNamesItsPath() {
		atfmFile.delete();
		// TFM properties also read the ATFM file, so with it deleted both categories fail with a
		// message naming its absolute path.
		for (EnumFirmwareCategory category : Arrays.asList(ATFM, TFM)) {
			HALInternalException e = assertThrows(HALInternalException.class, () -> platform.getFirmwareProperties(category));
			assertTrue(e.getMessage().contains(atfmFile.getAbsolutePath()), e.getMessage());
		}
	}

	@Test
	void toolsPerCategory() {
		assertTrue(platform.getFirmwareTools(STANDARD) instanceof FwStandardTools);
		assertTrue(platform.getFirmwareTools(ATFM) instanceof FwATFMTools);
		IHALFirmwareTools tfm = platform.getFirmwareTools(TFM);
		assertTrue(tfm instanceof FwTFMTools);
		// Tools are kept per category: a second TFM request returns the same object, and its
		// platform tools are likewise the same on each call.
		assertSame(tfm, platform.getFirmwareTools(TFM));
		assertTrue(platform.getFirmwareTools(TFM_HR) instanceof FwTFMTools);
		IPlatformTools tools = ((FwTFMTools) tfm).getPlatformTools();
		assertTrue(tools instanceof PlatformTools);
		assertSame(tools, ((FwTFMTools) tfm).getPlatformTools());
	}
}
