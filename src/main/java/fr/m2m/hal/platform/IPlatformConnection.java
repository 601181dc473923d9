/*
 * Contract for finding modules, connecting them by USB, fiber or simulation, then querying each
 * connected module by index and building PantherDevice objects from them. The types tie the fiber
 * steps together: detectFiber takes an INetwork such as scanNetworks returns and groups the found
 * links by master serial, connectFiber takes a list of such links, and saveFiberConnection and
 * loadFiberConnection store and restore that list. The connect methods signal failure with the
 * unchecked HALPlatformConnectionException, which carries the driver's code.
 */
package fr.m2m.hal.platform;

import fr.deli.application.errtrace.AppliException;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.IOException;
import java.util.List;

/** Finds and connects the modules (USB, fiber or simulated) and describes the connected ones. */
public interface IPlatformConnection {
	/** A connection failure; the code is the driver's error code. */
	class HALPlatformConnectionException extends RuntimeException {
		/**
		 * Only the code goes into the message, e.g. code 5 gives "Connection error 5".
		 */
		public HALPlatformConnectionException(int code) {
			super("Connection error " + code);
		}

		/**
		 * Keeps the AppliException as the cause, so its trace stays with the code.
		 */
		public HALPlatformConnectionException(int code, AppliException cause) {
			super("Connection error " + code, cause);
		}
	}

	IIPNetAddress getDefaultLocalAddress();

	IIPNetAddress getDefaultDeviceAddress();

	int getDefaultDevicePort();

	List<INetwork> scanNetworks() throws IOException;

	IFiberDetection detectFiber(INetwork network);

	IFiberDetection detectFiber(INetwork network, IDetectionDelegate delegate);

	void saveFiberConnection(List<IFiberConnection> fiberConnections) throws IOException;

	List<IFiberConnection> loadFiberConnection() throws IOException;

	boolean connectUSB() throws HALPlatformConnectionException;

	boolean connectSimu(int[] moduleTypes) throws HALPlatformConnectionException;

	boolean connectFiber(List<IFiberConnection> fiberConnectionList) throws HALPlatformConnectionException;

	void disconnect();

	int getModuleCount();

	String getDeviceName(int moduleIndex);

	String getMacAddress(int moduleIndex);

	String getIpAddress(int moduleIndex);

	int getSerialNumer(int moduleIndex);

	int getDeviceType(int moduleIndex);

	int getDeviceRevision(int moduleIndex);

	int getCPUCardRevision(int moduleIndex);

	int getERCardCount(int moduleIndex);

	int getERCardRevision(int moduleIndex, int cardIndex);

	int getCOMCardRevision(int moduleIndex);

	List<PantherDevice> createDevices() throws AppliException;
}
