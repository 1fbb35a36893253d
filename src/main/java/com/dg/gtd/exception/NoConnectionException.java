/*
 * Checked BusinessException subtype that carries only a message, for a missing network connection.
 */
package com.dg.gtd.exception;

public class NoConnectionException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public NoConnectionException(String message) {
		super(message);
	}
}
