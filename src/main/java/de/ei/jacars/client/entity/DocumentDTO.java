/*
 * Holds what the archive reports about a stored document: its numeric id, the archive holding it
 * and the file name, through plain getters and setters.
 */
package de.ei.jacars.client.entity;

/**
 * An archived document.
 */
public class DocumentDTO {

	private Long id;
	private String archive;
	private String fileName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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
}
