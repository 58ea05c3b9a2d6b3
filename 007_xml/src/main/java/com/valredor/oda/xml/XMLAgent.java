/*
 * An ODK agent that reads a DTD or XML Schema file named in its agent properties and parses it
 * into a map of elements. It shows those elements as a tree the user can browse and builds
 * business object definitions from the names the user picks. init must run before getTreeNodes and
 * generateDefs, because it fills boRepository and the static settings those methods read: root,
 * top level, prefix, selection, schema-or-DTD, and DOCTYPE generation. getAgentProperties declares
 * the six properties that init later reads back through ODKUtility, and terminate drops the
 * repository.
 */
package com.valredor.oda.xml;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.ODKAgentBase;
import com.valredor.ODK.ODKException;
import com.valredor.ODK.ODKUtility;
import com.valredor.ODK.TreeNode;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.AttributeParser;
import com.valredor.oda.xml.dtdparser.CommentParser;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.dtdparser.ElementParser;
import com.valredor.oda.xml.dtdparser.EntityParser;
import com.valredor.oda.xml.dtdparser.PIParser;
import com.valredor.oda.xml.dtdparser.Parser;
import com.valredor.oda.xml.exceptions.DTDParserException;
import com.valredor.oda.xml.exceptions.SchemaParserException;
import com.valredor.oda.xml.schemaparser.Schema;
import com.valredor.oda.xml.schemaparser.SchemaParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Class implementing ODA XMLAgent
 * 
 */
public class XMLAgent extends ODKAgentBase {
	AgentProperty[] agtProperties = null;
	static public ODKUtility odkUtil;
	/**
	 * Element map filled by the DTD or schema parser in init, keyed by element name; getTreeNodes
	 * looks entries up by name and casts them to Element, and generateDefs hands the whole map to
	 * the spec builder.
	 */
	HashMap boRepository;
	boolean m_BOSelection = false;
	/**
	 * Static settings like this one are written by init and shared by every instance; getTreeNodes
	 * and generateDefs read them.
	 */
	public static String m_Toplevel;
	public static String m_Root;
	public static String m_Prefix;
	public static boolean processSchema = false;
	public static boolean m_generateDOCTYPETAG = true;
	public static boolean m_TypeSub = false;
	public static String m_defaultNSPrefix;
	public static boolean m_usesDefaultNS;
	public static ResourceBundle xmlOdaLabels = null;
	/**
	 * Passed as the generatable and expandable flags of TreeNode.
	 */
	private static final boolean isExpandable = true;
	private static final boolean isGeneratable = true;
	private static final boolean isnotExpandable = false;
	private static final boolean isnotGeneratable = false;
	private static Schema m_rootSchema;

	/**
	 * Get the version of the ODA Agent
	 * 
	 * @return version string
	 */
	public String getVersion() {
		return "1.0.0";
	}

	/**
	 * Assigns the static utility, so each new instance replaces the one used by the static getter.
	 */
	public XMLAgent() {
		odkUtil = ODKUtility.getODKUtility();
	}

