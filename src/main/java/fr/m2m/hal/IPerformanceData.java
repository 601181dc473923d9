/*
 * Declares no methods; IPlatform.getPerformanceData returns it and PerformanceData implements it.
 */
package fr.m2m.hal;

public interface IPerformanceData {
}
