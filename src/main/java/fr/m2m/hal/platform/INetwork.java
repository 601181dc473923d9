package fr.m2m.hal.platform;

/** A local network, known by this host's address on it. */
public interface INetwork {
	IIPNetAddress getAddress();
}
