// Stand-in for the device driver library: the identification memory common to every device.
package fr.multi2000.deviceextend;

public class Eprom {
	protected int serialNumber;
	protected int typeAppareil;
	protected int nbVoies;

	public int getSerialNumber() { return serialNumber; }
	public void setSerialNumber(int serialNumber) { this.serialNumber = serialNumber; }
	public int getTypeAppareil() { return typeAppareil; }
	public void setTypeAppareil(int typeAppareil) { this.typeAppareil = typeAppareil; }
	public int getNbVoies() { return nbVoies; }
	public void setNbVoies(int nbVoies) { this.nbVoies = nbVoies; }
}
