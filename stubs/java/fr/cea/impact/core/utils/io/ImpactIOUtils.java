// Stand-in for the partner library's IO helpers: copies a file into an entry.
package fr.cea.impact.core.utils.io;

import fr.m2m.resources.IEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class ImpactIOUtils {

	public static void copyStream(File src, IEntry dst) throws IOException {
		try (OutputStream os = dst.write()) {
			Files.copy(src.toPath(), os);
		}
	}
}
