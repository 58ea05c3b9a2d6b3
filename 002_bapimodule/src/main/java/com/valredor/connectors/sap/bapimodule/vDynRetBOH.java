/*
 * Answers Retrieve requests for a business object by reading SAP tables through the RFC_READ_TABLE
 * function over JCo. Each query covers one table named in the object's application-specific info
 * (ASI), and the fixed-width rows it returns are cut into attribute values. doVerbForVision builds
 * one function instance whose import list and OPTIONS, FIELDS and DATA tables live in fields
 * shared by every helper. doRetrieve then fills the top-level object, and doRecursiveRetrieve and
 * doContainerRetrieve walk child object attributes, passing the parent along so foreign-key
 * conditions can read its values. Because every query reuses the same tables, each runs as
 * clearAllTables, buildSQLForTable, setTableName, callRFC and then assignment, and its rows are
 * used up before the next query or recursion. Results are 1 for success and -1 for failure, while
 * -2 also flags the connector to stop.
 */
package com.valredor.connectors.sap.bapimodule;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;
import CxCommon.ReturnStatusDescriptor;

import com.valredor.connectors.sap.bapimodule.exceptions.JDBCASIRetrieverException;
import com.valredor.connectors.sap.bapimodule.exceptions.SAPDynRetRFCException;
import com.valredor.connectors.sap.bapimodule.exceptions.SAPDynamicRetrieveException;
import com.valredor.connectors.sap.visionframework.SapConnectorUtil;
import com.valredor.connectors.sap.visionframework.VisionBOHandlerInterface;
import com.valredor.connectors.sap.visionframework.VisionConnectorAgent;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.util.Vector;

/**
 * Class vDynRetBOH, as its name indicate, is responsible for the runtime level of dynamic retrieve services of the connector
 */
public class vDynRetBOH implements VisionBOHandlerInterface {

	public static final String copyrights =
		 "Licensed Material - Property of IBM" +
		 " IBM(R) WebSphere(R) Business Integration Adapters, 5724-D17." +
		 " (C) Copyright IBM Corp. 1997, 2003 - All Rights Reserved." +
		 " US Government Users Restricted Rights - Use, duplication or disclosure restricted" +
		 " by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Used only by callRFC, to borrow and release pooled JCo clients and to switch ABAP debugging
	 * around each execute.
	 */
	private VisionConnectorAgent vc = new VisionConnectorAgent();

	// The following hold the RFC function and its parameter tables
	private String whereStringLog = new String();
	/**
	 * fieldsLog and whereStringLog copy, as plain text, the rows appended to FIELDS and OPTIONS so
	 * printSqlStatement can show the current query; clearAllTables resets both together with the
	 * tables.
	 */
	private String fieldsLog = new String();
	/**
	 * These stay null until doVerbForVision builds a fresh function from the RFC_READ_TABLE
	 * template, so every helper that touches them must run inside that call, and all queries of
	 * one request share the same instance.
	 */
	private JCO.Function retrieveFunction = null;
	private JCO.ParameterList retrieveImport = null;
	private JCO.Table retrieveTableOptions = null;
	private JCO.Table retrieveTableFields = null;
	private JCO.Table retrieveTableData = null;

