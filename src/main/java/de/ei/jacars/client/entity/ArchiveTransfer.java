package de.ei.jacars.client.entity;

/**
 * A document to archive: the target archive, the file's name and, unless it is streamed as a
 * file, its content.
 */
public class ArchiveTransfer {

	private String archive;
	private String fileName;
	/**
	 * Left null for a streamed upload, where the file's bytes travel separately from this object.
	 */
	private byte[] data;

	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
