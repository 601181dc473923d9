// Stand-in for the device settings library: the settings of one salvo (times in µs, sampling frequency in MHz).
package fr.m2m.settingsstruct.impl;

public class SalvoStructBase {
	private ShotStructBase[] shots = new ShotStructBase[0];
	private int deviceIndex;
	private int averageCount = 1;
	private double digitDelay;
	private double digitLength;
	private double prf;
	private double samplingFrequency;
	private double pulseWidth;
	private boolean saveFMC;
	private int decimationFactor = 1;
	private boolean enveloppeActif;
	private boolean digitDacEnable;

	public void createShots(int count) {
		shots = new ShotStructBase[count];
		for(int i = 0; i < count; i++)
			shots[i] = new ShotStructBase();
	}

	public ShotStructBase getShots(int index) { return shots[index]; }
	public int getShotCount() { return shots.length; }
	public void setDeviceIndex(int deviceIndex) { this.deviceIndex = deviceIndex; }
	public int getAverageCount() { return averageCount; }
	public void setAverageCount(int averageCount) { this.averageCount = averageCount; }
	public double getDigitDelay() { return digitDelay; }
	public void setDigitDelay(double digitDelay) { this.digitDelay = digitDelay; }
	public double getDigitLength() { return digitLength; }
	public void setDigitLength(double digitLength) { this.digitLength = digitLength; }
	public void setPRF(double prf) { this.prf = prf; }
	public double getSamplingFrequency() { return samplingFrequency; }
	public void setSamplingFrequency(double samplingFrequency) { this.samplingFrequency = samplingFrequency; }
	public void setPulseWidth(double pulseWidth) { this.pulseWidth = pulseWidth; }
	public boolean isSaveFMC() { return saveFMC; }
	public void setSaveFMC(boolean saveFMC) { this.saveFMC = saveFMC; }
	public int getDecimationFactor() { return decimationFactor; }
	public void setDecimationFactor(int decimationFactor) { this.decimationFactor = decimationFactor; }
	public void setEnveloppeActif(boolean enveloppeActif) { this.enveloppeActif = enveloppeActif; }
	public void setDigitDacEnable(boolean digitDacEnable) { this.digitDacEnable = digitDacEnable; }
}
