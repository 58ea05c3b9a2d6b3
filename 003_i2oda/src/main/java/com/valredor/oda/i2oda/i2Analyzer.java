/*
 * Browses the metadata of a CIS service on behalf of the agent. connect opens a MetadataService
 * connection and one interaction, and every later remote call reuses that interaction and its
 * interaction spec, so connect must run first. geti2Ports caches each port type by name, and
 * geti2Operations reads that cache and caches the port's operations by name. So geti2Operations
 * needs a prior geti2Ports, and the type and schema methods need a prior geti2Operations on a port
 * holding the operation. Type names and schemas are then read from the cached operation or fetched
 * per operation.
 */
package com.valredor.oda.i2oda;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.ODKUtility;
import com.valredor.oda.i2oda.Exceptions.i2AnalyzerException;
import com.i2.cis.api.connector.CISConnection;
import com.i2.cis.api.connector.CISConnectionFactory;
import com.i2.cis.api.connector.CISConnectionSpec;
import com.i2.cis.api.connector.CISInteraction;
import com.i2.cis.api.connector.CISInteractionSpec;
import com.i2.cis.api.connector.CISRecord;
import com.i2.cis.operation.service.metadata.beans.SegInputOutputSchemas;
import com.i2.cis.operation.service.metadata.beans.SegOperation;
import com.i2.cis.operation.service.metadata.beans.SegOperationID;
import com.i2.cis.operation.service.metadata.beans.SegPortType;
import com.i2.cis.operation.service.metadata.beans.SegPortTypes;

import java.util.Hashtable;
import java.util.Vector;

import javax.resource.ResourceException;

public class i2Analyzer {

	CISConnectionFactory connFac;
	CISConnectionSpec cspec;
	CISInteractionSpec ispec;
	CISInteraction inter;
	CISConnection conn;
	/**
	 * Name-keyed caches filled while listing. Hashtable.put replaces on a duplicate key, and
	 * operation names carry no port qualifier, so a same-named operation from a later-listed port
	 * replaces the earlier entry.
	 */
	Hashtable portNameObj, operNameObj;
	
	/**
	 * Static, so all instances share it. It is copied from i2ODA.odkUtil in the constructor, so if
	 * that is still null the constructor's first trace call throws NullPointerException.
	 */
	public static ODKUtility  odkUtil=null;
	
	public i2Analyzer() {
		odkUtil = i2ODA.odkUtil;
		odkUtil.trace(1, 9000, 4,"i2Analyzer constructor()");
		portNameObj = new Hashtable();
		operNameObj = new Hashtable();
		odkUtil.trace(1, 9001, 4,"i2Analyzer constructor()");
	}

	/**
	 * Reads the first value of the CISHostName agent property. If the property is absent or its
	 * first value is null, the host stays empty and the no-argument factory is used.
	 */
	public void connect() throws i2AnalyzerException {
		
		odkUtil.trace(1, 9000, 4,"i2Analyzer connect");
		String cisHost="";
		AgentProperty prop=null;
		
		prop = odkUtil.getAgentProperty("CISHostName");
		if (prop!=null && prop.allValues[0]!=null){
			cisHost=prop.allValues[0].toString();
		}
		
		try {
			// Connecting
			if (cisHost.equals("")) 
			connFac = new CISConnectionFactory();
			else
			connFac = new CISConnectionFactory(cisHost);
			cspec = new CISConnectionSpec();
			ispec = new CISInteractionSpec();

			cspec.setPortType("MetadataService");
			conn = (CISConnection)connFac.getConnection(cspec);
			inter = (CISInteraction)conn.createInteraction();
		} catch (ResourceException x) {
			odkUtil.trace(0, 10100, 6, x.getMessage().toString());
			throw new i2AnalyzerException(x.getMessage().toString());
		}
		catch (Exception e){
			odkUtil.trace(0, 10100, 6, e.getMessage());
			throw new i2AnalyzerException(e.getMessage());
		}

		odkUtil.trace(1, 9001, 4,"i2Analyzer connect");

	}
	public String[] geti2Ports()  throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's geti2Ports()");
		CISRecord output=null;
		
