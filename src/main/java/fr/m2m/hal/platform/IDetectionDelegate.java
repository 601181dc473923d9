package fr.m2m.hal.platform;

/** Follows a fiber scan and may cancel it. */
public interface IDetectionDelegate {
	void setInformations(String infos);

	boolean hasToCancel();
}
