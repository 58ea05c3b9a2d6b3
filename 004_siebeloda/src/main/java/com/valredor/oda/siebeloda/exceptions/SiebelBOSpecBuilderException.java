package com.valredor.oda.siebeloda.exceptions;

/**
 * Raised when definitions cannot be built from the Siebel repository.
 */
public class SiebelBOSpecBuilderException extends Exception {
	public SiebelBOSpecBuilderException() {
		super();
	}

	public SiebelBOSpecBuilderException(String msg) {
		super(msg);
	}
}
