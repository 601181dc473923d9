// Stand-in for the resources library's entry: one stored item (file) of an acquisition.
package fr.m2m.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;

public interface IEntry {

	boolean exists();

	InputStream read() throws IOException;

	SeekableByteChannel readBinary() throws IOException;

	OutputStream write() throws IOException;

	Path getRootPath();
}
