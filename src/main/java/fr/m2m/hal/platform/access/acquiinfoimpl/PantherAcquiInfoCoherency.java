/*
 * Copies any IAcquiInfo into a fresh AcquiInfo, turning null arrays into empty ones and clamping
 * negative counts to zero; gate flags are copied unchanged.
 */
package fr.m2m.hal.platform.access.acquiinfoimpl;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;

/** Makes a read acquisition model safe to walk: no null arrays, no negative counts. */
public class PantherAcquiInfoCoherency {

	public static IAcquiInfo checkModel(IAcquiInfo acquiInfo, IGeneralPlatformProperties properties) {
		IRafaleAcquiInfo[] rafales = acquiInfo.getRafales();
		if (rafales == null) {
			// No salvoes gives a model whose salvo array is empty, not null.
			return new AcquiInfo();
		}
		AcquiInfo.Rafale[] checked = new AcquiInfo.Rafale[rafales.length];
		for (int i = 0; i < rafales.length; i++) {
			IRafaleAcquiInfo r = rafales[i];
			// A null gate array becomes an empty one, so the salvo keeps its counts but has no
			// gates.
			IPorteAcquiInfo[] portes = r.getPorteAcqui() == null ? new IPorteAcquiInfo[0] : r.getPorteAcqui();
			AcquiInfo.Porte[] checkedPortes = new AcquiInfo.Porte[portes.length];
			for (int j = 0; j < portes.length; j++) {
				IPorteAcquiInfo p = portes[j];
				checkedPortes[j] = new AcquiInfo.Porte(p.getSaveAD(), p.hasDistanceHR(), p.getSaveAscan(),
						p.getSaveAscanElem(), p.getSaveTFM());
			}
			// E.g. -3 reception channels become 0, while 64 stays 64.
			checked[i] = new AcquiInfo.Rafale(Math.max(0, r.getNbVoiesReception()), Math.max(0, r.getNbTirTotal()),
					checkedPortes);
		}
		return new AcquiInfo(checked);
	}
}
