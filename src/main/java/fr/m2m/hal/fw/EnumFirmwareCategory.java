/*
 * Firmware categories by which IPlatform selects firmware, properties and tools.
 */
package fr.m2m.hal.fw;

public enum EnumFirmwareCategory {
	STANDARD,
	ATFM,
	TFM,
	TFM_HR
}
