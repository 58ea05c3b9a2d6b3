package com.valredor.connectors.sap.bapimodule.exceptions;

/**
 * Raised when the definition or the application info of a business object cannot be read.
 */
public class JDBCASIRetrieverException extends Exception {
	public JDBCASIRetrieverException() {
		super();
	}

	public JDBCASIRetrieverException(String msg) {
		super(msg);
	}
}
