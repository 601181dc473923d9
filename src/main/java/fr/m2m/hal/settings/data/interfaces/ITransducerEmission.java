package fr.m2m.hal.settings.data.interfaces;

public interface ITransducerEmission {
	double getPulseWidth();

	/** The element wired to a logical channel. */
	int getChannelMapping(int channel);
}
