/*
 * Scan result whose map is handed out live, so filling it updates the result; TreeMap keeps serial
 * numbers ascending.
 */
package fr.m2m.hal.platform;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FiberDetection implements IFiberDetection {
	final Map<Integer, List<IFiberConnection>> connectionMap = new TreeMap<>();

	@Override
	public Map<Integer, List<IFiberConnection>> getConnections() {
		return connectionMap;
	}
}