	/** 
	 * This method is the implementation of doVerbForVision required by the VisionBOHandlerInterface
	 * It dispatches the Execute call to the correct verb.
	 * 'Retrieve' is the only allowed verb for this object.
	 * @param BusinessObjectInterface the business object
	 * @param ReturnStatusDescriptor status to return
	 * @return int specifies the success/failure of this function 
	 */
	public int doVerbForVision(
		BusinessObjectInterface boi,
		ReturnStatusDescriptor status) 
	{
		// Stays 0 unless the Retrieve branch is entered, so an unsupported non-empty verb ends
		// with 0 at the final else.
		int returnStatus = 0;
		SapConnectorUtil.traceMessage(5, 29055, 1,"vDynRetBOH","doVerbForVision",null,null);
		SapConnectorUtil.traceMessage(1, 29084, 2, boi.getName(), boi.getVerb(),null,null);
		SapConnectorUtil.traceMessage(3,23031,2, boi.getName(),boi.getVerb(), null,null);
		
		// Now kick off the actual processing...
		try{
			// The template is looked up on every request before the verb is checked, so a missing
			// RFC_READ_TABLE fails any request, even one with an invalid verb.
			IFunctionTemplate function = VisionConnectorAgent.getJCORepository().getFunctionTemplate("RFC_READ_TABLE");
			if(function==null) {
				String msgtxt = SapConnectorUtil.generateMessage(20064,6,"RFC_READ_TABLE", null, null, null);
				SapConnectorUtil.logMessage(msgtxt);
				status.setErrorString(msgtxt);
				// Without the function no retrieve can work, so the connector is flagged to stop
				// and -2 is returned instead of the plain failure -1.
				SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
				return -2;
			}
			else {
				// A new JCO.Function per request means the parameter tables start empty; the
				// references taken below are what every helper writes to and reads from.
				retrieveFunction = new JCO.Function(function);
				retrieveImport = retrieveFunction.getImportParameterList();
				retrieveTableOptions = retrieveFunction.getTableParameterList().getTable("OPTIONS");
				retrieveTableFields = retrieveFunction.getTableParameterList().getTable("FIELDS");
				retrieveTableData = retrieveFunction.getTableParameterList().getTable("DATA");
			}
		}
		catch (JCO.Exception jcoex) {
			// FU_NOT_FOUND gets the same message as a null template, any other JCo key is reported
			// with its key and text, and all three catch paths stop the connector.
			if (jcoex.getKey().equalsIgnoreCase("FU_NOT_FOUND")) {
				String msgtxt = SapConnectorUtil.generateMessage(20064,6,"RFC_READ_TABLE", null, null, null);
				SapConnectorUtil.logMessage(msgtxt);
				status.setErrorString(msgtxt);
				SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
				return -2;
			}
			else {
				String msgtxt = SapConnectorUtil.generateMessage(23041,6, jcoex.getKey(),jcoex.getMessage(),null, null);
				SapConnectorUtil.logMessage(msgtxt);
				status.setErrorString(msgtxt);
				SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
				return -2;
			}
		}
		catch (Exception e) {
			// catches any errors during function level creation
			String msgtxt = SapConnectorUtil.generateMessage(23041,6, e.getMessage(),e.toString(),null,null);
			SapConnectorUtil.logMessage(msgtxt);
			status.setErrorString(msgtxt);
			SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
			return -2;
		}
			
		String myVerb = null;
		myVerb = boi.getVerb();
		// A null or empty verb is rejected with -1 after the object is dumped to the trace;
		// nothing is queried.
		if (myVerb==null || myVerb.equals("")) {
			SapConnectorUtil.logMessage(29061,6,boi.getName(),null,null,null);
			SapConnectorUtil.traceWrite(5, boi.dump());
			return -1;
		}
		else {
			if (myVerb.equals("Retrieve")) {
				try {
					// Any of the three attribute or spec errors raised while pruning ends the
					// request with -1 before any RFC call.
					prune(boi);
				}
				catch (CxObjectInvalidAttrException ioa) {
					SapConnectorUtil.logMessage(29001,6,boi.getName(),null,null,null);
					return -1;
				}
				catch (CxObjectNoSuchAttributeException nsa) {
					SapConnectorUtil.logMessage(29001,6,boi.getName(),null,null,null);
					return -1;
				}
				catch (BusObjSpecNameNotFoundException e) {
					SapConnectorUtil.logMessage(29004,6,boi.getName(),null,null,null);
					return -1;
				}
				try {
					returnStatus = 1;
					// doRetrieve returns 1 only after the whole object tree is filled; -1 (no
					// table mapped in the ASI) and -7 (some table of the top-level object returned
					// no rows) both land here as no data retrieved.
					if (doRetrieve(boi,null) != 1) {
						String msgtxt = SapConnectorUtil.logMessage(29003,6,boi.getName(),null,null,null);
						status.setErrorString(msgtxt);
						return -1; // no data retrieved
					}
				}
				catch (SAPDynamicRetrieveException dynre) {
					SapConnectorUtil.logMessage(29003,6,boi.getName(),null,null,null);
					SapConnectorUtil.traceWrite(5, boi.dump());
					status.setErrorString(dynre.toString());
					return -1;
				}
				catch (SAPDynRetRFCException rfce) {
					status.setErrorString(rfce.toString());
					return -1;
				}
				catch (Exception ge) {
					SapConnectorUtil.logMessage(29076,8,ge.toString(),null,null,null);
					status.setErrorString(ge.toString());
					return -1;
				}
				catch (java.lang.OutOfMemoryError ome) {
					SapConnectorUtil.logMessage(23060,6,"vDynRetBOH.doVerbFor()",ome.toString(),null,null);
					SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
					return -2;
				}
				catch (java.lang.StackOverflowError soe) {
					SapConnectorUtil.logMessage(23060,6,"vDynRetBOH.doVerbFor()",soe.toString(),null,null);
					SapConnectorUtil.setKillConnector(true,"vDynRetBOH-doVerbForVision");
					return -2;
				}
				catch (Throwable tr) {
					SapConnectorUtil.logMessage(29076,6,tr.toString(),null,null,null);
					status.setErrorString(tr.toString());
					return -1;
				}
				SapConnectorUtil.traceMessage(1, 29085, 2, boi.getName(), boi.getVerb(),null,null);
				// Rows from the last query are dropped so the shared tables hold no data after a
				// successful request; the early returns above skip this step.
				clearAllTables();
				SapConnectorUtil.traceMessage(5, 29056, 1,"vDynRetBOH","doVerbForVision",null,null);
				return 1;
			}
			else {
				SapConnectorUtil.logMessage(29005,6,myVerb,boi.getName(),null,null);
				// returnStatus is still 0 here, so an unknown verb is logged but reported as 0
				// rather than -1.
				return returnStatus;
			}
		}	

	}


	/** 
	 * Builds a copy of the business object holding only its non-object attributes.
	 * @param BusinessObjectInterface 
	 * @throws CxObjectNoSuchAttributeException
	 * @throws CxObjectInvalidAttrException
	 * @throws BusObjSpecNameNotFoundException
	 */
	public void prune(BusinessObjectInterface boi)
		throws
			CxObjectNoSuchAttributeException,
			CxObjectInvalidAttrException,
			BusObjSpecNameNotFoundException{
		// generate a new bo
		BusinessObjectInterface myBo = JavaConnectorUtil.createBusinessObject(boi.getName());
		// The verb is copied onto the new object; if the new object's spec rejects it, the error
		// is only logged and copying goes on.
		String verb = boi.getVerb();
		try {
			myBo.setVerb(verb);
		}
		catch (BusObjInvalidVerbException iv) {
			SapConnectorUtil.logMessage(29005,6,verb,boi.getName(),null,null);
		}
		// Indices run up to getAttrCount()-2, so the last attribute is never copied, as in every
		// other attribute loop of this class; object-typed attributes are skipped so only plain
		// values are carried over.
		for (int i=0;i<boi.getAttrCount()-1;i++) {
			if (!isObjectType(boi,i)) {	//set only valid top level attrs for this bo
				myBo.setAttrValue(i,boi.getAttrValue(i));
			}
		}
		boi = myBo;
	}

