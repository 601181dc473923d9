package fr.m2m.hal.access;

import java.io.IOException;

/** The frames of a recorded acquisition. */
public interface IFrameAccess {
	int getFrameCount();

	double[] getCoderPositions(int frameId) throws IOException;

	byte[] getPeak(int frameId, int salvoId, int shotIndex, int gateId) throws IOException;

	byte[] getAscan(int frameId, int salvoId, int shotIndex, int gateId) throws IOException;
}
