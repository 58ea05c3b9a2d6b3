package com.valredor.DataHandlers.Exceptions;

/**
 * Raised when a data handler leaves out a feature of the base class.
 */
public class NotImplementedException extends Exception {
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String msg) {
        super(msg);
    }
}
