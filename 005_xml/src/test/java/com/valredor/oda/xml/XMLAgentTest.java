/*
 * Exercises XMLAgent end to end through AgentRunner. Each test builds an agent from name=value
 * answers, runs init on a DTD or XSD, then checks the property list, the rendered tree or the
 * tab-separated definitions text. The helpers share no state: start always calls
 * AgentRunner.configure before init, and generate feeds generateDefs into AgentRunner.definitions.
 * Files under example/ are read relative to the working directory, while edge cases write small
 * schemas into a JUnit temporary folder. Expected strings are compared exactly, so any change to
 * labels, ordering, names or columns shows up here.
 */
package com.valredor.oda.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valredor.ODK.AgentRunner;
import com.valredor.ODK.ODKException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the XML agent the way AgentRunner does, on the example DTD and XSD. */
public class XMLAgentTest {

	/**
	 * Each answer is split at its first '=' only, so a value may hold more '=' signs:
	 * "FileName=a=b" gives key FileName and value a=b. An answer without '=' makes indexOf return
	 * -1 and substring throw. configure must run before init, which reads the configured file.
	 */
	static XMLAgent start(String... answers) throws Exception {
		Properties values = new Properties();
		for (String a : answers)
			values.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		XMLAgent agent = new XMLAgent();
		AgentRunner.configure(agent, values);
		agent.init();
		return agent;
	}

	/**
	 * Names are top-level node names, or colon-separated paths when BOSelection is on.
	 */
	static String generate(XMLAgent agent, String... names) throws Exception {
		return AgentRunner.definitions(agent.generateDefs(names));
	}

	/**
	 * part is a regular expression, and the limit -1 keeps trailing empty pieces, so the piece
	 * count minus one is the match count even at the end: "aXbX" split on X gives [a, b, ""], and
	 * 3 - 1 = 2.
	 */
	static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	/**
	 * Missing parent folders are created first so names such as x/a.ent work; the returned path
	 * string is used directly as a FileName answer.
	 */
	static String write(Path dir, String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
		return file.toString();
	}

