/*
 * Computes TFM area properties, pixel counts and digital gains. convertCivaTofToFWTof converts a
 * TOF buffer to the firmware layout, and either layout can be exported to CSV. Firmware-layout
 * calls also take the grid count limits and the salvo.
 */
package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;

import java.io.File;
import java.nio.ByteBuffer;

public interface IFwTFMTools extends IHALFirmwareTools {
	ITFMAreaProperties computeTFMAreaOptimizedProperties(double heightM, double widthM, double stepM);

	int getCountOfPixelForImage(int countOfTof);

	ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

	void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo);

	void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

	ITFMDigitalGains computeTFMDigitalGains(double gainAna, double gainNumSum1, double gainNumSum2, boolean boostEnabled, boolean isPCI);
}
