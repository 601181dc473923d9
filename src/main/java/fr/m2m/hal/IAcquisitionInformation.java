package fr.m2m.hal;

/** Acquisition figures computed for a settings set. */
public interface IAcquisitionInformation {
}
