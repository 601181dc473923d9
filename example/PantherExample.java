/*
 * Drives an emulated platform from the host side. It builds the platform and prints its identity,
 * then shows three live visualization frames. It records three lossless frames into a folder and
 * reopens that folder through a separate review-only platform. Both acquisition loops lock, read
 * and unlock in that order, and they count only the frames they actually locked.
 */
import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.resources.FolderImpactDataEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

/**
 * The host's part: builds the Panther platform in emulation and drives it as a host does.
 * Argument: the HAL root (hal/ by default).
 */
public class PantherExample {

	public static void main(String[] args) throws Exception {
		File halRoot = new File(args.length > 0 ? args[0] : "hal");
		File tmpRoot = new File(halRoot, "tmp");
		// The one tmp folder is passed for both tmp-root arguments, and no UI helper is given.
		IPlatform platform = new CaptureHALPlatformDesktopBuilder().createPlatform(halRoot, tmpRoot, tmpRoot,
				EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x256, Optional.empty());
		System.out.println("platform: " + platform.getPlatform());
		System.out.println("mux: " + platform.getMuxUS());
		System.out.println("serial number: " + platform.getSN());

		// visualization: a few frames, their coder positions and first peak
		IPlatformAcquisitionEngine engine = platform.getAcquisitionEngine();
		engine.setCoderValue(0, 100);
		engine.start(EAcquisitionMode.VISUALIZATION);
		for (int n = 0; n < 3; ) {
			// A null lock means no frame is ready. The loop sleeps 1 ms and retries without
			// counting, so exactly three locked frames are printed.
			if (engine.lockVisualizationData() == null) {
				Thread.sleep(1);
				continue;
			}
			double[] coders = engine.getVisualizationLockedFrameInfo().getCoderPositions();
			// Reads the peak of salvo 0, shot 0, gate 0. Its 16-bit values at bytes 0 and 2, in
			// native byte order, are printed as the peak and its position.
			ByteBuffer peak = ByteBuffer.wrap(engine.getVisualizationLockedFrameExtractor().getPeak(0, 0, 0)).order(ByteOrder.nativeOrder());
			System.out.println("frame " + engine.getVisualizationLockedFrameId() + " coders " + Arrays.toString(coders)
					+ " peak " + peak.getShort(0) + " at " + peak.getShort(2));
			engine.unlockVisualizationData();
			n++;
		}
		engine.stop();

		// recording: a few lossless frames, saved to a folder, reopened for review only
		engine.start(EAcquisitionMode.RECORDING);
		for (int n = 0; n < 3; ) {
			if (engine.lockLosslessFrame() == null) {
				Thread.sleep(1);
				continue;
			}
			// The frame is marked while it is still locked, before the unlock.
			engine.markLosslessLockedFrameIdToRecording();
			engine.unlockLosslessFrame();
			n++;
		}
		engine.stop();
		FolderImpactDataEntry entry = new FolderImpactDataEntry(new File(tmpRoot, "saved").toPath());
		// Saving comes after stop and before the acquisition file is deleted and the platform
		// disposed.
		engine.saveAcquisitionFile(entry);
		engine.deleteAcquisitionFile();
		platform.dispose();

		try (IFrameAccess frames = new CaptureHALPlatformDesktopBuilder().createPlatformForReviewOnly(EnumPlatform.PANTHER_EMU)
				.openDataEntry(entry, null)) {
			System.out.println("recorded frames: " + frames.getFrameCount());
			System.out.println("first frame coders: " + Arrays.toString(frames.getCoderPositions(0)));
		}
	}
}
