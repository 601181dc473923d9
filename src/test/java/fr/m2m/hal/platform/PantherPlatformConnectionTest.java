/*
 * Tests how the PANTHER platform finds its modules and the errors either path reports. USB modules
 * are declared by the panther.usb property. Fiber modules are declared by panther.fiber and
 * reached through saved connections or a loopback scan. Each test sets these system properties
 * itself and detach clears them afterwards, so one test's modules never leak into the next.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.IPlatformConnection.HALPlatformConnectionException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PantherPlatformConnectionTest {
	/**
	 * The shipped HAL root, from the hal.root property or the relative directory hal;
	 * PantherMutexTest reuses it together with create.
	 */
	static final File HAL = new File(System.getProperty("hal.root", "hal"));
	static final Network LOOPBACK = new Network("lo", InetAddress.getLoopbackAddress());

	@TempDir
	Path tmp;

	@AfterEach
	void detach() {
		System.clearProperty("panther.usb");
		System.clearProperty("panther.fiber");
	}

	/**
	 * tmp serves as both temporary directories, and MUX_AUTO lets the platform choose the
	 * multiplexer from the attached modules, as the mux column below shows.
	 */
	static PlatformPanther create(File hal, File tmp, EnumPlatform asked) {
		return (PlatformPanther) new CaptureHALPlatformDesktopBuilder().createPlatform(hal, tmp, tmp, asked, EnumMuxUS.MUX_AUTO, Optional.empty());
	}

	static FiberConnection fiber(String local, String module, int port) {
		return new FiberConnection(InetAddressDecoder.decode(local), InetAddressDecoder.decode(module), port);
	}

	/**
	 * Renders each connection as local>module:port so that lists compare as strings, in order.
	 */
	static List<String> modules(List<IFiberConnection> list) {
		List<String> out = new ArrayList<>();
		for (IFiberConnection c : list)
			out.add(c.getLocalAddress().getHostAddress() + ">" + c.getModuleAddress().getHostAddress() + ":" + c.getPort());
		return out;
	}

	/**
	 * One module with PANTHER asked gives MUX_64x128, and two modules with AUTO asked give
	 * MUX_128x256; both resolve to the real PANTHER.
	 */
	@ParameterizedTest
	@CsvSource({"1, PANTHER, MUX_64x128", "2, AUTO, MUX_128x256"})
	void attachedUsbModulesGiveTheRealPlatform(int usb, EnumPlatform asked, EnumMuxUS mux) {
		System.setProperty("panther.usb", Integer.toString(usb));
		PlatformPanther platform = create(HAL, tmp.toFile(), asked);
		try {
			assertEquals(EnumPlatform.PANTHER, platform.getPlatform());
			assertEquals(mux, platform.getMuxUS());
			assertEquals(346030080, platform.getDevice().getDebitDatasMax());	// the USB rate: useFiber false
			assertEquals("PANTHER-1000", platform.getSN());
			IPlatformConnection connection = platform.getPlatformConnnection();
			assertEquals(usb, connection.getModuleCount());
			// The last module's serial is 999 plus the module count: 1000 for one module, 1001 for
			// two.
			assertEquals(999 + usb, connection.getSerialNumer(usb - 1));
			assertEquals(usb, connection.getDeviceRevision(usb - 1));	// the second one is an Evo module
			assertEquals(usb, PlatformPanther.getNbAppConnect(HAL));
		} finally {
			platform.dispose();
		}
	}

	@Test
	void storedFiberConnectionGivesTheRealPlatform() throws IOException {
		// Saving writes under the HAL root, so the PlatformDesktop tree is first copied into a
		// temporary root. Files.walk lists each directory before its contents, so copying a
		// directory entry creates it empty before its files land in it.
		Path root = Files.createDirectories(tmp.resolve("hal"));
		try (Stream<Path> files = Files.walk(HAL.toPath().resolve("PlatformDesktop"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, root.resolve(HAL.toPath().relativize(f)));
		}
		System.setProperty("panther.fiber", "127.0.0.2:15560+127.0.0.3:15560");
		// The saved modules match those panther.fiber declares; after saving, getNbAppConnect
		// counts the two stored connections.
		new PantherPlatformConnection(root.toFile()).saveFiberConnection(List.of(fiber("127.0.0.1", "127.0.0.2", 15560), fiber("127.0.0.1", "127.0.0.3", 15560)));
		assertEquals(2, PlatformPanther.getNbAppConnect(root.toFile()));

		PlatformPanther platform = create(root.toFile(), tmp.toFile(), EnumPlatform.PANTHER);
		try {
			assertEquals(EnumPlatform.PANTHER, platform.getPlatform());
			assertEquals(EnumMuxUS.MUX_128x256, platform.getMuxUS());
			assertEquals(943718400, platform.getDevice().getDebitDatasMax());	// useFiber true
			IPlatformConnection c = platform.getPlatformConnnection();
			assertEquals(2, c.getModuleCount());
			for (int i = 0; i < 2; i++) {
				int serial = 2000 + i;
				assertEquals("Panther Mux 64x128", c.getDeviceName(i));
				// The MAC ends with the serial's two bytes: 2000 is 0x07D0, giving
				// 00:50:c2:10:07:d0, and 2001 gives 00:50:c2:10:07:d1.
				assertEquals(String.format("00:50:c2:10:%02x:%02x", serial >> 8, serial & 0xFF), c.getMacAddress(i));
				assertEquals("127.0.0." + (2 + i), c.getIpAddress(i));
				assertEquals(serial, c.getSerialNumer(i));
				assertEquals(5, c.getDeviceType(i));
				assertEquals(1 + i, c.getDeviceRevision(i));
				assertEquals(1, c.getCPUCardRevision(i));
				assertEquals(1, c.getERCardCount(i));
				// Each module has one ER card: revision 1 at index 0 and 0 at index 1, while index
				// 2 throws below.
				assertEquals(1, c.getERCardRevision(i, 0));
				assertEquals(0, c.getERCardRevision(i, 1));
				assertEquals(1, c.getCOMCardRevision(i));
			}
			assertThrows(UnsupportedOperationException.class, () -> c.getERCardRevision(0, 2));
			// A second disconnect is accepted and leaves the module count at 0.
			c.disconnect();
			c.disconnect();
			assertEquals(0, c.getModuleCount());
		} finally {
			platform.dispose();
		}
	}

	@Test
	void detectionOnLoopbackGroupsModulesByMaster() throws IOException {
		for (INetwork network : new PantherPlatformConnection(HAL).scanNetworks()) {	// this host's IPv4 networks
			assertEquals(4, network.getAddress().getAddress().length);
			assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByAddress(network.getAddress().getAddress())));
		}
		// Three groups are declared: .2 and .3 joined by +, .9 alone, and .20 on port 15561. Only
		// the first two groups come back, keyed 2000 and 2002.
		System.setProperty("panther.fiber", "127.0.0.2:15560+127.0.0.3:15560, 127.0.0.9:15560, 127.0.0.20:15561");
		PantherPlatformConnection connection = new PantherPlatformConnection(HAL);
		List<String> heard = new ArrayList<>();
		Map<Integer, List<IFiberConnection>> found = connection.detectFiber(LOOPBACK, new IDetectionDelegate() {
			@Override
			public void setInformations(String infos) { heard.add(infos); }

			@Override
			public boolean hasToCancel() { return false; }
		}).getConnections();
		assertEquals(List.of(2000, 2002), new ArrayList<>(found.keySet()));
		assertEquals(List.of("127.0.0.1>127.0.0.2:15560", "127.0.0.1>127.0.0.3:15560"), modules(found.get(2000)));
		assertEquals(List.of("127.0.0.1>127.0.0.9:15560"), modules(found.get(2002)));
		assertEquals(253, heard.size());
		assertEquals("checking address 127.0.0.2 ...", heard.get(0));
		assertEquals("checking address 127.0.0.254 ...", heard.get(252));
		// A detection without a delegate finds the same groups.
		assertEquals(found.keySet(), connection.detectFiber(LOOPBACK).getConnections().keySet());

		heard.clear();
		// Cancelling once three messages are heard stops the scan after 127.0.0.4. So .2 and .3
		// are found and form group 2000, while .9 is never reached.
		found = connection.detectFiber(LOOPBACK, new IDetectionDelegate() {
			@Override
			public void setInformations(String infos) { heard.add(infos); }

			@Override
			public boolean hasToCancel() { return heard.size() == 3; }
		}).getConnections();
		assertEquals(List.of(2000), new ArrayList<>(found.keySet()));
		assertEquals("checking address 127.0.0.4 ...", heard.get(2));
		assertEquals(3, heard.size());
	}

	@Test
	void detectionErrors() throws IOException {
		PantherPlatformConnection connection = new PantherPlatformConnection(HAL);
		// Only IPv4 networks can be scanned; the IPv6 loopback is refused with this message.
		HALException ip6 = assertThrows(HALException.class, () -> connection.detectFiber(new Network("lo", InetAddress.getByName("::1"))));
		assertEquals("ip6 address not supported", ip6.getMessage());
		// A module declared with =-7 fails detection, and a USB count of -3 fails connectUSB; each
		// error names the absolute value of the configured code.
		System.setProperty("panther.fiber", "127.0.0.2:15560, 127.0.0.7:15560=-7");
		assertEquals("Connection error 7", assertThrows(HALPlatformConnectionException.class, () -> connection.detectFiber(LOOPBACK)).getMessage());
		System.setProperty("panther.usb", "-3");
		assertEquals("Connection error 3", assertThrows(HALPlatformConnectionException.class, connection::connectUSB).getMessage());
	}

	@Test
	void savedFiberConnectionsComeBackInOrder() throws IOException {
		PantherPlatformConnection connection = new PantherPlatformConnection(tmp.toFile());
		// With nothing saved under this root, the list is empty rather than an error.
		assertEquals(List.of(), connection.loadFiberConnection());
		List<IFiberConnection> saved = List.of(fiber("10.0.0.1", "127.0.0.9", 15560), fiber("10.0.0.2", "127.0.0.3", 15561), fiber("10.0.0.1", "127.0.0.5", 15562));
		connection.saveFiberConnection(saved);
		// The file lands in a tmp directory under the root given to the constructor.
		assertTrue(Files.exists(tmp.resolve("tmp/pantherConnection.properties")));
		// Loading keeps the saved order, which is neither sorted by module address (.9, .3, .5)
		// nor grouped by local address.
		assertEquals(modules(saved), modules(connection.loadFiberConnection()));
	}
}
