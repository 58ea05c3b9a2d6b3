package com.valredor.oda.siebeloda.exceptions;

/**
 * Raised when the connection to the Siebel server cannot be opened or released.
 */
public class SiebelConnectionManagerException extends Exception {
	public SiebelConnectionManagerException() {
		super();
	}

	public SiebelConnectionManagerException(String msg) {
		super(msg);
	}
}
