/*
 * Pairs an interface name with its address wrapped as IIPNetAddress; toString gives the name, a
 * space, then the host address.
 */
package fr.m2m.hal.platform;

import java.net.InetAddress;

/** A network interface of this host and its address. */
public class Network implements INetwork {
	private final String name;
	private final IIPNetAddress address;

	public Network(String name, InetAddress address) {
		this.name = name;
		this.address = InetAddressDecoder.wrap(address);
	}

	@Override
	public IIPNetAddress getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return name + " " + address.getHostAddress();
	}
}
