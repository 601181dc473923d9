// Stand-in for the device settings library: the emission and reception elements and delays of one shot.
package fr.m2m.settingsstruct.impl;

public class ShotStructBase {
	private int[] transmissionElements = new int[0];
	private double[] transmissionDelays = new double[0];
	private int[] receptionElements = new int[0];
	private double[] receptionDelays = new double[0];

	public void setNbChannels(int nbEmission, int nbReception) {
		transmissionElements = new int[nbEmission];
		transmissionDelays = new double[nbEmission];
		receptionElements = new int[nbReception];
		receptionDelays = new double[nbReception];
	}

	public int getReceptionCount() { return receptionElements.length; }
	public void setTransmissionElementAt(int index, int element) { transmissionElements[index] = element; }
	public void setTransmissionDelayAt(int index, double delay) { transmissionDelays[index] = delay; }
	public void setReceptionElementAt(int index, int element) { receptionElements[index] = element; }
	public void setReceptionDelayAt(int index, double delay) { receptionDelays[index] = delay; }
}
