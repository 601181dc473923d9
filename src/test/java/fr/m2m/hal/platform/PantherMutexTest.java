/*
 * Checks that one PANTHER device is held by a single process at a time. This JVM creates a real
 * platform with one USB module attached, then starts MutexChild in a second JVM. While the first
 * platform is held, the child's requests, PANTHER or AUTO, come back as PANTHER_EMU; once it is
 * disposed, they come back as PANTHER. The two JVMs share the mutex only because the child is
 * given the same java.io.tmpdir.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PantherMutexTest {
	@TempDir
	File tmp;

	/** Runs MutexChild in a second JVM with one USB module attached; gives back what it got for each request. */
	List<String> secondProcess(String... asked) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),	// where the mutex lives
				"-Dpanther.usb=1", MutexChild.class.getName(), PantherPlatformConnectionTest.HAL.getPath(), tmp.getPath()));
		command.addAll(List.of(asked));
		File out = new File(tmp, "child.out");
		// GEK_CFG_HOME comes with the inherited environment
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// A hung child is killed and the test fails, rather than blocking the run.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("second process still running after 60 s");
		}
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(0, process.exitValue(), String.join("\n", lines));
		// Only the child's answer lines are kept, one per requested platform and in request order;
		// the rest of its output only serves as the failure message above.
		return lines.stream().filter(l -> l.startsWith("asked ")).collect(Collectors.toList());
	}

	@Test
	void aSecondProcessIsEmulatedWhileTheFirstHoldsTheDevice() throws Exception {
		// The property is set only around the creation and cleared in finally, even if create
		// throws; the child gets its own module count through -Dpanther.usb.
		System.setProperty("panther.usb", "1");
		PlatformPanther first;
		try {
			first = PantherPlatformConnectionTest.create(PantherPlatformConnectionTest.HAL, tmp, EnumPlatform.PANTHER);
		} finally {
			System.clearProperty("panther.usb");
		}
		try {
			assertEquals(EnumPlatform.PANTHER, first.getPlatform());
			assertEquals(List.of("asked PANTHER got PANTHER_EMU", "asked AUTO got PANTHER_EMU"), secondProcess("PANTHER", "AUTO"));
		} finally {
			first.dispose();
		}
		assertEquals(List.of("asked AUTO got PANTHER", "asked PANTHER got PANTHER"), secondProcess("AUTO", "PANTHER"));
	}
}
