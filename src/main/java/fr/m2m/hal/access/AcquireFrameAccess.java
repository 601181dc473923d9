/*
 * Implements IFrameAccess over an IAcquireFileDataAccess, where a frame id is a trigger id. Each
 * data read asks the access for the item's size and address and gets a buffer of that size from
 * allocateBufferNative. It then reads into the buffer and copies the filled part into a byte
 * array.
 */
package fr.m2m.hal.access;

import fr.m2m.capture.modelacqui.IAcquiInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A recorded acquisition, read frame by frame (one frame per trigger) through its data access.
 * The acquisition model has already shaped the data access (initUsData), so only the access is
 * kept.
 */
public class AcquireFrameAccess implements IFrameAccess {

	private final IAcquireFileDataAccess dataAccess;

	public AcquireFrameAccess(AcquireEntryDataAccess dataAccess, IAcquiInfo acquiInfo) {
		this.dataAccess = dataAccess;
	}

	@Override
	public int getFrameCount() {
		return dataAccess.getNbTriggers();
	}

	@Override
	public double[] getCoderPositions(int frameId) throws IOException {
		return dataAccess.getCoderPos(frameId, null);
	}

	@Override
	public byte[] getPeak(int frameId, int salvoId, int shotIndex, int gateId) throws IOException {
		int size = dataAccess.getPeakGateDataSize(salvoId, shotIndex, gateId);
		ByteBuffer buffer = AcquireEntryDataAccess.allocateBufferNative(size);
		// Peaks are read through readAD and A-scans through readData; otherwise the two methods
		// are identical.
		dataAccess.readAD(frameId, buffer, dataAccess.getPeakGateDataAddress(salvoId, shotIndex, gateId), size);
		return toBytes(buffer);
	}

	@Override
	public byte[] getAscan(int frameId, int salvoId, int shotIndex, int gateId) throws IOException {
		int size = dataAccess.getAscanGateDataSize(salvoId, shotIndex, gateId);
		ByteBuffer buffer = AcquireEntryDataAccess.allocateBufferNative(size);
		dataAccess.readData(frameId, buffer, dataAccess.getAscanGateDataAddress(salvoId, shotIndex, gateId), size);
		return toBytes(buffer);
	}

	@Override
	public void close() throws IOException {
		dataAccess.close();
	}

	private static byte[] toBytes(ByteBuffer buffer) {
		// flip makes the bytes from 0 up to the position the read reached readable. So 8 bytes
		// written give an 8-byte array.
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