	/* 
	 * This method performs singleton and container retrieves
	 * @param BusinessObjectInterface to be retrieved
	 * @param BusinessObjectInterface parent business object, null at the top level
	 * @return int returnStatus specifying success or failure
	 * @throws SAPDynamicRetrieveException
	 * @throws SAPDynRetRFCException
	 */
	private int doRetrieve(
		BusinessObjectInterface boi,
		BusinessObjectInterface parentBO)
		throws
			SAPDynamicRetrieveException,
			SAPDynRetRFCException {
		SapConnectorUtil.traceMessage(3, 29006, 2, null,null,null,null);
		// Filled by countTables with the distinct table names, in the order their first attribute
		// appears.
		Vector tables = new Vector();

		boolean firstTime = false;
		
		// check for keys
		if (hasActivePrimaryOrForeignKeys(boi) == -1) {
			// hasActivePrimaryOrForeignKeys returns -1 only when an attribute cannot be read; its
			// 0 (a key holds a value) and 1 (no key value) both let the retrieve go on.
			SapConnectorUtil.logMessage(29008,6,boi.getName(),null,null,null);
			throw(new SAPDynamicRetrieveException());
		}
		try {
			countTables(boi,tables);
			// tables is never null here; an empty list means no attribute of this object has ASI
			// text, which is reported as -1 rather than as an exception.
			if (tables==null || tables.size()==0) {
				SapConnectorUtil.logMessage(29079,6,boi.getName(),null,null,null);
				return -1; //no attributes mapped in ASI
			}
			// One RFC_READ_TABLE call per mapped table, e.g. attributes mapped to tables A, B, A
			// give [A, B] and two calls, each filling only its own table's attributes from row 0.
			for (int i = 0;i < tables.size();i++) {
				// Clearing first is needed because FIELDS and OPTIONS rows are appended, so rows
				// from the previous table or from a caller's query would otherwise join this one.
				clearAllTables();
				buildSQLForTable(boi,parentBO,tables.get(i).toString(), firstTime);
				setTableName(tables.get(i).toString());
				// call rfc function
				callRFC(boi);
				try {
					// No rows for any one table aborts the whole object with -7 before its later
					// tables or its children are read; callers treat -7 as not found.
					if (retrieveTableData.getNumRows() == 0) {
						SapConnectorUtil.logMessage(29083, 6,boi.getName(),null,null,null);
						return -7;		
					}
				}
				catch (Exception e) {
					SapConnectorUtil.logMessage(29086, 6, boi.getName(), e.toString(),null,null);
					throw (new SAPDynamicRetrieveException(e.toString()));
				}
				// assign the first result row to the attributes
				assignSqlResultsToAttributes(boi, 0);

				clearAllTables();
			}
		}
		catch (SAPDynRetRFCException rfce) {
			// thrown when the RFC interface to SAP returns an error to the adapter
			throw (new SAPDynRetRFCException(rfce.toString()));
		}
		catch (SAPDynamicRetrieveException dynre){
			// A retrieve error from a helper is logged again with 29063 and rethrown with its
			// text, while RFC errors above pass through unlogged here since callRFC has logged
			// them.
			SapConnectorUtil.logMessage(29063,6,dynre.toString(),null,null,null);
			throw(new SAPDynamicRetrieveException(dynre.toString()));
		}
		catch (Exception e) {
			SapConnectorUtil.logMessage(29076,6,e.toString(),null,null,null);
			throw(new SAPDynamicRetrieveException(e.toString()));
		}

		try {
			// Children are resolved only after every table of this object is read, so their
			// foreign-key conditions can use any attribute of this object as parent; the returned
			// 0 is ignored.
			doRecursiveRetrieve(boi);
		}
		catch (SAPDynamicRetrieveException dyna_re) {
			SapConnectorUtil.generateMessage(29012,6, null,null,null,null);
			throw(new SAPDynamicRetrieveException());
		}
		SapConnectorUtil.traceMessage(3, 29015, 2, null,null,null,null);
		return 1;
	}

	/** 
	 * This method is the recursive portion of doRetrieve()
	 * @param BusinessObjectInterface boi
	 * @return int returnStatus specifying success or failure
	 * @throws SAPDynamicRetrieveException
	 * @throws SAPDynRetRFCException
	 */
	private int doRecursiveRetrieve(BusinessObjectInterface boi)
		throws
			SAPDynamicRetrieveException,
			SAPDynRetRFCException {
		SapConnectorUtil.traceMessage(3, 29016, 2, boi.getName(), null,null, null);
		// Only object-typed attributes are acted on; plain attributes were filled by doRetrieve or
		// doContainerRetrieve before this call.
		for (int i = 0;i < boi.getAttrCount()-1;i++) {
			try{
				if (JDBCBusinessObject.isObjectType(boi,i)) {
					try{
						// only process child objects if NULL
						if (boi.getAttrValue(i)!=null) {
							// A child object already present in the request is not overwritten; it
							// aborts the retrieve instead, so requests must carry child attributes
							// empty.
							SapConnectorUtil.logMessage(29010,6, boi.getName(),null,null,null);
							throw(new SAPDynamicRetrieveException());
						}
					}
					catch (CxObjectNoSuchAttributeException e) {
						SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
						throw(new SAPDynamicRetrieveException());
					}
					// Containers go to doContainerRetrieve, which runs its own queries and
					// recurses for each element; singletons are handled inline below.
					if (JDBCBusinessObject.isContainerType(boi,i) == true) {
						// recurse
						try{
							doContainerRetrieve(boi,i);
						}
						catch (SAPDynamicRetrieveException e) {
							SapConnectorUtil.logMessage(29011,6,null,null,null,null);
							throw(new SAPDynamicRetrieveException());
						}
					} else { // singleton
						// Starts at -1 until doRetrieve replaces it; only -7 is treated specially
						// below.
						int retStat = -1;
						BusinessObjectInterface subBo = null;
						try {
							subBo =
								JavaConnectorUtil.createBusinessObject(
									JDBCBusinessObject.getName(boi, i));
						} catch (BusObjSpecNameNotFoundException bosnfe) {
							SapConnectorUtil.logMessage(
								29004,
								6,
								null,
								null,
								null,
								null);
								
							throw (
			
							new SAPDynamicRetrieveException());
						}
						try{
							// boi is passed as parent so buildSQLForTable can resolve '..' foreign
							// keys of subBo from it; this nested call reuses the shared function
							// tables, which works because doRetrieve consumed its own rows before
							// recursing.
							retStat = doRetrieve(subBo, boi);
						}
						catch (SAPDynamicRetrieveException dynre) {
							SapConnectorUtil.logMessage(29024,6,null,null,null,null);
							throw(new SAPDynamicRetrieveException());
						}	
						catch (SAPDynRetRFCException dynrfce) {
							throw (new SAPDynRetRFCException(dynrfce.toString()));
						}
						// -7 means some table of the child returned no rows: a required child
						// attribute fails the whole request, an optional one is left unset.
						if (retStat == -7) {
							if (JDBCBusinessObject.isRequiredAttr(boi, i)) {
								SapConnectorUtil.logMessage(
									29025,
									6,
									Integer.toString(i),
									boi.getName(),
									null,
									null);
								throw (new SAPDynamicRetrieveException());
							}
							subBo = null;
						}
						// Any other status attaches subBo, including -1 when the child has no
						// mapped table, in which case it is attached without queried values.
						if (subBo != null)
						{	
							try {
								boi.setAttrValue(i, subBo);
							}
							catch (CxObjectInvalidAttrException ioae) {
								SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
								throw(new SAPDynamicRetrieveException());
							}
							catch (CxObjectNoSuchAttributeException nsae) {
								SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
								throw(new SAPDynamicRetrieveException());
							}

						}

					}
				}

			}
			catch (CxObjectNoSuchAttributeException e) {
				// A descriptor lookup failure for attribute i is logged with 29001 and rethrown as
				// SAPDynamicRetrieveException.
				SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
				throw(new SAPDynamicRetrieveException());
			}
		} 
		SapConnectorUtil.traceMessage(3, 29019, 2, null,null,null,null);
		// Always 0 when no exception is thrown; both callers ignore the value.
		return 0;
	}

