// Stand-in for the partner library's GPU processing pipe: there is no GPU here, only the CPU path opens.
package fr.cea.common.pp.wc;

public class tfm {

	private boolean opened;

	/** Opens the pipe on the GPU (useGpu) or on the CPU; device[0] receives the device used (-1 for the CPU). */
	public boolean open(boolean useGpu, int[] device) {
		opened = !useGpu;
		if (opened) {
			device[0] = -1;
		}
		return opened;
	}

	public void close() {
		opened = false;
	}
}
