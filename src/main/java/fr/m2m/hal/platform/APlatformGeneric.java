package fr.m2m.hal.platform;

import fr.m2m.hal.IPlatform;

import java.io.File;

/** Base of the platforms: holds the HAL root and the tmp root. */
public abstract class APlatformGeneric implements IPlatform {
	private final File halRoot;
	private final File tmpRoot;

	protected APlatformGeneric(File halRoot, File tmpRoot) {
		this.halRoot = halRoot;
		this.tmpRoot = tmpRoot;
	}

	public File getHalRootFile() {
		return halRoot;
	}

	public File getTmpRootFile() {
		return tmpRoot;
	}
}
