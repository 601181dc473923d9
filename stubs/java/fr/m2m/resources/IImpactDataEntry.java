// Stand-in for the resources library's acquisition entry: the entries of one recorded acquisition.
package fr.m2m.resources;

public interface IImpactDataEntry {

	IEntry getAcqDescXmlEntry();

	IEntry getAcqDescEntry();

	IEntry getAcqAdEntry();

	IEntry getAcqDataEntry();

	IEntry getM2KConfigXmlEntry();

	IEntry getAcquiInfoXmlEntry();

	IEntry getDataEntry();
}
