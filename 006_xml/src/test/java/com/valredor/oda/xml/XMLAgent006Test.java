/*
 * Runs XMLAgent through AgentRunner against the example DTD and XSD under ../005_xml/example, plus
 * small schemas written to a temporary folder. start sets FileName and BOPrefix PO and then calls
 * init. defs does the same for a written file, also sets TypeSubstitution and AttributeNames, and
 * returns the definitions text for one top-level name. Assertions compare exact tree or
 * tab-separated definition lines, so they fix names, ordering and column content.
 */
package com.valredor.oda.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valredor.ODK.AgentRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives version 006's own XMLAgent the way AgentRunner does, on 005's example DTD and XSD. */
public class XMLAgent006Test {

	/**
	 * The path is relative to the working directory, so the tests must run from a folder beside
	 * 005_xml.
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

	/**
	 * JUnit injects a fresh temporary folder for each test, so files written by defs do not
	 * collide between tests.
	 */
	@TempDir
	Path dir;

	/** Writes text to the named file, runs init on it and gives the definitions generated for top. */
	String defs(String name, String text, String typeSub, String top) throws Exception {
		// AttributeNames is always lang here, and the repeating-groups test relies on that.
		// typeSub is passed through as the text true or false.
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		Properties values = new Properties();
		values.setProperty("FileName", file.toString());
		values.setProperty("BOPrefix", "PO");
		values.setProperty("TypeSubstitution", typeSub);
		values.setProperty("AttributeNames", "lang");
		XMLAgent agent = new XMLAgent();
		AgentRunner.configure(agent, values);
		agent.init();
		return AgentRunner.definitions(agent.generateDefs(new String[] {top}));
	}

	/**
	 * Binds t to the target namespace urn:t so a schema can refer to its own types as t:Name. No
	 * elementFormDefault is given, which the definitions show as elem_fd=unqualified.
	 */
	static final String XSD_HEAD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" targetNamespace=\"urn:t\">";

	@Test
	public void ownAgentPropertiesAreLoaded() throws Exception {
		// configure returns one line per agent property; eight are expected.
		assertEquals(8, AgentRunner.configure(new XMLAgent(), new Properties()).split("\n").length);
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
		// split without a limit drops only trailing empty pieces, and none occur here. Seven
		// pieces therefore mean seven BO lines, the first at the very start.
		assertEquals(7, defs.split("\nBO\t").length);
		assertTrue(defs.contains("ATTR\tref\tString\t1\tKF\t\t\tattr_name=ref;type=attribute\n"));
	}

	@Test
	public void xsdDefinitionsKeepBaseTypeElements() throws Exception {
		// The top-level name passed here already includes the PO prefix.
		String defs = AgentRunner.definitions(start("po.xsd").generateDefs(new String[] {"PO_PurchaseOrder"}));
		assertEquals(7, defs.split("\nBO\t").length);
		// With no Verbs answer, each object lists Create, Retrieve, Delete and Update. The derived
		// USAddress object lists the base type's attribute and elements before its own zip.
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
		// This first agent's XSD run must not change how the next agent treats a DTD: the output
		// needs DocType and no target namespace.
		start("po.xsd");
		String defs = AgentRunner.definitions(start("po.dtd").generateDefs(new String[] {"PO_Order"}));
		assertTrue(defs.contains("ATTR\tDocType\tString\t1\t-\t\t\ttype=doctype\n"), defs);
		assertFalse(defs.contains("target_ns"));
	}

	@Test
	public void childNamedLikeRootRefersToRootObject() throws Exception {
		// Part contains itself, so the repeated child must point back to the root's object
		// PO_Part_Part with cardinality n.
		String defs = defs("part.dtd", "<!ELEMENT Part (name, Part*)>\n<!ELEMENT name (#PCDATA)>\n", "false", "PO_Part");
		assertTrue(defs.contains("BO\tPO_Part_Part\t"), defs);
		assertTrue(defs.contains("ATTR\tPart\tPO_Part_Part\tn\t"), defs);
	}

