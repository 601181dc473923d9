// Stand-in for the device driver library: the USB/fiber driver, answering from system properties (panther.usb, panther.fiber), no socket.
package fr.multi2000.panther.drvusb;

import com.sun.jna.Pointer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JDrvUsbPanther {
	private static final JDrvUsbPanther INSTANCE = new JDrvUsbPanther();

	/** A connected module: its fiber address (null on USB or in simulation) and its serial. */
	public static class Module {
		public final String address;
		public final int serial;

		Module(String address, int serial) {
			this.address = address;
			this.serial = serial;
		}
	}

	private final List<Module> modules = new ArrayList<>();

	public static JDrvUsbPanther getInstance() {
		return INSTANCE;
	}

	/** Simulation (1, n): n simulated modules. Otherwise the USB modules that answer (panther.usb). */
	public synchronized int detect(int simulation, int count) {
		modules.clear();
		int n = simulation == 1 ? count : Integer.getInteger("panther.usb", 0);
		for(int i = 0; i < n; i++)
			modules.add(new Module(null, (simulation == 1 ? 1 : 1000) + i));
		return n;
	}

	/** Connects the given addresses where a fiber module answers, i.e. those listed in panther.fiber. */
	public synchronized int detectFibre(int[] localIP, String[] address, int[] port) {
		modules.clear();
		List<String> answering = fiberModules();
		for(int i = 0; i < address.length; i++) {
			int pos = answering.indexOf(address[i] + ":" + port[i]);
			if(pos >= 0)
				modules.add(new Module(address[i], 2000 + pos));
		}
		return modules.size();
	}

	/** The loopback ip:port entries of panther.fiber. */
	public static List<String> fiberModules() {
		List<String> list = new ArrayList<>();
		for(String entry : Arrays.asList(System.getProperty("panther.fiber", "").split(","))) {
			entry = entry.trim();
			if(entry.isEmpty())
				continue;
			try {
				if(InetAddress.getByName(entry.substring(0, entry.lastIndexOf(':'))).isLoopbackAddress())
					list.add(entry);
			} catch (UnknownHostException | StringIndexOutOfBoundsException e) {
				// not an ip:port, no module there
			}
		}
		return list;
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
