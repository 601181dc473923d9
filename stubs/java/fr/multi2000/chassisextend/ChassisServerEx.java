// Stand-in for the device driver library: the chassis server, of which only the module set-up record is used.
package fr.multi2000.chassisextend;

import fr.multi2000.deviceextend.Eprom;

public class ChassisServerEx {
	/** What a module is started with: its eprom, type, channels, mux file and firmware files. */
	public static class StructInitApp {
		public Eprom eprom;
		public int typeApp;
		public int nbVoies;
		public String muxFileAuto;
		public String hexFileCPU;
		public String hexFileER;
	}
}
