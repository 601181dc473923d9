// Stand-in for the acquisition API's list of data item descriptors of a shot.
package fr.m2m.m2kapi.acqaccessorextend;

import fr.m2m.m2kapi.acqaccessor.DataDescSave;

public class DataSave {

	private DataDescSave[] dataDescSaves = new DataDescSave[0];

	public int getDataDescSavesLength() {
		return dataDescSaves.length;
	}

	public DataDescSave[] getDataDescSaves() {
		return dataDescSaves;
	}
}
