/*
 * Summarizes an acquisition for a Panther device. The constructor converts generic or ATFM
 * settings into a SettingsStructBase and feeds it to a PantherPRFCalculator. It then fills one
 * SalvoAcquisitionInformation per salvo with the configured PRF, the maximum PRF, the sampling
 * frequency, the shot count and the average step. Static helpers estimate the acquisition frame
 * size from settings alone, adding image, FMC or gate data to a fixed per-timeslot header.
 * Whole-acquisition timing either sums the salvo durations or reads the device trigger duration.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.settingsstruct.impl.SalvoStructBase;
import fr.m2m.settingsstruct.impl.SettingsStructBase;
import fr.m2m.settingsstruct.impl.ShotStructBase;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.panther.PantherPRFCalculator;

import java.util.List;
import java.util.Set;

public class AcquisitionInformation implements IAcquisitionInformation {

	private final int frameSize;
	private final int  salvoCount;
	private final PantherDevice device;
	
	public int getFrameSize() {
		return frameSize;
	}

	public int getSalvoCount() {
		return salvoCount;
	}
	

	/**
	 * Per-salvo view whose public fields are set by the outer constructor right after creation; it
	 * reads the enclosing device to count shots.
	 */
	private class SalvoAcquisitionInformation implements ISalvoAcquisitionInformation {

		
		private final int salvoIndex;
		public double prfSettings;
		public double prfMaxSalvo;
		public int nbShot;
		public SalvoAcquisitionInformation(int salvoIndex) {
			super();
			this.salvoIndex = salvoIndex;
		}
		
		public boolean isPhasedArray() {
			return true;
		}
		
		/**
		 * Prefers the length of the device's shot table for this salvo and falls back to nbShot
		 * only when the device returns null.
		 */
		public int getShotCount() {
			if (device.getNumTirPlage(salvoIndex) != null) {
				return device.getNumTirPlage(salvoIndex).length;
			} else {
				return nbShot;
			}
		}
		
		public double getPRFShotMax() {
			return prfMaxSalvo;
		}
		
		public double getDurationAtMaxFreq() {
			// Duration is nbShot * averageStep / maximum PRF, e.g. 100 shots, step 4 and PRF 1000
			// give 0.4. A PRF of 0 yields Infinity, not an exception.
			return 1/prfMaxSalvo * nbShot * averageStep;
		}
		
		/**
		 * Same formula as getDurationAtMaxFreq but uses the configured PRF, so 100 shots, step 4
		 * and PRF 500 give 0.8.
		 */
		public double getCurrentDuration() {
			return 1/prfSettings* nbShot * averageStep;
		}

		public double samplingFrequency;
		/**
		 * Defaults to 1, but both constructor branches overwrite it.
		 */
		public int averageStep = 1;

		public double getSamplingFrequency() {
			return samplingFrequency;
		}

		/**
		 * Gates are not exposed per salvo, so any call throws.
		 */
		public IGate getGate(int gateId) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Intensity and pulse width are not computed here, and these getters return NaN. Callers
		 * must test with Double.isNaN, since NaN compares unequal to everything.
		 */
		public double getCurrentAverageIntensity() {
			return Double.NaN;
		}

		public double getPulseWidth() {
			return Double.NaN;
		}

		public double getCurrentPRFShot() {
			return prfSettings;
		}

		public double getAverageIntensityAtMaxFreq() {
			return Double.NaN;
		}
		
		public double getCurrentAverageIntensityMin() {	
			return Double.NaN;
		}
		
		public double getCurrentAverageIntensityMax() {	
			return Double.NaN;
		}
		
		public double getAverageIntensityAtMaxFreqMin() {	
			return Double.NaN;
		}
		
		public double getAverageIntensityAtMaxFreqMax() {	
			return Double.NaN;
		}
	}
	/**
	 * Indexed by salvo; stays null when the settings are neither generic nor ATFM.
	 */
	SalvoAcquisitionInformation[] salvoAcquisitionInformation;

	/**
	 * Has no bounds check: an index outside 0..salvoCount-1 throws ArrayIndexOutOfBoundsException.
	 */
	public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx) {
		return salvoAcquisitionInformation[salvoIdx];
	}

	public AcquisitionInformation(PantherDevice device, IFullSettingsData fullSettingsGeneratorData, int frameSize, int salvoCount, int shotCount) {
		super();
		this.frameSize = frameSize;
		this.salvoCount = salvoCount;
		this.device = device;
		this.trigger = fullSettingsGeneratorData.getTrigger();
		// The device-level structure is built first because the PRF calculator is initialized from
		// it and then queried per salvo.
		SettingsStructBase settingsPanther = createSettingsPanther(fullSettingsGeneratorData);
		
		PantherPRFCalculator prfCalcul = new PantherPRFCalculator(device);
		// Must run before computePRFMax is called in either branch below.
		prfCalcul.initCalculator(settingsPanther);
		        
        if (fullSettingsGeneratorData instanceof IFullSettingsDataGeneric) {
    		IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) fullSettingsGeneratorData;

    		List<ISalvoBase> listSalvo = settings.getSalvoes();
    		salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];
    		// Reads listSalvo.get(i), so salvoCount must not exceed the number of salvoes in the
    		// settings.
    		for (int i = 0; i < salvoCount; i++) {
    			salvoAcquisitionInformation[i] = new SalvoAcquisitionInformation(i); 
    			salvoAcquisitionInformation[i].prfSettings = listSalvo.get(i).getPRF();

    			salvoAcquisitionInformation[i].prfMaxSalvo = prfCalcul.computePRFMax(settingsPanther, i);
    			// The structure's sampling frequency is scaled by 1,000,000, so 50 becomes
    			// 50,000,000.
    			salvoAcquisitionInformation[i].samplingFrequency = settingsPanther.getSalvo(i).getSamplingFrequency() * 1_000_000;
    			salvoAcquisitionInformation[i].nbShot=listSalvo.get(i).getTimeslotCount();
    			// Each salvo's average step comes from the average mode of its reception
    			// transducer.
    			salvoAcquisitionInformation[i].averageStep = listSalvo.get(i).getTransducerReception().getAverageMode().getStep();
    		}
        } else if (fullSettingsGeneratorData instanceof IFullSettingsDataATFM) {
        	IFullSettingsDataATFM settingsATFM = (IFullSettingsDataATFM) fullSettingsGeneratorData;		
    		salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];
    		for (int i = 0; i < salvoCount; i++) {
    			salvoAcquisitionInformation[i] = new SalvoAcquisitionInformation(i); 
    			// ATFM settings carry one global PRF, and the shot count comes from the caller.
    			// With the average step fixed at 1, durations reduce to nbShot divided by PRF.
    			salvoAcquisitionInformation[i].prfSettings = settingsATFM.getPRF();
    			salvoAcquisitionInformation[i].prfMaxSalvo = prfCalcul.computePRFMax(settingsPanther, i);
    			salvoAcquisitionInformation[i].samplingFrequency = settingsPanther.getSalvo(i).getSamplingFrequency() * 1_000_000;
    			salvoAcquisitionInformation[i].nbShot=shotCount;
    			salvoAcquisitionInformation[i].averageStep = 1;	
    		}
        }

	}
	
	

	
	/**
	 * Builds one SalvoStructBase per generic salvo, or a single one for ATFM data. Each salvo is
	 * added to the structure before it is filled.
	 */
	private SettingsStructBase createSettingsPanther(IFullSettingsData fullSettingsGeneratorData) {
		SettingsStructBase settingsPanther = new SettingsStructBase();

        if (fullSettingsGeneratorData instanceof IFullSettingsDataGeneric) {
    		IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) fullSettingsGeneratorData;
    		
    		List<ISalvoBase> listSalvo = settings.getSalvoes();
    		int salvoCount = listSalvo.size();
    		for (int i = 0; i < salvoCount; i++) {
    			SalvoStructBase salvoPanther = new SalvoStructBase();
    			settingsPanther.addSalvo(salvoPanther);
    			fillSalvoPanther(listSalvo.get(i), salvoPanther);
    		}
        } else if (fullSettingsGeneratorData instanceof IFullSettingsDataATFM) {
        	IFullSettingsDataATFM settingsATFM = (IFullSettingsDataATFM) fullSettingsGeneratorData;
    		// ATFM data always yields exactly one salvo structure.
    		int salvoCount = 1;	
    		for (int i = 0; i < salvoCount; i++) {
    			SalvoStructBase salvoPanther = new SalvoStructBase();
    			settingsPanther.addSalvo(salvoPanther);
    			fillSalvoPantherATFM(settingsATFM, salvoPanther);
    		}
        }
		
		return settingsPanther;
	}
	

	private void fillSalvoPantherATFM(IFullSettingsDataATFM settings, SalvoStructBase salvoPanther) {
		// One shot per active reception channel, so 4 active channels give 4 shots.
		int nbShot = settings.getTransducerReception().getActiveChannels().size();
		salvoPanther.createShots(nbShot);
		
		salvoPanther.setDeviceIndex(0);
		EAverageMode avMode = settings.getTransducerReception().getAverageMode();
		int avgStep = avMode.getStep();
		salvoPanther.setAverageCount(avgStep);
		// Digitization delay and length are taken from the device's channel 0 rather than from the
		// settings.
		salvoPanther.setDigitDelay(device.getRetardNumerisation(0));
		salvoPanther.setDigitLength(device.getLongueurNumerisation(0));
		salvoPanther.setPRF(settings.getPRF());
		salvoPanther.setSamplingFrequency(settings.getTransducerReception().getSamplingFrequency());
		salvoPanther.setPulseWidth(settings.getTransducerEmission().getPulseWidth());

		boolean dacDigital = false;
		// Full matrix capture is saved with no decimation and no envelope.
		salvoPanther.setSaveFMC(true);
		salvoPanther.setDecimationFactor(1);
		salvoPanther.setEnveloppeActif(false);
		

		// Shot i emits on element i and receives on elements 0 to nbShot-1, all with zero delay.
		// With 4 shots, shot 2 emits on element 2 and receives on elements 0 to 3.
		for (int i = 0; i < nbShot; i++) {
			ShotStructBase shot = salvoPanther.getShots(i);
			int nbChannelEm = 1;
			int nbChannelRe = nbShot;
			
			shot.setNbChannels(nbChannelEm, nbChannelRe);

			for (int indexChannel = 0; indexChannel < nbChannelEm; indexChannel++) {
				shot.setTransmissionElementAt(indexChannel, i);
				shot.setTransmissionDelayAt(indexChannel, 0);
			}
			
			for (int indexChannel = 0; indexChannel < nbChannelRe; indexChannel++) {
				shot.setReceptionElementAt(indexChannel, indexChannel);
				shot.setReceptionDelayAt(indexChannel, 0);
			}
		}
		
		salvoPanther.setDigitDacEnable(false);
	}
	/**
	 * Copies one generic salvo into the device structure: acquisition parameters first, then
	 * per-timeslot emission and reception elements, delays, and the digital DAC flag.
	 */
	private void fillSalvoPanther(ISalvoBase salvo, SalvoStructBase salvoPanther) {

		int nbShot = salvo.getTimeslotCount();
		salvoPanther.createShots(nbShot);
		
		salvoPanther.setDeviceIndex(0);
		EAverageMode avMode = salvo.getTransducerReception().getAverageMode();
		int avgStep = avMode.getStep();
		salvoPanther.setAverageCount(avgStep);
		// The digitization delay is the sampling delay plus its offset, for example 10 plus 2
		// gives 12.
		salvoPanther.setDigitDelay(salvo.getSamplingDelay() + salvo.getSamplingDelayOffset());
		salvoPanther.setDigitLength(salvo.getSamplingDepth());
		salvoPanther.setPRF(salvo.getPRF());
		salvoPanther.setSamplingFrequency(salvo.getTransducerReception().getSamplingFrequency());
		salvoPanther.setPulseWidth(salvo.getTransducerEmission().getPulseWidth());

		boolean dacDigital = false;
		// TFM salvoes save full matrix capture with no decimation and no envelope. Phased-array
		// salvoes decimate by the gates' smallest signal coefficient.
		if (salvo instanceof ISalvoTFM) {
			salvoPanther.setSaveFMC(true);
			salvoPanther.setDecimationFactor(1);
			salvoPanther.setEnveloppeActif(false);
		} else if (salvo instanceof ISalvo) {
			ISalvo salvoPA = (ISalvo) salvo;
			salvoPanther.setSaveFMC(false);
			// Scans every gate's enabled signal coefficients for the minimum. Gates with {4, 2}
			// and {8} give 2; no coefficients at all leaves MAX_VALUE, which is then replaced by
			// 1.
			int compression = Integer.MAX_VALUE;
			int nbGate = salvoPA.getGates().size();
			for (int numGate = 0; numGate < nbGate; numGate++) {
				IGate gateCapture = salvoPA.getGates().get(numGate);
				for(Integer coeff : gateCapture.getSignalEnabled() )
					if(coeff < compression)
						compression = coeff;	
				
			}
			if (compression == Integer.MAX_VALUE) {
				compression = 1;
			}
			salvoPanther.setDecimationFactor(compression);
			salvoPanther.setEnveloppeActif(salvoPA.getSignalType() == ESignalType.ENVELOPE);
		
		}
		
		

		for (int i = 0; i < nbShot; i++) {
			ShotStructBase shot = salvoPanther.getShots(i);
			ITimeslotBase timeSlot = salvo.getTimeslot(i);
			int nbChannelEm = timeSlot.getEmissionActiveChannels().size();
			int nbChannelRe = timeSlot.getReceptionActiveChannels().size();
			
			shot.setNbChannels(nbChannelEm, nbChannelRe);

			int indexChannel = 0;
			// indexChannel is the slot position within the shot, while channelIdx is remapped
			// through the transducer's channel mapping to a physical element. The delay is looked
			// up by the unmapped channel.
			for (int channelIdx : timeSlot.getEmissionActiveChannels()) {
				int realChannelIdx = salvo.getTransducerEmission().getChannelMapping(channelIdx);
				
				shot.setTransmissionElementAt(indexChannel, realChannelIdx);
				double delay =  timeSlot.getEmissionDelay(channelIdx);
				shot.setTransmissionDelayAt(indexChannel, delay);
				indexChannel ++;
			}
			indexChannel=0;
			for (int channelIdx : timeSlot.getReceptionActiveChannels()) {
				int realChannelIdx = salvo.getTransducerReception().getChannelMapping(channelIdx);
				shot.setReceptionElementAt(indexChannel, realChannelIdx);
				double delay =  timeSlot.getReceptionDelay(channelIdx);
				shot.setReceptionDelayAt(indexChannel, delay);
				indexChannel ++;
			}
			// A single timeslot with a TCG curve is enough to enable the digital DAC for the whole
			// salvo.
			if (timeSlot instanceof  ITimeslot) {
				ITCGCurve curve = ((ITimeslot)timeSlot).getTCGCurve();
				if (curve != null) {
					dacDigital = true;
				}
			}
		}
		
		salvoPanther.setDigitDacEnable(dacDigital);		
	}

	
	/**
	 * Set once in the constructor from the settings' trigger.
	 */
	ITrigger trigger;
	
	

	/**
	 * Timer and continuous triggers report 0. Other triggers divide the coder step by the trigger
	 * duration converted to seconds: step 1 and 2000 µs give 500. A zero duration also returns 0.
	 */
	public double getMechanicalSpeedMax() {
		switch (trigger.getType()) {
		case TIMER:
		case CONTINUE:
			return 0;
		default:
			double pasAcquiCount = trigger.getCoderStep();
			if (getCurrentDuration() == 0) {
				return 0;
			}
			return pasAcquiCount /(getCurrentDuration()/ 1_000_000.); // en µs
		}		
	}

	/**
	 * The device step is multiplied by 8 and divided by 1000, then inverted per second: a step of
	 * 125 gives 1 µs and 1,000,000.
	 */
	public double getCurrentTimerFrequency() {
		int step = PantherDevice.computeSRF(this.device, 1);
		double timeApplyUs = step * 8 / 1000.;
		return 1_000_000./ timeApplyUs;
	}

	
	
	/**
	 * The four header sizes sum to 28 and are added once per timeslot.
	 */
	private static final int CODER_SIZE = 16;
	private static final int TRIGGER_SIZE = 4;
	private static final int SHOT_INFO_SIZE = 4;
	private static final int SHOT_DESC_SIZE = 4;

	/**
	 * Adds each salvo's data size plus its header. A salvo that is neither TFM nor phased array
	 * contributes only its header.
	 */
	public static int getAcquisitionFrameSize(IFullSettingsDataGeneric fullSettings) {
		int frameSize = 0;
		
		for (ISalvoBase salvo : fullSettings.getSalvoes()) {
			if (salvo instanceof ISalvoTFM) {
				frameSize += getSalvoTFMAcqSize((ISalvoTFM) salvo);
			} else if (salvo instanceof ISalvo){
				frameSize += getSalvoPAAcqSize((ISalvo) salvo);
			}
			
			
			int nbTimeSlot = salvo.getTimeslotCount();
			// For example, 64 timeslots give a header of 28 * 64 = 1792.
			int headerSize = (CODER_SIZE + TRIGGER_SIZE + SHOT_INFO_SIZE + SHOT_DESC_SIZE) * nbTimeSlot;
			frameSize += headerSize;
		}
		
		
		
		return frameSize;
	}

	/**
	 * Image size is 8 per column, 8 per row and 4 per pixel: 100 by 50 pixels give 800 + 400 +
	 * 20000 = 21200.
	 */
	private static int getSalvoTFMAcqSize(ISalvoTFM salvoTFM) {
		int size = 0;

		int sizeX = salvoTFM.getPixelXCount();
		int sizeY = salvoTFM.getPixelYCount();
		size = (sizeX * 8 + sizeY * 8 + sizeX * sizeY * 4);
		
		if (salvoTFM.isFMCEnabled()) {
			int channelSize = SettingsGeneratorStandard.computeGateSampleCount(salvoTFM.getTransducerReception().getSamplingFrequency(), salvoTFM.getSamplingDepth(), 1) * 2;
			int nbTimeSlot = salvoTFM.getTimeslotCount();
			// The reception channel count of timeslot 0 is applied to every timeslot.
			int nbChannel =  salvoTFM.getTimeslot(0).getReceptionActiveChannels().size();
			
			// For example, 1000 samples (2000 per channel), 64 timeslots and 64 channels give
			// 8,192,000.
			int fmcSize = channelSize * nbTimeSlot * nbChannel;
			size += fmcSize;
		}
		return size;
	}

	/**
	 * Sums the per-timeslot gate data and multiplies it by the timeslot count. The compression is
	 * the smallest enabled signal coefficient, found as in fillSalvoPanther.
	 */
	private static int getSalvoPAAcqSize(ISalvo salvoPorte) {
		int size = 0;
		int nbGate = salvoPorte.getGates().size();
		
		int compression = Integer.MAX_VALUE;
		for (int numGate = 0; numGate < nbGate; numGate++) {
			IGate gateCapture = salvoPorte.getGates().get(numGate);
			for(Integer coeff : gateCapture.getSignalEnabled() )
				if(coeff < compression)
					compression = coeff;			
		}
		
		int timeSlotSize = 0;
		for (int numGate = 0; numGate < nbGate; numGate++) {
			IGate gateCapture = salvoPorte.getGates().get(numGate);
			
			// gate id 32 is the digitization gate
			boolean isGateNumerisation = gateCapture.getId() == 32;
			boolean saveAscan =  gateCapture.isSignalEnabled(compression);
			boolean savePeak = gateCapture.isPeakEnabled();
			// Only the digitization gate with its signal saved adds samples * 2. Any other gate,
			// including that gate without its signal saved, adds 4 when its peak is enabled and
			// nothing otherwise.
			if (isGateNumerisation && saveAscan) {
				int gateSize = SettingsGeneratorStandard.computeGateSampleCount(salvoPorte.getTransducerReception().getSamplingFrequency(), gateCapture.getLength(0), compression);
				timeSlotSize += gateSize * 2;
			} else if (savePeak) {
				timeSlotSize += 4;
			}
			
			
		}
		
		size += salvoPorte.getTimeslotCount() * timeSlotSize;
		return size;
	}

	/**
	 * Adds the image sizes of the material zone and the water zone, then a header per active
	 * reception channel.
	 */
	public static int getAcquisitionFrameSize(IFullSettingsDataATFM fullSettings) {
		int frameSize = 0;
		
		// The grid count is the rounded size over step, so a size of 10 with step 0.3 rounds 33.3
		// to 33.
		int sizeX = (int) Math.round(fullSettings.getMaterialZone().getSizeX() /fullSettings.getMaterialZone().getRawStepX());
		int sizeY = (int) Math.round(fullSettings.getMaterialZone().getSizeZ() /fullSettings.getMaterialZone().getRawStepZ());
		frameSize = (sizeX * 8 + sizeY * 8 + sizeX * sizeY * 4);
		
		sizeX = (int) Math.round(fullSettings.getWaterZone().getSizeX() /fullSettings.getWaterZone().getRawStepX());
		sizeY = (int) Math.round(fullSettings.getWaterZone().getSizeZ() /fullSettings.getWaterZone().getRawStepZ());
		frameSize += (sizeX * 8 + sizeY * 8 + sizeX * sizeY * 4);
		
		int nbTimeSlot = fullSettings.getTransducerReception().getActiveChannels().size();
		int headerSize = (CODER_SIZE + TRIGGER_SIZE + SHOT_INFO_SIZE + SHOT_DESC_SIZE) * nbTimeSlot;
		frameSize += headerSize;	
		
		return frameSize;
	}
	
	/**
	 * Computes the same image-plus-FMC size as getSalvoTFMAcqSize.
	 */
	private static int getSalvoATFMAcqSize(ISalvoTFM salvoTFM) {
		int size = 0;

		int sizeX = salvoTFM.getPixelXCount();
		int sizeY = salvoTFM.getPixelYCount();
		size = (sizeX * 8 + sizeY * 8 + sizeX * sizeY * 4);
		
		if (salvoTFM.isFMCEnabled()) {
			int channelSize = SettingsGeneratorStandard.computeGateSampleCount(salvoTFM.getTransducerReception().getSamplingFrequency(), salvoTFM.getSamplingDepth(), 1) * 2;
			int nbTimeSlot = salvoTFM.getTimeslotCount();
			int nbChannel =  salvoTFM.getTimeslot(0).getReceptionActiveChannels().size();
			
			int fmcSize = channelSize * nbTimeSlot * nbChannel;
			size += fmcSize;
		}
		return size;
	}
	
	/**
	 * Sums the per-salvo durations at maximum PRF over salvoCount entries, so it needs the salvo
	 * array to have been built.
	 */
	public double getDurationAtMaxFreq() {
		double dureeTotale = 0;
		for (int i = 0; i < salvoCount; i++) {
			dureeTotale += salvoAcquisitionInformation[i].getDurationAtMaxFreq();
		}
		return dureeTotale;
	}

	/**
	 * The trigger duration read from the device, which getMechanicalSpeedMax treats as
	 * microseconds.
	 */
	public double getCurrentDuration() {
		return device.getDureeTriggerMicroSec();
	}

	
}
