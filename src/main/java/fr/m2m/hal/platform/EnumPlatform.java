/*
 * Platform kinds, passed to IPlatformUiHelper when a platform's creation begins and ends.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform {
	PANTHER,
	PANTHER_EMU,
	AUTO
}
