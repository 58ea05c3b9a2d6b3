/*
 * Runs doVerbForVision of vDynRetBOH on business objects built from example/customer.def. It runs
 * against an in-memory H2 database filled once for all tests. Each test sets a verb, calls with a
 * fresh status, and checks the return code (1 done, 0 verb not handled, -1 failed, -2 stop) and
 * the attributes filled. One test changes the logon password and the kill flag, and restores both
 * in finally because later tests share them.
 */
package com.valredor.connectors.sap.bapimodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;
import CxCommon.ReturnStatusDescriptor;

import com.valredor.connectors.sap.visionframework.SapConnectorUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dynamic retrieve driven as the SAP connector drives it, against the example's SAP system. */
class VDynRetBOHTest {
	static Connection sap;

	@BeforeAll
	static void sapSystem() throws Exception {
		System.setProperty("bo.definitions", "example/customer.def");
		System.setProperty("connector.config", "example/connector.properties");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database and its tables alive after connections
		// close, until the JVM exits.
		System.setProperty("sap.database", "jdbc:h2:mem:sap002;DB_CLOSE_DELAY=-1");
		// Logs on with UserName and Password from example/connector.properties, the same settings
		// VisionConnectorAgent reads.
		sap = DriverManager.getConnection(System.getProperty("sap.database"), JavaConnectorUtil.getConfigProp("UserName"),
				JavaConnectorUtil.getConfigProp("Password"));
		// RUNSCRIPT runs the SQL file that creates and fills the tables.
		sap.createStatement().execute("RUNSCRIPT FROM 'example/sap.sql'");
	}

	@AfterAll
	static void close() throws Exception {
		sap.close();
	}

	/**
	 * Static, so tests can read the error text after retrieve returns.
	 */
	static ReturnStatusDescriptor status;

	static int retrieve(BusinessObjectInterface bo, String verb) throws Exception {
		bo.setVerb(verb);
		status = new ReturnStatusDescriptor();
		// A new handler per call, so no result carries over between calls.
		return new vDynRetBOH().doVerbForVision(bo, status);
	}

	static BusinessObjectInterface bo(String name, String attr, String value) throws Exception {
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(name);
		bo.setAttrValue(attr, value);
		return bo;
	}

	@Test
	void retrieveFromOneTableByKey() throws Exception {
		BusinessObjectInterface bo = bo("SAP_CustomerGeneral", "CustomerNo", "0000001000");
		assertEquals(1, retrieve(bo, "Retrieve"));
		assertEquals("O'Neil AG", bo.getAttrValue("Name"));
		assertEquals("DE", bo.getAttrValue("Country"));
	}

	@Test
	void retrieveFromTwoTables() throws Exception {
		BusinessObjectInterface bo = bo("SAP_CustomerSales", "CustomerNo", "0000001001");
		assertEquals(1, retrieve(bo, "Retrieve"));
		assertEquals("Fjord Traders", bo.getAttrValue("Name"));
		assertEquals("2000", bo.getAttrValue("SalesOrg"));
		assertEquals("NOK", bo.getAttrValue("Currency"));
	}

	@Test
	void retrieveWithChildAndContainer() throws Exception {
		BusinessObjectInterface bo = bo("SAP_Customer", "CustomerNo", "0000001000");
		assertEquals(1, retrieve(bo, "Retrieve"));
		assertEquals("Hamburg", ((BusinessObjectInterface) bo.getAttrValue("Address")).getAttrValue("City"));
		CxObjectContainerInterface contacts = (CxObjectContainerInterface) bo.getAttrValue("Contacts");
		assertEquals(2, contacts.getObjectCount());
		assertEquals("Ann", contacts.getBusinessObject(0).getAttrValue("FirstName"));
		assertEquals("Krause", contacts.getBusinessObject(1).getAttrValue("LastName"));
	}

	@Test
	void verbOutcomes() throws Exception {
		// Create is a verb left unhandled and gives 0, while an empty verb fails and gives -1.
		assertEquals(0, retrieve(bo("SAP_Customer", "CustomerNo", "0000001000"), "Create"));
		assertEquals(-1, retrieve(bo("SAP_Customer", "CustomerNo", "0000001000"), ""));
	}

	@Test
	void missingRowAndRfcErrorFail() throws Exception {
		BusinessObjectInterface bo = bo("SAP_Customer", "CustomerNo", "42");
		assertEquals(-1, retrieve(bo, "Retrieve"));
		// Key 42 matches no row. The error is message 29003 followed by the business object name,
		// in the form generateMessage builds.
		assertEquals("[29003] SAP_Customer", status.getErrorString());
		assertNull(bo.getAttrValue("Name"));
		assertEquals(-1, retrieve(bo("SAP_Vendor", "VendorNo", "1"), "Retrieve"));
		// The failed call's error must hold the select sent, built from LFA1 and LIFNR with the
		// key value quoted.
		assertTrue(status.getErrorString().contains("Select LIFNR NAME1 from LFA1 where LIFNR = '1'"), status.getErrorString());
	}

	static void setPassword(String password) throws Exception {
		// The user name cannot be a parameter of ALTER USER, so it is quoted into the SQL, and
		// only the password is bound.
		PreparedStatement alter = sap.prepareStatement("ALTER USER \"" + JavaConnectorUtil.getConfigProp("UserName") + "\" SET PASSWORD ?");
		alter.setString(1, password);
		alter.execute();
	}

	@Test
	void refusedLogonStopsConnector() throws Exception {
		setPassword("changed");
		try {
			// A refused logon must give -2 and set the kill flag.
			assertEquals(-2, retrieve(bo("SAP_Customer", "CustomerNo", "0000001000"), "Retrieve"));
			assertTrue(SapConnectorUtil.getKillConnector());
		}
		finally {
			setPassword(JavaConnectorUtil.getConfigProp("Password"));
			SapConnectorUtil.setKillConnector(false, "test");
		}
	}

	@Test
	void quoteInKeyIsDoubled() throws Exception {
		// The key value holds a quote, which must be doubled inside the statement's literal or the
		// select would break.
		BusinessObjectInterface bo = bo("SAP_CustomerByName", "Name", "O'Neil AG");
		assertEquals(1, retrieve(bo, "Retrieve"));
		assertEquals("0000001000", bo.getAttrValue("CustomerNo"));
	}
}
