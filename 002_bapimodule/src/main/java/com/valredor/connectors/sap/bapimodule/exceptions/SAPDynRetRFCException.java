package com.valredor.connectors.sap.bapimodule.exceptions;

/**
 * Raised when the RFC call to the SAP system fails; the message holds the statement sent.
 */
public class SAPDynRetRFCException extends Exception {
	public SAPDynRetRFCException() {
		super();
	}

	public SAPDynRetRFCException(String msg) {
		super(msg);
	}
}