		/* This method performs the retrieval of a container.
		 * It relies on the util class JDBCASIRetriever to match the values between the
		 * attributes specified within the ASI and the attributes of an application specific business object.
		 * 
		 * @param BusinessObjectInterface bo owning the container attribute
		 * @param int index of the container attribute in bo
		 * @return int returnStatus specifying success or failure
		 * @throws SAPDynamicRetrieveException
		 * @throws SAPDynRetRFCException
		*/
	private int doContainerRetrieve(
		BusinessObjectInterface bo,
		int index)
		throws
			SAPDynamicRetrieveException,
			SAPDynRetRFCException {
		SapConnectorUtil.traceMessage(3, 29020, 2, bo.getName(),null,null,null);

		// This first subBo serves only to supply the table list and build the first query; it is
		// never added to the container.
		BusinessObjectInterface subBo = null;
		Vector tables = new Vector();
		boolean firstTime = false;
		try {
			subBo =
				JavaConnectorUtil.createBusinessObject(
					JDBCBusinessObject.getName(bo, index));
		}
		catch (BusObjSpecNameNotFoundException bosnfe) {
			SapConnectorUtil.logMessage(29004,6,bo.getName(),null,null,null);
			throw (new SAPDynamicRetrieveException());
		}
		catch (CxObjectNoSuchAttributeException e) {
			SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
			throw (new SAPDynamicRetrieveException());
		}
			
		// A null result from createBusinessObject is reported with the index and aborts, like a
		// thrown error.
		if (subBo == null) {
			SapConnectorUtil.logMessage(29082,6, Integer.toString(index), bo.getName(), null,null);
			throw (new SAPDynamicRetrieveException());
		}

		try {
			// The first query is built from the empty template, so its conditions can only come
			// from key defaults, empty literals or foreign keys; values from the parent bo are
			// those whose foreign key starts with '..'.
			clearAllTables();
			countTables(subBo,tables);
			// An empty table list makes tables.get(0) throw, which the catch below turns into
			// SAPDynamicRetrieveException.
			buildSQLForTable(subBo,bo,tables.get(0).toString(),firstTime);
			setTableName(tables.get(0).toString());
			// call rfc function
			callRFC(bo);
		} 
		catch (Exception e) {
			SapConnectorUtil.logMessage(29084,6,e.toString(),null,null,null);
			throw (new SAPDynamicRetrieveException());
		}
		// add one container element per returned row
		BusinessObjectInterface containerNodeBO = null;
		// Zero rows leave the container attribute unset and are not an error, unlike the -7 of a
		// singleton; all rows become elements here before any later query reuses the DATA table.
		if (retrieveTableData.getNumRows() > 0) {
			try {
				for (int i=0;i < retrieveTableData.getNumRows();i++) {
					try {
						// A fresh object per row, so each row becomes its own element; row i of
						// DATA is selected inside assignSqlResultsToAttributes.
						subBo =
							JavaConnectorUtil.createBusinessObject(
								JDBCBusinessObject.getName(bo, index));
					}
					catch (BusObjSpecNameNotFoundException bosnfe) {
						SapConnectorUtil.logMessage(29004,6,bo.getName(),null,null,null);
						throw (new SAPDynamicRetrieveException());
					}
					catch (CxObjectNoSuchAttributeException e) {
						SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
						throw (new SAPDynamicRetrieveException());
					}
					assignSqlResultsToAttributes(subBo,i);
					try {
						bo.setAttrValue(index, subBo);
					}
					catch (CxObjectInvalidAttrException ioa) {
						SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
						throw (new SAPDynamicRetrieveException());
					}
					catch (CxObjectNoSuchAttributeException nsa) {
						SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
						throw (new SAPDynamicRetrieveException());
					}
				}  // end-for
			} catch (Exception e) {
				// Any failure while adding elements, including those already logged with 29004 or
				// 29001, is logged again with 29003 and rethrown without its text.
				SapConnectorUtil.logMessage(29003,6,bo.getName(), null,null,null);
				throw (new SAPDynamicRetrieveException());
			}
		}

		// Fill in the remaining tables and the children of every container element
		containerNodeBO = null;
		CxObjectContainerInterface myContainer = null;
		try {
			// The cast expects a container value; when no rows were returned the attribute is
			// still null and the whole loop below is skipped.
			myContainer = (CxObjectContainerInterface) bo.getAttrValue(index);
		}
		catch (CxObjectNoSuchAttributeException nsa){
			SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
			throw (new SAPDynamicRetrieveException());
		}
		if (myContainer != null) {
			for (int i = 0;i < myContainer.getObjectCount();i++) {
				try {
					containerNodeBO = JDBCBusinessObject.getObject(myContainer, i);
				}
				catch (CxObjectNoSuchAttributeException nsa) {
					SapConnectorUtil.logMessage(29001,6,Integer.toString(index),bo.getName(),null,null);
					throw (new SAPDynamicRetrieveException());
				}
				try {
					// start at position 1 intentionally, the first table was read above
					for (int j = 1;j < tables.size();j++) {
						// Each further table is queried once per element, with the element as
						// searchBo so the keys read from the first table restrict the query, and
						// bo as parent for '..' foreign keys.
						clearAllTables();
						buildSQLForTable(containerNodeBO,bo,tables.get(j).toString(),firstTime);
						setTableName(tables.get(j).toString());
						// call rfc function
						callRFC(containerNodeBO);
						// A missing row here is not an error; the element simply keeps no values
						// for that table's attributes.
						if (retrieveTableData.getNumRows() > 0)
							assignSqlResultsToAttributes(containerNodeBO,0);
						clearAllTables();
					}
				}
				catch (Exception e){
					SapConnectorUtil.logMessage(29083,6,e.toString(),null,null,null);
					throw (new SAPDynamicRetrieveException());
				}
				try {
					// Each element's own children are retrieved right after its tables, before the
					// next element's queries reuse the shared function.
					doRecursiveRetrieve(containerNodeBO);
				}
				catch (SAPDynamicRetrieveException dyna_re) {
					SapConnectorUtil.logMessage(29012,6,null,null,null,null);
					throw (new SAPDynamicRetrieveException());
				}
				catch (SAPDynRetRFCException rfce) {
					throw (new SAPDynRetRFCException(rfce.toString()));
				}
			} // end-for
		} // end-if
		SapConnectorUtil.traceMessage(4, 29021, 2, null,null,null,null);
		return 0;
	} // end-do


