// Stand-in for the device driver library: a coder (position counter or time stamp) of the device.
package fr.m2m.multi2000.sequencer;

public class Coder {
	private double coeff = 1.0;
	private int input;
	private double offset;
	protected double value;		// counted since the last RAZ

	public synchronized double getCoeff() { return coeff; }
	public synchronized void setCoeff(double coeff) { this.coeff = coeff; }
	public synchronized int getInput() { return input; }
	public synchronized void setInput(int input) { this.input = input; }
	public synchronized void setOffset(double offset) { this.offset = offset; }

	public synchronized void RAZ() {
		value = 0;
	}

	public synchronized double getCurrentValue() {
		return offset + value;
	}
}
