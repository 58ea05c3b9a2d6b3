// Stand-in for the connector framework: a business object definition (a BO line of the definition
// format with its attributes). ObjectEventId is always its last attribute.
package CxCommon;

import java.util.Vector;

public class BusObjSpec {
	static final String OBJECT_EVENT_ID = "ObjectEventId";

	String name;
	String appText;
	Vector attrs = new Vector();

	public BusObjSpec(String name, String appText) {
		this.name = name;
		this.appText = appText;
		attrs.add(new CxObjectAttr(OBJECT_EVENT_ID, "String", "1", "", "", ""));
	}

	public String getName() {
		return name;
	}

	/** Adds the attribute before ObjectEventId; a listed ObjectEventId is the one already there. */
	public void addAttribute(CxObjectAttr attr) {
		if (!attr.name.equals(OBJECT_EVENT_ID))
			attrs.insertElementAt(attr, attrs.size() - 1);
	}
}
