// Stand-in for the device driver library: a multiplexer description, read from the HAL's mux XML files.
package fr.multi2000.multiplexeur;

public class Multiplexeur {
	public String name;
	public int nbVoies;		// electronic channels
	public int nbElements;	// probe elements they reach through the mux

	public Multiplexeur() {
	}
}
