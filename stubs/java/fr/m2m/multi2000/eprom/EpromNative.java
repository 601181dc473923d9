// Stand-in for the device eprom library: counts the attached modules and hands out one eprom handle per connected module.
package fr.m2m.multi2000.eprom;

import fr.multi2000.panther.drvusb.JDrvUsbPanther;

public class EpromNative {
	private static final EpromNative DLL = new EpromNative();

	public static EpromNative getDll() {
		return DLL;
	}

	/** The modules attached: those answering on USB plus those answering on fiber (not the error entries). */
	public int detectHardware() {
		int fiber = (int) JDrvUsbPanther.fiberModules().values().stream().filter(m -> m.serial > 0).count();
		return Math.max(0, Integer.getInteger("panther.usb", 0)) + fiber;
	}

	/** One handle per connected module, in driver order (the same handles as the driver's). */
	public void fillEpromPtr(long[] handles) {
		int count = Math.min(handles.length, JDrvUsbPanther.getInstance().getModules().size());
		for(int i = 0; i < count; i++)
			handles[i] = i + 1;
	}
}
