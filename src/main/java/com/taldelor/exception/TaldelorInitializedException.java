/*
 * Unchecked exception that carries only a message.
 */
package com.taldelor.exception;

public class TaldelorInitializedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaldelorInitializedException(String message) {
		super(message);
	}
}
