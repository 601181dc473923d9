/*
 * Describes how acquisition is triggered: the trigger kind, plus a coder step.
 */
package fr.m2m.hal.settings.data.interfaces;

public interface ITrigger {
	enum EType {
		TIMER,
		CONTINUE,
		CODER
	}

	EType getType();

	double getCoderStep();
}
