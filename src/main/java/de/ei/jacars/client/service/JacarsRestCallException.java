/*
 * Checked exception for failed REST calls, carrying message and cause.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallException extends Exception{

	public JacarsRestCallException(String message, Throwable cause){
		super(message, cause);
	}
}
