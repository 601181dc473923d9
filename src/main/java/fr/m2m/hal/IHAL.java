/*
 * Holds the merge input and result types used by mergeDataEntries.
 */
package fr.m2m.hal;

public interface IHAL {
	interface IMergeInput {
	}

	interface IMergeResult {
	}
}
