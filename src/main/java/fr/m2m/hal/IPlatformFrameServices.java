/*
 * Works on recorded entries only: opening one for frame reading, merging several into a
 * destination, and generating entries from a set of frame ids. Each call takes
 * IGeneralPlatformProperties, passed as null in the example, and may throw IOException.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.util.Set;

/** Access to recorded data entries. */
public interface IPlatformFrameServices {
	IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties generalPlatformProperties) throws IOException;

	IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstDataFile, Iterable<IHAL.IMergeInput> mergeInput, IGeneralPlatformProperties generalPlatformProperties) throws IOException;

	boolean generateNewDataEntries(IImpactDataEntry dataFile, Set<Integer> frameIds, IGeneralPlatformProperties generalPlatformProperties) throws IOException;
}