	/**
	 * Scans key and foreign-key attributes that are neither ignored nor object-typed and returns 0
	 * once one holds a non-empty value, 1 when none does, and -1 when an attribute cannot be read;
	 * e.g. a key holding "42" gives 0, and keys all null or "" give 1.
	 */
	public int hasActivePrimaryOrForeignKeys(
		BusinessObjectInterface boi) {

		String pkVal = new String();
		boolean hasString = false;
		int returnVal = 0;

		for (int j = 0;j < boi.getAttrCount()-1;j++) {
			try {
				if (JDBCBusinessObject.isKey(boi, j)
					|| JDBCBusinessObject.isForeignKey(boi, j)) {
					if (!JDBCBusinessObject.isIgnore(boi,j) && !isObjectType(boi,j)) {
						// The loop breaks on the first non-empty value, so attributes after it are
						// not read and cannot lead to -1.
						pkVal = (String) boi.getAttrValue(j);
						if (pkVal != null && pkVal.length() > 0) {
							hasString = true;
							break;
						}
					}
				}
			} 
			catch (CxObjectNoSuchAttributeException e) {
				// The nested try only picks the log message, the attribute name if it can be read
				// or else the generic 29029; -1 is returned either way.
				try {
					SapConnectorUtil.logMessage(29001,6,JDBCBusinessObject.getName(boi, j),null,null,null);
				} catch (CxObjectNoSuchAttributeException cxe) {
					SapConnectorUtil.logMessage(29029,6,null,null,null,null);
				}

				return -1;
			}
		}
		if (hasString == false) {
			returnVal = 1;
		} else {
			returnVal = 0;
		}
		return returnVal;
	}

	/** 
	 * Determines if a given attribute of a BOI is an objecttype
	 * @param BusinessObjectInterface boi
	 * @param int indexOfAttr
	 * @return boolean
	 * @throws CxObjectNoSuchAttributeException
	 */
	public boolean isObjectType(BusinessObjectInterface boi, int indexOfAttr)
		throws
			CxObjectNoSuchAttributeException{
		boolean ret = false;
		CxObjectAttr attr = boi.getAttrDesc(indexOfAttr);
		if (attr.isObjectType()) {
			ret = true;
		}
		return ret;
	}


	/** 
	 * Build a vector of table names from the mapped Attributes
	 * 
	 * Only attributes with application specific text are taken into account.
	 * 
	 * @param BusinessObjectInterface
	 * @param Vector to 'return' the list of table names 
	 * @return void
	 * @throws SAPDynamicRetrieveException
	 */
	private void countTables(BusinessObjectInterface boi, Vector tables)
		throws SAPDynamicRetrieveException {
		int count = 0;
		// The ASI fetched for the object's name gives, per attribute index, the table that
		// attribute maps to.
		JDBCASIRetriever asiRetriever = new JDBCASIRetriever();
		JDBCAppSpecInfo appSpecInfo = null;
		try {
			appSpecInfo = asiRetriever.retrieve(boi.getName());
		} catch (JDBCASIRetrieverException asire) {
			SapConnectorUtil.logMessage(29018,6,null,null,null,null);
			throw (new SAPDynamicRetrieveException());
		}
		for (int i = 0; i < boi.getAttrCount() - 1; i++) {
			try {
				CxObjectAttr attr = boi.getAttrDesc(i);
				// Attributes without ASI text are not mapped to any table and add nothing.
				if (!(attr.getAppText() == null || (attr.getAppText().equals("")))) { //column isn't blank
					JDBCAttributeInfo attrInfo = appSpecInfo.getAttributeInfo(i);
					if (tables.indexOf(attrInfo.getTableName()) == -1) {//table doesn't exist
						// Every caller passes a new empty vector, so count equals its size and
						// add(count, ...) appends; names keep the order of their first attribute.
						tables.add(count, attrInfo.getTableName());
						count++;
						SapConnectorUtil.traceMessage(4, 29081, 2, (new Integer(count)).toString(), attrInfo.getTableName(),null,null);
					}
				}
			}
			catch (Exception e) {
				// Any exception for an attribute aborts with SAPDynamicRetrieveException after
				// logging the attribute index and object name.
				SapConnectorUtil.logMessage(29078,6,Integer.toString(i),boi.getName(),e.toString(),null);
				throw (new SAPDynamicRetrieveException());
			}
		}
	}

