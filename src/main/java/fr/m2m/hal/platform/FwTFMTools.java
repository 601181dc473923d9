package fr.m2m.hal.platform;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.fw.generic.tfm.TFMAreaProperties;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.multi2000.deviceextend.PantherDevice;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Outils TFM du FW pour Panther (calcul des zones TOF / pixels)
 */
public class FwTFMTools implements IFwTFMTools {

	/** Activation de l'interpolation */
	public static boolean INTERPOLE = true;

	/**
	 * FwTFMProperties.getTFMTofCountRef() returns this value. A resolution factor of 1.0 means
	 * this many TOFs.
	 */
	protected static final int REFERENCE_TOF_COUNT = 1024;

    private final FwTFMProperties fwTFMProperties;
    private final PantherDevice pantherDevice;
    private PlatformTools  tools;



    public FwTFMTools(FwTFMProperties fwProperties, PantherDevice device) {
        this.pantherDevice =device;
        this.fwTFMProperties = fwProperties;
    }

    /**
     * Created on first call and reused afterwards.
     */
    public IPlatformTools getPlatformTools() {
        if (tools == null) {
            tools =  new PlatformTools(pantherDevice);
        }
        return tools;
    }

    public ITFMAreaProperties computeTFMAreaProperties(double heightM, double widthM, double resolutionFactor) {
		if(INTERPOLE) {
			int tofCountMax = fwTFMProperties.getTFMTofCountMax();
			// e.g. factor 0.05 gives round(51.2) = 51 TOFs, and factor 32.0 gives 32768, which is
			// clamped to 16384.
			int expectedTofCount = (int) Math.round(resolutionFactor * REFERENCE_TOF_COUNT);
			if (expectedTofCount > tofCountMax) {
				expectedTofCount = tofCountMax;
			}
			//Calcul du nombre max de TOF en X
			int tofXCount = computeTofXMax(heightM, widthM, expectedTofCount);
			// Integer division, so tofXCount * tofZCount can fall below expectedTofCount. 1024
			// TOFs with width = 2 x height give tofX 45 and tofZ 22, so 990 TOFs.
			int tofZCount = expectedTofCount / tofXCount;
			return computeTFMAreaPropertiesInternal(tofXCount, tofZCount, tofCountMax);
		} else {
			// Without interpolation every TOF is one pixel, so TOF and pixel counts match and no
			// TOF limit applies.
			int nbPixelX = (int) Math.round(resolutionFactor * REFERENCE_TOF_COUNT) + 1;
			int nbPixelY = (int) Math.round(resolutionFactor * REFERENCE_TOF_COUNT) + 1;
			return new TFMAreaProperties(nbPixelX, nbPixelY, nbPixelX, nbPixelY, Integer.MAX_VALUE);
		}
    }

