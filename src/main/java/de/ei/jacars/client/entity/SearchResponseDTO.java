package de.ei.jacars.client.entity;

import java.util.List;

/**
 * The ids of the searched documents whose content holds the text.
 */
public class SearchResponseDTO {

	private List<Long> ids;

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}
}
