package fr.m2m.hal.platform;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.IPlatform;

import java.io.File;
import java.util.Optional;

/** The second process of PantherMutexTest: args = HAL root, tmp root, then the platforms to ask for, one after the other. */
public class MutexChild {
	public static void main(String[] args) {
		for (int i = 2; i < args.length; i++) {
			IPlatform platform = new CaptureHALPlatformDesktopBuilder().createPlatform(new File(args[0]), new File(args[1]), new File(args[1]),
					EnumPlatform.valueOf(args[i]), EnumMuxUS.MUX_AUTO, Optional.empty());
			System.out.println("asked " + args[i] + " got " + platform.getPlatform());
			platform.dispose();
		}
	}
}
