package com.valredor.oda.siebeloda.exceptions;

/**
 * Raised when a definition file cannot be read or converted.
 */
public class SiebelBOConverterException extends Exception {
	public SiebelBOConverterException() {
		super();
	}

	public SiebelBOConverterException(String msg) {
		super(msg);
	}
}
