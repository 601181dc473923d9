// Stand-in for the capture model's gate description: what the gate records.
package fr.m2m.capture.modelacqui;

public interface IPorteAcquiInfo {

	boolean getSaveAD();

	boolean hasDistanceHR();

	boolean getSaveAscan();

	boolean getSaveAscanElem();

	boolean getSaveTFM();
}
