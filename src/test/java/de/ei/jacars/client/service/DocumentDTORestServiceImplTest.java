/*
 * Runs the REST client against an in-process ArchiveServer started fresh on a free port before
 * each test and disposed after it, so document ids restart at 1 in every test and assertions can
 * name them. Each test archives its documents through createAndGetNewDocument via the archive
 * helper, then checks one group of client calls: filtering and paging, lookup by id, download of
 * one file and of several as a zip, text search and refused credentials.
 */
package de.ei.jacars.client.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.stub.ArchiveServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.PageRequest;

import reactor.netty.DisposableServer;

class DocumentDTORestServiceImplTest {

	private static final UsernamePasswordAuthentication AUTH = new UsernamePasswordAuthentication("user", "secret");

	private DisposableServer server;
	private DocumentDTORestServiceImpl client;

	@BeforeEach
	void start() {
		// Port 0 lets the system pick a free port; server.port() then tells the client where to
		// connect.
		server = ArchiveServer.start(0, "user", "secret");
		client = new DocumentDTORestServiceImpl("http", "localhost", server.port());
	}

	@AfterEach
	void stop() {
		server.disposeNow();
	}

	private DocumentDTO archive(String archive, String fileName, String content) throws JacarsRestCallException {
		ArchiveTransfer transfer = new ArchiveTransfer();
		transfer.setArchive(archive);
		transfer.setFileName(fileName);
		transfer.setData(content.getBytes(StandardCharsets.UTF_8));
		return client.createAndGetNewDocument(transfer, AUTH);
	}

	private static List<Long> ids(List<DocumentDTO> documents) {
		return documents.stream().map(DocumentDTO::getId).collect(Collectors.toList());
	}

	@Test
	void findsDocumentsByArchivesFilterAndPage() throws Exception {
		archive("a", "x.txt", "1");
		archive("b", "x.txt", "2");
		archive("c", "y.txt", "3");
		// Expects the archives argument a and c to replace the builder's b, so the result is ids 1
		// and 3 and not 2.
		DocumentFilterDTOBuilder otherArchives = new DocumentFilterDTOBuilder().availableArchives(List.of("b"));
		assertEquals(List.of(1L, 3L), ids(client.getDocumentsByArchivesAndFilter(List.of("a", "c"), otherArchives, null, AUTH)));
		DocumentFilterDTOBuilder byName = new DocumentFilterDTOBuilder().availableArchives(List.of("a")).fileName("x.txt");
		assertEquals(List.of(1L, 2L), ids(client.getDocumentsByFilter(byName, null, AUTH)));
		// PageRequest.of(1, 1) is the second page of size one; the stub skips 1*1 matching
		// documents and keeps one, leaving id 2.
		assertEquals(List.of(2L), ids(client.getDocumentsByFilter(byName, PageRequest.of(1, 1), AUTH)));
	}

	@Test
	void getsDocumentByIdOrNullOrFailure() throws Exception {
		archive("a", "x.txt", "1");
		assertEquals("x.txt", client.getDocumentById(1L, false, AUTH).getFileName());
		// With true, the stub's 404 for unknown id 9 must come back as null; with false the same
		// 404 must surface as JacarsRestCallException.
		assertNull(client.getDocumentById(9L, true, AUTH));
		assertThrows(JacarsRestCallException.class, () -> client.getDocumentById(9L, false, AUTH));
	}

	@Test
	void archivesJsonAndReadsFileBack() throws Exception {
		DocumentDTO document = archive("a", "x.txt", "content");
		assertEquals(1L, document.getId());
		assertEquals("a", document.getArchive());
		assertEquals("x.txt", document.getFileName());
		assertArrayEquals("content".getBytes(StandardCharsets.UTF_8), client.getArchiveFile(1L, AUTH));
	}

	@Test
	void archivesStreamedFile(@TempDir Path dir) throws Exception {
		// Holds a zero byte and byte 255 so that a round trip altering binary data, for instance
		// through text decoding, would fail the comparison.
		Path file = Files.write(dir.resolve("s.bin"), new byte[] { 0, 1, 2, (byte) 255 });
		ArchiveTransfer transfer = new ArchiveTransfer();
		transfer.setArchive("a");
		transfer.setFileName("s.bin");
		DocumentDTO document = client.createNewStreamedDocument(new FileSystemResource(file), transfer, AUTH);
		assertEquals("s.bin", document.getFileName());
		assertArrayEquals(Files.readAllBytes(file), client.getArchiveFile(document.getId(), AUTH));
	}

	@Test
	void downloadsSeveralFilesAsZip() throws Exception {
		archive("a", "x.txt", "one");
		archive("a", "y.txt", "two");
		File file = client.getMultipleArchiveFile(List.of(1L, 2L), AUTH);
		try (ZipFile zip = new ZipFile(file)) {
			// Entry names are id, underscore and file name, as the stub's zip method writes them.
			assertEquals("one", new String(zip.getInputStream(zip.getEntry("1_x.txt")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("two", new String(zip.getInputStream(zip.getEntry("2_y.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void searchesText() throws Exception {
		archive("a", "x.txt", "Hello World");
		archive("a", "y.txt", "bye");
		SearchRequestDTO search = new SearchRequestDTO();
		search.setIds(List.of(1L, 2L));
		search.setSearchText("world");
		assertEquals(List.of(1L), client.searchByText(search, AUTH).getIds());
		search.setSearchText(" ");
		// Expects the stub's plain-text 400 body as the message of the exception's cause.
		JacarsRestCallException e = assertThrows(JacarsRestCallException.class, () -> client.searchByText(search, AUTH));
		assertEquals("searchText must not be blank", e.getCause().getMessage());
		// IllegalArgumentException, not JacarsRestCallException: the stub would answer an empty id
		// list with 200 and no ids, so the check is expected on the client side.
		search.setIds(List.of());
		assertThrows(IllegalArgumentException.class, () -> client.searchByText(search, AUTH));
	}

	@Test
	void refusesWrongOrMissingCredentials() throws Exception {
		archive("a", "x.txt", "1");
		// Arrays.asList because List.of rejects null elements; null credentials and a wrong
		// password both fail the stub's exact Authorization match, which answers 401, for a read
		// and a write alike.
		for (UsernamePasswordAuthentication auth : Arrays.asList(null, new UsernamePasswordAuthentication("user", "wrong"))) {
			assertThrows(JacarsRestCallException.class, () -> client.getDocumentById(1L, true, auth));
			assertThrows(JacarsRestCallException.class, () -> client.createAndGetNewDocument(new ArchiveTransfer(), auth));
		}
	}
}
