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
	private FifoPtr ptrDesc;
	private FifoPtr ptrData;
	private FifoPtr ptrAD;
	// byte offsets of the locked trigger in each fifo, set by initAllOffsets
	public int offsetDesc;
	public int offsetData;
	public int offsetAD;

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

	public void setPointeurFifoDesc(FifoPtr ptr) { ptrDesc = ptr; }
	public void setPointeurFifoData(FifoPtr ptr) { ptrData = ptr; }
	public void setPointeurFifoAD(FifoPtr ptr) { ptrAD = ptr; }

	public void initAllOffsets() {
		offsetDesc = ptrDesc.offset;
		offsetData = ptrData.offset;
		offsetAD = ptrAD.offset;
	}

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
