package fr.m2m.hal.platform;

public interface IPlatformProperties {
	/** Whether TFM computing runs on a GPU. */
	boolean hasGPU();
}
