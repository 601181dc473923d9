package fr.m2m.hal.fw.tools.tfm;

/** The pixel grid of a TFM area. */
public interface ITFMAreaProperties {
	int getPixelX();

	int getPixelZ();
}
