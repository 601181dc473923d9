/*
 * Keeps saved fiber links in a java.util.Properties under keys such as module.0.ip, plus one
 * moduleCount key, and writes or reads them as a properties file. Setters change only memory until
 * save runs.
 */
package fr.m2m.hal.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The saved fiber connections: per module, its local IP, its IP and its UDP port. */
public class PantherConnectionProperties {
	private final Properties properties = new Properties();

	public void setModuleCount(int count) {
		properties.setProperty("moduleCount", Integer.toString(count));
	}

	public int getModuleCount() {
		// A missing count reads as 0; non-numeric text throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("moduleCount", "0"));
	}

	public void setLocalIp(int module, String ip) {
		properties.setProperty(key(module, "localIp"), ip);
	}

	/**
	 * Null when the module has no such entry.
	 */
	public String getLocalIp(int module) {
		return properties.getProperty(key(module, "localIp"));
	}

	public void setModuleIp(int module, String ip) {
		properties.setProperty(key(module, "ip"), ip);
	}

	public String getModuleIp(int module) {
		return properties.getProperty(key(module, "ip"));
	}

	public void setModuleUdpPort(int module, int port) {
		properties.setProperty(key(module, "udpPort"), Integer.toString(port));
	}

	public int getModuleUdpPort(int module) {
		// No default here: a missing port passes null to parseInt, which throws
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty(key(module, "udpPort")));
	}

	public void save(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Panther fiber connections");
		}
	}

	public void load(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Loaded entries are added to the current ones, so keys the file lacks stay.
			properties.load(in);
		}
	}

	private static String key(int module, String name) {
		return "module." + module + "." + name;
	}
}
