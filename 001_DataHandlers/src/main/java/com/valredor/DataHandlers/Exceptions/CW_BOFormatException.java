package com.valredor.DataHandlers.Exceptions;

/**
 * Raised when a business object or its application text cannot be turned into data, or no business object is given.
 */
public class CW_BOFormatException extends Exception {
    public CW_BOFormatException() {
        super();
    }

    public CW_BOFormatException(String msg) {
        super(msg);
    }
}
