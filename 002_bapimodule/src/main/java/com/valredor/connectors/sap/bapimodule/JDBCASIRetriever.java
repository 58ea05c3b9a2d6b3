package com.valredor.connectors.sap.bapimodule;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.connectors.sap.bapimodule.exceptions.JDBCASIRetrieverException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the application info of a business object's attributes from its definition. The syntax is
 * tn=TABLE;cn=COLUMN[;op=OPERAND][;fk=ATTR]: the operand defaults to "=", and the foreign key
 * attribute is null when absent ("..NAME" is attribute NAME of the parent business object, NAME one
 * of the same business object). An attribute with an empty text is not mapped.
 */
public class JDBCASIRetriever {

	public JDBCAppSpecInfo retrieve(String boName) throws JDBCASIRetrieverException {
		Vector infos = new Vector();
		try {
			BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(boName);
			for (int i = 0; i < bo.getAttrCount(); i++)
				infos.add(parse(boName, bo.getAttrDesc(i).getAppText()));
		}
		catch (BusObjSpecNameNotFoundException e) {
			throw new JDBCASIRetrieverException(e.getMessage());
		}
		catch (CxObjectNoSuchAttributeException e) {
			throw new JDBCASIRetrieverException(e.getMessage());
		}
		return new JDBCAppSpecInfo(infos);
	}

	private JDBCAttributeInfo parse(String boName, String text) throws JDBCASIRetrieverException {
		Hashtable values = new Hashtable();
		String[] tokens = text.split(";");
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (token.length() == 0)
				continue;
			int eq = token.indexOf('=');
			String key = eq == -1 ? token : token.substring(0, eq).trim();
			if (eq == -1 || !(key.equals("tn") || key.equals("cn") || key.equals("op") || key.equals("fk")))
				throw new JDBCASIRetrieverException("Application info '" + text + "' of " + boName + ": unknown token '" + token + "'");
			values.put(key, token.substring(eq + 1).trim());
		}
		if (values.isEmpty())
			return new JDBCAttributeInfo(null, null, null, null);
		String operand = (String) values.get("op");
		return new JDBCAttributeInfo((String) values.get("tn"), (String) values.get("cn"), operand == null ? "=" : operand,
				(String) values.get("fk"));
	}
}
