package com.valredor.oda.i2oda.Exceptions;

/**
 * Raised when definitions or schema files cannot be built, including wrapped analyzer and I/O
 * errors. The message is never null, since callers call getMessage().toString().
 */
public class i2BODefBuilderException extends Exception {
	public i2BODefBuilderException() {
		this(null);
	}

	public i2BODefBuilderException(String msg) {
		super(msg == null ? "i2 definition builder error" : msg);
	}
}
