/*
 * Turns dotted numeric text into IIPNetAddress wrappers over InetAddress, without resolving any
 * name.
 */
package fr.m2m.hal.platform;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Makes IIPNetAddress values from dotted literals, without any name lookup. */
public class InetAddressDecoder {

	public static IIPNetAddress decode(String address) {
		String[] parts = address.split("\\.");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each part is parsed as a decimal int and cast to byte; non-numeric text throws
			// NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(parts[i].trim());
		}
		try {
			// getByAddress accepts only 4 or 16 bytes; any other count, e.g. "1.2.3", is rethrown
			// as IllegalArgumentException.
			return wrap(InetAddress.getByAddress(bytes));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Bad IP address: " + address, e);
		}
	}

	static IIPNetAddress wrap(InetAddress address) {
		return new IIPNetAddress() {
			@Override
			public byte[] getAddress() {
				return address.getAddress();
			}

			@Override
			public String getHostAddress() {
				return address.getHostAddress();
			}
		};
	}
}