		// The spec is shared, and other methods set other function names on it, so each call must
		// set its own name before execute.
		ispec.setFunctionName("getPortTypes");
		CISRecord input = conn.getInputRecord("getPortTypes");
		
		try {
			output = (CISRecord)inter.execute(ispec,input);
			if (output == null) {
				odkUtil.trace(1, 10101, 6);
				throw new i2AnalyzerException("Output null from execute.");
		    }
		} catch (ResourceException x) {

			odkUtil.trace(0, 10102, 6, x.getMessage().toString());
			throw new i2AnalyzerException(x.getMessage().toString());
		}

		SegPortTypes portTypes = (SegPortTypes)output.getAsObject();
		SegPortType[] portTypeAsArray = portTypes.getPortTypeAsArray();
		
		Vector portList = new Vector();
		// Ports named A and B yield {"A","B"}, and both port objects are cached for
		// geti2Operations.
		for (int i = 0; i < portTypeAsArray.length; i++) {
			portList.add(portTypeAsArray[i].getName());
			portNameObj.put(portTypeAsArray[i].getName(), portTypeAsArray[i]);
		}
		String[] items = new String[portList.size()];
		portList.copyInto(items);

		odkUtil.trace(1, 9001, 4,"i2Oda's geti2Ports()");

		return items;
	}
	
	public String[] geti2Operations(String portName) throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's geti2Operations()");

		SegPortType pt = (SegPortType)portNameObj.get(portName);

		if (pt==null){
			odkUtil.trace(0, 10103, 6, portName);
			throw new i2AnalyzerException("Port not found in hashtable.");
		}
		
		SegOperation[] operations = pt.getOperationAsArray();
		
		Vector operList = new Vector();
		for (int i = 0; i < operations.length; i++) {
			operList.add(operations[i].getName());
			operNameObj.put(operations[i].getName(), operations[i]);
		}
		String[] items = new String[operList.size()];
		operList.copyInto(items);

		odkUtil.trace(1, 9001, 4,"i2Oda's geti2Operations()");

		return items;
	}

	/**
	 * desc is filled in step with the result, so desc[i] labels items[i]. It needs room for up to
	 * two entries, or an ArrayIndexOutOfBoundsException follows. An input "ns:OrderIn" with a null
	 * output gives {"OrderIn"} and desc[0]="Input type".
	 */
	public String[] geti2Types(String operation, String[] desc)  throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's geti2Types()");
		
		SegOperation op = null;
		
		op = (SegOperation)operNameObj.get(operation);
		if (op==null){
			odkUtil.trace(0, 10104, 6, operation);
			throw new i2AnalyzerException("Operation not in hashtable.");
		}
		
		String inputTypeName = op.getInputTypeName();
		String outputTypeName = op.getOutputTypeName();
		
		int cnt=0;
		
		// Type names drop their namespace prefix
		Vector typeList = new Vector();
		if (inputTypeName !=null){
			// Only the part after the first colon is kept, so "xsd:Foo" becomes "Foo". A colon at
			// index 0 gives indexOf 0, which fails the test and leaves the name unchanged.
			if (inputTypeName.indexOf(":")>0){
				inputTypeName=inputTypeName.substring(inputTypeName.indexOf(":")+1);
			}
				typeList.add(inputTypeName);
				desc[cnt]="Input type";
				cnt++;
		}
		if(outputTypeName !=null){
			if (outputTypeName.indexOf(":")>0){
				outputTypeName=outputTypeName.substring(outputTypeName.indexOf(":")+1);
			}

			typeList.add(outputTypeName);
			desc[cnt]="Output type";
			cnt++;
		}
		
		String[] items = new String[typeList.size()];
		typeList.copyInto(items);
		
		odkUtil.trace(1, 9001, 4,"i2Oda's geti2Types()");
		
		return items;
	}
	/**
	 * The cached operation serves only as an existence check. The request is built from the given
	 * port and operation strings, so the port need not be the one the operation was cached from.
	 */
	public String geti2InputSchema(String port,  String operation) throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's geti2InputSchema()");
		
		SegOperation op = null;
		
		op = (SegOperation)(operNameObj.get(operation));
		
		if (op==null){
			odkUtil.trace(0, 10104, 6, operation);
			throw new i2AnalyzerException("Operation not in hashtable.");
		}
		
		SegOperationID id = new SegOperationID();
		id.setOperation(operation);
		id.setPortType(port);

		CISRecord input = new CISRecord();
		input.setBody(id);
		
		ispec.setFunctionName("getSchemasForOperation");
		
		CISRecord output = null;

		try {
			output = (CISRecord) inter.execute(ispec, input);
		} catch (ResourceException x) {
			odkUtil.trace(0, 10102, 6, x.getMessage().toString());
			// On failure this also sends message 10007 through odkUtil, which geti2OutputSchema
			// does not do.
			odkUtil.sendMsg(odkUtil.getMsg(10007, 7), 80L);
			throw new i2AnalyzerException(x.getMessage().toString());
		}
		
		SegInputOutputSchemas schemas = (SegInputOutputSchemas)output.getAsObject();

		odkUtil.trace(1, 9001, 4,"i2Oda's geti2InputSchema()");

		return schemas.getInputSchema();
	}

	/**
	 * Sends the same getSchemasForOperation request as geti2InputSchema and returns the output
	 * half of the reply.
	 */
	public String geti2OutputSchema(String port, String operation) throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's geti2OutputSchema()");
		SegOperation op = null;
		
		op = (SegOperation)operNameObj.get(operation);
		
		if (op==null){
			odkUtil.trace(0, 10104, 6, operation);
			throw new i2AnalyzerException("Operation not found in hashtable.");
		}
		SegOperationID id = new SegOperationID();
		id.setOperation(operation);
		id.setPortType(port);

		CISRecord input = new CISRecord();
		input.setBody(id);
		
		ispec.setFunctionName("getSchemasForOperation");
		
		CISRecord output = null;

		try {
			output = (CISRecord) inter.execute(ispec, input);
		} catch (ResourceException x) {
			odkUtil.trace(0, 10102, 6, x.getMessage().toString());
			throw new i2AnalyzerException(x.getMessage().toString());
		}

		SegInputOutputSchemas schemas = (SegInputOutputSchemas)output.getAsObject();

		odkUtil.trace(1, 9001, 4,"i2Oda's geti2OutputSchema()");
		
		return schemas.getOutputSchema();
	}
	
	
	/**
	 * Returns the raw type name, keeping any namespace prefix that geti2Types strips.
	 */
	public String getInputType(String operation) throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's getInputType()");
		SegOperation op = null;
		op = (SegOperation)operNameObj.get(operation);
		
		if (op==null){
			odkUtil.trace(0, 10104, 6, operation);
			throw new i2AnalyzerException("Operation not found in hashtable.");
		}
		
		odkUtil.trace(1, 9001, 4,"i2Oda's getInputType()");

		return op.getInputTypeName();
	}

	/**
	 * Like getInputType, it reads only the local cache and makes no remote call, so it works once
	 * geti2Operations has cached the operation.
	 */
	public String getOutputType(String operation) throws i2AnalyzerException {
		odkUtil.trace(1, 9000, 4,"i2Oda's getOutputType()");
		SegOperation op = null;
		op = (SegOperation)operNameObj.get(operation);
		
		if (op==null){
			odkUtil.trace(0, 10104, 6, operation);
			throw new i2AnalyzerException("Operation not found in hashtable");
		}
		
		odkUtil.trace(1, 9001, 4,"i2Oda's getOutputType()");
		return op.getOutputTypeName();
	}
	

}