	/**
	 *get Agent Properties
	 *Called by integrator to get a list of configurable properties to configure that agent.
	 */
	public AgentProperty[] getAgentProperties() throws ODKException {
		String methodName = "getAgentProperties";
		odkUtil.trace(1, 9000, 4, methodName);
		// The label bundle is loaded here, and the static field keeps it for other code that reads
		// XMLAgent.xmlOdaLabels.
		xmlOdaLabels = ResourceBundle.getBundle("com.valredor.oda.xml.XMLODAMessages");
		// Six slots, one per property that init reads back by the same name.
		agtProperties = new AgentProperty[6];
		AgentProperty prop1 = new AgentProperty("FileName", 5, XMLAgent.xmlOdaLabels.getString("FileName"), true, false, "1", null, null);
		agtProperties[0] = prop1;
		prop1 = new AgentProperty("Root", 5, XMLAgent.xmlOdaLabels.getString("Root"), false, false, "1", null, null);
		agtProperties[1] = prop1;
		prop1 = new AgentProperty("TopLevel", 5, XMLAgent.xmlOdaLabels.getString("TopLevel"), false, false, "1", null, null);
		agtProperties[2] = prop1;
		// Choice list shared by the two boolean-style properties, BOSelection and
		// DoctypeorSchemaLocation.
		Object[] truefalse = { "true", "false", };
		Object[] defaults = { "false" };
		prop1 = new AgentProperty("BOSelection", 5, XMLAgent.xmlOdaLabels.getString("BOSelection"), true, true, "1", truefalse, defaults);
		agtProperties[3] = prop1;
		prop1 = new AgentProperty("BOPrefix", 5, XMLAgent.xmlOdaLabels.getString("BOPrefix"), false, false, "1", null, null);
		agtProperties[4] = prop1;
		// Sets the default offered for DoctypeorSchemaLocation to true before that property is
		// built.
		defaults[0] = "true";
		prop1 = new AgentProperty("DoctypeorSchemaLocation", 5, XMLAgent.xmlOdaLabels.getString("DoctypeorSchemaLocation"), true, true, "1", truefalse, defaults);
		agtProperties[5] = prop1;
		odkUtil.trace(1, 9001, 4, methodName);
		return agtProperties;
	}

	/**
	 *getODKUtil
	 *	return ODK utility.
	 *
	 */
	public static ODKUtility getODKUtil() {
		return odkUtil;
	}

	/**
	 *SetRootSchema
	 *	sets Root Schema.
	 *
	 */
	public static void setRootSchema(Schema s) {
		m_rootSchema = s;
	}

	/**
	 *getRootSchema
	 *	return Root Schema.
	 *
	 */
	public static Schema getRootSchema() {
		return m_rootSchema;
	}

