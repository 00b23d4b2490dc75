package de.ei.jacars.client.service;

/**
 * Credentials for HTTP basic authentication of a REST call.
 */
public class UsernamePasswordAuthentication {

	/**
	 * If either part is null, getRestTemplate sends no basic authentication at all.
	 */
	private final String username;
	private final String password;

	public UsernamePasswordAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
