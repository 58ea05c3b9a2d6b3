// Stand-in for the agent host (ODK): raised by the host for a rejected property, verb, attribute or definition.
package com.valredor.ODK;

public class BusObjInvalidAttrException extends ODKException {
	public BusObjInvalidAttrException(String msg) {
		super(msg);
	}
}
