// Stand-in for the device driver library: a consumer of the device's desc, data and AD fifos, run on its own thread.
package fr.m2m.multi2000.sequencer;

import fr.m2m.multi2000.fifo.Fifo;

public abstract class DataUserThread {
	protected Fifo fifoDesc;
	protected Fifo fifoData;
	protected Fifo fifoAD;
	protected int numConsomDesc;
	protected int numConsomData;
	protected int numConsomAD;
	protected FifoOutDesc fifoOutDesc;
	protected volatile boolean isAlive;
	private Thread thread;

	public void setFifoDesc(FifoOutDesc outDesc) {
		fifoOutDesc = outDesc;
		fifoDesc = outDesc.fifoDesc;
		fifoData = outDesc.fifoData;
		fifoAD = outDesc.fifoAD;
		fifosSet();
	}

	/** The fifos are known: the place to register as their consumer. */
	protected void fifosSet() {
	}

	/** doRun has returned: the place to leave the fifos. */
	protected void finished() {
	}

	/** Runs while isAlive. */
	public abstract void doRun() throws Exception;

	public void start() {
		isAlive = true;
		thread = new Thread(() -> {
			try {
				doRun();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				finished();
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends doRun's loop and waits (2 s at most) for the thread to finish. */
	public void stopThread() {
		isAlive = false;
		if(thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
