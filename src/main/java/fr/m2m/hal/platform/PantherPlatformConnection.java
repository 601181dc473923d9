/*
 * Connects to acquisition modules over USB, over fiber network links or as a simulation, keeps the
 * EPROM records read from them, and builds device objects from those records. The constructor
 * loads the native libraries, then sets a no_load property for each wrapper package before the
 * EpromNative and JDrvUsbPanther singletons are fetched. Each connect method first disconnects,
 * asks the driver to detect modules and, on success, fills the eproms array. The per-module
 * getters and createDevices index into that array, so they need a successful connect first.
 * detectFiber scans one subnet address by address and groups found connections by master serial.
 * saveFiberConnection and loadFiberConnection store and restore a connection list in a properties
 * file under the HAL root's tmp folder.
 */
package fr.m2m.hal.platform;

import com.sun.jna.Pointer;

import fr.cea.impact.core.utils.collection.CollectionUtil;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.deli.application.errtrace.AppliException;
import fr.deli.application.main.ApplicationServeur;
import fr.deli.xml.dtd2java.XmlClassLoader;
import fr.deli.xml.dtd2java.XmlReader;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.multi2000.eprom.EpromNative;
import fr.m2m.multi2000.eprom.EpromSelector;
import fr.multi2000.chassisextend.ChassisServerEx;
import fr.multi2000.deviceextend.Eprom;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceextend.PantherMuxDevice;
import fr.multi2000.multiplexeur.Multiplexeur;
import fr.multi2000.panther.PantherEprom;
import fr.multi2000.panther.PanthersManager;
import fr.multi2000.panther.drvusb.JDrvUsbPanther;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PantherPlatformConnection implements IPlatformConnection {
	private static final String HAL_DIR_TMP = "tmp";
	private static final String HAL_PLATFORM_DIRECTORY = "PlatformDesktop/Panther";
	private static final String PANTHER_CONNECTION_FILE = "pantherConnection.properties";

	private final File      halRoot;
	private final File      platformRoot;
	/**
	 * Native EPROM access, fetched once in the constructor; readEproms uses it to enumerate and
	 * read module EPROMs.
	 */
	private final EpromNative  dll;
	/**
	 * Driver singleton used for detection, disconnect, module handles and COM firmware reset.
	 */
	private final JDrvUsbPanther  drv;

	// valid only if connected
	private PantherEprom[] eproms = null;

	// constructor
	public PantherPlatformConnection(File halRoot) {
		this.halRoot = halRoot;
		this.platformRoot = new File(halRoot, HAL_PLATFORM_DIRECTORY);

		// load native libraries
		ApplicationServeur.setArgs(new String[] { "signalHR"});
		// The install directory property points at the platform folder and is set before any
		// library loads or singleton is fetched.
		System.setProperty("fr.deli.application.install.dir", platformRoot.getPath());

		// A missing library makes System.loadLibrary throw UnsatisfiedLinkError, so the
		// constructor fails and no connection object is created.
		System.loadLibrary("JDll_x64");
		System.loadLibrary("EpromDll_x64");
		System.loadLibrary("DriverUsbCypress_x64");
		System.loadLibrary("panther_x64");
		System.loadLibrary("DriverF1Usb_x64");
		System.loadLibrary("sf1_filter_calc_x64");

		// These are set only after the explicit loads above, so they are already in place when
		// EpromNative and JDrvUsbPanther are first used below.
		System.setProperty("fr.deli.jdll.library.no_load", "true");
		System.setProperty("fr.m2m.multi2000.eprom.library.no_load", "true");
		System.setProperty("fr.multi2000.panther.drvusb.library.no_load", "true");
		System.setProperty("fr.m2m.filtresiir.library.no_load", "true");

		this.dll = EpromNative.getDll();
		this.drv = JDrvUsbPanther.getInstance();
	}

	//
	// IPlatformConnection interface
	//

	@Override
	public IIPNetAddress getDefaultLocalAddress() {
		return InetAddressDecoder.decode("192.168.0.160");
	}

	@Override
	public IIPNetAddress getDefaultDeviceAddress() {
		return InetAddressDecoder.decode("192.168.0.0");
	}

	@Override
	public int getDefaultDevicePort() {
		return 15560;
	}

	@Override
	public List<INetwork> scanNetworks() throws IOException {
		// Keeps only the IPv4 addresses bound to the host name whose network interface can be
		// found. Any other address is skipped, and the list is empty when none qualify.
		String hostName = InetAddress.getLocalHost().getHostName();
		InetAddress[] addresses = InetAddress.getAllByName(hostName);
		List<INetwork> networkList = new ArrayList<>();
		for(InetAddress address : addresses) {
			if(address instanceof Inet4Address) {
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
				if(networkInterface != null)
					networkList.add(new Network(networkInterface.getDisplayName(), address));
			}
		}
		return networkList;
	}

	@Override
	public IFiberDetection detectFiber(INetwork network) {
		// The default delegate ignores progress text and never cancels, so the whole range is
		// scanned.
		return detectFiber(network, new IDetectionDelegate() {
			@Override
			public void setInformations(String infos) {}

			@Override
			public boolean hasToCancel() {
				return false;
			}
		});
	}

	@Override
	public IFiberDetection detectFiber(INetwork network, IDetectionDelegate delegate) {
		FiberDetection fiberDetection = new FiberDetection();

		byte[] adrN = network.getAddress().getAddress();
		// Only four-byte (IPv4) addresses are scanned; any other length throws HALException.
		if(adrN.length == 4) {
			int adr1 = adrN[0] & 0xFF;
			int adr2 = adrN[1] & 0xFF;
			int adr3 = adrN[2] & 0xFF;
			int adr4 = adrN[3] & 0xFF;

			int moduleCount = 0;
			// Host numbers 1 to 254 are tried in turn, skipping the local host's own number, and
			// cancellation is checked before each one. For a local last byte of 10, the candidates
			// are 1 to 9 and 11 to 254 within the same first three bytes.
			for(int i = 1; i < 255 && !delegate.hasToCancel(); ++i) {
				// These are single-element arrays because detectFibre takes arrays. They are
				// recreated on each pass, so localIP starts at zero for the OR below.
				String[] pantherAdress = new String[1];
				int[] pantherPort = new int[1];
				int[] localIP = new int[1];

				if (i != adr4) {
					pantherAdress[0] = adr1 + "." + adr2 + "." + adr3 + "." + i;
					pantherPort[0] = 15560;
					for (int idxIP = 0; idxIP < 4; idxIP++) {
						int value = adrN[idxIP] & 0xFF;
						// Packs the local address big-endian into one int, with the first byte
						// shifted by 24 and the last by 0: bytes a,b,c,d give
						// (a<<24)|(b<<16)|(c<<8)|d.
						localIP[0] |= value << 8 * (3 - idxIP);
					}

					delegate.setInformations("checking address " + pantherAdress[0] + " ...");

					// A positive result is the number of modules found and zero means nothing
					// answered. A negative result is an error code that becomes the exception code
					// with its sign flipped.
					moduleCount = drv.detectFibre(localIP, pantherAdress, pantherPort);
					if (moduleCount > 0) {
						try {
							PantherEprom[] eproms = readEproms(moduleCount, true);
							for (PantherEprom eprom : eproms) {
								// create and add the connection to the map indexed by master serial numbers
								int masterSerial;
								// Mode 2 is what connectSimu gives every module but the first of
								// several. Such modules are filed under their associated serial,
								// so all modules of one master share a map key.
								if (eprom.getMasterSlaveMode() == 0x2) {
									masterSerial = eprom.getAssociatedSerial();
								} else {
									masterSerial = eprom.getSerialNumber();
								}
								IIPNetAddress localAddress = network.getAddress();
								// The device address comes from the IP stored in the EPROM, not
								// from the probed address; the port is fixed.
								IIPNetAddress deviceAddress = InetAddressDecoder.decode(formatIpAddress(eprom.getIPAddress()));
								int port = 15560;
								FiberConnection connection = new FiberConnection(localAddress, deviceAddress, port);
								fiberDetection.connectionMap.computeIfAbsent(masterSerial, key -> new ArrayList<>()).add(connection);
							}
						} catch (AppliException e) {
							// The driver is disconnected before rethrowing, and code 1000 marks an
							// EPROM read failure.
							drv.disconnect();
							throw new HALPlatformConnectionException(1000, e);
						}
					} else
					if(moduleCount < 0) {
						// A negative driver result stops the whole scan at once, and the remaining
						// addresses are not tried.
						throw new HALPlatformConnectionException(-moduleCount);
					}
					// Each probe that found modules, or found none, is disconnected before the
					// next address is tried.
					drv.disconnect();
				}
			}
		} else {
			throw new HALException("ip6 address not supported");
		}

		return fiberDetection;
	}

	@Override
	public void saveFiberConnection(List<IFiberConnection> fiberConnections) throws IOException {
		File dirTmp = new File(halRoot.getAbsolutePath(), HAL_DIR_TMP);
		// Creates the tmp folder, and any missing parents, under the HAL root.
		if(!dirTmp.exists())
			dirTmp.mkdirs();

		File fileConnection = new File(dirTmp, PANTHER_CONNECTION_FILE);

		PantherConnectionProperties connectionProperties = new PantherConnectionProperties();
		// The module count is written first. Each connection's local IP, module IP and port are
		// then stored under its list index, so loadFiberConnection rebuilds the list in the same
		// order.
		connectionProperties.setModuleCount(fiberConnections.size());
		for(int moduleIndex : CollectionUtil.rangeOver(fiberConnections)) {
			IFiberConnection fiberConnection = fiberConnections.get(moduleIndex);
			connectionProperties.setLocalIp(moduleIndex, fiberConnection.getLocalAddress().getHostAddress());
			connectionProperties.setModuleIp(moduleIndex, fiberConnection.getModuleAddress().getHostAddress());
			connectionProperties.setModuleUdpPort(moduleIndex, fiberConnection.getPort());
		}
		connectionProperties.save(fileConnection);
	}

	@Override
	public List<IFiberConnection> loadFiberConnection() throws IOException {
		File dirTmp = new File(halRoot.getAbsolutePath(), HAL_DIR_TMP);
		File fileConnection = new File(dirTmp, PANTHER_CONNECTION_FILE);
		// Without a saved file, an empty immutable list is returned rather than null.
		if(fileConnection.exists()) {
			PantherConnectionProperties connectionProperties = new PantherConnectionProperties();
			connectionProperties.load(fileConnection);

			List<IFiberConnection> fiberconnections = new ArrayList<>();
			for (int moduleIndex : MathUtil.count(connectionProperties.getModuleCount())) {
				IIPNetAddress localAddress = InetAddressDecoder.decode(connectionProperties.getLocalIp(moduleIndex));
				IIPNetAddress deviceAddress = InetAddressDecoder.decode(connectionProperties.getModuleIp(moduleIndex));
				int port = connectionProperties.getModuleUdpPort(moduleIndex);
				fiberconnections.add(new FiberConnection(localAddress, deviceAddress, port));
			}
			return fiberconnections;
		}
		return Collections.emptyList();
	}

	@Override
	public boolean connectUSB() throws HALPlatformConnectionException {
		// Dropping any earlier connection first means eproms never mixes records from two
		// sessions.
		disconnect();

		// The first argument is 0 here and 1 in connectSimu. The result follows the same positive,
		// zero or negative rule as detectFibre.
		int moduleCount = drv.detect(0, 0);
		if(moduleCount > 0) {
			try {
				eproms = readEproms(moduleCount, false);

				// reset COM firmware after eproms read, reload eproms of unknown modules
				boolean reload = false;
				// A module with a negative type value gets its COM firmware reset and forces a
				// second read. An Evo module is also reset, but on its own it does not force a
				// reread.
				for(int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
					if (eproms[moduleIndex].getTypeAppareil() < 0) {
						Pointer handleModule = drv.getHandle(moduleIndex);
						drv.resetComFW(handleModule);
						reload = true;
					} else
					if (eproms[moduleIndex].isPantherEvo()) {
						Pointer handleModule = drv.getHandle(moduleIndex);
						drv.resetComFW(handleModule);
					}
				}
				if (reload) {
					// The whole array is reread, replacing the records of every module, not only
					// the unknown ones.
					eproms = readEproms(moduleCount, false);
				}

				return true;
			} catch (AppliException e) {
				drv.disconnect();
				throw new HALPlatformConnectionException(1000, e);
			}
		} else
		if(moduleCount == 0) {
			return false;
		}

		// Reached only for a negative count, whose sign is flipped to form a positive error code.
		throw new HALPlatformConnectionException(-moduleCount);
	}

	@Override
	public boolean connectSimu(int[] moduleTypes) throws HALPlatformConnectionException {
		disconnect();

		// Only the length of moduleTypes goes to the driver; the count it returns is then used to
		// index moduleTypes below.
		int moduleCount = drv.detect(1, moduleTypes.length);
		if(moduleCount > 0) {
			eproms = new PantherEprom[moduleCount];
			for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
				eproms[moduleIndex] = new PantherEprom(0);
				eproms[moduleIndex].setIndexSimulation(moduleIndex);
				eproms[moduleIndex].setSerialNumber(moduleIndex + 1);
				// Type codes 1 to 5 map to a device type and channel count, and getDeviceType maps
				// them back. For example, code 2 becomes type 19 with 128 channels and reads back
				// as 2. Any other code throws and leaves eproms partly filled.
				switch (moduleTypes[moduleIndex]) {
					case 1:
						eproms[moduleIndex].setTypeAppareil(19);
						eproms[moduleIndex].setNbVoies(64);
						break;
					case 2:
						eproms[moduleIndex].setTypeAppareil(19);
						eproms[moduleIndex].setNbVoies(128);
						break;
					case 3:
						eproms[moduleIndex].setTypeAppareil(20);
						eproms[moduleIndex].setNbVoies(16);
						break;
					case 4:
						eproms[moduleIndex].setTypeAppareil(20);
						eproms[moduleIndex].setNbVoies(32);
						break;
					case 5:
						eproms[moduleIndex].setTypeAppareil(21);
						eproms[moduleIndex].setNbVoies(64);
						break;
					default:
						throw new UnsupportedOperationException();
				}
				// A lone module gets mode 0; with several modules, the first gets 1 and the rest
				// get 2.
				if (moduleCount == 1) {
					eproms[moduleIndex].setMasterSlaveMode(0);
				} else {
					if (moduleIndex == 0) {
						eproms[moduleIndex].setMasterSlaveMode(1);
					} else {
						eproms[moduleIndex].setMasterSlaveMode(2);
					}
				}
			}
			return true;
		} else
		if(moduleCount == 0) {
			return false;
		}

		throw new HALPlatformConnectionException(-moduleCount);
	}

	@Override
	public boolean connectFiber(final List<IFiberConnection> fiberConnectionList) throws HALPlatformConnectionException {
		disconnect();

		// These are parallel arrays, one entry per connection in list order, for the single
		// detectFibre call below.
		String[] pantherAdress = new String[fiberConnectionList.size()];
		int[] pantherPort = new int[fiberConnectionList.size()];
		int[] localIP = new int[fiberConnectionList.size()];
		for(int i = 0; i < fiberConnectionList.size(); ++i) {
			pantherAdress[i] = fiberConnectionList.get(i).getModuleAddress().getHostAddress();
			pantherPort[i] = fiberConnectionList.get(i).getPort();
			String localAdressIP = fiberConnectionList.get(i).getLocalAddress().getHostAddress();

			// Parses the dotted local address by hand: each field between dots is parsed, masked
			// to a byte and packed big-endian. For the last field indexOf returns -1, so the rest
			// of the string is taken. A non-numeric field throws NumberFormatException.
			int posDeb = 0;
			int posFin = localAdressIP.indexOf(".");
			for(int idxIP = 0; idxIP < 4; idxIP++) {
				String val;

				if(posFin > 0) {
					val = localAdressIP.substring(posDeb, posFin);
				} else {
					val = localAdressIP.substring(posDeb);
				}
				posDeb = posFin + 1;
				posFin = localAdressIP.indexOf(".", posDeb);

				int value = Integer.parseInt(val) & 0xFF;
				localIP[i] |= value << 8 * (3 - idxIP);
			}
		}

		// All connections go to the driver in one call, and the result follows the same sign rule
		// as in detectFiber.
		int moduleCount = drv.detectFibre(localIP, pantherAdress, pantherPort);
		if (moduleCount > 0) {
			try {
				eproms = readEproms(moduleCount, true);
				return true;
			} catch (AppliException e) {
				drv.disconnect();
				throw new HALPlatformConnectionException(1000, e);
			}
		} else
		if(moduleCount == 0) {
			return false;
		}

		throw new HALPlatformConnectionException(-moduleCount);
	}

	@Override
	public void disconnect() {
		// The driver is disconnected only when eproms is set, so calling this twice, or before any
		// connect, does nothing.
		if(eproms != null) {
			drv.disconnect();
			eproms = null;
		}
	}

	@Override
	public int getModuleCount() {
		// Returns zero when not connected. The per-module getters below do not check this, so they
		// need a connected state and an index below this count.
		return eproms != null ? eproms.length : 0;
	}

	@Override
	public String getDeviceName(int moduleIndex) {
		return eproms[moduleIndex].getDeviceName();
	}

	@Override
	public String getMacAddress(int moduleIndex) {
		// Formats the first six EPROM MAC entries as colon-separated lowercase hex.
		return formatMacAddress(eproms[moduleIndex].getMacAddress());
	}

	@Override
	public String getIpAddress(int moduleIndex) {
		return formatIpAddress(eproms[moduleIndex].getIPAddress());
	}

	@Override
	public int getSerialNumer(int moduleIndex) {
		return eproms[moduleIndex].getSerialNumber();
	}

	@Override
	public int getDeviceType(int moduleIndex) {
		// This is the inverse of the mapping in connectSimu. Type 19 with 64 or 128 channels gives
		// 1 or 2, type 20 with 16 or 32 gives 3 or 4, and type 21 gives 5 whatever its channel
		// count. Any other combination throws UnsupportedOperationException.
		switch(eproms[moduleIndex].getTypeAppareil()) {
			case 19:
				switch( eproms[moduleIndex].getNbVoies()) {
					case 64:
						return 1;

					case 128:
						return 2;

					default:
						throw new UnsupportedOperationException();
				}

			case 20:
				switch(eproms[moduleIndex].getNbVoies()) {
					case 16:
						return 3;
					case 32:
						return 4;
					default:
						throw new UnsupportedOperationException();
				}

			case 21:
				return 5;

			default:
				throw new UnsupportedOperationException();
		}
	}

	@Override
	public int getDeviceRevision(int moduleIndex) {
		return eproms[moduleIndex].getDeviceRevision();
	}

	@Override
	public int getCPUCardRevision(int moduleIndex) {
		return eproms[moduleIndex].getCarteCPURevision();
	}

	@Override
	public int getERCardCount(int moduleIndex) {
		return eproms[moduleIndex].getNbCardER();
	}

	@Override
	public int getERCardRevision(int moduleIndex, int cardIndex) {
		// Only card indexes 0 and 1 are supported; any other index throws.
		switch(cardIndex) {
			case 0:
				return eproms[moduleIndex].getEr1Card().revision;
			case 1:
				return eproms[moduleIndex].getEr2Card().revision;
			default:
				throw new UnsupportedOperationException();
		}
	}

	@Override
	public int getCOMCardRevision(int moduleIndex) {
		return eproms[moduleIndex].getComCard().revision;
	}

	@Override
	public List<PantherDevice> createDevices() throws AppliException {
		// eproms
		ChassisServerEx.StructInitApp[] initApps = new ChassisServerEx.StructInitApp[eproms.length];
		// Builds one init record per module, carrying its EPROM, type and channel count, a mux
		// file chosen by type, and firmware files chosen by whether the module is Evo.
		for(int moduleIndex = 0; moduleIndex < eproms.length; ++moduleIndex) {
			initApps[moduleIndex] = new ChassisServerEx.StructInitApp();
			initApps[moduleIndex].eprom = eproms[moduleIndex];
			initApps[moduleIndex].typeApp = eproms[moduleIndex].getTypeAppareil();
			initApps[moduleIndex].nbVoies = eproms[moduleIndex].getNbVoies();
			switch(initApps[moduleIndex].typeApp) {
				case 19:
					initApps[moduleIndex].muxFileAuto = "panther.xml";
					break;
				case 20:
					initApps[moduleIndex].muxFileAuto = "panther_mux.xml";
					break;
				case 21:
					initApps[moduleIndex].muxFileAuto = "panther_mux_64x128.xml";
					break;
				default:
					throw new UnsupportedOperationException();
			}
			if(eproms[moduleIndex].isPantherEvo()) {
				initApps[moduleIndex].hexFileCPU = "URS_COM_156MHz.bin";
				initApps[moduleIndex].hexFileER = "URS_ER64_156MHz.bin";
			} else {
				initApps[moduleIndex].hexFileCPU = "URS_COM_125MHz.bin";
				initApps[moduleIndex].hexFileER = "URS_ER64_125MHz.bin";
			}
		}

		// Devices are built from the array the manager returns, not from the one passed in, so the
		// returned length sets the device count.
		initApps = PanthersManager.getInstance().validConfiguration(initApps);

		// devices
		List<PantherDevice> devices = new ArrayList<>(initApps.length);
		for(ChassisServerEx.StructInitApp initApp : initApps) {
			// File names are resolved against the platform folder set in the constructor.
			File muxFile = new File(platformRoot, initApp.muxFileAuto);
			File hexComFile = new File(platformRoot, initApp.hexFileCPU);
			File hexERFile = new File(platformRoot, initApp.hexFileER);

			// A fresh loader and reader are made for each device. The XML result is cast to
			// Multiplexeur, so a file holding another type throws ClassCastException.
			XmlClassLoader classLoader = new XmlClassLoader();
			XmlReader xml = new XmlReader(classLoader);
			Multiplexeur mux = (Multiplexeur)xml.read(muxFile);

			PantherDevice device;
			// Type 19 gets a plain PantherDevice; types 20 and 21 get the mux variant.
			switch(initApp.typeApp) {
				case 19:
					device = new PantherDevice(mux, PantherDevice.ESoftwarePlatform.Capture);
					break;

				case 20:
				case 21:
					device = new PantherMuxDevice(mux, PantherDevice.ESoftwarePlatform.Capture);
					break;

				default:
					throw new UnsupportedOperationException();
			}

			device.setHexFileCPU(hexComFile.getPath());
			device.setHexFileER(hexERFile.getPath());
			device.setEprom(initApp.eprom);
			device.setSerialNumber(initApp.eprom.getSerialNumber());

			devices.add(device);
		}

		return devices;
	}

	//
	// misc methods
	//

	private PantherEprom[] readEproms(int moduleCount, boolean fiber) throws AppliException {
		// The handle array is sized from the count the driver reported. detectHardware runs before
		// fillEpromPtr fills one handle per module.
		long[] handles = new long[moduleCount];
		dll.detectHardware();
		dll.fillEpromPtr(handles);
		PantherEprom[] eproms = new PantherEprom[moduleCount];
		for(int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
			// The selector turns each handle into an EPROM record, and any result that is not a
			// PantherEprom throws UnsupportedOperationException.
			final Eprom eprom = EpromSelector.createEprom(dll, handles[moduleIndex], fiber, moduleIndex);
			// there can be only PantherEprom
			if(eprom instanceof PantherEprom)
				eproms[moduleIndex] = (PantherEprom)eprom;
			else
				throw new UnsupportedOperationException();
		}
		return eproms;
	}

	private String formatMacAddress(int[] address) {
		// Each byte prints as two hex digits, so 10 prints as "0a". Needs at least six entries.
		return String.format("%02x:%02x:%02x:%02x:%02x:%02x", address[0], address[1], address[2], address[3], address[4], address[5]);
	}

	/**
	 * Formats the first four entries as dotted decimal; used for the IP address stored in an
	 * EPROM.
	 */
	private String formatIpAddress(int[] address) {
		return String.format("%d.%d.%d.%d", address[0], address[1], address[2], address[3]);
	}
}
