// Stand-in for the device driver library: the device's three output fifos, their cell sizes and the layout descriptor.
package fr.m2m.multi2000.sequencer;

import fr.deli.application.errtrace.AppliException;
import fr.deli.xml.dtd2java.XmlClassLoader;
import fr.deli.xml.dtd2java.XmlReader;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.multi2000.fifo.Fifo;
import fr.m2m.multi2000.fifo.FifoPtr;

import java.io.StringReader;

/** One cell of each fifo holds one trigger: its desc record, its data block, its AD block. */
public class FifoOutDesc {
	public long controleDescSize;
	public int controleADSize;
	private final long controleDataSize;
	public final Fifo fifoDesc;
	public final Fifo fifoData;
	public final Fifo fifoAD;
	private final String descXml;
	private ControlDataDescSaveEx descSave;

	public FifoOutDesc(int descSize, int dataSize, int adSize, int nbCells, String descXml) {
		controleDescSize = descSize;
		controleDataSize = dataSize;
		controleADSize = adSize;
		fifoDesc = new Fifo(descSize, nbCells);
		fifoData = new Fifo(dataSize, nbCells);
		fifoAD = new Fifo(adSize, nbCells);
		this.descXml = descXml;
	}

	/** Bytes of one trigger in the data fifo. */
	public long computeControleDataSize() {
		return controleDataSize;
	}

	// The locked cells are read through the FifoPtr the provider also hands to the frame
	// (PantherFrameInfo.setAdressFrame), which holds their offsets: nothing to keep here.
	public void setPointeurFifoDesc(FifoPtr ptr) {}
	public void setPointeurFifoData(FifoPtr ptr) {}
	public void setPointeurFifoAD(FifoPtr ptr) {}
	public void initAllOffsets() {}

	/** The layout descriptor as written to acq_desc.xml. */
	public String getDescXml() {
		return descXml;
	}

	/** The layout descriptor, read from getDescXml(). */
	public synchronized ControlDataDescSaveEx getDescSave() {
		if(descSave == null) {
			try {
				descSave = (ControlDataDescSaveEx) new XmlReader(new XmlClassLoader()).read("", new StringReader(descXml));
			} catch (AppliException e) {
				throw new IllegalStateException(e);
			}
		}
		return descSave;
	}
}
