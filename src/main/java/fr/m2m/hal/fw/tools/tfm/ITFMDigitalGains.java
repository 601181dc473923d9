/*
 * Result of IFwTFMTools.computeTFMDigitalGains; it declares no methods.
 */
package fr.m2m.hal.fw.tools.tfm;

public interface ITFMDigitalGains {
}
