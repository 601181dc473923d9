package fr.m2m.hal.identification;

import fr.m2m.hal.platform.EnumMuxUS;

/** Identifies the hardware this build runs on: a desktop, whose default multiplexer is set by system property panther.mux. */
public class HwIdentification {
	public enum EHwPlatform {
		DESKTOP;

		public boolean isDesktop() {
			return this == DESKTOP;
		}
	}

	private static HwIdentification instance;

	public static synchronized HwIdentification get() {
		if (instance == null) {
			instance = new HwIdentification();
		}
		return instance;
	}

	public EHwPlatform getPlatform() {
		return EHwPlatform.DESKTOP;
	}

	/** The multiplexer used when MUX_AUTO is asked for. */
	public EnumMuxUS getMuxUS() {
		return EnumMuxUS.valueOf(System.getProperty("panther.mux", EnumMuxUS.MUX_64x64.name()));
	}

	/** Frees the identification; the next get() makes a new one. */
	public void release() {
		synchronized (HwIdentification.class) {
			instance = null;
		}
	}
}
