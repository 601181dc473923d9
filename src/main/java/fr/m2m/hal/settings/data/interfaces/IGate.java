package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

public interface IGate {
	int getId();

	double getLength(int compression);

	/** The compression coefficients for which the A-scan is saved. */
	Set<Integer> getSignalEnabled();

	boolean isSignalEnabled(int compression);

	boolean isPeakEnabled();
}
