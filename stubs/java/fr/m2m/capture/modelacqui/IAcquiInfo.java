// Stand-in for the capture model's acquisition description: its salvos.
package fr.m2m.capture.modelacqui;

public interface IAcquiInfo {

	IRafaleAcquiInfo[] getRafales();
}
