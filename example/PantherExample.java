import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.util.Optional;

/**
 * The host's part: builds the Panther platform in emulation and drives it as a host does.
 * Argument: the HAL root (hal/ by default).
 */
public class PantherExample {

	public static void main(String[] args) throws Exception {
		File halRoot = new File(args.length > 0 ? args[0] : "hal");
		File tmpRoot = new File(halRoot, "tmp");
		IPlatform platform = new CaptureHALPlatformDesktopBuilder().createPlatform(halRoot, tmpRoot, tmpRoot,
				EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_64x256, Optional.empty());
		System.out.println("platform: " + platform.getPlatform());
		System.out.println("mux: " + platform.getMuxUS());
		System.out.println("serial number: " + platform.getSN());
		platform.dispose();
	}
}
