/*
 * Tests that the desktop builder creates platforms, on the emulated Panther, in automatic mode and
 * in real-device mode with nothing attached. Each test builds its platform through create, which
 * records the UI helper's entry and leave callbacks in uiEvents, and disposes of it when done.
 * releaseLeftMutex runs after each test and frees the named Panther mutex, so a test that fails
 * early does not block later creations. deviceTypeOfEachCard instead uses a bare connection in
 * simulation mode.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.PantherPlatformConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CaptureHALPlatformDesktopBuilderTest {
	/**
	 * Root folder handed to the builder, taken from the hal.root system property, with the
	 * relative folder hal as the default.
	 */
	static final File HAL = new File(System.getProperty("hal.root", "hal"));

	@TempDir
	File tmp;
	final List<String> uiEvents = new ArrayList<>();

	IPlatform create(EnumPlatform platform, EnumMuxUS mux) {
		IPlatformUiHelper ui = new IPlatformUiHelper() {
			@Override
			public void entryCreation(EnumPlatform p) { uiEvents.add("entry " + p); }

			@Override
			public void leaveCreation(EnumPlatform p) { uiEvents.add("leave " + p); }
		};
		// The temporary folder serves as both folder arguments; the helper is always present here,
		// so every creation reports its UI events.
		return new CaptureHALPlatformDesktopBuilder().createPlatform(HAL, tmp, tmp, platform, mux, Optional.of(ui));
	}

	@AfterEach
	void releaseLeftMutex() {
		// a test that fails before dispose leaves no mutex behind
		WinNT.HANDLE h;
		// Opens the mutex by name and releases it again and again until no mutex of that name
		// exists (OpenMutex returns null) or a release fails, for example when this thread does
		// not own it.
		while ((h = Kernel32.INSTANCE.OpenMutex(WinNT.SYNCHRONIZE, false, "CAP_HAL_PANTHER_MUTEX")) != null && Kernel32.INSTANCE.ReleaseMutex(h)) {}
	}

	@Test
	void emulatedPlatformStartsAndAnswers() {
		IPlatform platform = create(EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x256);
		try {
			assertEquals(EnumPlatform.PANTHER_EMU, platform.getPlatform());
			assertEquals(EnumMuxUS.MUX_64x256, platform.getMuxUS());
			assertEquals("PANTHER-1", platform.getSN());
			// The helper saw exactly one entry, then one leave, both for the emulated platform.
			assertEquals(List.of("entry PANTHER_EMU", "leave PANTHER_EMU"), uiEvents);
			assertFalse(platform.getProperties().hasGPU());
			assertEquals(0, platform.getIOManager().getIOGroupCount());
			assertFalse(platform.getCalibrationManager().canBeCalibrated(null));
			assertNotNull(platform.getPerformanceData());
			assertNotNull(platform.getHCMSystem());
			assertTrue(platform.isSwVersionIdCompatible(null));
		} finally {
			platform.dispose();
		}
	}

	@ParameterizedTest
	@EnumSource(value = EnumMuxUS.class, mode = EnumSource.Mode.EXCLUDE, names = "MUX_AUTO")
	void simulatedCardsGiveBackTheMux(EnumMuxUS mux) {
		IPlatform platform = create(EnumPlatform.PANTHER_EMU, mux);
		assertEquals(mux, platform.getMuxUS());
		platform.dispose();
	}

	@Test
	void autoMuxResolvesThroughIdentification() {
		IPlatform platform = create(EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_AUTO);
		// With MUX_AUTO, the emulated card identifies itself as 64x64.
		assertEquals(EnumMuxUS.MUX_64x64, platform.getMuxUS());
		platform.dispose();
	}

	@Test
	void autoWithNothingAttachedFallsBackToEmulation() {
		IPlatform platform = create(EnumPlatform.AUTO, EnumMuxUS.MUX_64x128);
		// AUTO with no device attached ends on the emulated platform, not on an error.
		assertEquals(EnumPlatform.PANTHER_EMU, platform.getPlatform());
		platform.dispose();
	}

	@Test
	void pantherWithNothingAttachedFails() {
		// With no Panther device attached, creation throws and only the leave callback has fired,
		// with no entry before it.
		RuntimeException e = assertThrows(RuntimeException.class, () -> create(EnumPlatform.PANTHER, EnumMuxUS.MUX_64x64));
		assertEquals("No Panther Device Found", e.getMessage());
		assertEquals(List.of("leave PANTHER"), uiEvents);
		// no platform holds the mutex: it is free for the next request
		assertNull(Kernel32.INSTANCE.OpenMutex(WinNT.SYNCHRONIZE, false, "CAP_HAL_PANTHER_MUTEX"));
	}

	@Test
	void deviceTypeOfEachCard() {
		PantherPlatformConnection connection = new PantherPlatformConnection(HAL);
		// Types 1 to 5 each connect in simulation and read back as the device type of card 0; type
		// 6 is refused with UnsupportedOperationException.
		for (int type = 1; type <= 5; type++) {
			assertTrue(connection.connectSimu(new int[] {type}));
			assertEquals(type, connection.getDeviceType(0));
		}
		assertThrows(UnsupportedOperationException.class, () -> connection.connectSimu(new int[] {6}));
		connection.disconnect();
	}
}
