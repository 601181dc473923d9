// Stand-in for the device driver library: a Panther module whose channels reach more elements through a mux.
package fr.multi2000.deviceextend;

import fr.multi2000.multiplexeur.Multiplexeur;

public class PantherMuxDevice extends PantherDevice {
	public PantherMuxDevice(Multiplexeur mux, ESoftwarePlatform platform) {
		super(mux, platform);
	}

	/** The mux spreads each channel over nbElements / nbVoies elements. */
	@Override
	public int getNbVoiesElemMaxi() {
		return super.getNbVoiesElemMaxi() * mux.nbElements / mux.nbVoies;
	}
}
