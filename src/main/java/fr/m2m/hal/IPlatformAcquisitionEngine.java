/*
 * Extends the start, stop and trigger contract with coder values, two locked-frame paths,
 * recording to an acquisition file, and buffer import and export. Visualization frames and
 * lossless frames each have a lock, locked-frame getters and an unlock. The example reads
 * locked-frame data only between lock and unlock.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.resources.IImpactDataEntry;

import java.io.File;
import java.util.List;

/** The platform's acquisition engine: coders, frames, recording and buffers. */
public interface IPlatformAcquisitionEngine extends IAcquisitionEngine {
	// coders
	void resetAllCoders();

	boolean resetCoder(int inputId);

	boolean incrementCoderValue(int inputId, int value);

	boolean decrementCoderValue(int inputId, int value);

	int[] getCoderValues(int[] buffer);

	void setCoderValues(int[] coders);

	int getCoderValue(int inputId);

	void setCoderValue(int inputId, int value);

	int getHardwareTimestamp();

	// recording
	void resetFrameCount();

	boolean acquisitionFileExists();

	/**
	 * The example saves after stop and deletes the acquisition file only after that.
	 */
	void saveAcquisitionFile(IImpactDataEntry acquisitionFile);

	void deleteAcquisitionFile();

	boolean isRecordStoppedAutomatically();

	void setRecordStoppedAutomatically(boolean recordStoppedAutomatically);

	/**
	 * The condition is handed in by the host, and clearAutoStopCondition removes it.
	 */
	void configureAutoStopCondition(IAutoStopCondition autoStopCondition);

	void clearAutoStopCondition();

	void startPeakRecording();

	void stopPeakRecording();

	// visualization frames
	IFrame lockVisualizationData();

	void unlockVisualizationData();

	boolean hasDataReady();

	int getVisualizationLockedFrameId();

	IFrameInfo getVisualizationLockedFrameInfo();

	IFrameExtractor getVisualizationLockedFrameExtractor();

	void exportVisualizationDataWithInfo(File dstFolder);

	// lossless frames
	int getLosslessFrameUnProcessedCount();

	int getLosslessFrameProcessedCount();

	int getLosslessFrameAvailableCountMax();

	int getLosslessFrameAvailableCount();

	IFrame lockLosslessFrame();

	void unlockLosslessFrame();

	/**
	 * The example marks the locked frame before unlocking it, in RECORDING mode.
	 */
	void markLosslessLockedFrameIdToRecording();

	int getFrameToBeRecordedCount();

	void removeFramesFromRecording(List<Integer> frameIds);

	int getLosslessLockedFrameId();

	IFrameInfo getLosslessLockedFrameInfo();

	IFrameExtractor getLosslessLockedFrameExtractor();

	void logFramePoolStats();

	// buffers
	void importAllBuffers(File rootFolder);

	void exportAllBuffers(File rootFolder);

	void setFifoMaxFrameCount(int frameCount);

	void resetFifoMaxFrameCount();
}
