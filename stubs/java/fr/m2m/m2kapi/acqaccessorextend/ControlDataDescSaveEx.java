// Stand-in for the acquisition API's descriptor of a recording's layout (acq_desc.xml).
package fr.m2m.m2kapi.acqaccessorextend;

import fr.m2m.m2kapi.acqaccessor.DataDescSave;

public class ControlDataDescSaveEx {

	/** Size of the header that starts each shot block of a desc record. */
	public static final int SHOT_HEADER_SIZE = 20;

	/** Kind of an A-scan data item, as getBinDescIndex takes it. */
	public static final int ASCAN_KIND = 5;

	private int nbCodersInFrame = -1;
	private int nbCartoByShot;
	private ShotDescSave[] shotDescSaves = new ShotDescSave[0];

	public int getShotDescSavesLength() {
		return shotDescSaves.length;
	}

	public ShotDescSave getShotDescSaves(int shot) {
		return shotDescSaves[shot];
	}

	public int getNbCodersInFrame() {
		return nbCodersInFrame;
	}

	public int getNbCartoByShot() {
		return nbCartoByShot;
	}

	/** Bytes of a shot block in a desc record: header, coder floats, one int size per data item. */
	public int getBinDescShotSize(int shot) {
		return SHOT_HEADER_SIZE + 4 * nbCartoByShot + 4 * shotDescSaves[shot].getDataSave().getDataDescSavesLength();
	}

	/** Index, among the shot's data items, of the occurrence-th item of the given kind, or -1. */
	public int getBinDescIndex(int shot, int kind, int occurrence) {
		DataDescSave[] items = shotDescSaves[shot].getDataSave().getDataDescSaves();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getType() == kind && occurrence-- == 0) {
				return i;
			}
		}
		return -1;
	}
}
