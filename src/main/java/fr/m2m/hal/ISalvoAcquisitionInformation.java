package fr.m2m.hal;

/** Acquisition figures of one salvo. */
public interface ISalvoAcquisitionInformation {
}
