/*
 * Checks that frames recorded on the emulated Panther platform survive saving and reopening.
 * recordAndSave runs once and locks four frames in turn. For frames 0 and 2 it keeps the coder
 * positions and the gate 0 peak and A-scan of each shot, then marks that frame for recording;
 * after stop, the recording is saved to a folder entry. The tests then read that saved folder, or
 * copies of it damaged on purpose, through the platform, the review-only service and WatchedEntry,
 * and compare what they read with the kept live values. All state is static and shared across
 * tests.
 */
package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.acquire.captureapi.model.AcquireInfoAcqui;
import fr.m2m.acquire.captureapi.model.IM2kData;
import fr.m2m.acquire.captureapi.model.M2kDataBuilder;
import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.PantherPlatformFrameService;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.resources.FolderImpactDataEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records frames 0 and 2 of four on the emulated platform, saves them and reopens them. */
class RecordingRoundTripTest {
	/**
	 * Shots per frame in the emulated set-up; the saved acquisition info is checked against this
	 * value.
	 */
	static final int SHOTS = 2;

	@TempDir
	static Path dir;
	static IPlatform platform;
	static IPlatformAcquisitionEngine engine;
	static Path tmp;
	/**
	 * Folder the recording is saved to; every test reads it or a copy of it.
	 */
	static Path saved;
	// what the live frames showed, per recorded frame: coders, then peak and A-scan of each shot
	static final List<double[]> coders = new ArrayList<>();
	static final List<byte[][]> peaks = new ArrayList<>();
	static final List<byte[][]> ascans = new ArrayList<>();

	@BeforeAll
	static void recordAndSave() throws Exception {
		tmp = dir.resolve("tmp");
		// The temporary folder serves as both folder arguments, so the working recording files
		// such as acq_desc.bin land in tmp, as the fresh-recording test checks.
		platform = new CaptureHALPlatformDesktopBuilder().createPlatform(new File(System.getProperty("hal.root", "hal")),
				tmp.toFile(), tmp.toFile(), EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x64, Optional.empty());
		engine = platform.getAcquisitionEngine();
		engine.start(EAcquisitionMode.RECORDING);
		// Only even frames are marked, so the file holds live frames 0 and 2 as its frames 0 and
		// 1.
		for (int frame = 0; frame < 4; frame++) {
			lock();
			if (frame % 2 == 0) {
				// The info and the extractor both read the frame held by lock(), so they must be
				// taken before unlockLosslessFrame.
				coders.add(engine.getLosslessLockedFrameInfo().getCoderPositions());
				IFrameExtractor live = engine.getLosslessLockedFrameExtractor();
				byte[][] p = new byte[SHOTS][], a = new byte[SHOTS][];
				for (int shot = 0; shot < SHOTS; shot++) {
					p[shot] = live.getPeak(0, shot, 0);
					a[shot] = live.getAscan(0, shot, 0);
				}
				peaks.add(p);
				ascans.add(a);
				engine.markLosslessLockedFrameIdToRecording();
			}
			// Every locked frame is unlocked, marked or not, so the engine can hand out the next
			// one.
			engine.unlockLosslessFrame();
		}
		engine.stop();
		saved = dir.resolve("saved");
		engine.saveAcquisitionFile(new FolderImpactDataEntry(saved));
	}

	@AfterAll
	static void dispose() {
		platform.dispose();
	}

	static void lock() throws InterruptedException {
		// Polls every 2 ms for up to 5 seconds; lockLosslessFrame returns null while no frame is
		// ready, and the assertion fails with its message once the deadline passes.
		long end = System.nanoTime() + 5_000_000_000L;
		while (engine.lockLosslessFrame() == null) {
			assertTrue(System.nanoTime() < end, "no frame within 5 s");
			Thread.sleep(2);
		}
	}

	/** Checks the reopened frames against the live ones, then closes the access. */
	static void assertRecordedFrames(IFrameAccess access) throws IOException {
		// try-with-resources closes the access even when an assertion fails.
		try (access) {
			assertEquals(2, access.getFrameCount());
			for (int frame = 0; frame < 2; frame++) {
				assertArrayEquals(coders.get(frame), access.getCoderPositions(frame));
				for (int shot = 0; shot < SHOTS; shot++) {
					assertArrayEquals(peaks.get(frame)[shot], access.getPeak(frame, 0, shot, 0));
					assertArrayEquals(ascans.get(frame)[shot], access.getAscan(frame, 0, shot, 0));
				}
			}
		}
	}

