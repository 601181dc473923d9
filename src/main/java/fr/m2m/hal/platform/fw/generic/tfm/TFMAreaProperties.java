package fr.m2m.hal.platform.fw.generic.tfm;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

/**
 * A TFM area: its TOF grid (tofX by tofZ, at most tofMax TOFs) and the pixel grid computed on it.
 */
public class TFMAreaProperties implements ITFMAreaProperties {

	private final int tofX;
	private final int tofZ;
	private final int pixelX;
	private final int pixelZ;
	private final int tofMax;

	public TFMAreaProperties(int tofX, int tofZ, int pixelX, int pixelZ, int tofMax) {
		this.tofX = tofX;
		this.tofZ = tofZ;
		this.pixelX = pixelX;
		this.pixelZ = pixelZ;
		this.tofMax = tofMax;
	}

	@Override
	public int getPixelX() {
		return pixelX;
	}

	@Override
	public int getPixelZ() {
		return pixelZ;
	}

	@Override
	public int getTofCountX() {
		return tofX;
	}

	@Override
	public int getTofCountZ() {
		return tofZ;
	}

	@Override
	public int getTofCountMax() {
		return tofMax;
	}
}