    @Override
    public ITFMAreaProperties computeTFMAreaOptimizedProperties(double heightM, double widthM, double stepM) {
		if(INTERPOLE) {
			int tfmPixelCountMin = computeTFMPixelCountMin();
			// Calucl du pixel max en X et Z
			double pixelXCountExpected = widthM / stepM;
			double pixelZCountExpected = heightM / stepM;
			// Ceiling keeps the pixel count at or above the expected one. 100 expected pixels give
			// ceil(99 / 8 + 1) = 14 TOFs, which is 105 pixels.
			int tofXCount = (int) Math.ceil((pixelXCountExpected - 1) / 8.0 + 1);
			int tofZCount = (int) Math.ceil((pixelZCountExpected - 1) / 8.0 + 1);

			ITFMAreaProperties area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, fwTFMProperties.getTFMTofCountMax());
			//Pas assez de Pixel Creation de Zone minimum
			if (area.getPixelX() * area.getPixelZ() < tfmPixelCountMin) {
				double pixelXMin = computeTofXMax(heightM, widthM, tfmPixelCountMin);
				double pixelZMin = tfmPixelCountMin / pixelXMin;
				tofXCount = (int) ((pixelXMin - 1) / 8.0 + 1.5);
				tofZCount = (int) ((pixelZMin - 1) / 8.0 + 1.5);
				area = computeTFMAreaPropertiesInternal(tofXCount, tofZCount, fwTFMProperties.getTFMTofCountMax());
			}
			return area;
		} else {
			int nbPixelX = (int) Math.round(widthM/stepM) + 1;
			int nbPixelY = (int) Math.round(heightM/stepM) + 1;
			return new TFMAreaProperties(nbPixelX, nbPixelY, nbPixelX, nbPixelY, Integer.MAX_VALUE);
		}
    }

    /** Calcul de la taille de l'image en pixel */
	@Override
	public int getCountOfPixelForImage(int countOfTof) {
		if(INTERPOLE) {
			// Assumes a square TOF grid with a truncated root. 1024 TOFs give 32 per side, 249
			// pixels per side and 62001 in all; 1000 TOFs give 31 per side.
			int tofX = (int) Math.sqrt(countOfTof);
			int pixelX = (tofX - 1) * 8 + 1;
			return pixelX * pixelX;
		} else {
			return countOfTof;
		}
	}

	/** Calcul du nombre de pixel en X ou Y */
	protected static int  getCountOfPixel(int countOfTof) {
		return 8 * (countOfTof - 1) + 1;
	}

	/** Calcul du nombre de TOf en X ou Y */
	protected static int getCountOfTof(int countOfPixel) {
		return ((countOfPixel - 1) / 8) + 1;
	}

	/**
	 * Calcul du nombre max de TOF en X
	 * Solve TofX  * widthM/TofZ = widthM/heightM*expectedTofCount avec TofZ = expectedTofCount / TofX
     *  => TofX * TofX * widthM/heightM = widthM/heightM*expectedTofCount
     *  => TofX * TofX = widthM/heightM*expectedTofCount
	 */
	protected static int computeTofXMax(double heightM, double widthM, int expectedTofCount) {
        SecondDegreResolver sdr = new SecondDegreResolver(1, 0, - widthM / heightM * expectedTofCount);
		int tofXCount;
        //Find the bigger solution
        if(sdr.getCountOfRealSolution() == 1) {
            tofXCount = (int) sdr.getX1();
        } else if(sdr.getCountOfRealSolution()==2) {
            tofXCount = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1(): sdr.getX2());
        } else {
            throw new HALInternalException("Can not find count of TOF X !");
        }
        if(tofXCount > (expectedTofCount / 2)) {
            return (expectedTofCount / 2);
        } else if (tofXCount < 2) {
			return 2;
		} else {
            return tofXCount;
        }
    }

	/** Calcul de la taille minimum de la matrice en pixel */
	protected int computeTFMPixelCountMin() {
		//Obtenir l'ensemble des coeff
		double tfmResolutionFactorMin = Double.MAX_VALUE;
		for (Double d:  fwTFMProperties.getTFMResolutionFactorList()) {
			if (d < tfmResolutionFactorMin) {
				tfmResolutionFactorMin = d;
			}
		}
		int tofMin = (int) Math.sqrt(tfmResolutionFactorMin * REFERENCE_TOF_COUNT);
		int pixelMin = getCountOfPixel(tofMin);
		return pixelMin * pixelMin;
	}

	/** Lance la construction d'une matrice à partir des tailles */
    public static ITFMAreaProperties computeTFMAreaPropertiesInternal(int countOfTofX, int countOfTofZ, int countOfTofMax) {
		int pixelZCount = getCountOfPixel(countOfTofZ);
		int pixelXCount = getCountOfPixel(countOfTofX);
		return new TFMAreaProperties(countOfTofX, countOfTofZ, pixelXCount, pixelZCount, countOfTofMax);
    }


	@Override
	public ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITFMDigitalGains computeTFMDigitalGains(double gainAna, double gainNumSum1, double gainNumSum2,
												   boolean boostEnabled, boolean isPCI) {
		throw new UnsupportedOperationException();
	}

}
