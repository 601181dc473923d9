/*
 * Writes an AcquiInfo as indented XML into a data entry's acquiInfo stream, and reads one back
 * from any entry, both through JAXB.
 */
package fr.m2m.hal.platform.access.acquiinfoimpl;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes the acquisition model as acquiInfo.xml (JAXB). */
public class PantherAcquiInfo {

	public static void save(AcquiInfo acquiInfo, IImpactDataEntry dataEntry) throws JAXBException, IOException {
		// A new JAXBContext is built on each call.
		Marshaller marshaller = JAXBContext.newInstance(AcquiInfo.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// try-with-resources closes the entry's stream even when marshalling fails.
		try (OutputStream os = dataEntry.getAcquiInfoXmlEntry().write()) {
			marshaller.marshal(acquiInfo, os);
		}
	}

	public static IAcquiInfo read(IEntry entry) throws IOException {
		try (InputStream is = entry.read()) {
			// The unmarshalled root is cast to AcquiInfo, the only class bound to the context.
			return (AcquiInfo) JAXBContext.newInstance(AcquiInfo.class).createUnmarshaller().unmarshal(is);
		} catch (JAXBException e) {
			// JAXB failures become IOException naming the entry's root path, so callers handle a
			// single checked type.
			throw new IOException("Bad acquisition info " + entry.getRootPath(), e);
		}
	}
}
