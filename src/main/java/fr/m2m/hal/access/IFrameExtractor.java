package fr.m2m.hal.access;

/** Reads the data of the locked live frame. */
public interface IFrameExtractor {
	byte[] getPeak(int salvoId, int shotIndex, int gateId);

	byte[] getAscan(int salvoId, int shotIndex, int gateId);
}
