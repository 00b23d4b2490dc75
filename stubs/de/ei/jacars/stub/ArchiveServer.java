package de.ei.jacars.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.entity.DocumentFilterDTO;
import de.ei.jacars.client.entity.SearchRequestDTO;
import de.ei.jacars.client.entity.SearchResponseDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.Part;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Stand-in for the document archive server: keeps documents in memory and serves the REST calls
 * that the client makes, optionally behind HTTP basic authentication.
 */
public class ArchiveServer {

	private final AtomicLong nextId = new AtomicLong(1);
	private final Map<Long, DocumentDTO> documents = new ConcurrentSkipListMap<>();
	private final Map<Long, byte[]> contents = new ConcurrentSkipListMap<>();

	/**
	 * Starts a server on the given port (0: any free one); with a user and password every request
	 * must carry them as basic authentication.
	 */
	public static DisposableServer start(int port, String user, String password) {
		ArchiveServer server = new ArchiveServer();
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		RouterFunction<ServerResponse> routes = RouterFunctions.route()
				.POST("/rest/1/archive", request -> request.bodyToMono(ArchiveTransfer.class)
						.flatMap(transfer -> server.store(transfer, transfer.getData())))
				.POST("/rest/1/archive/streaming", server::storeStreamed)
				.GET("/rest/1/documents/{id}", request -> server.find(request, id -> ServerResponse.ok().bodyValue(server.documents.get(id))))
				.GET("/rest/1/archive/{id}", request -> server.find(request,
						id -> ServerResponse.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).bodyValue(server.contents.get(id))))
				.POST("/rest/1/documents/search/byFilter", server::byFilter)
				.POST("/rest/1/documents/search/byIds/data", server::download)
				.POST("/rest/1/documents/search/byIds/textsearch", server::textSearch)
				.filter((request, next) -> user == null || expected.equals(request.headers().firstHeader(HttpHeaders.AUTHORIZATION))
						? next.handle(request) : ServerResponse.status(HttpStatus.UNAUTHORIZED).build())
				.build();
		return HttpServer.create().port(port).handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes))).bindNow();
	}

	/**
	 * Arguments: port [user password].
	 */
	public static void main(String[] args) {
		DisposableServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("Archive server listening on port " + server.port());
		server.onDispose().block();
	}

	private Mono<ServerResponse> store(ArchiveTransfer transfer, byte[] data) {
		DocumentDTO document = new DocumentDTO();
		document.setId(nextId.getAndIncrement());
		document.setArchive(transfer.getArchive());
		document.setFileName(transfer.getFileName());
		contents.put(document.getId(), data != null ? data : new byte[0]);
		documents.put(document.getId(), document);
		return ServerResponse.ok().bodyValue(document);
	}

	private Mono<ServerResponse> storeStreamed(ServerRequest request) {
		return request.multipartData().flatMap(parts -> read(parts.getFirst("archiveTransfer")).zipWith(read(parts.getFirst("file")))
				.flatMap(both -> Mono.fromCallable(() -> new ObjectMapper().readValue(both.getT1(), ArchiveTransfer.class))
						.flatMap(transfer -> store(transfer, both.getT2()))));
	}

	private static Mono<byte[]> read(Part part) {
		return DataBufferUtils.join(part.content()).map(buffer -> {
			byte[] bytes = new byte[buffer.readableByteCount()];
			buffer.read(bytes);
			DataBufferUtils.release(buffer);
			return bytes;
		});
	}

	private Mono<ServerResponse> find(ServerRequest request, Function<Long, Mono<ServerResponse>> found) {
		Long id = Long.valueOf(request.pathVariable("id"));
		return documents.containsKey(id) ? found.apply(id) : ServerResponse.notFound().build();
	}

	private Mono<ServerResponse> byFilter(ServerRequest request) {
		int page = request.queryParam("page").map(Integer::parseInt).orElse(0);
		int size = request.queryParam("size").map(Integer::parseInt).orElse(Integer.MAX_VALUE);
		return request.bodyToMono(DocumentFilterDTO.class).flatMap(filter -> ServerResponse.ok().bodyValue(documents.values().stream()
				.filter(document -> filter.getAvailableArchives() == null || filter.getAvailableArchives().contains(document.getArchive()))
				.filter(document -> filter.getFileName() == null || filter.getFileName().equals(document.getFileName()))
				.skip((long) page * size).limit(size).collect(Collectors.toList())));
	}

	private Mono<ServerResponse> download(ServerRequest request) {
		return request.bodyToMono(new ParameterizedTypeReference<List<Long>>() {
		}).flatMap(ids -> documents.keySet().containsAll(ids)
				? ServerResponse.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Mono.fromCallable(() -> zip(ids)), byte[].class)
				: ServerResponse.notFound().build());
	}

	private byte[] zip(List<Long> ids) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Long id : ids) {
				zip.putNextEntry(new ZipEntry(id + "_" + documents.get(id).getFileName()));
				zip.write(contents.get(id));
			}
		}
		return bytes.toByteArray();
	}

	private Mono<ServerResponse> textSearch(ServerRequest request) {
		return request.bodyToMono(SearchRequestDTO.class).flatMap(search -> {
			if (search.getSearchText() == null || search.getSearchText().isBlank()) {
				return ServerResponse.badRequest().contentType(MediaType.TEXT_PLAIN).bodyValue("searchText must not be blank");
			}
			String text = search.getSearchText().toLowerCase();
			SearchResponseDTO response = new SearchResponseDTO();
			response.setIds(search.getIds().stream().filter(id -> contents.containsKey(id)
					&& new String(contents.get(id), StandardCharsets.UTF_8).toLowerCase().contains(text)).collect(Collectors.toList()));
			return ServerResponse.ok().bodyValue(response);
		});
	}
}
