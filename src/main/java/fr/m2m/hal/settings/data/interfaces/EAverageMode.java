package fr.m2m.hal.settings.data.interfaces;

/** Averaging of the received signal: one acquisition out of getStep() shots. */
public enum EAverageMode {
	NONE(1),
	AVERAGE_2(2),
	AVERAGE_4(4),
	AVERAGE_8(8),
	AVERAGE_16(16);

	private final int step;

	EAverageMode(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
