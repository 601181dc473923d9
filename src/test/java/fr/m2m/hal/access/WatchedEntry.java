/*
 * Test entry that replaces only the desc, data and AD entries of a folder entry. Each one becomes
 * a FileEntry over the same path, whose readBinary opens a new channel and adds it to opened, so
 * tests can check afterwards that all of them were closed. The desc channel comes back wrapped in
 * a proxy that runs beforeDescRead on the next read call, then forwards every call to the real
 * channel.
 */
package fr.m2m.hal.access;

import fr.m2m.resources.FileEntry;
import fr.m2m.resources.FolderImpactDataEntry;
import fr.m2m.resources.IEntry;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A folder entry that keeps every channel it opens; a step can run just before the next desc read. */
class WatchedEntry extends FolderImpactDataEntry {
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Copy-on-write, so readers on other threads can add channels while a test iterates; closed
	 * channels stay in the list, so allClosed checks every channel ever opened.
	 */
	final List<SeekableByteChannel> opened = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the test thread sets it while any thread reading the desc channel may
	 * consume it; it is cleared before it runs, so later reads pass straight through.
	 */
	volatile Step beforeDescRead;

	WatchedEntry(Path folder) {
		super(folder);
	}

	boolean allClosed() {
		// Also true when no channel was opened, so tests check that opened is not empty when that
		// matters.
		return opened.stream().noneMatch(SeekableByteChannel::isOpen);
	}

	@Override
	public IEntry getAcqDescEntry() {
		return watched(super.getAcqDescEntry(), true);
	}

	@Override
	public IEntry getAcqDataEntry() {
		return watched(super.getAcqDataEntry(), false);
	}

	@Override
	public IEntry getAcqAdEntry() {
		return watched(super.getAcqAdEntry(), false);
	}

	private IEntry watched(IEntry entry, boolean desc) {
		return new FileEntry(entry.getRootPath()) {
			@Override
			public SeekableByteChannel readBinary() throws IOException {
				SeekableByteChannel channel = Files.newByteChannel(getRootPath());
				opened.add(channel);
				// Data and AD channels are returned as opened; only the desc channel is proxied.
				return !desc ? channel : (SeekableByteChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { SeekableByteChannel.class }, (proxy, method, args) -> {
							Step step = beforeDescRead;
							// Only calls named read fire the step; calls such as position, size or
							// close go straight through.
							if (step != null && method.getName().equals("read")) {
								beforeDescRead = null;
								step.run();
							}
							try {
								return method.invoke(channel, args);
							} catch (InvocationTargetException e) {
								// Rethrows the channel's own exception rather than the reflection
								// wrapper, so callers see the same failure they would see without
								// the proxy.
								throw e.getCause();
							}
						});
			}
		};
	}
}
