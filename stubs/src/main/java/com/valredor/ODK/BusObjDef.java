// Stand-in for the agent host (ODK): a business object definition, written by toString() in the
// project's definition format (one BO line, its VERB lines, its ATTR lines).
package com.valredor.ODK;

import java.util.Vector;

public class BusObjDef {
	String name;
	String appInfo;
	Vector attributes = new Vector();
	Vector verbs = new Vector();

	public BusObjDef(String name) throws BusObjInvalidAttrException, BusObjInvalidDefException {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public void insertAttribute(BusObjAttr attr) {
		attributes.add(attr);
	}

	public void setAttributeList(Vector attrs) throws BusObjInvalidAttrException {
		attributes = new Vector(attrs);
	}

	public void setVerbList(Vector verbList) throws BusObjInvalidVerbException {
		verbs = verbList;
	}

	public int getAttrCount() {
		return attributes.size();
	}

	/** The attribute at the position, or null past the end. */
	public BusObjAttr getAttribute(int i) throws BusObjNoSuchAttrException {
		if (i < 0)
			throw new BusObjNoSuchAttrException(name + ": no attribute " + i);
		return i < attributes.size() ? (BusObjAttr) attributes.get(i) : null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("BO\t" + name + "\t" + (appInfo == null ? "" : appInfo) + "\n");
		for (int i = 0; i < verbs.size(); i++)
			sb.append(verbs.get(i)).append('\n');
		for (int i = 0; i < attributes.size(); i++)
			sb.append(attributes.get(i)).append('\n');
		return sb.toString();
	}
}
