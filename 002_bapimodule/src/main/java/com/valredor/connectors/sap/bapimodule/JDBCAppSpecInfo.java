/*
 * Holds one JDBCAttributeInfo per business object attribute, in the order JDBCASIRetriever parsed
 * them, so index i answers for attribute i. An index outside that range throws
 * CxObjectNoSuchAttributeException.
 */
package com.valredor.connectors.sap.bapimodule;

import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.Vector;

/**
 * The application info of a business object's attributes, by attribute position.
 */
public class JDBCAppSpecInfo {
	private Vector attributeInfos;

	JDBCAppSpecInfo(Vector attributeInfos) {
		this.attributeInfos = attributeInfos;
	}

	public JDBCAttributeInfo getAttributeInfo(int attrIndex) throws CxObjectNoSuchAttributeException {
		if (attrIndex < 0 || attrIndex >= attributeInfos.size())
			throw new CxObjectNoSuchAttributeException("No attribute " + attrIndex);
		return (JDBCAttributeInfo) attributeInfos.get(attrIndex);
	}
}
