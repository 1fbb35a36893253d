package com.dg.gtd.exception;

public class HttpResponseException extends Exception {

	public HttpResponseException() {
		super();
	}

	/**
	 * Creates a new instance with the given message.
	 * 
	 */
	public HttpResponseException(final String msg) {
		super(msg);
	}

	/**
	 * Creates a new instance with the given message.
	 * 
	 */
	public HttpResponseException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public HttpResponseException(final Throwable cause) {
		super(cause);
	}

}