	/**
	 *init
	 *initialize XMLAGENT.
	 *
	 */
	public void init() throws ODKException {
		boRepository = new HashMap();
		String methodName = "init";
		odkUtil.trace(1, 9000, 4, methodName);
		odkUtil.trace(1, 1000, 4, getVersion());
		// get the DTD or schema file name for configuration
		Object[] fileNameValue = null;
		fileNameValue = odkUtil.getAgentProperty("FileName").allValues;
		// Only the first value is used, and it must be non-null, because toString is called on it
		// directly.
		String fileName = fileNameValue[0].toString();
		odkUtil.trace(1, 1006, 4, fileName);

		// get the Root Node name
		Object[] root = null;
		root = odkUtil.getAgentProperty("Root").allValues;
		if (root[0] != null) {
			m_Root = root[0].toString();
		} else {
			m_Root = "";
		}

		odkUtil.trace(1, 1006, 4, m_Root);

		// get the Top Level Object name
		Object[] toplevel = null;
		toplevel = odkUtil.getAgentProperty("TopLevel").allValues;
		if (toplevel[0] != null) {
			m_Toplevel = toplevel[0].toString();
		} else {
			m_Toplevel = "";
		}
		// An empty TopLevel falls back to the root name; for example Root "Order" with TopLevel
		// blank gives m_Toplevel "Order".
		if ((m_Toplevel == null) || m_Toplevel.equals("")) {
			m_Toplevel = m_Root;
		}
		odkUtil.trace(1, 1006, 4, m_Toplevel);

		// get the BO Selection option
		Object[] selection = null;
		selection = odkUtil.getAgentProperty("BOSelection").allValues;
		String tfselection = selection[0].toString();
		// Any value other than "true", ignoring case, leaves selection off.
		if (tfselection.equalsIgnoreCase("true")) {
			m_BOSelection = true;
		} else {
			m_BOSelection = false;
		}
		odkUtil.trace(1, 1006, 4, tfselection);

		// get the BOPrefix option
		Object[] prefix = null;
		prefix = odkUtil.getAgentProperty("BOPrefix").allValues;
		if (prefix[0] != null) {
			m_Prefix = prefix[0].toString();
		} else {
			m_Prefix = "";
		}
		odkUtil.trace(1, 1006, 4, m_Prefix);

		// get the DOCTYPE / schema location option
		odkUtil.trace(3, 1007, 4);
		Object[] doctypeprop = null;
		doctypeprop = odkUtil.getAgentProperty("DoctypeorSchemaLocation").allValues;
		// DOCTYPE or schema-location generation stays on unless the value is "false", ignoring
		// case; a null value also leaves it on.
		if (doctypeprop[0] != null) {
			String doctype = doctypeprop[0].toString();
			if (doctype.equalsIgnoreCase("false")) {
				m_generateDOCTYPETAG = false;
			} else {
				m_generateDOCTYPETAG = true;
			}
		} else {
			m_generateDOCTYPETAG = true;
		}

		// open the DTD or schema file passed in as agent prop

		FileReader spec;
		// The file is opened before a parser is chosen, so a missing file becomes an ODKException
		// on both the schema and the DTD path.
		try {
			spec = new FileReader(fileName);
		} catch (FileNotFoundException ex) {
			odkUtil.trace(0, 1001, 6, ex.getMessage());
			throw new ODKException(ex.getMessage());
		}
		// The reader is closed after either branch, also when parsing fails.
		try {
		// The test looks for "xsd" or "XSD" anywhere in the path, not only in the extension; for
		// example "/specs/xsd/order.dtd" goes to the schema parser, while "order.Xsd" goes to the
		// DTD parser.
		if ((fileName.indexOf("xsd") != -1) || (fileName.indexOf("XSD") != -1)) {
			// use schema parser
			SchemaParser schemaParser = new SchemaParser();
			try {
			// The schema parser receives the file name rather than the open reader.
			schemaParser.parse(fileName, boRepository); 
			}
			catch (SchemaParserException ex) {
			odkUtil.trace(0, 1001, 6, ex.getMessage());
			throw new ODKException(ex.getMessage());
			}
			// Read later by generateDefs to tell the spec builder which kind of spec filled the
			// repository.
			processSchema = true;
		} else {
			// use dtd parser
			Parser parser = new Parser();
			String fileSeparator = System.getProperty("file.separator");
			// The parser's base path is the DTD's directory with a trailing separator; for example
			// "/dtd/order.dtd" gives "/dtd/", and a bare "order.dtd" gives the working directory
			// plus a separator.
			int idx = fileName.lastIndexOf(fileSeparator);
			if (idx != -1) {
				parser.path = fileName.substring(0, idx + 1);
			} else {
				parser.path = System.getProperty("user.dir") + fileSeparator;
			}
			odkUtil.trace(3, 1008, 4, parser.path);
			// Each processor is keyed by the text that opens a declaration, so the parser can hand
			// comments, ELEMENT, ATTLIST, ENTITY and the XML declaration to different handlers.
			parser.tagProcessors.put("!--", new CommentParser());
			parser.tagProcessors.put("!ELEMENT", new ElementParser());
			parser.tagProcessors.put("!ATTLIST", new AttributeParser());
			parser.tagProcessors.put("!ENTITY", new EntityParser());
			parser.tagProcessors.put("?xml", new PIParser());
			try {
				parser.parse(spec, boRepository);
			} catch (DTDParserException ex) {
				odkUtil.trace(0, 1001, 6, ex.getMessage());
				throw new ODKException(ex.getMessage());
			}
			processSchema = false;
		}
		} finally {
			try {
				// Errors from close are ignored, so a parse exception thrown in the try block is
				// the one that reaches the caller.
				spec.close();
			} catch (IOException ex) {
			}
		}
		odkUtil.trace(1, 9001, 4, methodName);
	}

