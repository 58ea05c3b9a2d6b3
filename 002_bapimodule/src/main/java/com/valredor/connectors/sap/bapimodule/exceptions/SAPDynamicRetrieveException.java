package com.valredor.connectors.sap.bapimodule.exceptions;

/**
 * Raised when a business object cannot be retrieved: its mapping or its data is wrong.
 */
public class SAPDynamicRetrieveException extends Exception {
	public SAPDynamicRetrieveException() {
		super();
	}

	public SAPDynamicRetrieveException(String msg) {
		super(msg);
	}
}
