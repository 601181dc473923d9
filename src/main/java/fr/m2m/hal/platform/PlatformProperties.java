/*
 * Answers hasGPU with the flag passed at construction, which never changes afterwards.
 */
package fr.m2m.hal.platform;

import fr.multi2000.deviceextend.PantherDevice;

public class PlatformProperties implements IPlatformProperties {
	private final boolean hasGPU;

	public PlatformProperties(PantherDevice device, boolean hasGPU) {
		this.hasGPU = hasGPU;
	}

	@Override
	public boolean hasGPU() {
		return hasGPU;
	}
}
