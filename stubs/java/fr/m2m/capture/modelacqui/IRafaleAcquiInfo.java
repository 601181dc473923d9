// Stand-in for the capture model's salvo description: reception channels, shots, gates.
package fr.m2m.capture.modelacqui;

public interface IRafaleAcquiInfo {

	IPorteAcquiInfo[] getPorteAcqui();

	int getNbVoiesReception();

	int getNbTirTotal();
}