	@Test
	public void xsdRepeatingGroupsAndSimpleContentAttributes() throws Exception {
		// Two sibling sequences each wrap an unbounded choice. Price has simple content with an
		// attribute group and an anyAttribute wildcard.
		String defs = defs("t.xsd", XSD_HEAD + "<xs:element name=\"Doc\"><xs:complexType><xs:sequence>"
				+ "<xs:sequence><xs:choice maxOccurs=\"unbounded\"><xs:element name=\"a\" type=\"xs:string\"/><xs:element name=\"b\" type=\"xs:string\"/></xs:choice></xs:sequence>"
				+ "<xs:sequence><xs:choice maxOccurs=\"unbounded\"><xs:element name=\"c\" type=\"xs:string\"/><xs:element name=\"d\" type=\"xs:string\"/></xs:choice></xs:sequence>"
				+ "<xs:element name=\"price\" type=\"t:Price\"/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:complexType name=\"Price\"><xs:simpleContent><xs:extension base=\"xs:decimal\"><xs:attributeGroup ref=\"t:audit\"/>"
				+ "<xs:anyAttribute/></xs:extension></xs:simpleContent></xs:complexType>"
				+ "<xs:attributeGroup name=\"audit\"><xs:attribute name=\"by\" type=\"xs:string\"/></xs:attributeGroup></xs:schema>", "false", "PO_Doc");
		// Each choice becomes its own wrapper object, numbered 1 and 2, with cardinality n and its
		// alternatives in the details. The second attribute gets the unique name Doc1.
		assertTrue(defs.contains("ATTR\tDoc\tPO_Doc_Doc_P0111555755_Wrapper1\tn\tR\t\t\t(a|b)\n"
				+ "ATTR\tDoc1\tPO_Doc_Doc_P0111555755_Wrapper2\tn\tR\t\t\t(c|d)\n"), defs);
		// by comes through the attribute group reference. lang is declared nowhere in this schema,
		// so it can only come from the AttributeNames answer.
		assertTrue(defs.contains("ATTR\tby\tString\t1\tK\t\t\tattr_name=by;type=attribute\nATTR\tlang\tString\t1\t-\t"), defs);
	}

	@Test
	public void typeSubstitutionFillsTheDerivedTypes() throws Exception {
		String defs = defs("ts.xsd", XSD_HEAD + "<xs:element name=\"Doc\"><xs:complexType><xs:sequence><xs:element ref=\"t:bill\"/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:element name=\"bill\" type=\"t:Addr\"/><xs:complexType name=\"Addr\"><xs:sequence><xs:element name=\"city\" type=\"xs:string\"/></xs:sequence>"
				+ "<xs:attribute name=\"country\" type=\"xs:string\"/></xs:complexType>"
				+ "<xs:complexType name=\"USAddr\"> <xs:annotation/><xs:complexContent><xs:extension base=\"t:Addr\">"
				+ "<xs:sequence><xs:element name=\"zip\" type=\"xs:string\"/></xs:sequence><xs:attribute name=\"state\" type=\"xs:string\"/>"
				+ "</xs:extension></xs:complexContent></xs:complexType></xs:schema>", "true", "PO_Doc");
		// The wrapper for the referenced bill element names the base type's object and carries the
		// namespace urn:t.
		assertTrue(defs.contains("ATTR\tbill\tPO_Doc_Addr_P0111555755_Wrapper\t1\tR\t\t\t(bill);typeSub=true;elem_ns=urn:t\n"), defs);
		// The empty line after city shows that nothing more follows in the base object, so it
		// holds none of the derived members.
		assertTrue(defs.contains("BO\tPO_Doc_Addr_P0111555755\ttarget_ns=urn:t;elem_fd=unqualified;attr_fd=unqualified\nVERB\tCreate\t\nVERB\tRetrieve\t\n"
				+ "VERB\tDelete\t\nVERB\tUpdate\t\nATTR\tcountry\tString\t1\tK\t\t\tattr_name=country;type=attribute\n"
				+ "ATTR\tcity\tString\t1\tR\t255\t\telem_name=city;type=pcdata\n\n"), defs);
		// In the derived object, attributes come before elements, and within each kind the base
		// type's members come first: country then state, city then zip.
		assertTrue(defs.contains("ATTR\tcountry\tString\t1\tK\t\t\tattr_name=country;type=attribute\n"
				+ "ATTR\tstate\tString\t1\t-\t\t\tattr_name=state;type=attribute\n"
				+ "ATTR\tcity\tString\t1\tR\t255\t\telem_name=city;type=pcdata\n"
				+ "ATTR\tzip\tString\t1\tR\t255\t\telem_name=zip;type=pcdata\n"), defs);
	}

	@Test
	public void extensionOfPrefixedAnyType() throws Exception {
		String defs = defs("any.xsd", XSD_HEAD + "<xs:element name=\"Doc\"><xs:complexType><xs:sequence><xs:element name=\"note\" type=\"t:Note\"/>"
				+ "</xs:sequence></xs:complexType></xs:element><xs:complexType name=\"Note\"><xs:complexContent><xs:extension base=\"xs:anyType\">"
				+ "<xs:attribute name=\"lang\" type=\"xs:string\"/></xs:extension></xs:complexContent></xs:complexType></xs:schema>", "false", "PO_Doc");
		// The extension of xs:anyType still yields the attribute declared inside it.
		assertTrue(defs.contains("ATTR\tlang\tString\t1\tK\t\t\tattr_name=lang;type=attribute\n"), defs);
	}
}
