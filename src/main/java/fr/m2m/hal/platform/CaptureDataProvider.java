/*
 * Hands out frames from three parallel fifos (descriptors, data and AD) to a visualization reader
 * and a lossless reader, registering itself as a consumer of each fifo. The lock methods read
 * pointers to the oldest readable cells under one shared monitor and point the frame info and
 * extractor at them. The unlock methods mark cells read. The counters and useLockLess decide
 * whether the last visualization unlock releases cells or leaves that to the lossless unlock. A
 * background loop drops all ready cells while paused, then waits briefly for lossless holders
 * before finishing.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.access.PantherFrameExtractor;
import fr.m2m.hal.platform.access.PantherFrameInfo;
import fr.m2m.lib.tools.ToolThread;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.DataUserThread;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

public class CaptureDataProvider extends DataUserThread {

	/**
	 * Monitor guarding both lock counters, the fifo pointers and nbCellReadyReglage, so
	 * visualization and lossless calls never interleave.
	 */
	protected final Object lockLossLess = new Object();
	protected int nbLockLossLess = 0;
	protected int nbLockVisu = 0;

	protected PantherFrameInfo frameInfo = new PantherFrameInfo();
	protected PantherFrameExtractor frameExtractor = new PantherFrameExtractor();

	protected PlatformPanther platform;
	protected AcquisitionEngine engine;
	protected boolean isInit = false;
	/**
	 * When true, unlockVizualisationFrame releases nothing, so cells are consumed only by
	 * unlockLossLessFrame, one at a time.
	 */
	protected boolean useLockLess = true;
	/**
	 * Smallest ready-cell count across the three fifos; with desc 3, data 5 and AD 4 it is 3, so
	 * each fifo later releases exactly 3 cells and they stay aligned.
	 */
	protected int nbCellReadyReglage;
	private boolean hasRead = false;

	protected boolean paused = false;

	public void setPlatform(PlatformPanther platform){
		this.platform = platform;
	}

	public void setEngine(AcquisitionEngine engine) {
		this.engine = engine;
	}

	@Override
	public void setFifoDesc(FifoOutDesc outDesc) {
		super.setFifoDesc(outDesc);
	}

	protected void fifosSet(){
		// Each consumer index returned here identifies this reader in every later read and release
		// call on that fifo.
		if( fifoDesc != null)	numConsomDesc = fifoDesc.addConsom(this);
		if( fifoData != null )	numConsomData = fifoData.addConsom(this);
		if( fifoAD != null )    numConsomAD = fifoAD.addConsom(this);
	}

	public void start(){
		// Lossless release is on only for recording, recording snapshot and
		// visualization-with-lossless; the counters and paused flag are reset before the thread
		// starts.
		if(  platform.getCurrentMode() != EAcquisitionMode.RECORDING &&
				platform.getCurrentMode() != EAcquisitionMode.RECORDING_SNAPSHOT&&
				platform.getCurrentMode() != EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS )  
			useLockLess = false;
		else
			useLockLess = true;
		nbLockVisu = 0;
		nbLockLossLess = 0;
		hasRead = false;
		paused = false;
		super.start();
	}




	public void pause() {
		// Only plain visualization switches to releasing cells on visualization unlock; other
		// modes keep their setting.
		if (platform.getCurrentMode() == EAcquisitionMode.VISUALIZATION){
			useLockLess = false;
		}
		paused = true;
	}


	public void resume() {
		// Resuming outside plain visualization goes back to lossless release, even if start had
		// chosen otherwise.
		if (platform.getCurrentMode() != EAcquisitionMode.VISUALIZATION){
			useLockLess = true;
		}
		paused = false;
	}


	protected void finished(){
		if( fifoDesc != null)	fifoDesc.removeConsom(this);
		if( fifoData != null )	fifoData.removeConsom(this);
		if( fifoAD != null )    fifoAD.removeConsom(this);
		isInit = false;
	}


	public void doRun() throws Exception {
		while( isAlive ){


			// Polls every 10 ms; when not paused the loop does nothing else.
			ToolThread.sleep(10);
			// In paused mode, release every readable cell of the fifos
			if (paused){
				FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1 );
				FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1 );
				FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD, 1 );

				// Cells are dropped only when all three fifos have something readable, keeping
				// them in step.
				if (ptrDesc == null || ptrData == null || ptrAD == null) continue;

				nbCellReadyReglage = Math.min(ptrDesc.nbCellsReady, ptrData.nbCellsReady );
				nbCellReadyReglage = Math.min(nbCellReadyReglage, ptrAD.nbCellsReady);

				// Per-cell sizes are scaled by the cell count, so the release covers every ready
				// cell in one call.
				int sizeData = (int) fifoOutDesc.computeControleDataSize()*nbCellReadyReglage;
				int adSize = fifoOutDesc.controleADSize * nbCellReadyReglage;
				int descSize = (int) fifoOutDesc.controleDescSize * nbCellReadyReglage;

				fifoData.datasReaden(numConsomData, sizeData, nbCellReadyReglage);
				fifoDesc.datasReaden(numConsomDesc, descSize, nbCellReadyReglage);
				fifoAD.datasReaden(numConsomAD, adSize, nbCellReadyReglage);
			}
		}

		// Runs after isAlive turns false, waiting up to about 100 ms for lossless holders to
		// unlock.
		synchronized (lockLossLess) {
			// After the loop ends, waits at most 100 polls of 10 ms for lossless holders.
			// wait releases the lock, so the holders can unlock meanwhile.
			for(int count=0;nbLockLossLess > 0 && count < 100 ;count++) {
				lockLossLess.wait(10);
			}
		}
	}



	long lastTime = 0;

	/**
	 * Try to lock current frame
	 * @return false if frame cannot be locked
	 */
	public boolean lockVizualisationFrame(){
		synchronized( lockLossLess) {
			hasRead = true;
			nbLockVisu++;
			// Only the first nested holder fetches pointers; later callers share that frame and
			// just get true.
			if( nbLockVisu == 1){
				FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1 );
				FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1 );
				FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD,1);

				if( ptrDesc == null || ptrData == null || ptrAD == null){
					// The count is undone on failure so a failed lock needs no matching unlock.
					nbLockVisu--;
					return false;
				}

				nbCellReadyReglage = Math.min(ptrDesc.nbCellsReady, ptrData.nbCellsReady );
				nbCellReadyReglage = Math.min(nbCellReadyReglage, ptrAD.nbCellsReady);

				fifoOutDesc.setPointeurFifoData(ptrData);
				fifoOutDesc.setPointeurFifoDesc(ptrDesc);
				fifoOutDesc.setPointeurFifoAD(ptrAD);

				fifoOutDesc.initAllOffsets();

				// Check if frameInfo can be init
				if(!isInit){
					frameInfo.init(fifoOutDesc, engine, platform);
					frameExtractor.init(frameInfo, platform, fifoOutDesc);

					frameInfo.setAdressFrame( ptrDesc, ptrData, ptrAD);

					isInit = true;
				} else {
					frameInfo.setAdressFrame( ptrDesc, ptrData, ptrAD);

				}
			}
			return true;
		}

	}

	/**
	 * Unlock (release) frame
	 */
	public void unlockVizualisationFrame(){
		synchronized( lockLossLess) {
			nbLockVisu--;
			// Cells are released only by the last visualization holder, and only when lossless
			// release is off.
			if( !useLockLess && nbLockVisu == 0 ){
				int sizeData = (int) fifoOutDesc.computeControleDataSize()*nbCellReadyReglage;
				int adSize = fifoOutDesc.controleADSize * nbCellReadyReglage;
				int descSize = (int) fifoOutDesc.controleDescSize * nbCellReadyReglage;

				fifoData.datasReaden(numConsomData, sizeData, nbCellReadyReglage);
				fifoDesc.datasReaden(numConsomDesc, descSize, nbCellReadyReglage);
				fifoAD.datasReaden(numConsomAD, adSize, nbCellReadyReglage);
			}
		}
	}


	public boolean lockLossLessFrame(){

		synchronized( lockLossLess) {
			nbLockLossLess++;

			// Same pointer fetch as the visualization lock, but no cell count is stored, since the
			// lossless unlock releases one cell.
			if( nbLockLossLess == 1){
				FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1 );
				FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1 );
				FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD,1);

				if(ptrDesc == null || ptrData == null || ptrAD == null ){
					System.out.println("Stopped");
					// Decremented so the failed call leaves the counter balanced.
					nbLockLossLess--;
					return false;
				}

				fifoOutDesc.setPointeurFifoData(ptrData);
				fifoOutDesc.setPointeurFifoDesc(ptrDesc);
				fifoOutDesc.setPointeurFifoAD(ptrAD);

				fifoOutDesc.initAllOffsets();

				// Check if frameInfo can be init
				if(!isInit){
					frameInfo.init(fifoOutDesc, engine, platform);
					frameExtractor.init(frameInfo, platform, fifoOutDesc);

					frameInfo.setAdressFrame( ptrDesc, ptrData, ptrAD);

					isInit = true;
				} else {
					frameInfo.setAdressFrame( ptrDesc, ptrData, ptrAD);
				}
			}

			return true;
		}

	}


	public void unlockLossLessFrame(){
		synchronized( lockLossLess) {
			nbLockLossLess--;
			// Nested lossless holders only decrement; the cell is released by the last one.
			if (nbLockLossLess > 0){
				return;
			}
			// A still-held visualization lock aborts the release with an exception, after the
			// counter was already decremented.
			if( nbLockVisu > 0 ) throw new RuntimeException("Call to Vizu and LossLess frames must be sequential");

			// Exactly one cell is released from each fifo per lossless frame.
			int sizeData = (int)fifoOutDesc.computeControleDataSize();

			int adSize = fifoOutDesc.controleADSize;

			fifoData.datasReaden(numConsomData, sizeData, 1);
			fifoDesc.datasReaden(numConsomDesc, (int)fifoOutDesc.controleDescSize,1);
			fifoAD.datasReaden(numConsomAD, adSize, 1);
		}
	}

	public int getNbReadableCell() {
		try {
			// Probes with a count of 0 first; only when cells are ready does it query with 1 and
			// return that ready count.
			FifoPtr fifoPtrInfo = fifoDesc.getReadableCells(numConsomDesc, 0);
			if (fifoPtrInfo == null || fifoPtrInfo.nbCellsReady == 0) {
				return 0;
			}

			FifoPtr fifoPtr = fifoDesc.getReadableCells(numConsomDesc, 1);
			if (fifoPtr == null) {
				return 0;
			} else {
				return fifoPtr.nbCellsReady;
			}

		} catch (Exception e) {
			// Exceptions give 0; the stack trace is printed only once frames have been
			// initialised.
			if (isInit) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	public IFrameInfo getFrameInfo() {
		return frameInfo;
	}

	/**
	 * Returns the same object as getFrameInfo, which serves as both frame and frame info.
	 */
	public IFrame getFrame() {
		return frameInfo;
	}

	public IFrameExtractor getFrameExtractor() {
		return frameExtractor;
	}

}
