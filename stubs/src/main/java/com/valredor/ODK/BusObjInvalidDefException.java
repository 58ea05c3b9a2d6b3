// Stand-in for the agent host (ODK): raised by the host for a rejected property, verb, attribute or definition.
package com.valredor.ODK;

public class BusObjInvalidDefException extends ODKException {
	public BusObjInvalidDefException(String msg) {
		super(msg);
	}
}
