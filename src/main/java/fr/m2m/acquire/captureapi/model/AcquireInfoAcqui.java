/*
 * Converts parsed M2kConfig data into AcquiInfo salvos, one per IRafale in the same order. Each
 * salvo's channel maximum and gate flags are computed once, in the constructor.
 */
package fr.m2m.acquire.captureapi.model;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;

/**
 * The acquisition model (salvos and gates) of an M2kConfig: per salvo its shot count, the largest
 * reception channel count of its shots, and per gate what it records.
 */
public class AcquireInfoAcqui implements IAcquiInfo {

	private final AcquiInfo.Rafale[] rafales;

	public AcquireInfoAcqui(IM2kData data) {
		IM2kData.IRafale[] m2kRafales = data.getRafales();
		rafales = new AcquiInfo.Rafale[m2kRafales.length];
		for (int i = 0; i < m2kRafales.length; i++) {
			IM2kData.IRafale rafale = m2kRafales[i];
			// Starts at 0, so a salvo without shots reports 0. Shots with 16, 32 and 8 channels
			// give 32.
			int nbVoies = 0;
			for (IM2kData.IRafale.ISequence sequence : rafale.getSequences()) {
				for (IM2kData.IRafale.ISequence.ITir tir : sequence.getTirs()) {
					nbVoies = Math.max(nbVoies, tir.getNbVoiesReception());
				}
			}
			// Missing general parameters give no gates rather than a null array.
			IM2kData.IRafale.IParametresGeneraux.IPorte[] portes = rafale.getParametresGeneraux() == null
					? new IM2kData.IRafale.IParametresGeneraux.IPorte[0] : rafale.getParametresGeneraux().getPortes();
			AcquiInfo.Porte[] gates = new AcquiInfo.Porte[portes.length];
			for (int j = 0; j < portes.length; j++) {
				IM2kData.IRafale.IParametresGeneraux.IPorte porte = portes[j];
				boolean distanceHR = false;
				// Any true item sets distanceHR, and no items leave it false. For example, [false,
				// true] gives true.
				for (int c = 0; c < porte.getDistanceModeHRsLength(); c++) {
					distanceHR |= porte.getDistanceModeHRs(c);
				}
				gates[j] = new AcquiInfo.Porte(porte.getSaveAD(), distanceHR, porte.getSaveAscan(),
						porte.getSaveVoiesElem(), porte.getSaveTfm());
			}
			rafales[i] = new AcquiInfo.Rafale(nbVoies, rafale.getNbTirsTotal(), gates);
		}
	}

	@Override
	public AcquiInfo.Rafale[] getRafales() {
		// The stored array itself is returned, not a copy.
		return rafales;
	}
}
