/*
 * Checks XMLAgent through AgentRunner on the example DTD and XSD read from ../005_xml/example,
 * with BOPrefix PO. Each test builds its own agent with start, which configures FileName and
 * BOPrefix before init, then inspects the property list, the tree or the definitions text.
 */
package com.valredor.oda.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valredor.ODK.AgentRunner;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Drives version 007's own XMLAgent the way AgentRunner does, on 005's example DTD and XSD. */
public class XMLAgent007Test {

	/**
	 * The relative path assumes the working directory sits beside 005_xml.
	 */
	static XMLAgent start(String file) throws Exception {
		Properties values = new Properties();
		values.setProperty("FileName", "../005_xml/example/" + file);
		values.setProperty("BOPrefix", "PO");
		XMLAgent agent = new XMLAgent();
		AgentRunner.configure(agent, values);
		agent.init();
		return agent;
	}

	@Test
	public void ownAgentPropertiesAreLoaded() throws Exception {
		// configure returns one line per agent property; seven are expected.
		assertEquals(7, AgentRunner.configure(new XMLAgent(), new Properties()).split("\n").length);
	}

	@Test
	public void dtdTree() throws Exception {
		assertTrue(AgentRunner.tree(start("po.dtd")).startsWith("Tree\n  PO_Order - XML Top Level [selectable] [+]\n"
				+ "    Order - Root Element [+]\n      Customer - CHILD ELEMENT [+]\n      ShipTo - CHILD ELEMENT [+]\n"));
	}

	@Test
	public void xsdTree() throws Exception {
		assertTrue(AgentRunner.tree(start("po.xsd")).contains("    PurchaseOrder_P0058851256 - Root Element [+]\n"
				+ "      orderDate - CHILD ELEMENT [+]\n      Address_P0058851256 - CHILD ELEMENT [+]\n"));
	}

	@Test
	public void dtdDefinitions() throws Exception {
		String defs = AgentRunner.definitions(start("po.dtd").generateDefs(new String[] {"PO_Order"}));
		// Seven pieces from split mean seven BO lines, the first at the start of the text with no
		// newline before it.
		assertEquals(7, defs.split("\nBO\t").length);
		assertTrue(defs.contains("ATTR\tref\tString\t1\tKF\t\t\tattr_name=ref;type=attribute\n"));
	}

	@Test
	public void xsdDefinitionsKeepBaseTypeElements() throws Exception {
		String defs = AgentRunner.definitions(start("po.xsd").generateDefs(new String[] {"PO_PurchaseOrder"}));
		assertEquals(7, defs.split("\nBO\t").length);
		// Without a Verbs answer, every object gets the four default verbs. The derived object
		// lists the inherited attribute and elements before its own zip.
		assertTrue(defs.contains("BO\tPO_PurchaseOrder_USAddress_P0058851256\ttarget_ns=urn:example:po;elem_fd=qualified;attr_fd=unqualified\n"
				+ "VERB\tCreate\t\nVERB\tRetrieve\t\nVERB\tDelete\t\nVERB\tUpdate\t\n"
				+ "ATTR\tcountry\tString\t1\tK\t\t\tattr_name=country;type=attribute\n"
				+ "ATTR\tname\tString\t1\tR\t255\t\telem_name=name;type=pcdata\n"
				+ "ATTR\tstreet\tString\t1\tR\t255\t\telem_name=street;type=pcdata\n"
				+ "ATTR\tcity\tString\t1\tR\t255\t\telem_name=city;type=pcdata\n"
				+ "ATTR\tzip\tString\t1\tR\t255\t\telem_name=zip;type=pcdata\n"), defs);
	}

	@Test
	public void dtdAfterXsdGeneratesDtdDefinitions() throws Exception {
		// An earlier XSD run must not carry over into a new agent: the DTD output needs DocType
		// and no target namespace.
		start("po.xsd");
		String defs = AgentRunner.definitions(start("po.dtd").generateDefs(new String[] {"PO_Order"}));
		assertTrue(defs.contains("ATTR\tDocType\tString\t1\t-\t\t\ttype=doctype\n"), defs);
		assertFalse(defs.contains("target_ns"));
	}
}
