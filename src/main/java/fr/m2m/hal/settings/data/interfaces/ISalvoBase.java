/*
 * Salvo contract shared by ISalvo and ISalvoTFM; SettingsGeneratorStandard counts its timeslots as
 * shots.
 */
package fr.m2m.hal.settings.data.interfaces;

public interface ISalvoBase {
	double getPRF();

	double getSamplingDelay();

	double getSamplingDelayOffset();

	double getSamplingDepth();

	ITransducerEmission getTransducerEmission();

	ITransducerReception getTransducerReception();

	int getTimeslotCount();

	ITimeslotBase getTimeslot(int index);
}
