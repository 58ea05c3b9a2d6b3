// Stand-in for the agent host (ODK): an attribute of a business object definition. Type 0 is a
// child definition (its name in typeName), any other type a String.
package com.valredor.ODK;

public class BusObjAttr {
	String name;
	int type;
	String typeName;
	String appText;
	String boVersion;
	String relationType;
	String cardinality = "1";
	boolean isKey;
	boolean isForeignKey;
	boolean isRequiredKey;
	int maxLength;
	String defaultValue;

	public BusObjAttr(String name, int type) {
		this(name, type, null);
	}

	public BusObjAttr(String name, int type, String typeName) {
		this.name = name;
		this.type = type;
		this.typeName = typeName;
	}

	public String getName() {
		return name;
	}

	public void setAppText(String appText) {
		this.appText = appText;
	}

	public void setBOVersion(String boVersion) {
		this.boVersion = boVersion;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public void setCardinality(String cardinality) {
		this.cardinality = cardinality;
	}

	public void setIsKey(boolean isKey) {
		this.isKey = isKey;
	}

	public void setIsForeignKey(boolean isForeignKey) {
		this.isForeignKey = isForeignKey;
	}

	public void setIsRequiredKey(boolean isRequiredKey) {
		this.isRequiredKey = isRequiredKey;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setDefault(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** One ATTR line of the definition format. */
	public String toString() {
		String flags = (isKey ? "K" : "") + (isForeignKey ? "F" : "") + (isRequiredKey ? "R" : "");
		return "ATTR\t" + name + "\t" + (type == 0 ? typeName : "String") + "\t" + cardinality.toLowerCase()
				+ "\t" + (flags.length() == 0 ? "-" : flags) + "\t" + (maxLength > 0 ? String.valueOf(maxLength) : "")
				+ "\t" + (defaultValue == null ? "" : defaultValue) + "\t" + (appText == null ? "" : appText);
	}
}
