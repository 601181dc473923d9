// Stand-in for the device driver library: a Panther coder, counted by the firmware.
package fr.multi2000.panther;

import fr.m2m.multi2000.sequencer.Coder;

public class PantherCoder extends Coder {
	/** Adds to the firmware count (the emulated device counts through this too). */
	public synchronized void addValueFw(double delta) {
		value += delta;
	}
}
