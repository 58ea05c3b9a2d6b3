// Stand-in for the agent host (ODK): a verb of a business object definition.
package com.valredor.ODK;

public class BusObjVerb {
	String name;
	String appText;

	public BusObjVerb(String name, String appText) throws BusObjInvalidVerbException {
		this.name = name;
		this.appText = appText;
	}

	public String toString() {
		return "VERB\t" + name + "\t" + (appText == null ? "" : appText);
	}
}
