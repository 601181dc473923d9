package fr.m2m.hal.access;

/** The locked live frame. */
public interface IFrameInfo {
	/** The coder values, coder 0 first. */
	double[] getCoderPositions();
}
