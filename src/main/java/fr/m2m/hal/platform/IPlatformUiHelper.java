package fr.m2m.hal.platform;

/** Handed in by the host: told when platform creation begins and ends. */
public interface IPlatformUiHelper {
	void entryCreation(EnumPlatform platform);

	void leaveCreation(EnumPlatform platform);
}
