// Stand-in for the device driver library: a ring of fixed-size cells written by the device and read by several consumers.
package fr.m2m.multi2000.fifo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A cell is free again once every consumer has read it. Consumers are numbered in the order they
 * join, so one that joins the desc, data and AD fifos in turn has the same number in all three.
 */
public class Fifo {
	private final Map<Object, Integer> consumers = new IdentityHashMap<>();
	private int nextConsumer;

	private final ByteBuffer buffer;
	private final int cellSize;
	private final int nbCells;
	private long written;		// cells written since creation
	private final Map<Integer, Long> read = new HashMap<>();	// cells read, by consumer number

	public Fifo(int cellSize, int nbCells) {
		this.cellSize = cellSize;
		this.nbCells = nbCells;
		buffer = ByteBuffer.allocateDirect(cellSize * nbCells).order(ByteOrder.nativeOrder());
	}

	/** The consumer reads the cells written from now on. */
	public synchronized int addConsom(Object consumer) {
		int number = nextConsumer++;
		consumers.put(consumer, number);
		read.put(number, written);
		return number;
	}

	public synchronized void removeConsom(Object consumer) {
		read.remove(consumers.remove(consumer));
	}

	/** Null when fewer than count cells are ready for the consumer (count 0: tells how many are). */
	public synchronized FifoPtr getReadableCells(int consumer, int count) {
		Long done = read.get(consumer);
		if(done == null)
			return null;
		int first = (int) (done % nbCells);
		int ready = (int) Math.min(written - done, nbCells - first);
		if(ready < count)
			return null;
		FifoPtr ptr = new FifoPtr();
		ptr.nbCellsReady = ready;
		ptr.buffer = buffer.duplicate().order(ByteOrder.nativeOrder());
		ptr.offset = first * cellSize;
		return ptr;
	}

	/** The consumer is done with its next cells (bytes: their size). */
	public synchronized void datasReaden(int consumer, int bytes, int cells) {
		Long done = read.get(consumer);
		if(done != null)
			read.put(consumer, Math.min(written, done + cells));
	}

	/** The next cell to write, or null while every cell still waits for a consumer. */
	public synchronized ByteBuffer getWritableCell() {
		long oldest = written;
		for(long done : read.values())
			oldest = Math.min(oldest, done);
		if(written - oldest >= nbCells)
			return null;
		ByteBuffer cell = buffer.duplicate().order(ByteOrder.nativeOrder());
		cell.position((int) (written % nbCells) * cellSize).limit(cell.position() + cellSize);
		return cell.slice().order(ByteOrder.nativeOrder());
	}

	/** The cell given by getWritableCell is written: it becomes readable. */
	public synchronized void cellWritten() {
		written++;
	}
}