	// privates

	private void addRowToTableOptions(String text) {
		// Each call adds one OPTIONS row; the rows together form the where condition, which is why
		// later fragments from buildSQLForTable begin with " and ".
		retrieveTableOptions.appendRow();
		retrieveTableOptions.setValue(text, "TEXT");
		whereStringLog = whereStringLog + text;
		SapConnectorUtil.traceMessage(5, 29066, 2, text,null,null,null);
	}
	
	/**
	 * Only FIELDNAME is set here; after the call the same rows carry LENGTH and OFFSET, which
	 * getDataForAttribute uses to slice DATA.
	 */
	private void addRowToTableFields(String fieldName) {
		retrieveTableFields.appendRow();
		retrieveTableFields.setValue(fieldName, "FIELDNAME");
		// The trailing space lets printSqlStatement put "from" straight after the last field.
		fieldsLog = fieldsLog + fieldName + " ";
		SapConnectorUtil.traceMessage(5, 29067, 2, fieldName,null,null,null);
	}

	private void setTableName(String tableName) {
		// QUERY_TABLE is the only import set by this class; assignSqlResultsToAttributes reads it
		// back through getTableName to decide which attributes the current DATA belongs to.
		retrieveImport.setValue(tableName, "QUERY_TABLE");
		SapConnectorUtil.traceMessage(5, 29068, 2, tableName,null,null,null);
	}

	private String getTableName() {
		return retrieveImport.getString("QUERY_TABLE");
	}

	private String printSqlStatement() {
		// Text for traces and error messages only; e.g. fields "A B " on table T with option rows
		// "A = '1'" and " and B = '2'" give Select A B from T where A = '1' and B = '2'.
		return "Select " + fieldsLog + "from " + retrieveImport.getString("QUERY_TABLE") + " " + "where "  + whereStringLog;
	}

	private void clearAllTables() {
		// All three tables and both logs are reset together, so the logs always describe the rows
		// currently in the tables.
		retrieveTableFields.deleteAllRows();
		retrieveTableOptions.deleteAllRows();
		retrieveTableData.deleteAllRows();
		whereStringLog = "";
		fieldsLog = "";
		SapConnectorUtil.traceMessage(4, 29069, 2, null,null,null,null);
	}

	private String getDataForAttribute(String fieldName)
		throws SAPDynamicRetrieveException {
		int i=0;
		String returnString = null;
		int end = 0;
		int length = 0;
		int offset = 0;
		
		// The FIELDS row whose name matches the column, ignoring case, gives that column's byte
		// range inside the WA string of DATA; a column not requested returns null.
		for(i=0;i<retrieveTableFields.getNumRows();i++) {
			retrieveTableFields.setRow(i);
			// look at current "line" for matching field name
			if (fieldName.equalsIgnoreCase(retrieveTableFields.getValue("FIELDNAME").toString())) {
				// get length and offset
				length = (new Integer(retrieveTableFields.getValue("LENGTH").toString().trim())).intValue();
				System.out.println("LENGTH as defined in ASI = " + length);
				offset = (new Integer(retrieveTableFields.getValue("OFFSET").toString().trim())).intValue();
				System.out.println("OFFSET as defined in ASI = " + offset);
				// calculate the "end" of the data requested
				end = length + offset;
				System.out.println("END calculated from ASI = " + end);
				try {
					System.out.println("Data returned from SAP - NO conversion");
					System.out.println(retrieveTableData.getValue("WA").toString());
					System.out.println("Data length - NO conversion = " + retrieveTableData.getValue("WA").toString().length());
					// now convert the data received from SAP to byte array, using the connector partner character set
					byte b[] = retrieveTableData.getString("WA").getBytes(VisionConnectorAgent.getPartnerCharset());
					System.out.println("Data returned from SAP - with conversion");
					System.out.println(new String(b));
					System.out.println("Data length - with conversion = "+ new String(b).length());
					// Clamping keeps the slice inside the row: with a 20-byte row, OFFSET 15 and
					// LENGTH 10 become end 20 and 5 bytes, while OFFSET 25 becomes 20 and yields
					// an empty string.
					if (end > b.length) {
						System.out.println("end-ASI is greater than converted data length, changing to data length");
						end = b.length;
					}
				if (offset > b.length) {
					System.out.println("offset -ASI is greater than converted data length, changing to data length");
					offset = b.length;				
				}
				if (end < b.length) {
					System.out.println("end-ASI is less than converted data length. end=" +end +"datalength="+b.length); 
				}
				if (offset < b.length) {
					System.out.println("offset -ASI is less than converted data length. offset=" +offset +"datalength="+b.length); 
				}
				// Create a String from the byte array using the offset and end index values
				returnString = new String(b, offset, end-offset, VisionConnectorAgent.getPartnerCharset());							
				System.out.println("Data after truncation using offsets");
				System.out.println(returnString);
				System.out.println("Data length = "+returnString.length());
				// trim trailing spaces ONLY
				int pos=returnString.length()-1;
				while ((pos>=0) && (returnString.charAt(pos)<='\u0020'))
					pos--;
				System.out.println("Data returned after truncation of trailing spaces");
				System.out.println(returnString.substring(0, pos+1));
				return returnString.substring(0, pos+1);
				} // end-try
				catch (Exception e) {
					// Charset or slicing failures are logged with 29073 and rethrown without
					// detail.
					SapConnectorUtil.logMessage(29073,6,e.toString(),null,null,null);		
					throw (new SAPDynamicRetrieveException());		
				}
			} // end-if
		} // end-for
		// nothing found return null
		return null;
	}

