package fr.m2m.hal.fw.tools;

/** Computation tools of a firmware category. */
public interface IHALFirmwareTools {
}
