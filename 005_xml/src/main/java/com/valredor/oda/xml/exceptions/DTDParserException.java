/*
 * Checked exception the DTD parsing code raises, with an optional message.
 */
package com.valredor.oda.xml.exceptions;

public class DTDParserException extends Exception {
	public DTDParserException() {
		super();
	}

	public DTDParserException(String msg) {
		super(msg);
	}
}
