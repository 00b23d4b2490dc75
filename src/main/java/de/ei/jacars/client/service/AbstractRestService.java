/*
 * Gives subclasses what each REST call needs: an absolute URI built from the base URL fixed at
 * construction plus a path, query parameters (paging included) and URI variables; a fresh
 * RestTemplate with basic auth when credentials are complete; and debug logging and a
 * JacarsRestCallException that name the HTTP method and URI.
 */
package de.ei.jacars.client.service;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Base of the REST clients: builds the server's URIs and RestTemplates, logs calls and wraps
 * failures.
 */
public abstract class AbstractRestService {

	private static final Log LOG = LogFactory.getLog(AbstractRestService.class);

	private final String baseUrl;

	protected AbstractRestService(String scheme, String host, Integer port) {
		this.baseUrl = scheme + "://" + host + (port != null ? ":" + port : "");
	}

	protected String getBaseUrl() {
		return baseUrl;
	}

	protected URI getURI(String path) {
		return getURI(path, null, null);
	}

	/**
	 * Paths are taken relative to the server's root, with or without a leading slash.
	 */
	protected URI getURI(String path, MultiValueMap<String, String> queryParams, Map<String, ?> uriVariables) {
		return UriComponentsBuilder.fromUriString(baseUrl).path(path.startsWith("/") ? path : "/" + path).queryParams(queryParams).encode()
				.buildAndExpand(uriVariables != null ? uriVariables : Collections.emptyMap()).toUri();
	}

	/**
	 * Basic auth is added only when both username and password are present.
	 */
	protected RestTemplate getRestTemplate(UsernamePasswordAuthentication authentication) {
		// A new template per call keeps one call's auth interceptor out of every other call.
		RestTemplate restTemplate = new RestTemplate();
		if (authentication != null && authentication.getUsername() != null && authentication.getPassword() != null) {
			restTemplate.getInterceptors().add(new BasicAuthenticationInterceptor(authentication.getUsername(), authentication.getPassword()));
		}
		return restTemplate;
	}

	/**
	 * Page, size and sort ("property,DIRECTION") as query parameters; none for an unpaged request.
	 */
	protected MultiValueMap<String, String> getPageableParams(Pageable pageable) {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		// Pageable.unpaged() throws on getPageNumber, hence the isPaged check.
		if (pageable != null && pageable.isPaged()) {
			params.add("page", String.valueOf(pageable.getPageNumber()));
			params.add("size", String.valueOf(pageable.getPageSize()));
			// Example: PageRequest.of(1, 20, Sort.by("fileName")) gives page=1, size=20 and
			// sort=fileName,ASC.
			pageable.getSort().forEach(order -> params.add("sort", order.getProperty() + "," + order.getDirection()));
		}
		return params;
	}

	protected void logRestCall(URI uri, HttpMethod httpMethod, ResponseEntity<?> responseEntity) {
		LOG.debug(httpMethod + " " + uri + ": " + responseEntity.getStatusCodeValue());
	}

	protected void logRestCall(URI uri, HttpMethod httpMethod, ClientHttpResponse response) throws IOException {
		LOG.debug(httpMethod + " " + uri + ": " + response.getRawStatusCode());
	}

	protected JacarsRestCallException createJacarsRestCallException(URI uri, HttpMethod httpMethod, Exception cause) {
		// The cause keeps the original exception, whose message the test reads for the server's
		// error text.
		return new JacarsRestCallException("REST call " + httpMethod + " " + uri + " failed", cause);
	}
}