	private void callRFC(BusinessObjectInterface boi)
		throws
			SAPDynamicRetrieveException,
			SAPDynRetRFCException {
		JCO.Client myConnection = null;

		try {
			SapConnectorUtil.traceMessage(3, 29070, 2, null,null,null,null);
			// The query text is traced before execute, so the trace shows exactly what was sent.
			SapConnectorUtil.traceMessage(4, 29072, 2, printSqlStatement(), null,null,null);

			// get a connection from the pool
			myConnection = vc.getClient(VisionConnectorAgent.getRefreshLogonCycle());
			vc.setABAPDebugIfConfigured(myConnection, true);
			// call rfc function 
			myConnection.execute(retrieveFunction);	
			vc.setABAPDebugIfConfigured(myConnection, false);
			// release the connection
			vc.releaseClient(myConnection);
			SapConnectorUtil.traceMessage(4, 29075, 2, new Integer(retrieveTableData.getNumRows()).toString(),null,null,null);			
		} 
		catch (JCO.Exception jcoe)	{
			vc.setABAPDebugIfConfigured(myConnection, false);
			// The query text is captured before clearAllTables, because that call also empties the
			// logs it is built from; the client is then returned and debugging switched off as on
			// success.
			String sql = printSqlStatement();
			SapConnectorUtil.logMessage(29065,6,jcoe.getMessage(),jcoe.toString(),null,null);
			SapConnectorUtil.logMessage(29071,6,sql,null,null,null);
			clearAllTables();
			// return connection to the pool
			vc.releaseClient(myConnection);
			// re-throw exception so that the caller can process it
			throw(new SAPDynRetRFCException(jcoe.getMessage()+sql));
		}
		SapConnectorUtil.traceMessage(3, 29074, 2, null,null,null,null);

	}


	private void assignSqlResultsToAttributes(BusinessObjectInterface boi, int rowIndex)
		throws SAPDynamicRetrieveException {
		boolean ignore = false;
		JDBCAttributeInfo attributeInfo = null;
		// The ASI is fetched again on every call, keyed by the object's name, to map attribute
		// indices to table and column.
		JDBCASIRetriever asiRetriever = new JDBCASIRetriever();
		JDBCAppSpecInfo appSpecInfo = null;

		try {
			appSpecInfo = asiRetriever.retrieve(boi.getName());
		} catch (JDBCASIRetrieverException asire) {
			SapConnectorUtil.logMessage(29018,6,null,null,null,null);
			throw (new SAPDynamicRetrieveException());
		}

		try	{
			// Selecting the row makes it current for getDataForAttribute; if that fails, the row
			// index is logged and the retrieve aborts.
			retrieveTableData.setRow(rowIndex);
		}
		catch (Exception e) {
			SapConnectorUtil.logMessage(29077,6,Integer.toString(rowIndex),null,null,null);
			throw (new SAPDynamicRetrieveException());
		}

		for (int i = 0; i < boi.getAttrCount() - 1; i++) {
			try  {
				attributeInfo = appSpecInfo.getAttributeInfo(i);
				String atrTableName = attributeInfo.getTableName();
				String sqlTableName = getTableName();
				if (atrTableName != null) {
					// Only attributes mapped to the table last set in QUERY_TABLE are filled,
					// which is why callers run setTableName, then callRFC, then this method.
					if (atrTableName.equalsIgnoreCase(sqlTableName)) {
						CxObjectAttr attr = boi.getAttrDesc(i);
						ignore = false;
						if (attr != null && !(attr.equals(""))) {
							 ignore = false; //attribute descriptor present
						 } else {
							 ignore = true; //no attribute descriptor
						}

						if ((ignore == false)||(JDBCBusinessObject.isObjectType(boi, i))){
							// Object-typed attributes are left for doRecursiveRetrieve to fill
							// with child objects.
							if (JDBCBusinessObject.isObjectType(boi, i)){
								continue;
							} 
							if (ignore == false) {
								String value;
								try {
									// A column that was not requested in FIELDS yields null, and
									// that null is set as the attribute value.
									value = getDataForAttribute(attributeInfo.getColumnName());
									SapConnectorUtil.traceMessage(5, 29007, 2, boi.getAttrName(i), value,null,null);
									boi.setAttrValue(i, value);
								}
								catch (CxObjectInvalidAttrException ioae) {
									SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
									throw (new SAPDynamicRetrieveException());
								}
								catch (CxObjectNoSuchAttributeException nsae) {
									SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
									throw (new SAPDynamicRetrieveException());
								}
							}
						}
					}
				}
			} catch (CxObjectNoSuchAttributeException e) {
				SapConnectorUtil.logMessage(29001,6,Integer.toString(i),boi.getName(),null,null);
				throw (new SAPDynamicRetrieveException());
			}
		}
	}

	// single quotes inside a value are doubled so the value cannot end the literal early
	private static String escapeLiteral(String value) {
		// Example: it's becomes it''s; a value without quotes comes back unchanged.
		return value.replace("'", "''");
	}

	// Fills the FIELDS and OPTIONS tables of the RFC call with the columns and
	// the where conditions (keys and foreign keys) for the given table.
	
