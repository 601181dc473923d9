/*
 * Reports no IO groups: the count is zero, and every per-group query or setter throws
 * UnsupportedOperationException, so callers looping over the count never reach them.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IIOManager;

public class PlatformPantherIOManagerNoIO implements IIOManager {
	@Override
	public int getIOGroupCount() {
		// With zero groups, no groupIdx is valid for any of the methods below.
		return 0;
	}

	@Override
	public String getIOGroupName(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIOInputCount(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIOOutputCount(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIOInputName(int groupIdx, int inputIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIOOutputName(int groupIdx, int outputIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getIOInputState(int groupIdx, int inputIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setIOOutputState(int groupIdx, int outputIdx, boolean state) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean enableIODebugSignals(boolean enable) {
		throw new UnsupportedOperationException();
	}
}
