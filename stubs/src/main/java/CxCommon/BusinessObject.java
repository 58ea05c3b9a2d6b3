// Stand-in for the connector framework: a business object made from a definition (BusObjSpec). All
// values start unset (null). A text attribute holds a String, a single child attribute a business
// object, and a child attribute of cardinality n a container that is made when its first business
// object is set. A child set into an attribute gets the owner as its parent.
package CxCommon;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.Locale;
import java.util.Vector;

public class BusinessObject implements BusinessObjectInterface {
	BusObjSpec spec;
	Object[] values;
	String verb;
	BusinessObject parent;
	Locale locale;

	public BusinessObject(BusObjSpec spec) {
		this.spec = spec;
		values = new Object[spec.attrs.size()];
	}

	public String getName() {
		return spec.name;
	}

	public String getVerb() {
		return verb;
	}

	/**
	 * This stub stores any verb, including an empty one or one the definition never lists, and
	 * never throws BusObjInvalidVerbException. The framework's business object instead checks the
	 * verb against the verbs its definition supports and throws that exception for any other.
	 */
	public void setVerb(String verb) throws BusObjInvalidVerbException {
		this.verb = verb;
	}

	public String getAppText() {
		return spec.appText;
	}

	public int getAttrCount() {
		return values.length;
	}

	public CxObjectAttr getAttrDesc(int i) throws CxObjectNoSuchAttributeException {
		if (i < 0 || i >= values.length)
			throw new CxObjectNoSuchAttributeException(spec.name + " has no attribute " + i);
		return (CxObjectAttr) spec.attrs.get(i);
	}

	public CxObjectAttr getAttrDesc(String name) throws CxObjectNoSuchAttributeException {
		return getAttrDesc(indexOf(name));
	}

	private int indexOf(String name) throws CxObjectNoSuchAttributeException {
		for (int i = 0; i < values.length; i++) {
			if (((CxObjectAttr) spec.attrs.get(i)).name.equals(name))
				return i;
		}
		throw new CxObjectNoSuchAttributeException(spec.name + " has no attribute " + name);
	}

	public String getAttrName(int i) throws CxObjectNoSuchAttributeException {
		return getAttrDesc(i).name;
	}

	public Object getAttrValue(int i) throws CxObjectNoSuchAttributeException {
		getAttrDesc(i);
		return values[i];
	}

	public Object getAttrValue(String name) throws CxObjectNoSuchAttributeException {
		return values[indexOf(name)];
	}

	public void setAttrValue(int i, Object value) throws CxObjectInvalidAttrException, CxObjectNoSuchAttributeException {
		CxObjectAttr attr = getAttrDesc(i);
		if (value == null) {
			values[i] = null;
		}
		else if (!attr.isObjectType()) {
			if (value instanceof BusinessObjectInterface || value instanceof CxObjectContainerInterface)
				throw new CxObjectInvalidAttrException(spec.name + "." + attr.name + " takes text, not a business object");
			values[i] = value.toString();
		}
		else if (!(value instanceof BusinessObject) || !((BusinessObject) value).getName().equals(attr.typeName)) {
			throw new CxObjectInvalidAttrException(spec.name + "." + attr.name + " takes a business object " + attr.typeName);
		}
		else if (attr.isMultipleCard()) {
			if (values[i] == null)
				values[i] = new Container(this);
			((Container) values[i]).insertBusinessObject((BusinessObject) value);
		}
		else {
			((BusinessObject) value).parent = this;
			values[i] = value;
		}
	}

	public void setAttrValue(String name, Object value) throws CxObjectInvalidAttrException, CxObjectNoSuchAttributeException {
		setAttrValue(indexOf(name), value);
	}

	public String getDefaultAttrValue(int i) throws CxObjectNoSuchAttributeException {
		return getAttrDesc(i).defaultValue;
	}

	public boolean isBlank(int i) throws CxObjectNoSuchAttributeException {
		return JavaConnectorUtil.getBlankValue().equals(getAttrValue(i));
	}

	public boolean isIgnore(int i) throws CxObjectNoSuchAttributeException {
		return getAttrValue(i) == null;
	}

	public BusinessObjectInterface getParentBusinessObject() {
		return parent;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** One line per attribute, child business objects indented below theirs. */
	public String dump() {
		StringBuffer sb = new StringBuffer();
		dump(sb, "");
		return sb.toString();
	}

	private void dump(StringBuffer sb, String indent) {
		sb.append(indent).append(spec.name).append(verb == null ? "" : " (" + verb + ")")
				.append(locale == null ? "" : " [" + locale + "]").append('\n');
		for (int i = 0; i < values.length; i++) {
			String name = indent + "  " + ((CxObjectAttr) spec.attrs.get(i)).name;
			if (values[i] instanceof BusinessObject) {
				sb.append(name).append(":\n");
				((BusinessObject) values[i]).dump(sb, indent + "    ");
			}
			else if (values[i] instanceof Container) {
				Vector objects = ((Container) values[i]).objects;
				for (int j = 0; j < objects.size(); j++) {
					sb.append(name).append('[').append(j).append("]:\n");
					((BusinessObject) objects.get(j)).dump(sb, indent + "    ");
				}
			}
			else {
				sb.append(name).append(values[i] == null ? " (not set)" : " = " + values[i]).append('\n');
			}
		}
	}

	/** A deep copy without a parent. */
	public Object clone() {
		BusinessObject copy = new BusinessObject(spec);
		copy.verb = verb;
		copy.locale = locale;
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof BusinessObject) {
				BusinessObject child = (BusinessObject) ((BusinessObject) values[i]).clone();
				child.parent = copy;
				copy.values[i] = child;
			}
			else if (values[i] instanceof Container) {
				Container container = new Container(copy);
				Vector objects = ((Container) values[i]).objects;
				for (int j = 0; j < objects.size(); j++)
					container.insertBusinessObject((BusinessObject) ((BusinessObject) objects.get(j)).clone());
				copy.values[i] = container;
			}
			else {
				copy.values[i] = values[i];
			}
		}
		return copy;
	}

	static class Container implements CxObjectContainerInterface {
		BusinessObject owner;
		Vector objects = new Vector();

		Container(BusinessObject owner) {
			this.owner = owner;
		}

		public int getObjectCount() {
			return objects.size();
		}

		public BusinessObjectInterface getBusinessObject(int i) {
			return (BusinessObjectInterface) objects.get(i);
		}

		public void insertBusinessObject(BusinessObjectInterface bo) {
			((BusinessObject) bo).parent = owner;
			objects.add(bo);
		}
	}
}
