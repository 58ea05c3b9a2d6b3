package com.valredor.connectors.sap.bapimodule;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

/**
 * Reads what the dynamic retrieve needs of a business object's attribute descriptions.
 */
public class JDBCBusinessObject {

	public static boolean isKey(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.getAttrDesc(i).isKeyAttr();
	}

	public static boolean isForeignKey(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.getAttrDesc(i).isForeignKeyAttr();
	}

	/** True while the attribute's value is not set. */
	public static boolean isIgnore(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.isIgnore(i);
	}

	public static boolean isObjectType(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.getAttrDesc(i).isObjectType();
	}

	/** True for a child business object attribute of cardinality n. */
	public static boolean isContainerType(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return isObjectType(bo, i) && bo.getAttrDesc(i).isMultipleCard();
	}

	public static boolean isRequiredAttr(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.getAttrDesc(i).isRequiredAttr();
	}

	/** The name of the child business object's definition. */
	public static String getName(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return bo.getAttrDesc(i).getTypeName();
	}

	public static BusinessObjectInterface getObject(CxObjectContainerInterface container, int i) throws CxObjectNoSuchAttributeException {
		if (i < 0 || i >= container.getObjectCount())
			throw new CxObjectNoSuchAttributeException("No business object " + i + " in the container");
		return container.getBusinessObject(i);
	}
}
