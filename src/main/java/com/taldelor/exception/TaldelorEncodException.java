/*
 * Checked exception that carries only a message.
 */
package com.taldelor.exception;

public class TaldelorEncodException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaldelorEncodException(String message) {
		super(message);
	}
}
