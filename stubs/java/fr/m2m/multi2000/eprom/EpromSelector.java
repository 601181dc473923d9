// Stand-in for the device eprom library: reads the eprom of one connected module.
package fr.m2m.multi2000.eprom;

import fr.deli.application.errtrace.AppliException;
import fr.multi2000.deviceextend.Eprom;
import fr.multi2000.panther.PantherEprom;
import fr.multi2000.panther.drvusb.JDrvUsbPanther;

import java.util.List;

public class EpromSelector {
	public static Eprom createEprom(EpromNative dll, long handle, boolean fiber, int index) throws AppliException {
		List<JDrvUsbPanther.Module> modules = JDrvUsbPanther.getInstance().getModules();
		if(handle <= 0 || index >= modules.size())
			throw new AppliException("no eprom for module " + index);
		JDrvUsbPanther.Module module = modules.get(index);
		if(fiber != (module.address != null))
			throw new AppliException("module " + index + " is not connected by " + (fiber ? "fiber" : "USB"));
		PantherEprom eprom = new PantherEprom((int) handle);
		eprom.setTypeAppareil(21);
		eprom.setNbVoies(64);
		eprom.setSerialNumber(module.serial);
		eprom.setMacAddress(new int[] {0x00, 0x50, 0xC2, 0x10, (module.serial >> 8) & 0xFF, module.serial & 0xFF});
		int[] ip = {127, 0, 0, 1};
		if(fiber) {
			String[] parts = module.address.split("\\.");
			for(int i = 0; i < 4; i++)
				ip[i] = Integer.parseInt(parts[i]);
		}
		eprom.setIPAddress(ip);
		eprom.setDeviceRevision(1 + module.serial % 2);	// odd serials are Evo modules (revision 2)
		eprom.setCarteCPURevision(1);
		eprom.getEr1Card().revision = 1;
		eprom.getComCard().revision = 1;
		eprom.setMasterSlaveMode(module.mode);
		eprom.setAssociatedSerial(module.masterSerial);
		return eprom;
	}
}
