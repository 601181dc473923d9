// Stand-in for the device driver library: the identification memory of one Panther module.
package fr.multi2000.panther;

import fr.multi2000.deviceextend.Eprom;

public class PantherEprom extends Eprom {
	/** One board of the module. */
	public static class Card {
		public int revision;
	}

	private final int handle;		// driver handle of the module, 0 for a simulated one
	private int indexSimulation = -1;
	private int masterSlaveMode;
	private int associatedSerial;
	private int[] macAddress = new int[6];
	private int[] ipAddress = new int[4];
	private int deviceRevision;
	private int carteCPURevision;
	private final Card er1Card = new Card();
	private final Card er2Card = new Card();
	private final Card comCard = new Card();

	public PantherEprom(int handle) {
		this.handle = handle;
	}

	public String getDeviceName() {
		switch(typeAppareil) {
			case 19: return "Panther " + nbVoies;
			case 20: return "Panther Mux " + nbVoies;
			case 21: return "Panther Mux " + nbVoies + "x128";
			default: return "Unknown";
		}
	}

	/** Evo modules are those of revision 2 and later. */
	public boolean isPantherEvo() { return deviceRevision >= 2; }
	/** The ER cards hold 64 channels each. */
	public int getNbCardER() { return (nbVoies + 63) / 64; }

	public void setIndexSimulation(int indexSimulation) { this.indexSimulation = indexSimulation; }
	public int getMasterSlaveMode() { return masterSlaveMode; }
	public void setMasterSlaveMode(int masterSlaveMode) { this.masterSlaveMode = masterSlaveMode; }
	public int getAssociatedSerial() { return associatedSerial; }
	public void setAssociatedSerial(int associatedSerial) { this.associatedSerial = associatedSerial; }
	public int[] getMacAddress() { return macAddress; }
	public void setMacAddress(int[] macAddress) { this.macAddress = macAddress; }
	public int[] getIPAddress() { return ipAddress; }
	public void setIPAddress(int[] ipAddress) { this.ipAddress = ipAddress; }
	public int getDeviceRevision() { return deviceRevision; }
	public void setDeviceRevision(int deviceRevision) { this.deviceRevision = deviceRevision; }
	public int getCarteCPURevision() { return carteCPURevision; }
	public void setCarteCPURevision(int carteCPURevision) { this.carteCPURevision = carteCPURevision; }
	public Card getEr1Card() { return er1Card; }
	public Card getEr2Card() { return er2Card; }
	public Card getComCard() { return comCard; }
}
