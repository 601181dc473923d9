package fr.m2m.hal.access;

import java.io.Closeable;
import java.io.IOException;

/** The frames of a recorded acquisition; close() releases its files. */
public interface IFrameAccess extends Closeable {
	int getFrameCount();

	double[] getCoderPositions(int frameId) throws IOException;

	byte[] getPeak(int frameId, int salvoId, int shotIndex, int gateId) throws IOException;

	byte[] getAscan(int frameId, int salvoId, int shotIndex, int gateId) throws IOException;
}
