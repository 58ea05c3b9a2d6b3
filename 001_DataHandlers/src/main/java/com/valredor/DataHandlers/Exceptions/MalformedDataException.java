package com.valredor.DataHandlers.Exceptions;

/**
 * Raised when the data cannot be mapped to a business object, e.g. its name cannot be determined.
 */
public class MalformedDataException extends Exception {
    public MalformedDataException() {
        super();
    }

    public MalformedDataException(String msg) {
        super(msg);
    }
}
