/*
 * Checked exception the XML Schema parsing code raises, with an optional message.
 */
package com.valredor.oda.xml.exceptions;

public class SchemaParserException extends Exception {
	public SchemaParserException() {
		super();
	}

	public SchemaParserException(String msg) {
		super(msg);
	}
}
