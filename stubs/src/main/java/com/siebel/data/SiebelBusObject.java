// Stand-in for the Siebel server's Java Data Bean interface: a business object and its components.
package com.siebel.data;

import java.util.Hashtable;
import java.util.Vector;

public class SiebelBusObject {
	private String name;
	private Hashtable comps;

	SiebelBusObject(String name, Hashtable comps) {
		this.name = name;
		this.comps = comps;
	}

	public SiebelBusComp getBusComp(String compName) throws SiebelException {
		Object[] comp = (Object[]) comps.get(compName);
		if (comp == null)
			throw new SiebelException("Business object " + name + " has no business component " + compName);
		return new SiebelBusComp(compName, (String[]) comp[0], (Vector) comp[1]);
	}

	public void release() {
	}
}
