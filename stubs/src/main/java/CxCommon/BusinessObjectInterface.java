// Stand-in for the connector framework: a business object as handlers see it. Attributes are
// addressed by position or name; the last one of every business object is ObjectEventId.
package CxCommon;

import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.Locale;

public interface BusinessObjectInterface {
	String getName();

	String getVerb();

	void setVerb(String verb) throws BusObjInvalidVerbException;

	/** The definition's application text, "" when none. */
	String getAppText();

	int getAttrCount();

	CxObjectAttr getAttrDesc(int i) throws CxObjectNoSuchAttributeException;

	CxObjectAttr getAttrDesc(String name) throws CxObjectNoSuchAttributeException;

	String getAttrName(int i) throws CxObjectNoSuchAttributeException;

	/** A String, a business object, or a CxObjectContainerInterface for cardinality n; null when unset. */
	Object getAttrValue(int i) throws CxObjectNoSuchAttributeException;

	Object getAttrValue(String name) throws CxObjectNoSuchAttributeException;

	/** For a child attribute of cardinality n the business object is added to its container. */
	void setAttrValue(int i, Object value) throws CxObjectInvalidAttrException, CxObjectNoSuchAttributeException;

	void setAttrValue(String name, Object value) throws CxObjectInvalidAttrException, CxObjectNoSuchAttributeException;

	String getDefaultAttrValue(int i) throws CxObjectNoSuchAttributeException;

	boolean isBlank(int i) throws CxObjectNoSuchAttributeException;

	boolean isIgnore(int i) throws CxObjectNoSuchAttributeException;

	BusinessObjectInterface getParentBusinessObject();

	void setLocale(Locale locale);

	String dump();

	Object clone();
}
