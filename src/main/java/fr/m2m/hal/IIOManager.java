/*
 * Callers address a pin by group index and by an input or output index inside that group. Inputs
 * are only read and outputs only set, and each group gives its counts and names.
 */
package fr.m2m.hal;

/** Digital inputs and outputs of the platform, by group. */
public interface IIOManager {
	int getIOGroupCount();

	String getIOGroupName(int groupIdx);

	int getIOInputCount(int groupIdx);

	int getIOOutputCount(int groupIdx);

	String getIOInputName(int groupIdx, int inputIdx);

	String getIOOutputName(int groupIdx, int outputIdx);

	boolean getIOInputState(int groupIdx, int inputIdx);

	void setIOOutputState(int groupIdx, int outputIdx, boolean state);

	boolean enableIODebugSignals(boolean enable);
}
