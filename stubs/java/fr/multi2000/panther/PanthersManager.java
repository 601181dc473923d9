// Stand-in for the device driver library: checks the set-up of the modules before their devices are built.
package fr.multi2000.panther;

import fr.deli.application.errtrace.AppliException;
import fr.multi2000.chassisextend.ChassisServerEx;

public class PanthersManager {
	private static final PanthersManager INSTANCE = new PanthersManager();

	public static PanthersManager getInstance() {
		return INSTANCE;
	}

	public ChassisServerEx.StructInitApp[] validConfiguration(ChassisServerEx.StructInitApp[] initApps) throws AppliException {
		for(int i = 0; i < initApps.length; i++) {
			ChassisServerEx.StructInitApp app = initApps[i];
			if(app.eprom == null)
				throw new AppliException("module " + i + ": no eprom");
			if(app.typeApp < 19 || app.typeApp > 21)
				throw new AppliException("module " + i + ": unknown type " + app.typeApp);
			if(app.muxFileAuto == null || app.hexFileCPU == null || app.hexFileER == null)
				throw new AppliException("module " + i + ": mux or firmware file missing");
		}
		return initApps.clone();
	}
}