	private void buildSQLForTable(
		BusinessObjectInterface searchBo,
		BusinessObjectInterface parentBO,
		String tableName,
		boolean firstTime )
		throws SAPDynamicRetrieveException {

		String foreignKeyAttr = null;
		// whereClause holds only the last fragment sent to OPTIONS; once it is non-empty it only
		// marks that a condition exists for this table, so each later fragment gets the " and "
		// prefix.
		String whereClause = "";
		String ColumnName = "";
		String ColumnValue = "";
		JDBCAttributeInfo attributeInfo = null;
		JDBCASIRetriever asiRetriever = new JDBCASIRetriever();
		JDBCAppSpecInfo appSpecInfo = null;
		try {
			appSpecInfo = asiRetriever.retrieve(searchBo.getName());
		} catch (JDBCASIRetrieverException asire) {
			SapConnectorUtil.logMessage(29018,6,null,null,null,null);
			throw (new SAPDynamicRetrieveException());
		}

		for (int i = 0; i < searchBo.getAttrCount() - 1; i++) {
			try {
				CxObjectAttr attrDesc = searchBo.getAttrDesc(i);
				// Attributes without ASI text take no part in any query.
				boolean ignore =  (attrDesc.getAppText()==null) || (attrDesc.getAppText().equals(""));
				if (ignore) {
						continue;
				}

			attributeInfo = appSpecInfo.getAttributeInfo(i);
			ColumnName = attributeInfo.getColumnName();
			String tn = attributeInfo.getTableName();
				
			// Every mapped attribute of the object, not only those of the requested table, must
			// name a table and a column, or the whole query fails with the logged message.
			if(tn == null || tn.equals("")) {
				String msgtxt = SapConnectorUtil.logMessage(29087,6, attrDesc.getName(),  searchBo.getName(),null, null );
				throw (new SAPDynamicRetrieveException(msgtxt));
			}

			if (ColumnName == null || ColumnName.equals("")) {
				String msgtxt = SapConnectorUtil.logMessage(29088,6, attrDesc.getName(),  searchBo.getName(),null, null );
				throw (new SAPDynamicRetrieveException(msgtxt));
			}


				if(tn.equalsIgnoreCase(tableName))
				{
					// The ASI operand sits between column and quoted value, e.g. column K, operand
					// = and value 42 give K = '42'.
					String operand = attributeInfo.getOperand();
					// Every mapped column of this table is requested, object-typed ones included,
					// before the checks below decide whether it also becomes a condition.
					this.addRowToTableFields(ColumnName);
					foreignKeyAttr = attributeInfo.getForeignKeyAttribute();
					// Special handling for objectTypes - they are used only to 
					// indicate that this s a contained business object
					if (!(attrDesc.isObjectType())) {		
						{
						    Object value;
							if (attrDesc.isKeyAttr()) {
								value = searchBo.getAttrValue(i);
								// A null key value is replaced by the attribute's default unless
								// that default is the empty string.
								if ((value == null) && !"".equals(searchBo.getDefaultAttrValue(i))) {
									value=searchBo.getDefaultAttrValue(i);
								}
									// Values are escaped and then quoted, so a key of it's becomes
									// the literal 'it''s'.
									ColumnValue = value==null ? "" : escapeLiteral(value.toString());
									if (value != null) {
										if (whereClause.length() == 0) {
											whereClause = (ColumnName + " " + operand + " " + "'" + ColumnValue + "'");
											this.addRowToTableOptions(whereClause);
										} else {
											whereClause = " and " + ColumnName + " " + operand + " " + "'" + ColumnValue + "'";
											this.addRowToTableOptions(whereClause);
										}
									} else {
										// A key without a value still gives a condition against ''
										// when it has no foreign-key attribute and no condition
										// exists yet, e.g. K = ''.
										if ((foreignKeyAttr==null || foreignKeyAttr.equalsIgnoreCase("")) && 
											whereClause.length()==0) {
											whereClause = (ColumnName + " " + operand + " " + "'" + ColumnValue + "'");
											this.addRowToTableOptions(whereClause);
										}
									}
							} // end-if for keys
							else if (attrDesc.isRequiredAttr())
							{
								// A required non-key attribute adds no condition; it is only
								// traced.
								SapConnectorUtil.traceMessage(4, 29080, 2,tableName,attrDesc.getName(),null,null);							
							}
							// Any non-null foreign-key name adds a condition whether or not the
							// attribute is also a key, so a key holding a value that also has a
							// foreign key yields two conditions.
							if (foreignKeyAttr != null) {
									// handle nested foreign keys
									if (foreignKeyAttr.startsWith("..")) {
										foreignKeyAttr = foreignKeyAttr.substring(2);
										CxObjectAttr foreignKeyDesc =
											parentBO.getAttrDesc(foreignKeyAttr);
										value = parentBO.getAttrValue(foreignKeyDesc.getName());
										ColumnValue = value==null ? "" : escapeLiteral(value.toString());
										if (whereClause.length() == 0) {
											whereClause = ColumnName + " " + operand + " " + "'" + ColumnValue + "'";
											this.addRowToTableOptions(whereClause);
										} else {
											whereClause = " and " + ColumnName + " " + operand + " " + "'" + ColumnValue + "'";
											this.addRowToTableOptions(whereClause);
										}
									} else {
										// Without the prefix the value comes from another
										// attribute of searchBo itself, named by the foreign-key
										// entry.
										CxObjectAttr foreignKeyDesc =
											searchBo.getAttrDesc(foreignKeyAttr);
										value = searchBo.getAttrValue(foreignKeyDesc.getName());
										ColumnValue = value==null ? "" : escapeLiteral(value.toString());
										if (whereClause.length() == 0)  { 
											whereClause = ColumnName + " " + operand + " " + "'" + ColumnValue + "'";
											this.addRowToTableOptions(whereClause);
										} else {
											whereClause = " and " + ColumnName + " " + operand + " " + "'" + ColumnValue + "'";
											this.addRowToTableOptions(whereClause);
										}
									}
							} // end-if for foreign keys
						}
					} // end-if not object type
				} // end-if table name check
			} catch (CxObjectNoSuchAttributeException e) {
				// Attribute lookup failures, by index or by foreign-key name, are logged with the
				// index and object name and rethrown with the original text.
				SapConnectorUtil.logMessage(29052,6,Integer.toString(i),searchBo.getName(),null,null);
				throw (new SAPDynamicRetrieveException(e.toString()));
			}
		}
	}
	

}   // end-file
