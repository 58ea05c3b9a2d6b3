package com.valredor.oda.siebeloda.exceptions;

/**
 * Raised when the Siebel repository cannot be read.
 */
public class SiebelAppAnalyzerException extends Exception {
	public SiebelAppAnalyzerException() {
		super();
	}

	public SiebelAppAnalyzerException(String msg) {
		super(msg);
	}
}
