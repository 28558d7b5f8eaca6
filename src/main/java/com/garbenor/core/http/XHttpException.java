package com.garbenor.core.http;

/**
 * The server answered a request with a failure; the message is the server's.
 */
public class XHttpException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public XHttpException(String message) {
		super(message);
	}
}