	/**
	 * Each entry of /proc/self/fd links to something this JVM process holds open, and
	 * getCanonicalPath follows that link. This needs a system with /proc, and the given path must
	 * already be in canonical form to match.
	 */
	static boolean isOpen(String file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file))
				return true;
		return false;
	}

	/**
	 * The tag is left without its closing '>' so each test can add namespace attributes before
	 * closing it.
	 */
	static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" ";

	@Test
	public void agentPropertiesHaveLabelsAndDefaults() throws Exception {
		// configure on empty Properties returns one line per agent property: name, label in
		// parentheses, type code, flags, cardinality, and then valid values and default where
		// there are any.
		String props = AgentRunner.configure(new XMLAgent(), new Properties());
		assertEquals(9, props.split("\n").length);
		assertTrue(props.contains("FileName (Path of the DTD or XSD file) type 5, required, card 1\n"));
		assertTrue(props.contains("BOSelection (Select business objects below the top level (true or false)) type 5, required, hidden, card 1, valid true,false, default false\n"));
		assertTrue(props.contains("DoctypeorSchemaLocation (Add the DOCTYPE or schema location attribute (true or false)) type 5, required, hidden, card 1, valid true,false, default true\n"));
		assertTrue(props.contains("TypeSubstitution (Offer the types derived from a complex type (true or false)) type 5, required, hidden, card 1, valid true,false, default false\n"));
		assertTrue(props.contains("BiDi.ExtApplicationMetaData (Bidi format of the application's metadata) type 12, required, hidden, card 1, default ILYNN\n"));
	}

	@Test
	public void dtdTreeShowsTopLevelRootAndChildren() throws Exception {
		// BOPrefix PO is joined to the root element name to form PO_Order, and [+] marks a node
		// with children. With BOSelection left at false, only the top level is [selectable]. Note,
		// which is mixed content in the definitions below, gets a Note_Wrapper1 child holding b.
		assertEquals("Tree\n"
				+ "  PO_Order - XML Top Level [selectable] [+]\n"
				+ "    Order - Root Element [+]\n"
				+ "      Customer - CHILD ELEMENT\n"
				+ "      ShipTo - CHILD ELEMENT [+]\n"
				+ "        street - CHILD ELEMENT\n"
				+ "        city - CHILD ELEMENT\n"
				+ "      Item - CHILD ELEMENT [+]\n"
				+ "        sku - CHILD ELEMENT\n"
				+ "        qty - CHILD ELEMENT\n"
				+ "        gift - CHILD ELEMENT\n"
				+ "        discount - CHILD ELEMENT\n"
				+ "      Note - CHILD ELEMENT [+]\n"
				+ "        Note_Wrapper1 - CHILD ELEMENT [+]\n"
				+ "          b - CHILD ELEMENT\n",
				AgentRunner.tree(start("FileName=example/po.dtd", "BOPrefix=PO")));
	}

	@Test
	public void xsdTreeShowsTypeKeys() throws Exception {
		// Without BOPrefix, the top level is just the element name, and type-based node names
		// carry the suffix shown. Only the start of the tree and the items branch are pinned.
		String tree = AgentRunner.tree(start("FileName=example/po.xsd"));
		assertTrue(tree.startsWith("Tree\n  PurchaseOrder - XML Top Level [selectable] [+]\n"
				+ "    PurchaseOrder_P0058851256 - Root Element [+]\n      orderDate - CHILD ELEMENT\n"
				+ "      Address_P0058851256 - CHILD ELEMENT [+]\n        name - CHILD ELEMENT\n"), tree);
		assertTrue(tree.contains("      items_N0837374998_P0058851256 - CHILD ELEMENT [+]\n        Item_P0058851256 - CHILD ELEMENT [+]\n"));
	}

	@Test
	public void dtdDefinitionsWithVerbsAndFlags() throws Exception {
		String defs = generate(start("FileName=example/po.dtd", "BOPrefix=PO", "Verbs=Create,Update"), "PO_Order");
		// The first BO line opens the text with no newline before it, hence the + 1: seven
		// objects. With two verbs each, that makes fourteen VERB lines.
		assertEquals(7, count(defs, "\nBO\t") + 1);
		assertEquals(14, count(defs, "VERB\tCreate\t\n") + count(defs, "VERB\tUpdate\t\n"));
		// ATTR columns are tab separated: name, type, cardinality 1 or n, a flag column, a length
		// (255 for text content), an empty column, and the element or attribute details.
		assertTrue(defs.startsWith("BO\tPO_Order\t\nVERB\tCreate\t\nVERB\tUpdate\t\n"
				+ "ATTR\tXMLDeclaration\tString\t1\t-\t\t\ttype=pi\nATTR\tDocType\tString\t1\t-\t\t\ttype=doctype\n"
				+ "ATTR\tROOT\tPO_Order_Order\t1\t-\t\t\telem_name=Order\n"), defs);
		assertTrue(defs.contains("ATTR\tid\tString\t1\tK\t\t\tattr_name=id;type=attribute\n"));
		assertTrue(defs.contains("ATTR\tCustomer\tString\t1\tR\t255\t\telem_name=Customer;type=pcdata\n"));
		assertTrue(defs.contains("ATTR\tItem\tPO_Order_Item\tn\tR\t\t\telem_name=Item\n"));
		assertTrue(defs.contains("ATTR\tref\tString\t1\tKF\t\t\tattr_name=ref;type=attribute\n"));
		assertTrue(defs.contains("BO\tPO_Order_Note\telem_fd=unqualified;attr_fd=unqualified;type=MIXED\n"));
	}

	@Test
	public void xsdDefinitionsKeepNamespaceAndBaseType() throws Exception {
		String defs = generate(start("FileName=example/po.xsd", "Verbs=Retrieve"), "PurchaseOrder");
		assertEquals(7, count(defs, "\nBO\t") + 1);
		// For an XSD, the BO line carries the target namespace and form defaults, and ROOT also
		// carries the element's namespace.
		assertTrue(defs.startsWith("BO\tPurchaseOrder\ttarget_ns=urn:example:po;elem_fd=qualified;attr_fd=unqualified\nVERB\tRetrieve\t\n"
				+ "ATTR\tXMLDeclaration\tString\t1\t-\t\t\ttype=pi\n"
				+ "ATTR\tROOT\tPurchaseOrder_P0058851256_PurchaseOrder\t1\t-\t\t\telem_name=PurchaseOrder;elem_ns=urn:example:po\n"), defs);
		// An XSD gets a schemaLocation attribute where a DTD gets DocType; the last assertion
		// checks that DocType is absent.
		assertTrue(defs.contains("ATTR\tschemaLocation\tString\t1\t-\t\t\tattr_name=schemaLocation;type=xsischemalocation\n"));
		assertTrue(defs.contains("ATTR\tpartNum\tString\t1\tKR\t\t\tattr_name=partNum;type=attribute\n"));
		assertTrue(defs.contains("ATTR\tcity\tString\t1\tR\t255\t\telem_name=city;type=pcdata\n"
				+ "ATTR\tzip\tString\t1\tR\t255\t\telem_name=zip;type=pcdata\n"));
		assertFalse(defs.contains("DocType"));
	}

	@Test
	public void boSelectionGeneratesOnlySelectedObjects() throws Exception {
		XMLAgent agent = start("FileName=example/po.dtd", "BOPrefix=PO", "BOSelection=true");
		assertTrue(AgentRunner.tree(agent).contains("    Order - Root Element [selectable] [+]\n      Customer - CHILD ELEMENT [selectable]\n"));
		// With BOSelection true, lower nodes become selectable and a colon path names one of them.
		// Zero "\nBO\t" matches means only that one object is generated.
		String defs = generate(agent, "PO_Order:Order:ShipTo");
		assertTrue(defs.startsWith("BO\tPO_Order_ShipTo\t"), defs);
		assertEquals(0, count(defs, "\nBO\t"));
	}

	@Test
	public void typeSubstitutionAddsWrapperOfDerivedTypes() throws Exception {
		String defs = generate(start("FileName=example/po.xsd", "TypeSubstitution=true"), "PurchaseOrder");
		// With TypeSubstitution on, shipTo becomes a wrapper whose object holds one attribute per
		// type. The declared Address comes first and USAddress follows under the unique name
		// shipTo1. Both keep elem_name=shipTo and differ only in xsiType.
		assertTrue(defs.contains("ATTR\tshipTo\tPurchaseOrder_Address_P0058851256_Wrapper\t1\tR\t\t\t(shipTo);typeSub=true\n"));
		assertTrue(defs.contains("ATTR\tshipTo\tPurchaseOrder_Address_P0058851256\t1\tK\t\t\telem_name=shipTo;xsiType=Address\n"
				+ "ATTR\tshipTo1\tPurchaseOrder_USAddress_P0058851256\t1\t-\t\t\telem_name=shipTo;xsiType=USAddress\n"));
	}

	@Test
	public void missingFileAndUnknownElementFail(@TempDir Path dir) throws Exception {
		// A file that does not exist must fail already in init.
		assertThrows(ODKException.class, () -> start("FileName=example/none.dtd"));
		// The prefix p is bound nowhere in this schema, so resolving the attribute reference must
		// fail.
		String xsd = write(dir, "a.xsd", XS + "><xs:element name=\"Root\"><xs:complexType><xs:attribute ref=\"p:lang\"/>"
				+ "</xs:complexType></xs:element></xs:schema>");
		assertThrows(ODKException.class, () -> start("FileName=" + xsd));
		XMLAgent agent = start("FileName=example/po.dtd");
		// A path whose last step names no child of Order reports error 4002 followed by that
		// step's name.
		ODKException e = assertThrows(ODKException.class, () -> agent.getTreeNodes("Order:Invoice"));
		assertEquals("[4002] Invoice", e.getMsg());
	}

	@Test
	public void dtdCommentWithoutEndAndEntitiesInFolders(@TempDir Path dir) throws Exception {
		String dtd = write(dir, "open.dtd", "<!ELEMENT Order (#PCDATA)>\n<!-- no end\n");
		// An unterminated DTD comment must end parsing instead of looping; the preemptive timeout
		// aborts the test after ten seconds if it does not.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> start("FileName=" + dtd));
		String a = write(dir, "x/a.ent", "<!ELEMENT Line (#PCDATA)>");
		// b.ent in folder y names c.ent relatively. The tree shows Note, so c.ent resolves against
		// y, the folder of the including entity, and not against the main DTD's folder.
		String b = write(dir, "y/b.ent", "<!ENTITY % c SYSTEM \"c.ent\">\n%c;\n");
		write(dir, "y/c.ent", "<!ELEMENT Note (#PCDATA)>");
		String tree = AgentRunner.tree(start("FileName=" + write(dir, "po.dtd", "<!ELEMENT Order (Line, Note)>\n"
				+ "<!ENTITY % a SYSTEM \"x/a.ent\">\n%a;\n<!ENTITY % b SYSTEM \"y/b.ent\">\n%b;\n")));
		assertTrue(tree.endsWith("      Line - CHILD ELEMENT\n      Note - CHILD ELEMENT\n"), tree);
		// After init, neither entity file may still be held open by the process.
		assertFalse(isOpen(a) || isOpen(b));
	}

	@Test
	public void bidiNamesOfRootAndChildrenExpand(@TempDir Path dir) throws Exception {
		String xsd = write(dir, "b.xsd", XS + "><xs:element name=\"Order_&#x5D0;&#x5D1;\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"Item_&#x5D2;\"><xs:complexType><xs:sequence><xs:element name=\"sku\" type=\"xs:string\"/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>");
		// The element names contain characters given by reference and go through the VRYNN bidi
		// setting. Only the tail is checked, so the converted names are not pinned, just that the
		// child still expands to sku.
		String tree = AgentRunner.tree(start("FileName=" + xsd, "BiDi.ExtApplicationMetaData=VRYNN"));
		assertTrue(tree.endsWith(" - CHILD ELEMENT [+]\n        sku - CHILD ELEMENT\n"), tree);
	}

	@Test
	public void derivedTypesOfReferencedElementsAndAnyTypeBase(@TempDir Path dir) throws Exception {
		// Addr is reached through the referenced element addr. Its extension UsAddr has an
		// annotation and whitespace before complexContent, and Note extends xs:anyType with only
		// an attribute.
		String xsd = write(dir, "t.xsd", XS + "xmlns:t=\"urn:t\" targetNamespace=\"urn:t\">"
				+ "<xs:element name=\"Root\"><xs:complexType><xs:sequence><xs:element ref=\"t:addr\"/>"
				+ "<xs:element name=\"note\" type=\"t:Note\"/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:element name=\"addr\" type=\"t:Addr\"/>"
				+ "<xs:complexType name=\"Addr\"><xs:sequence><xs:element name=\"city\" type=\"xs:string\"/></xs:sequence></xs:complexType>"
				+ "<xs:complexType name=\"UsAddr\">\n <xs:annotation><xs:documentation>US</xs:documentation></xs:annotation>"
				+ "<xs:complexContent><xs:extension base=\"t:Addr\"><xs:sequence><xs:element name=\"zip\" type=\"xs:string\"/>"
				+ "</xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
				+ "<xs:complexType name=\"Note\"><xs:complexContent><xs:extension base=\"xs:anyType\">"
				+ "<xs:attribute name=\"lang\" type=\"xs:string\"/></xs:extension></xs:complexContent></xs:complexType></xs:schema>");
		String defs = generate(start("FileName=" + xsd, "TypeSubstitution=true"), "Root");
		// The wrapper of a referenced element carries that element's namespace. zip can only come
		// from UsAddr, so derived types of a referenced type are found.
		assertTrue(defs.contains("\t(addr);typeSub=true;elem_ns=urn:t\n"), defs);
		assertTrue(defs.contains("ATTR\tzip\tString\t1\tR\t255\t\telem_name=zip;type=pcdata\n"), defs);
		assertTrue(defs.contains("ATTR\tlang\tString\t1\tK\t\t\tattr_name=lang;type=attribute\n"), defs);
	}

	@Test
	public void importsAfterTheXmlNamespaceAndDerivedTypesOfImports(@TempDir Path dir) throws Exception {
		// b.xsd has no prefix for Addr's own namespace in the importing file; r.xsd binds b to
		// urn:b so that the type b:Addr resolves.
		write(dir, "b.xsd", XS + "targetNamespace=\"urn:b\" xmlns:b=\"urn:b\">"
				+ "<xs:complexType name=\"Addr\"><xs:sequence><xs:element name=\"city\" type=\"xs:string\"/></xs:sequence></xs:complexType>"
				+ "<xs:complexType name=\"UsAddr\"><xs:complexContent><xs:extension base=\"b:Addr\"><xs:sequence>"
				+ "<xs:element name=\"zip\" type=\"xs:string\"/></xs:sequence></xs:extension></xs:complexContent></xs:complexType></xs:schema>");
		String xsd = write(dir, "r.xsd", XS + "xmlns:b=\"urn:b\" targetNamespace=\"urn:r\">"
				+ "<xs:import namespace=\"http://www.w3.org/XML/1998/namespace\" schemaLocation=\"xml.xsd\"/>"
				+ "<xs:import schemaLocation=\"b.xsd\"/><xs:element name=\"Root\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"addr\" type=\"b:Addr\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		// zip, four levels deep, comes from UsAddr in the imported schema, so derived types of
		// imported types are offered too.
		assertTrue(AgentRunner.tree(start("FileName=" + xsd, "TypeSubstitution=true")).endsWith("          zip - CHILD ELEMENT\n"));
	}
}
