package fr.m2m.hal.platform;

/** One fiber link: the local address, the module's address and its port. */
public interface IFiberConnection {
	IIPNetAddress getLocalAddress();

	IIPNetAddress getModuleAddress();

	int getPort();
}
