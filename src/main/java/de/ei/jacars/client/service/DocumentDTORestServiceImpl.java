/*
 * Client for a document archive server's REST interface: it lists documents by filter and archive,
 * loads a single document, downloads one or many archive files, runs text searches and creates
 * archive entries. Reads and searches go through the RestTemplate from getRestTemplate, while
 * creation goes through a WebClient built per call and blocked on for at most archiveTimeout
 * milliseconds. Within each try block, exceptions are wrapped by createJacarsRestCallException
 * into a JacarsRestCallException carrying the URI and HTTP method. The assertions run before those
 * try blocks, so their IllegalArgumentException reaches the caller unwrapped.
 */
package de.ei.jacars.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTO;
import de.ei.jacars.client.entity.DocumentFilterDTOBuilder;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ExchangeFilterFunctions;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class DocumentDTORestServiceImpl extends AbstractRestService implements DocumentDTORestService {

	/**
	 * 10 * 1000L gives 10000 ms, so by default a create call waits at most 10 seconds.
	 */
	private static final long DEFAULT_ARCHIVE_TIMEOUT = 10 * 1000L;
	/**
	 * Read at each create call, so a new value from setArchiveTimeout only affects later calls.
	 */
	private long archiveTimeout = DEFAULT_ARCHIVE_TIMEOUT;

	public DocumentDTORestServiceImpl(@Nonnull String scheme, @Nonnull String host, @Nullable Integer port) {
		super(scheme, host, port);
	}

	@Override
	public List<DocumentDTO> getDocumentsByArchivesAndFilter(@Nonnull List<String> archives, @Nullable DocumentFilterDTOBuilder builder,
			@Nullable Pageable pageable, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		return getDocuments(archives, builder, pageable, authentication);
	}

	@Override
	public List<DocumentDTO> getDocumentsByFilter(@Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
			@Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		// Passing null archives clears any archive list the builder set, because getDocuments
		// overwrites it unconditionally.
		return getDocuments(null, builder, pageable, authentication);
	}

	@Override
	public DocumentDTO getDocumentById(@Nonnull Long id, boolean returnNullIfNotFound, @Nullable UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException {
		Assert.notNull(id, "Id is null.");
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("id", id);

		URI uri = getURI("rest/1/documents/{id}", null, uriVariables);
		HttpMethod httpMethod = HttpMethod.GET;
		try {
			ResponseEntity<DocumentDTO> entity = getRestTemplate(authentication).getForEntity(uri, DocumentDTO.class);
			logRestCall(uri, httpMethod, entity);
			return entity.getBody();
		} catch (HttpClientErrorException | HttpServerErrorException e) {
			// Only a 404 with the flag set turns into null; every other client or server error is
			// wrapped and thrown.
			if (returnNullIfNotFound && HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
				return null;
			} else {
				throw createJacarsRestCallException(uri, httpMethod, e);
			}
		} catch (Exception e) {
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
	}

	@Override
	public byte[] getArchiveFile(@Nonnull Long id, @Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		Assert.notNull(id, "id is null!");
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("id", id);

		URI uri = getURI("/rest/1/archive/{id}", null, uriVariables);
		HttpMethod httpMethod = HttpMethod.GET;
		ResponseEntity<byte[]> responseEntity;
		try {
			responseEntity = getRestTemplate(authentication).getForEntity(uri, byte[].class);
			logRestCall(uri, httpMethod, responseEntity);
			// Catches a non-2xx status that reached this point without the RestTemplate throwing.
			if (!responseEntity.getStatusCode().is2xxSuccessful()) {
				throw createJacarsRestCallException(uri, httpMethod, null);
			}
		} catch (JacarsRestCallException e) {
			throw e;
		} catch (Exception e) {
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
		// Can be null if the server sends no body.
		return responseEntity.getBody();
	}

	@Override
	public File getMultipleArchiveFile(@Nonnull List<Long> ids, @Nullable UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException, IOException {
		Assert.notNull(ids, "ids are null!");
		// The file is created before the request and is returned even if the server sends an empty
		// body; a failed call deletes it, else deleteOnExit only removes it when the JVM exits.
		File tempFile = File.createTempFile("eAppArchiveApiDownload", null);
		URI uri = getURI("rest/1/documents/search/byIds/data", null, null);
		HttpMethod httpMethod = HttpMethod.POST;
		try {
			tempFile.deleteOnExit();
			// Sends the id list as a JSON array and asks for an octet stream back.
			RequestCallback requestCallback = request -> {
				request.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
				request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
				ObjectMapper mapper = new ObjectMapper();
				mapper.writeValue(request.getBody(), ids);
			};
			// The body is streamed straight into the temp file, so the download is never held in
			// memory as a whole.
			ResponseExtractor<Void> responseExtractor = response -> {
				logRestCall(uri, httpMethod, response);
				try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
					IOUtils.copy(response.getBody(), outputStream);
				}
				return null;
			};
			getRestTemplate(authentication).execute(uri, httpMethod, requestCallback, responseExtractor);
		} catch (Exception e) {
			// Removes the partly written file before the failure is reported.
			tempFile.delete();
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
		return tempFile;
	}

	@Override
	public SearchResponseDTO searchByText(@Nonnull SearchRequestDTO searchParameter, @Nullable UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException {
		// A null request, null or empty ids, or a null search text fails here before any request
		// is sent.
		Assert.notNull(searchParameter, "searchParameter are null!");
		Assert.notNull(searchParameter.getIds(), "searchParameter.ids are null!");
		Assert.isTrue(!searchParameter.getIds().isEmpty(), "searchParameter.ids is empty!");
		Assert.notNull(searchParameter.getSearchText(), "searchParameter.searchText is null!");
		URI uri = getURI("rest/1/documents/search/byIds/textsearch", null, null);
		HttpMethod httpMethod = HttpMethod.POST;
		try {
			ResponseEntity<SearchResponseDTO> responseEntity = getRestTemplate(authentication).postForEntity(uri, searchParameter,
					SearchResponseDTO.class);
			logRestCall(uri, httpMethod, responseEntity);
			return responseEntity.getBody();
		} catch (HttpStatusCodeException e) {
			// For a 400, the server's response body becomes the message of the wrapped cause, so
			// the caller can see why the search was rejected.
			if (e.getStatusCode() == HttpStatus.BAD_REQUEST) {
				throw createJacarsRestCallException(uri, httpMethod, new Exception(e.getResponseBodyAsString(), e));
			} else {
				throw createJacarsRestCallException(uri, httpMethod, e);
			}
		} catch (Exception e) {
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
	}

	@Override
	public void setArchiveTimeout(long archiveTimeout) {
		this.archiveTimeout = archiveTimeout;
	}

	@Override
	public DocumentDTO createNewStreamedDocument(@Nonnull FileSystemResource file, @Nonnull ArchiveTransfer archiveTransfer,
			@Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		// A non-null file selects the multipart streaming upload in handleCreateNewDocument.
		Assert.notNull(file, "file is null!");
		return handleCreateNewDocument(file, archiveTransfer, authentication);
	}

	@Override
	public void createNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException {
		// Same request as createAndGetNewDocument, but the returned document is discarded.
		handleCreateNewDocument(null, archiveTransfer, authentication);
	}

	@Override
	public DocumentDTO createAndGetNewDocument(@Nonnull ArchiveTransfer archiveTransfer, @Nullable UsernamePasswordAuthentication authentication)
			throws JacarsRestCallException {
		return handleCreateNewDocument(null, archiveTransfer, authentication);
	}

	/**
	 * Posts the transfer as JSON to /rest/1/archive, or as multipart parts "archiveTransfer" and
	 * "file" to /rest/1/archive/streaming when a file is given; returns the response body.
	 */
	private DocumentDTO handleCreateNewDocument(FileSystemResource file, ArchiveTransfer archiveTransfer,
			UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		Assert.notNull(archiveTransfer, "archiveTransfer is null!");
		// This URI is only used for logging and error messages; the WebClient resolves its own
		// path against getBaseUrl, so the paths below must match getURI(boolean).
		URI uri = getURI(file!=null);
		HttpMethod httpMethod = HttpMethod.POST;
		try {
			WebClient webClient = getWebClient(authentication);
			Mono<ResponseEntity<DocumentDTO>> response;
			if (file != null) {
				MultipartBodyBuilder builder = new MultipartBodyBuilder();
				builder.part("archiveTransfer", archiveTransfer);
				builder.part("file", file);

				// exchangeToMono with toEntity yields an entity for any status instead of an
				// error, which is why the status is checked after blocking.
				response = webClient.post().uri("/rest/1/archive/streaming").contentType(MediaType.MULTIPART_FORM_DATA)
						.body(BodyInserters.fromMultipartData(builder.build())).exchangeToMono(clientResponse -> clientResponse.toEntity(DocumentDTO.class));
			} else {
				response = webClient.post().uri("/rest/1/archive").contentType(MediaType.APPLICATION_JSON).bodyValue(archiveTransfer)
						.exchangeToMono(clientResponse -> clientResponse.toEntity(DocumentDTO.class));
			}
			// Waits at most archiveTimeout, e.g. 10000 ms by default; a timeout throws and is
			// wrapped by the last catch, and an empty Mono yields null.
			ResponseEntity<DocumentDTO> responseEntity = response.block(Duration.ofMillis(this.archiveTimeout));
			if (responseEntity == null){
				// A null entity means no response arrived, so it is reported as a failed call.
				throw createJacarsRestCallException(uri, httpMethod, null);
			}
			logRestCall(uri, httpMethod, responseEntity);
			// Non-2xx statuses, including 400, end up here because the exchange above does not
			// raise them.
			if (!responseEntity.getStatusCode().is2xxSuccessful()) {
				throw createJacarsRestCallException(uri, httpMethod, null);
			}
			return responseEntity.getBody();
		} catch (JacarsRestCallException e) {
			throw e;
		} catch (HttpStatusCodeException e) {
			if (e.getStatusCode() == HttpStatus.BAD_REQUEST) {
				throw createJacarsRestCallException(uri, httpMethod, new Exception(e.getResponseBodyAsString(), e));
			} else {
				throw createJacarsRestCallException(uri, httpMethod, e);
			}
		} catch (Exception e){
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
	}

	/**
	 * Builds a new client per call on getBaseUrl; basic authentication is added only when both
	 * username and password are non-null.
	 */
	private WebClient getWebClient(UsernamePasswordAuthentication authentication) {
		WebClient.Builder webClientBuilder = WebClient.builder().baseUrl(getBaseUrl());
		if (authentication != null && authentication.getUsername() != null && authentication.getPassword() != null) {
			webClientBuilder.filter(ExchangeFilterFunctions.basicAuthentication(authentication.getUsername(), authentication.getPassword()));
		}
		return webClientBuilder.build();
	}

	/**
	 * Maps the streaming flag to the same two paths that handleCreateNewDocument posts to.
	 */
	private URI getURI(boolean stream) {
		if (stream) {
			return getURI("/rest/1/archive/streaming");
		} else {
			return getURI("/rest/1/archive");
		}
	}

	private List<DocumentDTO> getDocuments(@Nullable List<String> archives, @Nullable DocumentFilterDTOBuilder builder, @Nullable Pageable pageable,
			@Nullable UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
		// Without a builder an empty filter is sent, so only archives and paging narrow the
		// search.
		DocumentFilterDTO documentFilterDTO = new DocumentFilterDTO();
		if (builder != null) {
			documentFilterDTO = builder.build();
		}
		documentFilterDTO.setAvailableArchives(archives);
		// Paging from pageable travels as query parameters while the filter goes in the POST body.
		MultiValueMap<String, String> uriParams = getPageableParams(pageable);
		URI uri = getURI("rest/1/documents/search/byFilter", uriParams, null);
		HttpMethod httpMethod = HttpMethod.POST;
		try {
			ResponseEntity<DocumentDTO[]> responseEntity = getRestTemplate(authentication).postForEntity(uri, documentFilterDTO, DocumentDTO[].class);
			logRestCall(uri, httpMethod, responseEntity);
			// A null body makes Arrays.asList throw a NullPointerException, which the catch wraps;
			// the list has a fixed size.
			return Arrays.asList(responseEntity.getBody());
		} catch (Exception e) {
			throw createJacarsRestCallException(uri, httpMethod, e);
		}
	}
}
