/*
 * Declares what a timeslot exposes to its users: which emission and reception channels are active,
 * and a delay for each channel.
 */
package fr.m2m.hal.settings.data.interfaces;

import java.util.Collection;

public interface ITimeslotBase {
	Collection<Integer> getEmissionActiveChannels();

	Collection<Integer> getReceptionActiveChannels();

	double getEmissionDelay(int channel);

	double getReceptionDelay(int channel);
}
