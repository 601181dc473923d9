// Stand-in for the desktop OS API types (JNA platform WinNT): the mutex handle, since these machines run Linux.
package com.sun.jna.platform.win32;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public interface WinNT {
	int SYNCHRONIZE = 0x00100000;

	/** A named mutex handle; it owns the mutex while it holds the lock on the mutex's file. */
	class HANDLE {
		final String name;
		FileChannel channel;
		FileLock lock;

		HANDLE(String name) {
			this.name = name;
		}
	}
}
