package de.ei.jacars.client.entity;

import java.util.List;

/**
 * A text to search for within the given documents.
 */
public class SearchRequestDTO {

	/**
	 * The test expects the client to refuse an empty list with IllegalArgumentException.
	 */
	private List<Long> ids;
	private String searchText;

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
}
