package de.ei.jacars.client.entity;

import java.util.List;

/**
 * Filter of a document search; a null field does not restrict the search.
 */
public class DocumentFilterDTO {

	/**
	 * The client's search calls take a DocumentFilterDTOBuilder, not this class, and fill it from
	 * there.
	 */
	private List<String> availableArchives;
	private String fileName;

	public List<String> getAvailableArchives() {
		return availableArchives;
	}

	public void setAvailableArchives(List<String> availableArchives) {
		this.availableArchives = availableArchives;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