	@Test
	void recordSaveReopenOnThePlatform() throws Exception {
		assertTrue(engine.acquisitionFileExists());
		// bytes 4-11 of each desc record: where its trigger starts in acq_data.bin
		ByteBuffer desc = ByteBuffer.wrap(Files.readAllBytes(saved.resolve("acq_files/acq_desc.bin"))).order(ByteOrder.nativeOrder());
		long data = Files.size(saved.resolve("acq_files/acq_data.bin"));
		// The first record's block starts at offset 0. The record halfway through the desc file,
		// the second frame's, starts halfway through the data: with 2N data bytes, it starts at N.
		// So both frames have equal-size records and blocks.
		assertEquals(0, desc.getLong(4));
		assertEquals(data / 2, desc.getLong(desc.capacity() / 2 + 4));
		// The saved acquisition info holds the shot count and a single gate that saves both its
		// peak and its A-scan.
		AcquiInfo.Rafale rafale = ((AcquiInfo) PantherAcquiInfo.read(new FolderImpactDataEntry(saved).getAcquiInfoXmlEntry())).getRafales()[0];
		assertEquals(SHOTS, rafale.getNbTirTotal());
		assertEquals(1, rafale.getPorteAcqui().length);
		assertTrue(rafale.getPorteAcqui()[0].getSaveAD() && rafale.getPorteAcqui()[0].getSaveAscan());
		assertRecordedFrames(platform.openDataEntry(new FolderImpactDataEntry(saved), null));
	}

	@Test
	void aNewRecordingStartsFreshAndDeleteRemovesTheFiles() throws Exception {
		// Starting again discards the previous working files. Marking the same locked frame twice
		// records it once, and the second locked frame is not marked. So the new desc file is half
		// the size of the saved one, which holds two frames.
		engine.start(EAcquisitionMode.RECORDING);
		lock();
		engine.markLosslessLockedFrameIdToRecording();
		engine.markLosslessLockedFrameIdToRecording();
		engine.unlockLosslessFrame();
		lock();
		engine.unlockLosslessFrame();
		engine.stop();
		assertEquals(Files.size(saved.resolve("acq_files/acq_desc.bin")) / 2, Files.size(tmp.resolve("acq_desc.bin")));
		// Deletion removes all four working recording files from the temporary folder.
		engine.deleteAcquisitionFile();
		for (String name : new String[] { "acq_desc.bin", "acq_data.bin", "acq_ad.bin", "acq_desc.xml" }) {
			assertFalse(Files.exists(tmp.resolve(name)), name);
		}
	}

	@Test
	void reviewOnlyOpensTheSameEntry() throws Exception {
		CaptureHALPlatformDesktopBuilder builder = new CaptureHALPlatformDesktopBuilder();
		// AUTO gives no review service, PANTHER gives the Panther frame service, and the
		// PANTHER_EMU service opens the saved entry just as the platform does.
		assertNull(builder.createPlatformForReviewOnly(EnumPlatform.AUTO));
		assertInstanceOf(PantherPlatformFrameService.class, builder.createPlatformForReviewOnly(EnumPlatform.PANTHER));
		IPlatformFrameServices review = builder.createPlatformForReviewOnly(EnumPlatform.PANTHER_EMU);
		assertRecordedFrames(review.openDataEntry(new FolderImpactDataEntry(saved), null));
	}

