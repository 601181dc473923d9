package fr.m2m.hal.platform;

import java.util.List;
import java.util.Map;

/** The result of a fiber scan. */
public interface IFiberDetection {
	/** The connections found, grouped by the serial number of their master module. */
	Map<Integer, List<IFiberConnection>> getConnections();
}
