// Stand-in for the desktop OS API (JNA platform Kernel32): a named mutex held across processes as a lock on a file in java.io.tmpdir.
package com.sun.jna.platform.win32;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class Kernel32 {
	public static final Kernel32 INSTANCE = new Kernel32();

	private static final int WAIT_OBJECT_0 = 0;
	private static final int WAIT_TIMEOUT = 258;

	// mutexes owned by this process, by name, and how many times each was taken (a mutex is recursive)
	private final Map<String, WinNT.HANDLE> owned = new HashMap<>();
	private final Map<String, Integer> counts = new HashMap<>();

	/** A handle when the mutex exists (some process holds it), else null. */
	public synchronized WinNT.HANDLE OpenMutex(int access, boolean inherit, String name) {
		if(owned.containsKey(name))
			return new WinNT.HANDLE(name);
		WinNT.HANDLE probe = new WinNT.HANDLE(name);
		if(tryLock(probe)) {
			unlock(probe);
			return null;
		}
		return probe;
	}

	public synchronized WinNT.HANDLE CreateMutex(Object attributes, boolean initialOwner, String name) {
		WinNT.HANDLE handle = new WinNT.HANDLE(name);
		if(initialOwner && (owned.containsKey(name) || tryLock(handle)))
			take(handle);
		return handle;
	}

	public synchronized int WaitForSingleObject(WinNT.HANDLE handle, int timeout) {
		if(owned.containsKey(handle.name) || tryLock(handle)) {
			take(handle);
			return WAIT_OBJECT_0;
		}
		return WAIT_TIMEOUT;
	}

	public synchronized boolean ReleaseMutex(WinNT.HANDLE handle) {
		if(handle == null || !owned.containsKey(handle.name))
			return false;
		int count = counts.merge(handle.name, -1, Integer::sum);
		if(count == 0) {
			counts.remove(handle.name);
			unlock(owned.remove(handle.name));
		}
		return true;
	}

	/** A handle holds nothing of its own here: ownership, the file lock, goes with ReleaseMutex. */
	public boolean CloseHandle(WinNT.HANDLE handle) {
		return handle != null;
	}

	private void take(WinNT.HANDLE handle) {
		owned.putIfAbsent(handle.name, handle);
		counts.merge(handle.name, 1, Integer::sum);
	}

	private static boolean tryLock(WinNT.HANDLE handle) {
		try {
			File file = new File(System.getProperty("java.io.tmpdir"), handle.name + ".mutex");
			handle.channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			handle.lock = handle.channel.tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			handle.lock = null;
		}
		if(handle.lock == null)
			unlock(handle);
		return handle.lock != null;
	}

	private static void unlock(WinNT.HANDLE handle) {
		try {
			if(handle.channel != null)
				handle.channel.close();	// also releases the lock
		} catch (IOException e) {
			// nothing held any more
		}
		handle.channel = null;
		handle.lock = null;
	}
}
