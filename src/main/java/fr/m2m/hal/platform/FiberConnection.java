/*
 * Fixed record of one fiber link: its local address, the module's address and the port, each
 * returned unchanged by the IFiberConnection getters.
 */
package fr.m2m.hal.platform;

public class FiberConnection implements IFiberConnection {
	private final IIPNetAddress localAddress;
	private final IIPNetAddress moduleAddress;
	private final int port;

	/**
	 * Each argument, including a null address, is stored as given.
	 */
	public FiberConnection(IIPNetAddress localAddress, IIPNetAddress moduleAddress, int port) {
		this.localAddress = localAddress;
		this.moduleAddress = moduleAddress;
		this.port = port;
	}

	@Override
	public IIPNetAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public IIPNetAddress getModuleAddress() {
		return moduleAddress;
	}

	@Override
	public int getPort() {
		return port;
	}
}
