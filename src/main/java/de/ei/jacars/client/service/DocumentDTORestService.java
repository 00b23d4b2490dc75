/*
 * Declares the client's operations against the archive server: listing documents by archives and
 * filter with optional paging, fetching one document's metadata, one file's bytes or several files
 * bundled in one file, text search within given documents, and uploading a document either as JSON
 * with inline bytes or streamed from a file. Every call takes its own credentials and reports
 * failure as JacarsRestCallException.
 */
package de.ei.jacars.client.service;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Pageable;

/**
 * Calls of the document archive server's REST API.
 */
public interface DocumentDTORestService {

	List<DocumentDTO> getDocumentsByArchivesAndFilter(List<String> archives, DocumentFilterDTOBuilder builder, Pageable pageable,
			UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

	List<DocumentDTO> getDocumentsByFilter(DocumentFilterDTOBuilder builder, Pageable pageable, UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException;

	/**
	 * returnNullIfNotFound chooses between null and an exception for an unknown id; the test
	 * expects null for id 9 when it is true.
	 */
	DocumentDTO getDocumentById(Long id, boolean returnNullIfNotFound, UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException;

	byte[] getArchiveFile(Long id, UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

	/**
	 * The test opens the returned File as a zip archive.
	 */
	File getMultipleArchiveFile(List<Long> ids, UsernamePasswordAuthentication authentication) throws JacarsRestCallException, IOException;

	SearchResponseDTO searchByText(SearchRequestDTO searchParameter, UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException;

	void setArchiveTimeout(long archiveTimeout);

	DocumentDTO createNewStreamedDocument(FileSystemResource file, ArchiveTransfer archiveTransfer, UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException;

	void createNewDocument(ArchiveTransfer archiveTransfer, UsernamePasswordAuthentication authentication) throws JacarsRestCallException;

	DocumentDTO createAndGetNewDocument(ArchiveTransfer archiveTransfer, UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException;
}
