package fr.m2m.hal;

/** Handed in by the host: tells when a recording must stop by itself. */
public interface IAutoStopCondition {
	boolean isAutoStopConditionReached();
}
