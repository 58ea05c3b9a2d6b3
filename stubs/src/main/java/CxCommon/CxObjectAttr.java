// Stand-in for the connector framework: an attribute of a business object definition (an ATTR line
// of the definition format). Its type is "String" or the name of a child definition.
package CxCommon;

public class CxObjectAttr {
	String name;
	String typeName;
	String cardinality;
	boolean key;
	boolean foreignKey;
	boolean required;
	String defaultValue;
	String appText;

	/** flags holds K (key), F (foreign key) and R (required); an empty default means none. */
	public CxObjectAttr(String name, String typeName, String cardinality, String flags, String defaultValue, String appText) {
		this.name = name;
		this.typeName = typeName;
		this.cardinality = cardinality.length() == 0 ? "1" : cardinality;
		key = flags.indexOf('K') != -1;
		foreignKey = flags.indexOf('F') != -1;
		required = flags.indexOf('R') != -1;
		this.defaultValue = defaultValue.length() == 0 ? null : defaultValue;
		this.appText = appText;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getAppText() {
		return appText;
	}

	public String getCardinality() {
		return cardinality;
	}

	public boolean isObjectType() {
		return !typeName.equals("String");
	}

	public boolean isMultipleCard() {
		return cardinality.equalsIgnoreCase("n");
	}

	public boolean isKeyAttr() {
		return key;
	}

	public boolean isForeignKeyAttr() {
		return foreignKey;
	}

	public boolean isRequiredAttr() {
		return required;
	}
}
