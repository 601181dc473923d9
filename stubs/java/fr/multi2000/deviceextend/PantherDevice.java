// Stand-in for the device driver library: one Panther module (emulated), its coders and its acquisition set-up.
package fr.multi2000.deviceextend;

import fr.deli.application.errtrace.AppliException;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.Coder;
import fr.m2m.sonia.drv.definition.Panther;
import fr.multi2000.multiplexeur.Multiplexeur;
import fr.multi2000.panther.PantherCoder;
import fr.multi2000.panther.PantherEprom;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

public class PantherDevice {
	public enum ESoftwarePlatform { Capture }

	/** The driver library the device goes through. */
	public static class Dll {
		private boolean simulation;

		public void setSimulation(boolean simulation) { this.simulation = simulation; }
	}

	private static final int NB_CODERS = 4;	// the time stamp, then inputs 1 to 3

	protected final Multiplexeur mux;
	private final ESoftwarePlatform platform;
	private final Dll dll = new Dll();
	private final Coder[] coders = new Coder[NB_CODERS];
	private final List<Panther> modules = new ArrayList<>();
	private String hexFileCPU;
	private String hexFileER;
	protected Eprom eprom;
	private int serialNumber;
	private boolean simulation;
	private boolean opened;
	private int debitDatasMax = 346030080;
	private AcquisitionEngine engine;

	// acquisition set-up: shot indexes of each salvo (null when none), digitisation delay (µs) and
	// length (samples) of each salvo, trigger duration (µs)
	private int[][] numTirPlage;
	private double[] retardNumerisation = {0};
	private double[] longueurNumerisation = {256};
	private double dureeTriggerMicroSec = 1000;

	public PantherDevice(Multiplexeur mux, ESoftwarePlatform platform) {
		this.mux = mux;
		this.platform = platform;
		for(int i = 0; i < NB_CODERS; i++)
			coders[i] = new PantherCoder();
	}

	public void setHexFileCPU(String hexFileCPU) { this.hexFileCPU = hexFileCPU; }
	public void setHexFileER(String hexFileER) { this.hexFileER = hexFileER; }
	public void setEprom(Eprom eprom) { this.eprom = eprom; }
	public int getSerialNumber() { return serialNumber; }
	public void setSerialNumber(int serialNumber) { this.serialNumber = serialNumber; }
	public boolean isSimulation() { return simulation; }
	public Dll getDll() { return dll; }
	public Coder[] getCodersTempsMeca() { return coders; }
	public List<Panther> getModules() { return modules; }
	public int getDebitDatasMax() { return debitDatasMax; }
	public void setDebitDatasMax(int debitDatasMax) { this.debitDatasMax = debitDatasMax; }

	/** The mode can't change while the device is open. */
	public void setSimulation(boolean simulation) throws PropertyVetoException {
		if(opened && simulation != this.simulation)
			throw new PropertyVetoException("device is open", null);
		this.simulation = simulation;
	}

	public void open() throws AppliException {
		opened = true;
		modules.clear();
		modules.add(new Panther());
	}

	/** 0 when ready; -1 when there is neither a module eprom nor simulation, -2 when not open. */
	public int initialize(Object param) throws AppliException {
		if(!opened)
			return -2;
		return simulation || eprom != null ? 0 : -1;
	}

	public void close() throws AppliException {
		stop();
		opened = false;
		modules.clear();
	}

	/** Stops the acquisition engine running on this device, if any. */
	public void stop() {
		if(engine != null)
			engine.stop();
	}

	/** Called by the acquisition engine built on this device. */
	public void setEngine(AcquisitionEngine engine) { this.engine = engine; }

	/** Seconds per tick of the time stamp clock: 156.25 MHz on Evo modules, 125 MHz otherwise. */
	public double getTimeResolution() {
		return eprom instanceof PantherEprom && ((PantherEprom) eprom).isPantherEvo() ? 6.4e-9 : 8e-9;
	}

	/** Elements reachable: the channels, without mux. */
	public int getNbVoiesElemMaxi() {
		return eprom != null ? eprom.getNbVoies() : mux.nbVoies;
	}

	/** The set-up a host loads into the device (it reaches it through IPlatform.getDevice()). */
	public void setAcquisitionSetup(int[][] numTirPlage, double[] retard, double[] longueur, double dureeTriggerMicroSec) {
		this.numTirPlage = numTirPlage;
		this.retardNumerisation = retard;
		this.longueurNumerisation = longueur;
		this.dureeTriggerMicroSec = dureeTriggerMicroSec;
	}

	public int[] getNumTirPlage(int salvo) {
		return numTirPlage != null && salvo < numTirPlage.length ? numTirPlage[salvo] : null;
	}

	public double getRetardNumerisation(int salvo) { return retardNumerisation[salvo]; }
	public double getLongueurNumerisation(int salvo) { return longueurNumerisation[salvo]; }
	public double getDureeTriggerMicroSec() { return dureeTriggerMicroSec; }

	/** Timer step for nbTrigger trigger durations: the trigger timer counts 125 MHz ticks on every module. */
	public static int computeSRF(PantherDevice device, int nbTrigger) {
		return (int) Math.round(nbTrigger * device.getDureeTriggerMicroSec() * 1e-6 / 8e-9);
	}
}
