/*
 * Status returned by checkAcquisitionStatus; NO_ERROR is its only value.
 */
package fr.m2m.hal;

public enum EAcquisitionStatus {
	NO_ERROR
}
