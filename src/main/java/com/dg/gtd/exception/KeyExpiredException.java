/*
 * Checked BusinessException subtype that carries only a message, for an expired key.
 */
package com.dg.gtd.exception;

public class KeyExpiredException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public KeyExpiredException(String message) {
		super(message);
	}
}
