package fr.m2m.hal.platform;

import static fr.m2m.hal.platform.Fake.f;
import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.settings.data.interfaces.*;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcquisitionInformationTest {
	@TempDir
	File tmp;
	IPlatform platform;

	@BeforeEach
	void create() {
		platform = new CaptureHALPlatformDesktopBuilder().createPlatform(new File(System.getProperty("hal.root", "hal")), tmp, tmp,
				EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x64, Optional.empty());
	}

	@AfterEach
	void dispose() {
		platform.dispose();
	}

	static ITrigger trigger(ITrigger.EType type) {
		return Fake.of(ITrigger.class, "getType", type, "getCoderStep", 2.0);
	}

	static ITransducerReception reception(double mhz, EAverageMode average, List<Integer> channels) {
		return Fake.of(ITransducerReception.class, "getSamplingFrequency", mhz, "getAverageMode", average, "getActiveChannels", channels, "getChannelMapping", f(c -> c));
	}

	static final ITransducerEmission EMISSION = Fake.of(ITransducerEmission.class, "getPulseWidth", 0.1, "getChannelMapping", f(c -> c));
	static final ITimeslot SLOT = Fake.of(ITimeslot.class, "getEmissionActiveChannels", List.of(0, 1), "getReceptionActiveChannels", List.of(0, 1, 2, 3),
			"getEmissionDelay", f(c -> 0.0), "getReceptionDelay", f(c -> 0.0));

	/** PRF 1000 Hz, digitisation 10 + 2 µs after the shot for 50 µs at 100 MHz, averaging 4, 3 timeslots of 4 reception channels. */
	static <T extends ISalvoBase> T salvo(Class<T> type, Object... specific) {
		List<Object> pairs = new ArrayList<>(List.of("getPRF", 1000.0, "getSamplingDelay", 10.0, "getSamplingDelayOffset", 2.0, "getSamplingDepth", 50.0,
				"getTransducerEmission", EMISSION, "getTransducerReception", reception(100.0, EAverageMode.AVERAGE_4, List.of(0, 1, 2, 3)),
				"getTimeslotCount", 3, "getTimeslot", f(i -> SLOT)));
		pairs.addAll(List.of(specific));
		return Fake.of(type, pairs.toArray());
	}

	static IGate gate(int id, Set<Integer> signal, boolean peak) {
		return Fake.of(IGate.class, "getId", id, "getLength", f(c -> 50.0), "getSignalEnabled", signal, "isSignalEnabled", f(signal::contains), "isPeakEnabled", peak);
	}

	static ISalvo phasedArray(IGate... gates) {
		return salvo(ISalvo.class, "getGates", List.of(gates), "getSignalType", ESignalType.RF);
	}

	IAcquisitionInformation info(EnumFirmwareCategory category, ITrigger.EType trigger, ISalvoBase salvo) {
		return platform.getAcquisitionInformation(category, Fake.of(IFullSettingsDataGeneric.class, "getTrigger", trigger(trigger), "getSalvoes", List.of(salvo)));
	}

	@Test
	void phasedArraySalvo() {
		IAcquisitionInformation info = info(EnumFirmwareCategory.STANDARD, ITrigger.EType.CODER, phasedArray(gate(32, Set.of(2, 4), false), gate(1, Set.of(), true)));
		// per timeslot: the digitisation gate's A-scan at compression 2 (100 MHz x 50 µs / 2 samples of 2 bytes), a 4-byte peak, a 28-byte header
		assertEquals(3 * (2500 * 2 + 4 + 28), info.getFrameSize());
		assertEquals(1, info.getSalvoCount());
		ISalvoAcquisitionInformation salvo = info.getSalvoAcquisitonInformation(0);
		assertTrue(salvo.isPhasedArray());
		assertEquals(3, salvo.getShotCount());
		assertEquals(1000, salvo.getCurrentPRFShot());
		assertEquals(100e6, salvo.getSamplingFrequency());
		// 3 shots averaged 4 times at 1000 Hz
		assertEquals(0.012, salvo.getCurrentDuration(), 1e-12);
		// a shot lasts 10 + 2 + 50 µs and the device's 5 µs dead time, 4 times
		assertEquals(1e6 / (4 * 67), salvo.getPRFShotMax(), 1e-6);
		// the same 3 x 4 shots at that maximum PRF
		assertEquals(12 * 4 * 67e-6, salvo.getDurationAtMaxFreq(), 1e-12);
		assertEquals(12 * 4 * 67e-6, info.getDurationAtMaxFreq(), 1e-12);
		assertTrue(Double.isNaN(salvo.getPulseWidth()));
		// the device's trigger: 1000 µs by default, so 1000 Hz and 2 coder steps per ms
		assertEquals(1000, info.getCurrentDuration());
		assertEquals(1000, info.getCurrentTimerFrequency(), 1e-9);
		assertEquals(2000, info.getMechanicalSpeedMax(), 1e-9);
		// the set-up loaded in the device: its shot table takes precedence, its trigger sets the timer
		platform.getDevice().setAcquisitionSetup(new int[][] {{0, 1, 2, 3, 4}}, new double[] {0}, new double[] {256}, 500);
		assertEquals(5, salvo.getShotCount());
		assertEquals(500, info.getCurrentDuration());
		assertEquals(2000, info.getCurrentTimerFrequency(), 1e-9);
		assertEquals(4000, info.getMechanicalSpeedMax(), 1e-9);
	}

	@Test
	void tfmSalvo() {
		ISalvoTFM tfm = salvo(ISalvoTFM.class, "getPixelXCount", 10, "getPixelYCount", 20, "isFMCEnabled", true);
		IAcquisitionInformation info = info(EnumFirmwareCategory.TFM, ITrigger.EType.TIMER, tfm);
		// axes and image (10 x 8 + 20 x 8 + 10 x 20 x 4), then the FMC: 3 timeslots x 4 channels x 5000 samples of 2 bytes, and the headers
		assertEquals(1040 + 3 * 4 * 5000 * 2 + 3 * 28, info.getFrameSize());
		ISalvoAcquisitionInformation salvo = info.getSalvoAcquisitonInformation(0);
		assertEquals(3, salvo.getShotCount());
		assertEquals(0.012, salvo.getCurrentDuration(), 1e-12);
		// 3 shots of 4 channels x 5000 samples per trigger: the data rate bounds the shot rate
		platform.getDevice().setDebitDatasMax(60000);
		assertEquals(3.0, info(EnumFirmwareCategory.TFM_HR, ITrigger.EType.TIMER, tfm).getSalvoAcquisitonInformation(0).getPRFShotMax(), 1e-9);
		tfm = salvo(ISalvoTFM.class, "getPixelXCount", 10, "getPixelYCount", 20, "isFMCEnabled", false);
		assertEquals(1040 + 3 * 28, info(EnumFirmwareCategory.TFM, ITrigger.EType.TIMER, tfm).getFrameSize());
	}

	@Test
	void atfmSettings() {
		IFullSettingsDataATFM.IZone material = Fake.of(IFullSettingsDataATFM.IZone.class, "getSizeX", 50.0, "getSizeZ", 20.0, "getRawStepX", 0.5, "getRawStepZ", 0.5);
		IFullSettingsDataATFM.IZone water = Fake.of(IFullSettingsDataATFM.IZone.class, "getSizeX", 10.0, "getSizeZ", 5.0, "getRawStepX", 1.0, "getRawStepZ", 1.0);
		IFullSettingsDataATFM settings = Fake.of(IFullSettingsDataATFM.class, "getTrigger", trigger(ITrigger.EType.CONTINUE), "getPRF", 2000.0,
				"getTransducerEmission", EMISSION, "getTransducerReception", reception(25.0, EAverageMode.NONE, List.of(0, 1, 2, 3, 4, 5, 6, 7)),
				"getMaterialZone", material, "getWaterZone", water);
		// the device digitises 100 µs from 10 µs after the shot
		platform.getDevice().setAcquisitionSetup(null, new double[] {10}, new double[] {100}, 1000);
		IAcquisitionInformation info = platform.getAcquisitionInformation(EnumFirmwareCategory.ATFM, settings);
		// material 100 x 40 and water 10 x 5 images, one 28-byte header per active channel
		assertEquals(100 * 8 + 40 * 8 + 100 * 40 * 4 + 10 * 8 + 5 * 8 + 10 * 5 * 4 + 8 * 28, info.getFrameSize());
		assertEquals(1, info.getSalvoCount());
		ISalvoAcquisitionInformation salvo = info.getSalvoAcquisitonInformation(0);
		assertEquals(8, salvo.getShotCount());
		assertEquals(2000, salvo.getCurrentPRFShot());
		assertEquals(25e6, salvo.getSamplingFrequency());
		assertEquals(8 / 2000.0, salvo.getCurrentDuration(), 1e-12);
		assertEquals(1e6 / (10 + 100 + 5), salvo.getPRFShotMax(), 1e-6);
	}

	@Test
	void onlyTheDigitisationGateSavesItsAscan() {
		// the common compression is 1: gate 32 has no A-scan there, gate 5 is no digitisation gate; both give their peak
		assertEquals(3 * (4 + 4 + 28), info(EnumFirmwareCategory.STANDARD, ITrigger.EType.TIMER, phasedArray(gate(32, Set.of(4), true), gate(5, Set.of(1), true))).getFrameSize());
		// no signal on any gate: no A-scan, and without its peak the digitisation gate saves nothing
		assertEquals(3 * 28, info(EnumFirmwareCategory.STANDARD, ITrigger.EType.TIMER, phasedArray(gate(32, Set.of(), false))).getFrameSize());
	}

	@Test
	void decimationFallsBackTo1() {
		// a slow link: 1000 bytes/s for 3 shots of 5000 samples / decimation per trigger
		platform.getDevice().setDebitDatasMax(1000);
		double none = info(EnumFirmwareCategory.STANDARD, ITrigger.EType.TIMER, phasedArray(gate(32, Set.of(), true))).getSalvoAcquisitonInformation(0).getPRFShotMax();
		double by2 = info(EnumFirmwareCategory.STANDARD, ITrigger.EType.TIMER, phasedArray(gate(32, Set.of(2, 8), true))).getSalvoAcquisitonInformation(0).getPRFShotMax();
		assertEquals(1000.0 * 3 / (3 * 5000), none, 1e-12);
		assertEquals(1000.0 * 3 / (3 * 2500), by2, 1e-12);
	}

	@Test
	void timerAndContinuousTriggersGiveNoSpeedLimit() {
		ISalvo salvo = phasedArray(gate(32, Set.of(1), true));
		assertEquals(0, info(EnumFirmwareCategory.STANDARD, ITrigger.EType.TIMER, salvo).getMechanicalSpeedMax());
		assertEquals(0, info(EnumFirmwareCategory.STANDARD, ITrigger.EType.CONTINUE, salvo).getMechanicalSpeedMax());
		assertEquals(2.0 / 1000e-6, info(EnumFirmwareCategory.STANDARD, ITrigger.EType.CODER, salvo).getMechanicalSpeedMax(), 1e-9);
	}
}
