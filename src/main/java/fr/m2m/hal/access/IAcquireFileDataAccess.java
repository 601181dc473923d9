/*
 * Each item is located by an address and a size, both from getters keyed by salvo, shot and gate,
 * or by salvo, gate and image. AcquireFrameAccess passes such a pair, with the trigger id, to
 * readAD or readData.
 */
package fr.m2m.hal.access;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Random access to a recorded acquisition: per trigger, the coder positions and the addresses of each item. */
public interface IAcquireFileDataAccess extends Closeable {
	int getNbTriggers();

	int getCodersSize();

	/**
	 * AcquireFrameAccess passes the coder array argument as null.
	 */
	double[] getCoderPos(int triggerId, double[] coder) throws IOException;

	void readAD(int triggerId, ByteBuffer buffer, int dataAddress, int dataSize) throws IOException;

	void readData(int triggerId, ByteBuffer buffer, int dataAddress, int dataSize) throws IOException;

	int getPeakGateDataAddress(int salvoId, int shotIndex, int gateId);

	int getPeakGateDataSize(int salvoId, int shotIndex, int gateId);

	int getAscanGateDataAddress(int salvoId, int shotIndex, int gateId);

	int getAscanGateDataSize(int salvoId, int shotIndex, int gateId);

	/**
	 * Only the address takes a channel index; the size getter has none, so one size serves every
	 * channel.
	 */
	int getVoieElemGateDataAddress(int salvoId, int shotIndex, int gateId, int channelIndex);

	int getVoieElemGateDataSize(int salvoId, int shotIndex, int gateId);

	int getImageGateDataAddress(int salvoId, int gateId, int imageId);

	int getImageGateDataSize(int salvoId, int gateId, int imageId);

	int getEchoHGateDataAddress(int salvoId, int gateId, int imageId);

	int getEchoHGateDataSize(int salvoId, int gateId, int imageId);

	int getEchoVGateDataAddress(int salvoId, int gateId, int imageId);

	int getEchoVGateDataSize(int salvoId, int gateId, int imageId);

	int getProfileEchoDataAddress(int salvoId, int gateId, int imageId);

	int getProfileEchoDataSize(int salvoId, int gateId, int imageId);
}
