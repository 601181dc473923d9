// Stand-in for the device driver library: the highest shot rate a salvo allows on a device.
package fr.multi2000.panther;

import fr.m2m.settingsstruct.impl.SalvoStructBase;
import fr.m2m.settingsstruct.impl.SettingsStructBase;
import fr.multi2000.deviceextend.PantherDevice;

public class PantherPRFCalculator {
	private static final double DEAD_TIME_US = 5;	// emission and re-arming between two shots

	private final PantherDevice device;
	private double triggerBytes;	// bytes one trigger of every salvo produces

	public PantherPRFCalculator(PantherDevice device) {
		this.device = device;
	}

	/** One byte per kept sample (length x frequency / decimation), for each reception channel when the FMC is saved. */
	public void initCalculator(SettingsStructBase settings) {
		triggerBytes = 0;
		for(int i = 0; i < settings.getSalvoCount(); i++) {
			SalvoStructBase salvo = settings.getSalvo(i);
			double samples = salvo.getDigitLength() * salvo.getSamplingFrequency() / salvo.getDecimationFactor();
			for(int shot = 0; shot < salvo.getShotCount(); shot++)
				triggerBytes += salvo.isSaveFMC() ? samples * salvo.getShots(shot).getReceptionCount() : samples;
		}
	}

	/**
	 * Shot rate (Hz) bounded by the time a shot lasts (digitisation delay + length + dead time, in µs,
	 * times the averaging) and by the device's data rate shared by every salvo's shots.
	 */
	public double computePRFMax(SettingsStructBase settings, int salvoIndex) {
		SalvoStructBase salvo = settings.getSalvo(salvoIndex);
		double shotUs = salvo.getDigitDelay() + salvo.getDigitLength() + DEAD_TIME_US;
		double byTime = 1e6 / (salvo.getAverageCount() * shotUs);
		double byRate = triggerBytes > 0 ? (double) device.getDebitDatasMax() * salvo.getShotCount() / triggerBytes : byTime;
		return Math.min(byTime, byRate);
	}
}