	/**
	 *getTreeNodes
	 *Get TreeNodes
	 *
	 */
	public TreeNode[] getTreeNodes(String parentName) throws ODKException {
		Element element;
		Attribute attribute;
		String methodName = "getTreeNodes";
		odkUtil.trace(5, 9000, 4, methodName + ": " + parentName);
		TreeNode treenode = null;
		TreeNode[] result = null;
		Vector treenodes = new Vector();
		// There are three cases: a null or empty parent gives the single top-level node, a parent
		// containing ':' lists the children of the element named after its last colon, and any
		// other parent gives the single root node.
		if ((parentName != null) && (!parentName.equals(""))) {
			if (parentName != null) {
				if (parentName.lastIndexOf(':') != -1) {
					// For example "Order:Item" looks up "Item".
					String elementName = parentName.substring(parentName.lastIndexOf(':') + 1);
					element = (Element) boRepository.get(elementName);
					if (element == null) {
						odkUtil.trace(0, 4002, 6, elementName);
						throw new ODKException(odkUtil.getMsg(4002, 6, elementName));
					}
					int asize = element.numAttribs();
					for (int i = 0; i < asize; i++) {
						attribute = element.attribute(i);
						// Attributes marked as tagless parsed character data are not child
						// elements, so they are left out of the tree.
						if (!attribute.AppSpecific().equals("type=pcdata;notag")) {
							// Every remaining attribute name must itself be an element in the
							// repository, or the call fails with message 4002.
							Element tempElement = (Element) boRepository.get(attribute.Name());
							if (tempElement == null) {
								odkUtil.trace(0, 4002, 6, attribute.SourceName());
								throw new ODKException(odkUtil.getMsg(4002, 6, attribute.SourceName()));
							}
							// A child element with no attributes of its own is shown as a leaf
							// that cannot be expanded.
							if (tempElement.numAttribs() == 0) {
								treenode = new TreeNode(attribute.Name(), "CHILD ELEMENT", m_BOSelection, isnotExpandable);
							} else {
								treenode = new TreeNode(attribute.Name(), "CHILD ELEMENT", m_BOSelection, isExpandable);
							}
							treenodes.addElement(treenode);
						}
					}
					result = new TreeNode[treenodes.size()];
					treenodes.copyInto(result);
				} else {
					// The root node always carries m_Root, whatever parentName held.
					treenode = new TreeNode(m_Root, "Root Element", m_BOSelection, isExpandable);
					treenodes.addElement(treenode);
					result = new TreeNode[treenodes.size()];
					treenodes.copyInto(result);
				}
			}

		}
		// top level tree node is the BO name
		else {
			// With prefix "X" and top level "Order" the node is named "X_Order"; the top-level
			// node is always generatable, while child nodes are selectable only when BOSelection
			// is true.
			if (m_Prefix.length() > 0) {
				treenode = new TreeNode(m_Prefix + "_" + m_Toplevel, "XML Top Level", isGeneratable, isExpandable);
			} else {
				treenode = new TreeNode(m_Toplevel, "XML Top Level", isGeneratable, isExpandable);
			}
			treenodes.addElement(treenode);

			result = new TreeNode[treenodes.size()];
			treenodes.copyInto(result);
		}
		odkUtil.trace(1, 9001, 4, methodName + ": " + parentName);
		return result;
	}

	// Generate Def - This is where the XML BO is actually built

	/**
	 *generateDefs
	 *This method needs to be implemented by the agent that supports tree navigation of the business objects.
	 *Agent implements this method to generate the BusObjdef data given a list of business object to generate. 
	 *
	 */
	public BusObjDef[] generateDefs(String[] topBoNames) throws ODKException {
		String methodName = "generateDefs";
		odkUtil.trace(1, 9000, 4, methodName);
		BusObjDef[] allBos = null;
		try {
			// The builder gets the repository and the root, top-level and selection settings that
			// init set.
			XMLBOSpecBuilder specBuilder = new XMLBOSpecBuilder(odkUtil, boRepository, m_Toplevel, m_Root, m_BOSelection);
			allBos = specBuilder.generateBO(topBoNames, processSchema, m_generateDOCTYPETAG);

		} catch (ODKException oe) {
			// A build failure is traced, sent as a message through the utility, and then rethrown
			// to the caller.
			odkUtil.trace(0, 4000, 6, oe.getMsg());
			odkUtil.sendMsg(oe.getMsg(), 80L);
			throw oe;
		}
		odkUtil.trace(1, 9001, 4, "generate Defs");
		return allBos;
	}

	public void terminate() {

		// Only the repository is released; the static settings keep their values until the next
		// init.
		boRepository = null;

	}
}
