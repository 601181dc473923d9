// Stand-in for the resources library's file-backed entry.
package fr.m2m.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileEntry implements IEntry {

	private final Path path;

	public FileEntry(Path path) {
		this.path = path;
	}

	@Override
	public boolean exists() {
		return Files.exists(path);
	}

	@Override
	public InputStream read() throws IOException {
		return Files.newInputStream(path);
	}

	@Override
	public SeekableByteChannel readBinary() throws IOException {
		return Files.newByteChannel(path, StandardOpenOption.READ);
	}

	@Override
	public OutputStream write() throws IOException {
		Files.createDirectories(path.toAbsolutePath().getParent());
		return Files.newOutputStream(path);
	}

	@Override
	public Path getRootPath() {
		return path;
	}
}
