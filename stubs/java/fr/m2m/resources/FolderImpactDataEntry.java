// Stand-in for the resources library's acquisition entry, backed by a folder (acq files in its acq_files/ subfolder).
package fr.m2m.resources;

import java.nio.file.Path;

public class FolderImpactDataEntry implements IImpactDataEntry {

	private final Path folder;
	private final Path acqFiles;

	public FolderImpactDataEntry(Path folder) {
		this.folder = folder;
		this.acqFiles = folder.resolve("acq_files");
	}

	@Override
	public IEntry getAcqDescXmlEntry() {
		return new FileEntry(acqFiles.resolve("acq_desc.xml"));
	}

	@Override
	public IEntry getAcqDescEntry() {
		return new FileEntry(acqFiles.resolve("acq_desc.bin"));
	}

	@Override
	public IEntry getAcqAdEntry() {
		return new FileEntry(acqFiles.resolve("acq_ad.bin"));
	}

	@Override
	public IEntry getAcqDataEntry() {
		return new FileEntry(acqFiles.resolve("acq_data.bin"));
	}

	@Override
	public IEntry getM2KConfigXmlEntry() {
		return new FileEntry(folder.resolve("M2kConfig.xml"));
	}

	@Override
	public IEntry getAcquiInfoXmlEntry() {
		return new FileEntry(folder.resolve("acquiInfo.xml"));
	}

	@Override
	public IEntry getDataEntry() {
		return new FileEntry(acqFiles);
	}
}
