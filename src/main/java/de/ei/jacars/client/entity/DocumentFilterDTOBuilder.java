/*
 * Fills one DocumentFilterDTO through chained setters; build returns that same instance rather
 * than a copy, so later builder calls still change a filter already built.
 */
package de.ei.jacars.client.entity;

import java.util.List;

public class DocumentFilterDTOBuilder {

	private final DocumentFilterDTO filter = new DocumentFilterDTO();

	public DocumentFilterDTOBuilder availableArchives(List<String> availableArchives) {
		filter.setAvailableArchives(availableArchives);
		return this;
	}

	public DocumentFilterDTOBuilder fileName(String fileName) {
		filter.setFileName(fileName);
		return this;
	}

	public DocumentFilterDTO build() {
		return filter;
	}
}