	static Path copyOfSaved(String name) throws IOException {
		Path copy = dir.resolve(name);
		try (Stream<Path> files = Files.walk(saved)) {
			// Files.walk visits each folder before its contents, and Files.copy of a folder
			// creates an empty one. So the copy root and each subfolder exist before the files
			// inside them are copied.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, copy.resolve(saved.relativize(f).toString()));
			}
		}
		return copy;
	}

	@Test
	void aDamagedEntryIsRefusedWithItsFilesClosed() throws Exception {
		// the acquisition info names a third shot that the descriptor lacks
		Path copy = copyOfSaved("thirdShot");
		Path info = copy.resolve("acquiInfo.xml");
		Files.writeString(info, Files.readString(info).replace("nbTirTotal=\"2\"", "nbTirTotal=\"3\""));
		// Both the platform and a standalone review service must reject the entry with the same
		// message and close every channel they opened. The non-empty check shows that the failure
		// came after files were opened.
		for (IPlatformFrameServices services : List.of(platform, new PantherPlatformFrameService())) {
			WatchedEntry entry = new WatchedEntry(copy);
			IOException e = assertThrows(IOException.class, () -> services.openDataEntry(entry, null));
			assertEquals("Bad file format.", e.getMessage());
			assertFalse(entry.opened.isEmpty());
			assertTrue(entry.allClosed());
		}
		// a descriptor that does not parse
		Files.writeString(copy.resolve("acq_files/acq_desc.xml"), "<desc");
		// An unparsable descriptor makes open throw a RuntimeException.
		assertThrows(RuntimeException.class, () -> new AcquireEntryDataAccess().open(new FolderImpactDataEntry(copy)));
	}

	@Test
	void closeAfterAnInterruptedReadReleasesEveryChannel() throws Exception {
		WatchedEntry entry = new WatchedEntry(saved);
		IFrameAccess access = platform.openDataEntry(entry, null);
		// The step runs on the first read of the desc channel and sets this thread's interrupt
		// flag.
		entry.beforeDescRead = () -> Thread.currentThread().interrupt();
		// the interrupt closes the desc channel during the A-scan read: no partial block
		assertEquals(0, access.getAscan(0, 0, 0, 0).length);
		// The flag is still set after the read; Thread.interrupted also clears it, so later tests
		// run uninterrupted.
		assertTrue(Thread.interrupted());
		// close must still release the data and AD channels along with the desc channel.
		access.close();
		assertTrue(entry.allClosed());
	}

	@Test
	void coderReadWaitsForADataReadUnderWay() throws Exception {
		WatchedEntry entry = new WatchedEntry(saved);
		try (IFrameAccess access = platform.openDataEntry(entry, null)) {
			// Wrapped in a FutureTask so that get can later return the other thread's result, or
			// rethrow its exception.
			FutureTask<double[]> coderRead = new FutureTask<>(() -> access.getCoderPositions(0));
			// another thread reads frame 0's coders while the A-scan read of frame 1 is under way
			entry.beforeDescRead = () -> {
				Thread other = new Thread(coderRead);
				other.start();
				// join gives up after 300 ms, so a coder read that waits for this A-scan read
				// cannot deadlock it; get below then waits for that read to finish.
				other.join(300);
			};
			assertArrayEquals(ascans.get(1)[0], access.getAscan(1, 0, 0, 0));
			assertArrayEquals(coders.get(0), coderRead.get());
		}
	}

	@Test
	void m2kConfigIsReadWhenTheEntryHoldsOne() throws Exception {
		Path copy = copyOfSaved("withM2kConfig");
		try (InputStream xml = getClass().getResourceAsStream("/M2kConfig.xml")) {
			Files.copy(xml, copy.resolve("M2kConfig.xml"));
		}
		// The acquiInfo.xml is made unparsable, so only M2kConfig.xml can describe the
		// acquisition.
		Files.writeString(copy.resolve("acquiInfo.xml"), "<acquiInfo><rafale");
		FolderImpactDataEntry entry = new FolderImpactDataEntry(copy);

		// Every value checked here comes from the M2kConfig.xml test resource copied into the
		// entry.
		IM2kData m2k = M2kDataBuilder.build(entry.getM2KConfigXmlEntry());
		assertEquals("1.0", m2k.getVersionAcquire());
		assertEquals(4, m2k.getTypeAppareil());
		assertNull(m2k.getDateAcquis());
		assertNull(m2k.getControle());
		IM2kData.IRafale rafale = m2k.getRafales(0);
		assertEquals(2, rafale.getSequences(0).getTirsLength());
		assertEquals(2, rafale.getSequences()[0].getTirs(1).getVoieEmissions(0));
		assertArrayEquals(new int[] { 2 }, rafale.getSequences()[0].getTirs()[1].getVoieReceptions());
		IM2kData.IRafale.IParametresGeneraux.IPorte gate = rafale.getParametresGeneraux().getPortes()[0];
		assertEquals("gate 0", gate.getNom());
		assertEquals(0.5, gate.getDebuts(0));
		assertEquals(2, gate.getDistanceModeHRsLength());
		assertEquals(10, m2k.getParametresMecanique().getTrajectoires(0).getFin());
		assertEquals("X", m2k.getParametresMecanique().getCoders()[0].getName());
		// AcquireInfoAcqui adapts the M2k data to the AcquiInfo model, giving one reception
		// channel and the shot count of the recording.
		AcquiInfo.Rafale adapted = new AcquireInfoAcqui(m2k).getRafales()[0];
		assertEquals(1, adapted.getNbVoiesReception());
		assertEquals(SHOTS, adapted.getNbTirTotal());

		// the review service takes M2kConfig.xml; the platform reads the damaged acquiInfo.xml
		assertRecordedFrames(new PantherPlatformFrameService().openDataEntry(entry, null));
		IOException e = assertThrows(IOException.class, () -> platform.openDataEntry(entry, null));
		assertEquals("Bad file format.", e.getMessage());
	}
}
