// Stand-in for the device driver library: where the ready cells of a fifo are, for one consumer.
package fr.m2m.multi2000.fifo;

import java.nio.ByteBuffer;

public class FifoPtr {
	public int nbCellsReady;	// ready cells, contiguous from offset
	public ByteBuffer buffer;	// the fifo's memory, native order
	public int offset;			// byte offset of the first ready cell
}
