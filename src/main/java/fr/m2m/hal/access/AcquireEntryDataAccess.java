/*
 * Reads per-trigger acquisition records from three binary channels (desc, AD and data), using a
 * layout described by an XML descriptor. open parses the descriptor, opens the channels and runs
 * init. init derives the byte stride of one trigger in the desc and AD files, counts the triggers,
 * and computes each data item's offset and size inside a trigger from the first desc record.
 * initUsData must then run to map each salvo, shot and gate onto those offsets, so the address and
 * size getters can answer. readDesc, readData, readAD and getCoderPos seek to triggerId times a
 * stride plus such an address; readDesc, readData and getCoderPos share the channels and buffers
 * under lock, and close makes later reads return without reading.
 */
package fr.m2m.hal.access;

import fr.deli.application.errtrace.AppliException;
import fr.deli.xml.dtd2java.XmlClassLoader;
import fr.deli.xml.dtd2java.XmlReader;
import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.m2kapi.acqaccessor.DataDescSave;
import fr.m2m.m2kapi.acqaccessorextend.ControlDataDescSaveEx;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class AcquireEntryDataAccess implements IAcquireFileDataAccess {
	/**
	 * Parsed descriptor set by openDescXML; every layout value below is derived from it.
	 */
	ControlDataDescSaveEx descXml = null;
	private SeekableByteChannel channelDesc;
	private SeekableByteChannel channelAD;
    private SeekableByteChannel channelData;
	private IImpactDataEntry impactDataEntry;
	private IEntry acqAdEntry;
	private IEntry acqDataEntry;
	private IEntry acqDescEntry;
	/**
	 * Whole trigger records in the desc file (file length / descTriggerSize); trailing bytes of a
	 * partial record are dropped.
	 */
	private int nbTrigger;
	/**
	 * Bytes of one trigger in the desc file: the sum of shotDescSize, used as the seek stride for
	 * desc reads.
	 */
	private int descTriggerSize = 0;
	/**
	 * Bytes of one trigger in the AD file: 2 per scalar AD item, 2 * nbValue per array item,
	 * summed over all shots.
	 */
	private long adTriggerSize = 0;
	private int codersSize;
	/**
	 * Offset of the coder block inside a trigger's data region, set by initUsData only when coders
	 * are stored in the data file.
	 */
	private int offsetCoderInTrigger;
	private int nbShot;
	/**
	 * 8-byte native-order buffer that receives the long stored at byte 4 of each desc record: the
	 * trigger's base position in the data file.
	 */
	private ByteBuffer bufferForOffset;
	private int[] shotDescSize;
	/**
	 * [shot][item] byte offsets inside a trigger's data region, accumulated across all shots, so
	 * shot 1's first item starts after all of shot 0's items.
	 */
	private int[][] dataOffsetsInTrigger;
	private int[][] dataSizeInTrigger;
	private long dataSize = 0;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set by close and cleared by open; readers check it to return early.
	 */
	private boolean closed = false;

	/**
	 * Must run before any getter or read; it also clears closed, so an instance can be opened
	 * again after close.
	 */
	public void open(IImpactDataEntry impactDataEntry) {
		this.impactDataEntry = impactDataEntry;
		openDescXML(impactDataEntry);
		closed = false;
	}

	private void openDescXML(IImpactDataEntry impactDataEntry) {
		XmlClassLoader classLoader = new XmlClassLoader();
		XmlReader reader = new XmlReader(classLoader);
		try {
			IEntry acqDescXmlEntry = impactDataEntry.getAcqDescXmlEntry();
			// The stream closes once parsing ends; a root element of another type fails the cast
			// with ClassCastException, which is not caught here.
			try (InputStream is = acqDescXmlEntry.read()) {
				descXml = (ControlDataDescSaveEx) reader.read("", new InputStreamReader(is));
			}
			// Channels must be open before init, because init reads the first desc record through
			// channelDesc.
			openChannels(impactDataEntry);
			init();
		} catch (AppliException ae) {
			throw new RuntimeException(ae);
		} catch (FileNotFoundException fnfe) {
			throw new RuntimeException(fnfe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	private void openChannels(IImpactDataEntry impactDataEntry) {
		try {
			acqDescEntry = impactDataEntry.getAcqDescEntry();
			channelDesc = acqDescEntry.readBinary();
		
			acqAdEntry = impactDataEntry.getAcqAdEntry();
			channelAD = acqAdEntry.readBinary();
			
			acqDataEntry = impactDataEntry.getAcqDataEntry();
			channelData = acqDataEntry.readBinary();
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	public void close() throws IOException {
		// closed is set before the channels close, so a reader that then hits
		// ClosedChannelException reports it as an interruption, not an error.
		closed = true;
		
		// An interrupted read leaves channels null.
		if (channelDesc != null) channelDesc.close();
		channelDesc = null;
		
		if (channelAD != null) channelAD.close();
		channelAD = null;
		
		if (channelData != null) channelData.close();
		channelData = null;
	}

	/**
	 * Example: two shots with desc sizes 100 and 60 give descTriggerSize 160, and a 1600-byte desc
	 * file gives 10 triggers; one scalar AD item plus one array of 8 values gives adTriggerSize 2
	 * + 16 = 18.
	 */
	private void init() throws IOException {
		nbShot = descXml.getShotDescSavesLength();
		shotDescSize = new int[nbShot];
		dataOffsetsInTrigger = new int[nbShot][];
		dataSizeInTrigger = new int[nbShot][];
		descTriggerSize = 0;
		adTriggerSize = 0;
		for (int idxShot = 0; idxShot < nbShot; idxShot++) {
			shotDescSize[idxShot] = descXml.getBinDescShotSize(idxShot);
			descTriggerSize += shotDescSize[idxShot];
			int nbData = descXml.getShotDescSaves(idxShot).getDataSave().getDataDescSavesLength();
			dataOffsetsInTrigger[idxShot] = new int[nbData];
			dataSizeInTrigger[idxShot] = new int[nbData];
	        int nbAd = 0;
	        if ( descXml.getShotDescSaves(idxShot).getADSave() != null ) {
	        	nbAd = descXml.getShotDescSaves(idxShot).getADSave().getDataDescSavesLength();
	        	DataDescSave[] tabDD = descXml.getShotDescSaves(idxShot).getADSave().getDataDescSaves();
	        	for (int numAD = 0; numAD < nbAd; numAD++) {
	        		if (tabDD[numAD].getIsArray()) {
	        			adTriggerSize += (tabDD[numAD].getNbValue() * 2);
	        		} else {
	        			adTriggerSize += 2;
	        		}
	        	}
	        }
		}
		// A separate channel is opened just to get the size, leaving channelDesc untouched;
		// descTriggerSize must be nonzero here or the division throws.
		try (SeekableByteChannel channel = impactDataEntry.getAcqDescEntry().readBinary()) {
			long len = channel.size();
			nbTrigger = (int) (len / descTriggerSize);
		}
		// A negative coder count means the coders sit in the desc record as getNbCartoByShot
		// 4-byte values; otherwise nbCodersInFrame + 1 values sit in the data region, e.g. 3 gives
		// 16 bytes.
		if (descXml.getNbCodersInFrame() < 0) {
			codersSize = descXml.getNbCartoByShot() * 4;
		} else {
			codersSize = (1 + descXml.getNbCodersInFrame()) * 4;
		}

		bufferForOffset = ByteBuffer.allocateDirect(8);
		bufferForOffset.order(ByteOrder.nativeOrder());
		
		// Only the first trigger's desc record is read; the item sizes found in it are used for
		// every trigger.
		ByteBuffer bufferLectureTmp = ByteBuffer.allocateDirect(descTriggerSize);
		bufferLectureTmp.order(ByteOrder.nativeOrder());
		channelDesc.position(0);
		channelDesc.read(bufferLectureTmp);
		bufferLectureTmp.rewind();
		computeDataOffset(bufferLectureTmp);
		computeSize();
	}

	/**
	 * Each shot's desc block holds a table of 4-byte item sizes after a 20-byte header and 4 bytes
	 * per carto value. Example with 2 carto values: sizes are read from byte 28; shot 0 sizes 100
	 * and 40 give offsets 0 and 100; shot 1's table starts at 28 + shotDescSize[0], and its first
	 * item gets offset 140.
	 */
	public void computeDataOffset(ByteBuffer bbDesc) {
		int sizeMax = -1;
		int dataOffsetCour = 0;
		// Same 20-byte header that readDesc skips; getCoderPos reads the carto values right after
		// it.
		int offsetInBuff = 5 * 4 + 4 * descXml.getNbCartoByShot();
		int offsetDebBuff = offsetInBuff;
		dataOffsetCour = 0;
		for (int idxShot = 0; idxShot < nbShot; idxShot++) {
			offsetInBuff = offsetDebBuff;
			int tabDataOffset[] = dataOffsetsInTrigger[idxShot];
			int tabDataSize[] = dataSizeInTrigger[idxShot];
			int nbData = tabDataOffset.length;

			for (int i = 0; i < nbData; i++) {
				tabDataOffset[i] = dataOffsetCour;
				int size = bbDesc.getInt(offsetInBuff);
				tabDataSize[i] = size;
				if (size > sizeMax) {
					sizeMax = size;
				}
				dataOffsetCour += size;
				offsetInBuff += 4;
			}
			// Moves the table start to the next shot's block while keeping the same header offset
			// inside it.
			offsetDebBuff += shotDescSize[idxShot];
		}
	}

	/**
	 * Layout of one gate within one salvo. The 1-D arrays are indexed by shot within the salvo;
	 * the TFM arrays are indexed by image id, with slot 0 filled from kind 50 and slot 1 from kind
	 * 53.
	 */
	private class GateDataAccessInfo {
		int[] ascanOffsetInTrigger; // 1 par shot
		int[] ascanSize; // 1 par shot
		int[] peakOffsetInTrigger; // 1 par shot
		int[] peakSize; // 1 par shot
		int[][] ascanElemOffsetInTrigger; // 1 par shot par récepteur
		int[][] ascanElemSize; // 1 par shot par récepteur
		int[] imageTFMAddressInTrigger;
		int[] imageTFMSizeInTrigger;
		int[] echoHTFMAddressInTrigger;
		int[] echoHTFMSizeInTrigger;
		int[] echoVTFMAddressInTrigger;
		int[] echoVTFMSizeInTrigger;
		int profileATFMAddressInTrigger;
		int profileATFMSizeInTrigger;
	}

	
	/**
	 * Keyed by each AD peak offset. Keys are unique because offsetPeak only grows, and readAD uses
	 * them to spot a gate's first-shot address.
	 */
	private final HashMap<Integer, GateDataAccessInfo> mapGate = new HashMap<>();
	
	private GateDataAccessInfo[][] infoGate;
	/**
	 * Allocated when getCoderPos gets a null array and sized to that array; a non-null array
	 * passed later must be one returned earlier so the sizes match.
	 */
	ByteBuffer coderBB;

	/**
	 * numShotAbsolut counts shots across all salvos in order and must follow the order of the shot
	 * descriptors. Any exception is passed on as an IOException.
	 */
	public void initUsData(IRafaleAcquiInfo[] tabRafale) throws IOException {
		try {
			int numShotAbsolut = 0;
			infoGate = new GateDataAccessInfo[tabRafale.length][];
			// Running AD byte offset, advanced in loop order salvo, shot, gate. Example with two
			// AD gates where gate 0 has a distance: gate 0 shot 0 is at 0, gate 1 shot 0 at 6,
			// gate 0 shot 1 at 10.
			int offsetPeak = 0;
			for (int numRaf = 0; numRaf < tabRafale.length; numRaf++) {
				IPorteAcquiInfo tabPorte[] = tabRafale[numRaf].getPorteAcqui();
				int nbPorte = 0;
				if (tabPorte != null) {
					nbPorte = tabPorte.length;
				}
				int nbVoiesRecep = tabRafale[numRaf].getNbVoiesReception();
				infoGate[numRaf] = new GateDataAccessInfo[nbPorte];
				int nbTir = tabRafale[numRaf].getNbTirTotal();

				// Codeurs : dans le cas où on a un format où les codeurs sont dans le fichier data
				if (numShotAbsolut == 0 && descXml.getNbCodersInFrame() > 0) {
					int indexDataTime = descXml.getBinDescIndex(numShotAbsolut, 2, 0);
					int indexData = descXml.getBinDescIndex(numShotAbsolut, 3, 0);
					if (indexData - indexDataTime != 1) {
						System.out.println("Probl\ufffdme format trame codeurs");
					}
					offsetCoderInTrigger = dataOffsetsInTrigger[numShotAbsolut][indexDataTime];
				}
				
				for (int numTir = 0; numTir < nbTir; numTir++) {
					int indexAscan = 0;
					int indexTFM = 0;
					int indexEchoDyn = 0;
					int indexTFMProfile = 0;
					int indexTFMProfileEcho = 0;
					descXml.getShotDescSaves(numShotAbsolut);
					
					for (int numPorte = 0; numPorte < nbPorte; numPorte++) {
						int indexAscanElem = 0;
						// One GateDataAccessInfo per gate is created on the salvo's first shot and
						// reused for the rest, so its per-shot arrays have nbTir entries.
						GateDataAccessInfo gateInfo = infoGate[numRaf][numPorte];
						if (gateInfo == null) {
							gateInfo = new GateDataAccessInfo();
							infoGate[numRaf][numPorte] = gateInfo;
							gateInfo.peakOffsetInTrigger = new int[nbTir];
							gateInfo.peakSize = new int[nbTir];
						}

						// Gates that don't save AD get no peak entry, so their peakSize stays 0.
						if (tabPorte[numPorte].getSaveAD()) {
							gateInfo.peakOffsetInTrigger[numTir] = offsetPeak;
							gateInfo.peakSize[numTir] = 4;
							mapGate.put(offsetPeak, gateInfo);
							offsetPeak += gateInfo.peakSize[numTir];

							// The 2 distance bytes are skipped in offsetPeak but not counted in
							// peakSize, so readAD steps over them through the per-shot offsets.
							if ( tabPorte[numPorte].hasDistanceHR() ) {
								offsetPeak += 2;
							}
						}

						if (tabPorte[numPorte].getSaveAscan()) {
							if (gateInfo.ascanOffsetInTrigger == null) {
								gateInfo.ascanOffsetInTrigger = new int[nbTir];
								gateInfo.ascanSize = new int[nbTir];
							}
							// indexAscan restarts at each shot, so the n-th gate saving ascan
							// takes the n-th item of that kind in the shot's descriptor.
							int indexData = descXml.getBinDescIndex(numShotAbsolut, 5, indexAscan++);
							int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
							gateInfo.ascanOffsetInTrigger[numTir] = offsetLocal;
							gateInfo.ascanSize[numTir] = dataSizeInTrigger[numShotAbsolut][indexData];
						}

						if (tabPorte[numPorte].getSaveAscanElem()) {
							if (gateInfo.ascanElemOffsetInTrigger == null) {
								gateInfo.ascanElemOffsetInTrigger = new int[nbTir][nbVoiesRecep];
								gateInfo.ascanElemSize = new int[nbTir][nbVoiesRecep];
							}
							for (int numVoie = 0; numVoie < nbVoiesRecep; numVoie++) {
								int indexData = descXml.getBinDescIndex(numShotAbsolut, 6, indexAscanElem++);
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.ascanElemOffsetInTrigger[numTir][numVoie] = offsetLocal;
								gateInfo.ascanElemSize[numTir][numVoie] = dataSizeInTrigger[numShotAbsolut][indexData];
							}
						}
						// Each TFM lookup is skipped when the index is negative. These slots are
						// rewritten on every shot, so the last shot's values remain.
						if (tabPorte[numPorte].getSaveTFM()) {
							int indexData = descXml.getBinDescIndex(numShotAbsolut, 50, indexTFM++);
							if (indexData >= 0) {
								if (gateInfo.imageTFMAddressInTrigger == null) {
									gateInfo.imageTFMAddressInTrigger = new int[2];
									gateInfo.imageTFMSizeInTrigger = new int[2];
								}
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.imageTFMAddressInTrigger[0] = offsetLocal;
								gateInfo.imageTFMSizeInTrigger[0] = dataSizeInTrigger[numShotAbsolut][indexData];
							}

							// indexEchoDyn is incremented only after the kind 52 lookup, so the H
							// and V items of one gate use the same ordinal.
							indexData = descXml.getBinDescIndex(numShotAbsolut, 51, indexEchoDyn);
							if (indexData >= 0) {
								if (gateInfo.echoHTFMAddressInTrigger == null) {
									gateInfo.echoHTFMAddressInTrigger = new int[1];
									gateInfo.echoHTFMSizeInTrigger = new int[1];
								}
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.echoHTFMAddressInTrigger[0] = offsetLocal;
								gateInfo.echoHTFMSizeInTrigger[0] = dataSizeInTrigger[numShotAbsolut][indexData];
							}

							indexData = descXml.getBinDescIndex(numShotAbsolut, 52, indexEchoDyn++);
							if (indexData >= 0) {
								if (gateInfo.echoVTFMAddressInTrigger == null) {
									gateInfo.echoVTFMAddressInTrigger = new int[1];
									gateInfo.echoVTFMSizeInTrigger = new int[1];
								}
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.echoVTFMAddressInTrigger[0] = offsetLocal;
								gateInfo.echoVTFMSizeInTrigger[0] = dataSizeInTrigger[numShotAbsolut][indexData];
							}

							indexData = descXml.getBinDescIndex(numShotAbsolut, 53, indexTFMProfile++);
							if (indexData >= 0) {
								if (gateInfo.imageTFMAddressInTrigger == null) {
									gateInfo.imageTFMAddressInTrigger = new int[2];
									gateInfo.imageTFMSizeInTrigger = new int[2];
								}
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.imageTFMAddressInTrigger[1] = offsetLocal;
								gateInfo.imageTFMSizeInTrigger[1] = dataSizeInTrigger[numShotAbsolut][indexData];
							}
							
							indexData = descXml.getBinDescIndex(numShotAbsolut, 54, indexTFMProfileEcho++);
							if (indexData >= 0) {
								int offsetLocal = dataOffsetsInTrigger[numShotAbsolut][indexData];
								gateInfo.profileATFMAddressInTrigger = offsetLocal;
								gateInfo.profileATFMSizeInTrigger = dataSizeInTrigger[numShotAbsolut][indexData];
							}
						}
					}
					// Counts shots across salvos; more shots than nbShot makes an array index
					// fail, which the catch below turns into an IOException.
					numShotAbsolut++;
				}
			}
		} catch (Exception exc) {
			throw new IOException(exc);
		}
	}

	@Override
	public int getNbTriggers() {
		return nbTrigger;
	}

	/**
	 * Returns a byte offset inside a trigger's AD record, as used by readAD; valid only after
	 * initUsData.
	 */
	@Override
	public int getPeakGateDataAddress(int salvoId, int shotIndex, int gateId) {
		return infoGate[salvoId][gateId].peakOffsetInTrigger[shotIndex];
	}

	@Override
	public int getPeakGateDataSize(int salvoId, int shotIndex, int gateId) {
		return infoGate[salvoId][gateId].peakSize[shotIndex];
	}

	/**
	 * Ascan addresses are offsets inside a trigger's data region, as used by readData.
	 */
	@Override
	public int getAscanGateDataAddress(int salvoId, int shotIndex, int gateId) {
		return infoGate[salvoId][gateId].ascanOffsetInTrigger[shotIndex];
	}

	@Override
	public int getAscanGateDataSize(int salvoId, int shotIndex, int gateId) {
		return infoGate[salvoId][gateId].ascanSize[shotIndex];
	}

	@Override
	public int getVoieElemGateDataAddress(int salvoId, int shotIndex, int gateId, int channelIndex) {
		return infoGate[salvoId][gateId].ascanElemOffsetInTrigger[shotIndex][channelIndex];
	}

	/**
	 * Returns the size of the first reception channel, whatever channel the caller means.
	 */
	@Override
	public int getVoieElemGateDataSize(int salvoId, int shotIndex, int gateId) {
		return infoGate[salvoId][gateId].ascanElemSize[shotIndex][0];
	}

	/**
	 * imageId is 0 for the kind 50 image and 1 for the kind 53 image.
	 */
	@Override
	public int getImageGateDataAddress(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].imageTFMAddressInTrigger[imageId];
	}

	@Override
	public int getImageGateDataSize(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].imageTFMSizeInTrigger[imageId];
	}

	@Override
	public int getEchoHGateDataAddress(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].echoHTFMAddressInTrigger[imageId];
	}
	
	@Override
	public int getEchoHGateDataSize(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].echoHTFMSizeInTrigger[imageId];
	}
	
	@Override
	public int getEchoVGateDataAddress(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].echoVTFMAddressInTrigger[imageId];
	}

	@Override
	public int getEchoVGateDataSize(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].echoVTFMSizeInTrigger[imageId];
	}

	/**
	 * imageId is not used; each gate has a single profile entry.
	 */
	@Override
	public int getProfileEchoDataAddress(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].profileATFMAddressInTrigger;
	}

	@Override
	public int getProfileEchoDataSize(int salvoId, int gateId, int imageId) {
		return infoGate[salvoId][gateId].profileATFMSizeInTrigger;
	}

	/**
	 * Returns coder unchanged, possibly null, when closed. Example for stored carto values:
	 * descTriggerSize 160 and trigger 3 read from desc position 3 * 160 + 20 = 500.
	 */
	@Override
	public double[] getCoderPos(int triggerId, double[] coder) throws IOException {
		if (closed) {
			return coder;
		}
		// The channels, the offset buffer and coderBB are shared with the readers, so the lock is
		// held as in readDesc and readData.
		lock.lock();
		try {
			if (descXml.getNbCodersInFrame() < 0) {
				if ( coder == null ) {
					coder = new double[descXml.getNbCartoByShot()];
					coderBB = ByteBuffer.allocateDirect(4 * coder.length);
					coderBB.order(ByteOrder.nativeOrder());
				}
				channelDesc = getValidChannelDesc();
				channelDesc.position((long)descTriggerSize * triggerId + 5 * 4);
				coderBB.rewind();
				channelDesc.read(coderBB);
				for (int i = 0; i < coder.length; i++) {
					// Absolute gets by index don't depend on where the read left the buffer
					// position.
					coder[i] = coderBB.getFloat(4 * i);
				}
				return coder;
			} else {
				return getCoderPosInFrame(triggerId, coder);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs with lock held by getCoderPos. Example: a stored base of 5000 and offsetCoderInTrigger
	 * 140 read nbCodersInFrame + 1 floats from data position 5140.
	 */
	private double[] getCoderPosInFrame(int triggerId, double[] coder) throws IOException {
		if ( coder == null ) {
			coder = new double[descXml.getNbCodersInFrame() + 1];
			coderBB = ByteBuffer.allocateDirect(4 * coder.length);
			coderBB.order(ByteOrder.nativeOrder());
		}
		int nbCoder = coder.length;
		long fileOffset = (long) triggerId * descTriggerSize + 4;
		bufferForOffset.rewind();
		channelDesc = getValidChannelDesc();
		channelData = getValidChannelData();
		channelDesc.position(fileOffset);
		channelDesc.read(bufferForOffset);
		long offsetData = bufferForOffset.getLong(0);
		offsetData += offsetCoderInTrigger;
		coderBB.rewind();
		channelData.position(offsetData);
		channelData.read(coderBB);
		coderBB.rewind();
		for (int i = 0; i < nbCoder; i++) {
			coder[i] = coderBB.getFloat();
		}
		return coder;
	}

	/**
	 * Reads up to dataSize bytes at dataAddress past the 20-byte header into buffer, starting at
	 * its position; a single read call may return fewer bytes. The limit is restored and the
	 * position advances.
	 */
	public void readDesc(int triggerId, ByteBuffer buffer, int dataAddress, int dataSize) throws IOException {
		try {
			
			// Ensure that there are no more blocking NIO operations if thread interrupted 
			if ( Thread.interrupted() ) {
				throw new InterruptedException();
			}
			
			if (closed) {
				return;
			}
			
			lock.lockInterruptibly();
			try {
				channelDesc = getValidChannelDesc();
				channelDesc.position((long)descTriggerSize * triggerId + 20 + dataAddress);
				int oldLimit = buffer.limit();
				buffer.limit(buffer.position() + dataSize);
				channelDesc.read(buffer);
				buffer.limit(oldLimit);
			} catch (ClosedByInterruptException e) {
				
				// Ensure that all channels' NIO operations have been interrupted
				channelDesc.close();
				channelDesc = null;
				if (channelData != null) channelData.close();
				channelData = null;
				buffer.clear();
			} catch (ClosedChannelException e) {

				// Channel closed by close(): handled as an interruption
				if ( closed ) {
					throw new InterruptedException();
				}
				throw e;
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException e) {
			
			// Restore the interrupt flag for the caller
			
			Thread.currentThread().interrupt();
			
			buffer.clear(); // no partial block transfer on clients
		}
	}

	/**
	 * Matches the native byte order that the internal reads use, so values read into the buffer
	 * decode the same way.
	 */
	public static ByteBuffer allocateBufferNative(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	/**
	 * If dataAddress is a gate's first-shot peak offset, it gathers that gate's 4-byte peak from
	 * each shot, stepping over the other gates' bytes, until dataSize bytes are counted; otherwise
	 * it does one plain read at dataAddress.
	 */
	@Override
	public void readAD(int triggerId, ByteBuffer buffer, int dataAddress, int dataSize) throws IOException {
		// Buffer peak position + distHR peak position, needed
		// for iteration on several gates.

		// Sauvegarde limit du buffer qui va servir pour toutes les portes
		int oldLimit = buffer.limit();
		if (closed) {
			return;
		}
		
		// positionnement au debut de l'AD
		channelAD = getValidChannelAD();
		GateDataAccessInfo gInfo = mapGate.get(dataAddress);
        // A key from a later shot maps to a gate whose first offset differs, so that address takes
        // the plain read.
        if ( gInfo != null && gInfo.peakOffsetInTrigger[0] == dataAddress ) {
            // Iteration on shots ...

	        int nbTir = gInfo.peakOffsetInTrigger.length;
            // adTriggerSize is long, so the product is computed in long arithmetic.
            long fileOffset = triggerId * adTriggerSize;
            int sizeLue = 0;
	        for (int numT = 0; numT < nbTir; numT++) {
		        int limit  = buffer.position() + gInfo.peakSize[numT];
		        buffer.limit(limit);
	            long readOffset = fileOffset + gInfo.peakOffsetInTrigger[numT];
	            channelAD.position(readOffset);
	            channelAD.read(buffer);
	            
	            // Update position of buffer to new position needed for get positionnement
	            buffer.position(limit);
	            sizeLue += gInfo.peakSize[numT];
	            // With dataSize 12 the loop reads three peaks and stops; if the count never equals
	            // dataSize, the loop runs through every shot.
	            if ( sizeLue == dataSize ){
	            	break;
	            }
	        }
        } else {
			// Limit buffer to the requested size
			buffer.limit(buffer.position() + dataSize);
			
			// positionnement au debut de l'AD
			long fileOffset = triggerId * adTriggerSize + dataAddress;
			channelAD.position(fileOffset);
			channelAD.read(buffer);
        }
		

		// Back original buffer limit
		buffer.limit(oldLimit);
	}

	/**
	 * Two steps: the 8-byte base at desc record + 4, then dataAddress added. Example: base 1000000
	 * and item offset 140 read at 1000140.
	 */
	@Override
	public void readData(int triggerId, ByteBuffer buffer, int dataAddress, int dataSize) throws IOException {
		try {
			
			// Ensure that there are no more blocking NIO operations if thread interrupted 
			if ( Thread.interrupted() ) {
				throw new InterruptedException();
			}
			
			if (closed) {
				return;
			}
			
			lock.lockInterruptibly();
			try {
				long fileOffset = (long) triggerId * descTriggerSize + 4;
				bufferForOffset.rewind();
				channelDesc = getValidChannelDesc();
				channelData = getValidChannelData();
				channelDesc.position(fileOffset);
				channelDesc.read(bufferForOffset);
				long offsetData = bufferForOffset.getLong(0);
				offsetData += dataAddress;
				int oldLimit = buffer.limit();
				buffer.limit(buffer.position() + dataSize);
				channelData.position(offsetData);
				channelData.read(buffer);
				buffer.limit(oldLimit);
			} catch (ClosedByInterruptException e) {
				
				// Ensure that all channels' NIO operations have been interrupted
				channelDesc.close();
				channelDesc = null;
				if (channelData != null) channelData.close();
				channelData = null;
				buffer.clear();
			} catch (ClosedChannelException e) {

				// Channel closed by close(): handled as an interruption
				if ( closed ) {
					throw new InterruptedException();
				}
				throw e;
			} finally {
				lock.unlock();
			}
		} catch (InterruptedException e) {
			
			// Restore the interrupt flag for the caller
			
			Thread.currentThread().interrupt();
			
			buffer.clear(); // no partial block transfer on clients
		}
	}

	/**
	 * Reopens the channel when it was set to null after an interrupt or closed elsewhere; the
	 * callers check closed before getting here.
	 */
	private SeekableByteChannel getValidChannelDesc() throws IOException {
		if (channelDesc == null || !channelDesc.isOpen()) {
			channelDesc = acqDescEntry.readBinary();
		}
		return channelDesc;
	}
	
	private SeekableByteChannel getValidChannelData() throws IOException {
	    if (channelData == null || !channelData.isOpen()) {
			channelData = acqDataEntry.readBinary();
	    }
	    return channelData;
	}
	
	private SeekableByteChannel getValidChannelAD() throws IOException {
		if (channelAD == null || !channelAD.isOpen()) {
			channelAD = acqAdEntry.readBinary();
		}
		return channelAD;
	}

	@Override
	public int getCodersSize() {
		return codersSize;
	}

	/**
	 * Total bytes of every file under the parent directory of the data entry's root path, found by
	 * a recursive walk.
	 */
	private void computeSize() {
		File file = impactDataEntry.getDataEntry().getRootPath().toFile();
		file = file.getParentFile();
		dataSize = computeSize(file);
	}

	private long computeSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		for (File child : file.listFiles()) {
			size += computeSize(child);
		}
		return size;
	}

	/**
	 * Value computed once during init; it does not follow later changes to the files.
	 */
	public long getBinDataSize() {
		return dataSize;
	}
}
