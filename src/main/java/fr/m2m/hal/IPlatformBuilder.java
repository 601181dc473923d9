package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;

import java.io.File;
import java.util.Optional;

/** Creates a platform, or only its frame services for reviewing recorded data. */
public interface IPlatformBuilder {
	IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS, Optional<IPlatformUiHelper> uiHelperOpt);

	IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform);
}
