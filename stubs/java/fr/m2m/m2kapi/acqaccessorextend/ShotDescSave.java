// Stand-in for the acquisition API's shot descriptor: its data items and its optional AD items.
package fr.m2m.m2kapi.acqaccessorextend;

public class ShotDescSave {

	private DataSave dataSave = new DataSave();
	private DataSave ADSave;

	public DataSave getDataSave() {
		return dataSave;
	}

	public DataSave getADSave() {
		return ADSave;
	}
}
