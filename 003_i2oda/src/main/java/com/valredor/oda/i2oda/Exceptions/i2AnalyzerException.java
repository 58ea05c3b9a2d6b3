package com.valredor.oda.i2oda.Exceptions;

/**
 * Raised when the metadata service cannot be reached or read, or a port or operation is unknown.
 * The message is never null, since callers call getMessage().toString().
 */
public class i2AnalyzerException extends Exception {
	public i2AnalyzerException() {
		this(null);
	}

	public i2AnalyzerException(String msg) {
		super(msg == null ? "i2 metadata service error" : msg);
	}
}
