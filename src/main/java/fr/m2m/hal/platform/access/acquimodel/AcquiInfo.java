/*
 * JAXB model of a recording's layout: an acquiInfo root holding rafale elements, each with
 * nbVoiesReception and nbTirTotal attributes and porte elements whose five boolean attributes flag
 * what a gate saves. With FIELD access, each attribute takes its field's name, so renaming such a
 * field changes the XML. The no-argument constructors serve JAXB; the others set every field. The
 * getters hand out the stored arrays themselves.
 */
package fr.m2m.hal.platform.access.acquimodel;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a recording holds, salvo by salvo ("rafale") and gate by gate ("porte"), in the order the
 * device writes them. Saved as acquiInfo.xml next to the acquisition files.
 */
@XmlRootElement(name = "acquiInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class AcquiInfo implements IAcquiInfo {

	/**
	 * Starts empty, so a model from the no-argument constructor has zero salvoes rather than null.
	 */
	@XmlElement(name = "rafale")
	public Rafale[] rafales = new Rafale[0];

	public AcquiInfo() {
	}

	public AcquiInfo(Rafale... rafales) {
		this.rafales = rafales;
	}

	@Override
	public Rafale[] getRafales() {
		return rafales;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Rafale implements IRafaleAcquiInfo {
		@XmlAttribute
		public int nbVoiesReception;
		@XmlAttribute
		public int nbTirTotal;
		@XmlElement(name = "porte")
		public Porte[] portes = new Porte[0];

		public Rafale() {
		}

		public Rafale(int nbVoiesReception, int nbTirTotal, Porte... portes) {
			this.nbVoiesReception = nbVoiesReception;
			this.nbTirTotal = nbTirTotal;
			this.portes = portes;
		}

		@Override
		public Porte[] getPorteAcqui() {
			return portes;
		}

		@Override
		public int getNbVoiesReception() {
			return nbVoiesReception;
		}

		@Override
		public int getNbTirTotal() {
			return nbTirTotal;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Porte implements IPorteAcquiInfo {
		@XmlAttribute
		public boolean saveAD;
		@XmlAttribute
		public boolean distanceHR;
		@XmlAttribute
		public boolean saveAscan;
		@XmlAttribute
		public boolean saveAscanElem;
		@XmlAttribute
		public boolean saveTFM;

		public Porte() {
		}

		/**
		 * Positional flags in this order; SettingsGeneratorStandard passes the peak flag first and
		 * the A-scan flag third.
		 */
		public Porte(boolean saveAD, boolean distanceHR, boolean saveAscan, boolean saveAscanElem, boolean saveTFM) {
			this.saveAD = saveAD;
			this.distanceHR = distanceHR;
			this.saveAscan = saveAscan;
			this.saveAscanElem = saveAscanElem;
			this.saveTFM = saveTFM;
		}

		@Override
		public boolean getSaveAD() {
			return saveAD;
		}

		@Override
		public boolean hasDistanceHR() {
			return distanceHR;
		}

		@Override
		public boolean getSaveAscan() {
			return saveAscan;
		}

		@Override
		public boolean getSaveAscanElem() {
			return saveAscanElem;
		}

		@Override
		public boolean getSaveTFM() {
			return saveTFM;
		}
	}
}
