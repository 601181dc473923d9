package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.access.IFrameExtractor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Acquisition on the emulated device. It writes one trigger a millisecond into fifos of 64 cells
 * and waits while they are full; the peak of trigger t lies one sample further than that of t-1.
 */
class PantherAcquisitionTest {
	static final int CELLS = 64;

	@TempDir
	File tmp;
	IPlatform platform;
	IPlatformAcquisitionEngine acq;

	@BeforeEach
	void create() {
		platform = new CaptureHALPlatformDesktopBuilder().createPlatform(new File(System.getProperty("hal.root", "hal")),
				tmp, tmp, EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x64, Optional.empty());
		acq = platform.getAcquisitionEngine();
	}

	@AfterEach
	void dispose() {
		acq.stop();
		platform.dispose();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(1);
		}
	}

	/** Peak time of the shot (gate 0), checked against its A-scan: the sample there is the peak's amplitude. */
	static int peakTime(IFrameExtractor extractor, int shot) {
		ByteBuffer peak = ByteBuffer.wrap(extractor.getPeak(0, shot, 0)).order(ByteOrder.nativeOrder());
		assertTrue(peak.getShort(0) > 0);
		assertEquals(peak.getShort(0), extractor.getAscan(0, shot, 0)[peak.getShort(2)]);
		return peak.getShort(2);
	}

	/** How many triggers later the frame is than the one whose shot 0 peak was at first. */
	static int triggersAfter(int first, IFrameExtractor extractor) {
		int samples = extractor.getAscan(0, 0, 0).length;
		return Math.floorMod(peakTime(extractor, 0) - first, samples);
	}

	@Test
	void visualizationFramesAndNestedLocks() throws Exception {
		assertFalse(acq.hasDataReady());
		assertNull(acq.lockVisualizationData());
		acq.start(EAcquisitionMode.VISUALIZATION);
		assertTrue(acq.isStarted());
		assertEquals(EAcquisitionMode.VISUALIZATION, acq.getCurrentMode());
		assertFalse(acq.isRecording());
		await(() -> acq.getLosslessFrameProcessedCount() == CELLS);
		IFrame frame = acq.lockVisualizationData();
		assertNotNull(frame);
		IFrameExtractor extractor = acq.getVisualizationLockedFrameExtractor();
		int first = peakTime(extractor, 0);
		assertNotEquals(first, peakTime(extractor, 1));
		double time = acq.getVisualizationLockedFrameInfo().getCoderPositions()[0];
		// a lock nested in another shares the frame; its unlock frees nothing
		assertSame(frame, acq.lockVisualizationData());
		acq.unlockVisualizationData();
		assertEquals(CELLS, acq.getLosslessFrameProcessedCount());
		assertEquals(first, peakTime(extractor, 0));
		// the last unlock frees every cell the lock saw
		acq.unlockVisualizationData();
		assertEquals(2, acq.getVisualizationLockedFrameId());
		await(() -> acq.lockVisualizationData() != null);
		assertEquals(CELLS, triggersAfter(first, extractor));
		assertTrue(acq.getVisualizationLockedFrameInfo().getCoderPositions()[0] > time);
		acq.unlockVisualizationData();
		acq.stop();
		assertFalse(acq.isStarted());
		assertNull(acq.getCurrentMode());
		assertFalse(acq.hasDataReady());
	}

	@Test
	void losslessFramesUntilAutoStop() throws Exception {
		acq.configureAutoStopCondition(() -> acq.getLosslessLockedFrameId() >= 3);
		acq.start(EAcquisitionMode.RECORDING);
		assertTrue(acq.isRecording());
		int first = 0;
		for (int id = 0; id < 3; id++) {
			await(() -> acq.getLosslessFrameAvailableCount() > 0);
			assertNotNull(acq.lockLosslessFrame());
			assertEquals(id, acq.getLosslessLockedFrameId());
			if (id == 0) {
				first = peakTime(acq.getLosslessLockedFrameExtractor(), 0);
			}
			// each unlock frees one cell: the frames follow trigger by trigger
			assertEquals(id, triggersAfter(first, acq.getLosslessLockedFrameExtractor()));
			acq.unlockLosslessFrame();
		}
		assertFalse(acq.isRecordStoppedAutomatically());
		// the condition is reached: the frame comes back already unlocked and the acquisition stops
		await(() -> acq.getLosslessFrameAvailableCount() > 0);
		assertNotNull(acq.lockLosslessFrame());
		assertTrue(acq.isRecordStoppedAutomatically());
		assertEquals(4, acq.getLosslessLockedFrameId());
		await(() -> acq.getCurrentMode() == null);
		assertFalse(acq.isStarted());
		assertFalse(acq.isRecording());
		assertEquals(0, acq.getLosslessFrameAvailableCount());
		acq.resetFrameCount();
		assertEquals(0, acq.getLosslessLockedFrameId());
	}

	@Test
	void losslessAndVisualizationLocksMustBeSequential() throws Exception {
		acq.start(EAcquisitionMode.RECORDING);
		await(() -> acq.getLosslessFrameAvailableCount() > 0);
		IFrame frame = acq.lockLosslessFrame();
		int first = peakTime(acq.getLosslessLockedFrameExtractor(), 0);
		assertSame(frame, acq.lockVisualizationData());
		RuntimeException e = assertThrows(RuntimeException.class, acq::unlockLosslessFrame);
		assertEquals("Call to Vizu and LossLess frames must be sequential", e.getMessage());
		// in RECORDING a visualization unlock frees nothing either: the frame is still there
		acq.unlockVisualizationData();
		assertNotNull(acq.lockLosslessFrame());
		assertEquals(0, triggersAfter(first, acq.getLosslessLockedFrameExtractor()));
		acq.unlockLosslessFrame();
	}

	@Test
	void stopWaitsForTheLockedLosslessFrameWithoutHoldingBackItsUnlock() throws Exception {
		acq.start(EAcquisitionMode.RECORDING);
		await(() -> acq.getLosslessFrameAvailableCount() > 0);
		assertNotNull(acq.lockLosslessFrame());
		Thread stop = new Thread(acq::stop);
		stop.start();
		// by now the provider's loop has ended: it waits for the frame still locked
		Thread.sleep(100);
		long start = System.nanoTime();
		acq.unlockLosslessFrame();
		assertTrue(System.nanoTime() - start < 500_000_000L, "unlock held back by the stopping provider");
		stop.join();
		assertFalse(acq.isStarted());
	}

	@Test
	void pausedCellsAreReleased() throws Exception {
		acq.start(EAcquisitionMode.RECORDING);
		await(() -> acq.getLosslessFrameProcessedCount() == CELLS);
		acq.pause();
		assertTrue(acq.isPaused());
		assertEquals(0, acq.getLosslessFrameAvailableCount());
		assertNull(acq.lockLosslessFrame());
		// nobody reads, yet the full fifo empties: the provider gives the paused cells back
		await(() -> acq.getLosslessFrameProcessedCount() < CELLS);
		acq.resume();
		assertFalse(acq.isPaused());
		assertTrue(acq.isRecording());
		// kept again until read
		await(() -> acq.getLosslessFrameProcessedCount() == CELLS);
		assertNotNull(acq.lockLosslessFrame());
		acq.unlockLosslessFrame();
		assertEquals(1, acq.getLosslessLockedFrameId());
	}

	@Test
	void snapshotStopsAfterItsFrames() throws Exception {
		acq.start(EAcquisitionMode.RECORDING_SNAPSHOT);
		assertTrue(acq.isRecording());
		for (int id = 0; id < 2; id++) {
			await(() -> acq.getLosslessFrameAvailableCount() > 0);
			assertNotNull(acq.lockLosslessFrame());
			acq.unlockLosslessFrame();
		}
		assertTrue(acq.isStarted());
		assertFalse(acq.isRecordStoppedAutomatically());
		await(() -> acq.getLosslessFrameAvailableCount() > 0);
		assertNotNull(acq.lockLosslessFrame());
		assertTrue(acq.isRecordStoppedAutomatically());
		await(() -> acq.getCurrentMode() == null);
		assertFalse(acq.isStarted());
	}

	double[] positions() {
		assertNotNull(acq.lockVisualizationData());
		double[] positions = acq.getVisualizationLockedFrameInfo().getCoderPositions();
		acq.unlockVisualizationData();
		return positions;
	}

	@Test
	void codersThroughTheInputMapping() throws Exception {
		acq.setCoderValue(0, 100);
		acq.incrementCoderValue(0, 5);
		acq.decrementCoderValue(1, 3);
		assertEquals(105, acq.getCoderValue(0));
		assertEquals(-3, acq.getCoderValue(1));
		assertEquals(0, acq.getCoderValue(3));	// input 3 is the time stamp, not read as a coder
		assertTrue(acq.resetCoder(0));
		assertEquals(0, acq.getCoderValue(0));
		assertEquals(-3, acq.getCoderValue(1));
		acq.resetAllCoders();
		assertEquals(0, acq.getCoderValue(1));
		acq.setCoderValues(new int[] {0, 10, 20, 30});
		assertEquals(20, acq.getCoderValue(1));
		acq.setCoderValue(2, 7);
		// coder 0 of a frame is the time stamp, then inputs 0 to 2
		acq.start(EAcquisitionMode.VISUALIZATION);
		await(acq::hasDataReady);
		double[] positions = positions();
		assertEquals(4, positions.length);
		assertArrayEquals(new double[] {10, 20, 7}, new double[] {positions[1], positions[2], positions[3]});
		acq.incrementCoderValue(0, 1);
		await(() -> acq.hasDataReady() && positions()[1] == 11);
	}
}
