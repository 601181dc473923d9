package fr.m2m.hal.settings.data.interfaces;

import java.util.Collection;

public interface ITransducerReception {
	double getSamplingFrequency();

	EAverageMode getAverageMode();

	Collection<Integer> getActiveChannels();

	/** The element wired to a logical channel. */
	int getChannelMapping(int channel);
}
