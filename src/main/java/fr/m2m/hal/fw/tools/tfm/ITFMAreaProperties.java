package fr.m2m.hal.fw.tools.tfm;

/** A TFM area: its TOF grid (at most getTofCountMax() TOFs) and the pixel grid computed on it. */
public interface ITFMAreaProperties {
	int getPixelX();

	int getPixelZ();

	int getTofCountX();

	int getTofCountZ();

	int getTofCountMax();
}
