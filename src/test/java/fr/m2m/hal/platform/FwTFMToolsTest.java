package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FwTFMToolsTest {
	final FwTFMTools tools = new FwTFMTools(new FwTFMProperties(null), null);

	@AfterEach
	void reset() {
		FwTFMTools.INTERPOLE = true;
	}

	static List<Integer> grid(ITFMAreaProperties area) {
		return List.of(area.getTofCountX(), area.getTofCountZ(), area.getPixelX(), area.getPixelZ(), area.getTofCountMax());
	}

	/** Interpolated: 8 pixels per TOF step, at most the firmware's 16384 TOFs. */
	static List<Integer> interpolated(int tofX, int tofZ) {
		return List.of(tofX, tofZ, 8 * (tofX - 1) + 1, 8 * (tofZ - 1) + 1, 16384);
	}

	@Test
	void interpolatedAreas() {
		// 1024 TOFs on an area twice as wide as high: tofX = floor(sqrt(2 x 1024)) = 45, tofZ = 1024 / 45
		assertEquals(interpolated(45, 22), grid(tools.computeTFMAreaProperties(0.01, 0.02, 1.0)));
		// 100 x 50 pixels wanted: ceil(99 / 8 + 1) = 14 and ceil(49 / 8 + 1) = 8 TOFs
		assertEquals(interpolated(14, 8), grid(tools.computeTFMAreaOptimizedProperties(0.05, 0.1, 0.001)));
		// 17 x 17 pixels are fewer than the smallest factor's (0.05 x 1024 -> 7 x 7 TOFs, 49 x 49 pixels)
		assertEquals(interpolated(7, 7), grid(tools.computeTFMAreaOptimizedProperties(0.01, 0.01, 0.001)));
		// a square TOF grid: 1024 -> 32 per side -> 249 pixels; 1000 -> 31 per side
		assertEquals(249 * 249, tools.getCountOfPixelForImage(1024));
		assertEquals(241 * 241, tools.getCountOfPixelForImage(1000));
		// tofX^2 = width / height x count has no real root
		assertThrows(HALInternalException.class, () -> tools.computeTFMAreaProperties(0.01, -0.02, 1.0));
	}

	@Test
	void interpolationClamps() {
		// 32 x 1024 TOFs are cut to 16384: 128 x 128 on a square
		assertEquals(interpolated(128, 128), grid(tools.computeTFMAreaProperties(0.01, 0.01, 32.0)));
		// TOFs in X stay within [2, count / 2]
		assertEquals(interpolated(512, 2), grid(tools.computeTFMAreaProperties(0.001, 10.0, 1.0)));
		assertEquals(interpolated(2, 512), grid(tools.computeTFMAreaProperties(10.0, 0.001, 1.0)));
	}

	@Test
	void withoutInterpolationEveryTofIsAPixel() {
		FwTFMTools.INTERPOLE = false;
		assertEquals(List.of(513, 513, 513, 513, Integer.MAX_VALUE), grid(tools.computeTFMAreaProperties(0.01, 0.02, 0.5)));
		assertEquals(List.of(101, 51, 101, 51, Integer.MAX_VALUE), grid(tools.computeTFMAreaOptimizedProperties(0.05, 0.1, 0.001)));
		assertEquals(1000, tools.getCountOfPixelForImage(1000));
	}
}
