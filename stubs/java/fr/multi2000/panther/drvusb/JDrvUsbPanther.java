// Stand-in for the device driver library: the USB/fiber driver, answering from system properties (panther.usb, panther.fiber), no socket.
package fr.multi2000.panther.drvusb;

import com.sun.jna.Pointer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JDrvUsbPanther {
	private static final JDrvUsbPanther INSTANCE = new JDrvUsbPanther();

	/** A module: its fiber address (null on USB or in simulation), its serial, its master/slave mode and its master's serial. */
	public static class Module {
		public final String address;
		public final int serial;
		public final int mode;	// 0 alone, 1 master, 2 slave
		public final int masterSerial;

		Module(String address, int serial, int mode, int masterSerial) {
			this.address = address;
			this.serial = serial;
			this.mode = mode;
			this.masterSerial = masterSerial;
		}
	}

	private final List<Module> modules = new ArrayList<>();

	public static JDrvUsbPanther getInstance() {
		return INSTANCE;
	}

	/** Simulation (1, n): n simulated modules. Otherwise the USB modules that answer (panther.usb, a negative value is an error): the first is the master of the others. */
	public synchronized int detect(int simulation, int count) {
		modules.clear();
		int n = simulation == 1 ? count : Integer.getInteger("panther.usb", 0);
		int first = simulation == 1 ? 1 : 1000;
		for(int i = 0; i < n; i++)
			modules.add(new Module(null, first + i, mode(n, i), first));
		return n;
	}

	/** Connects the given addresses where a fiber module answers (panther.fiber); an error entry asked for gives its error. */
	public synchronized int detectFibre(int[] localIP, String[] address, int[] port) {
		modules.clear();
		Map<String, Module> answering = fiberModules();
		for(int i = 0; i < address.length; i++) {
			Module module = answering.get(address[i] + ":" + port[i]);
			if(module != null && module.serial < 0) {
				modules.clear();
				return module.serial;
			}
			if(module != null)
				modules.add(module);
		}
		return modules.size();
	}

	/**
	 * panther.fiber by "ip:port" (loopback only): a comma list of groups "ip:port+ip:port..." whose first
	 * module is the master of the others; serials 2000 + position in the list. An entry "ip:port=-N" is an
	 * address where the driver answers the error -N (kept here with serial -N).
	 */
	public static Map<String, Module> fiberModules() {
		Map<String, Module> map = new LinkedHashMap<>();
		int serial = 2000;
		for(String group : System.getProperty("panther.fiber", "").split(",")) {
			String[] entries = group.split("\\+");
			int master = serial;
			for(int i = 0; i < entries.length; i++, serial++) {
				String[] entry = entries[i].trim().split("=");
				int colon = entry[0].lastIndexOf(':');
				try {
					if(colon < 0 || !InetAddress.getByName(entry[0].substring(0, colon)).isLoopbackAddress())
						continue;
				} catch (UnknownHostException e) {
					continue;	// not an address, no module there
				}
				map.put(entry[0], new Module(entry[0].substring(0, colon), entry.length > 1 ? Integer.parseInt(entry[1]) : serial, mode(entries.length, i), master));
			}
		}
		return map;
	}

	/** Mode of the index-th of count modules grouped together: alone, else the first is the master of the others. */
	private static int mode(int count, int index) {
		return count == 1 ? 0 : index == 0 ? 1 : 2;
	}

	public synchronized List<Module> getModules() {
		return new ArrayList<>(modules);
	}

	public synchronized Pointer getHandle(int moduleIndex) {
		if(moduleIndex < 0 || moduleIndex >= modules.size())
			throw new IllegalArgumentException("no module " + moduleIndex);
		return new Pointer(moduleIndex + 1);
	}

	/** Restarts the COM firmware of a connected module: only the handle is checked here. */
	public synchronized void resetComFW(Pointer handle) {
		long index = Pointer.nativeValue(handle) - 1;
		if(index < 0 || index >= modules.size())
			throw new IllegalArgumentException("bad module handle " + handle);
	}

	public synchronized void disconnect() {
		modules.clear();
	}
}
