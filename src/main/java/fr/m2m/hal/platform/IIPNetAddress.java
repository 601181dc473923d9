package fr.m2m.hal.platform;

/** An IP address. */
public interface IIPNetAddress {
	byte[] getAddress();

	String getHostAddress();
}
