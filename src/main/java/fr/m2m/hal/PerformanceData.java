/*
 * An IPerformanceData holding one count, fixed by the constructor.
 */
package fr.m2m.hal;

public class PerformanceData implements IPerformanceData {
	private final int count;

	public PerformanceData(int count) {
		this.count = count;
	}
}
