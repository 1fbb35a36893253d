/*
 * Checked exception that carries only a message, for business-rule failures.
 */
package com.dg.gtd.exception;

public class BusinessException extends Exception {

	private static final long serialVersionUID = -5468487223178099354L;

	public BusinessException(String message) {
		super(message);
	}

}
