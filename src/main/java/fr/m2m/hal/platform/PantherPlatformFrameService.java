/*
 * Opens a stored acquisition entry for frame reading; merging and generating new entries always
 * throw UnsupportedOperationException. openDataEntry builds its acquisition info from the
 * M2kConfig XML entry when it exists. Otherwise it reads the acquiInfo XML entry and checks it
 * against the platform properties. The entry data access is then opened, given the info's rafales
 * and wrapped with the info in an AcquireFrameAccess.
 */
package fr.m2m.hal.platform;

import fr.m2m.acquire.captureapi.model.AcquireInfoAcqui;
import fr.m2m.acquire.captureapi.model.IM2kData;
import fr.m2m.acquire.captureapi.model.M2kDataBuilder;
import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.AcquireEntryDataAccess;
import fr.m2m.hal.access.AcquireFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfoCoherency;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.util.Set;

public class PantherPlatformFrameService implements IPlatformFrameServices {

    /*********************************
    * HAL FRAME FORMAT DEFINITION    *
    **********************************/

	public static final String PANTHER_M2KCONFIG_FILE = "M2kConfig.xml";
	/**
	 * These are names of the files and folders that make up an acquisition entry.
	 */
	public static final String PANTHER_ACQUIINFOXML_FILE = "acquiInfo.xml";
	public static final String PANTHER_ACQFILES_FILE = "acq_files";
	public static final String PANTHER_ACQFILES_ACQAD_FILE = "acq_ad.bin";
	public static final String PANTHER_ACQFILES_ACQDATA_FILE = "acq_data.bin";
	public static final String PANTHER_ACQFILES_ACQDESC_FILE = "acq_desc.bin";
	public static final String PANTHER_ACQFILES_ACQDESCXML_FILE = "acq_desc.xml";
	public static final String PANTHER_ACQFILES_ACQGRID_FILE = "acq_grid.bin";

	/**
	 * CIVA_CONFIG_FILE has the same value as PANTHER_M2KCONFIG_FILE.
	 */
	public static final String CIVA_FOLDERNAME = "M2kConfig_files";
	public static final String CIVA_CONFIG_FILE = "M2kConfig.xml";

	//--- ITF M2M HAL FILES INFORMATION ---
	@Override
	public IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry,
			IGeneralPlatformProperties itfmPlatformProperties)  throws IOException {
        // Declared outside the try so the catch can close it if a later step fails.
        AcquireEntryDataAccess fileDataAccess = null;

        try {
			IEntry fileAcquireEntry = impactDataEntry.getM2KConfigXmlEntry();

			IAcquiInfo acquiInfo = null;
			// If the M2kConfig xml entry exists
			if (fileAcquireEntry.exists()) {
				final IM2kData root = M2kDataBuilder.build(fileAcquireEntry);
				acquiInfo = new AcquireInfoAcqui(root);
			} else {
				// otherwise read the acquiInfo xml entry and check its coherency
				acquiInfo = PantherAcquiInfo.read(impactDataEntry.getAcquiInfoXmlEntry());
				// The model returned by the coherency check replaces the one just read.
				acquiInfo = PantherAcquiInfoCoherency.checkModel(acquiInfo, itfmPlatformProperties);
			}

			fileDataAccess = new AcquireEntryDataAccess();

			// open runs before initUsData, and a failure in either is handled by the catch below.
			fileDataAccess.open(impactDataEntry);
			fileDataAccess.initUsData(acquiInfo.getRafales());

			return new AcquireFrameAccess(fileDataAccess, acquiInfo);
		} catch(IOException e) {
			// Every IOException in this block, including a failure in initUsData, is reported as a
			// format error, with the cause kept. The files already opened are closed.
			if (fileDataAccess != null) {
				fileDataAccess.close();
			}
			throw new IOException("Bad file format.", e);
		}
	}

	@Override
	public IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstImpactDataFile, Iterable<IHAL.IMergeInput> mergeInput,
			IGeneralPlatformProperties itfmPlatformProperties) throws IOException {
		// Merging is not supported on this platform, and any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean generateNewDataEntries(IImpactDataEntry dataFile, Set<Integer> frameList, IGeneralPlatformProperties itfmPlatformProperties) throws IOException {
		throw new UnsupportedOperationException();
	}

}
