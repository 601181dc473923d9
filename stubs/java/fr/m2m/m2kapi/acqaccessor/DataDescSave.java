// Stand-in for the acquisition API's data item descriptor (one item of a shot, read from acq_desc.xml).
package fr.m2m.m2kapi.acqaccessor;

public class DataDescSave {

	private int type;
	private boolean isArray;
	private int nbValue;

	public int getType() {
		return type;
	}

	public boolean getIsArray() {
		return isArray;
	}

	public int getNbValue() {
		return nbValue;
	}
}
