package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class used to represent the parsed schema file.
 */

public class Schema
{
	/**
	 * The entries are unprefixed built-in type names. "anyType" is included, so it counts as
	 * simple here.
	 */
	public static Vector m_SchemaDataTypes = new Vector(45); 
	static
	{
		// initialise the vector with the schema data types
		// string
		m_SchemaDataTypes.addElement("string");
		// normalizedString
		m_SchemaDataTypes.addElement("normalizedString");
		// token
		m_SchemaDataTypes.addElement("token");
		// byte
		m_SchemaDataTypes.addElement("byte");
		// unsigned byte
		m_SchemaDataTypes.addElement("unsignedByte");
		// base64Binary
		m_SchemaDataTypes.addElement("base64Binary");
		// hexBinary
		m_SchemaDataTypes.addElement("hexBinary");
		// integer
		m_SchemaDataTypes.addElement("integer");
		// positiveInteger
		m_SchemaDataTypes.addElement("positiveInteger");
		// negativeInteger
		m_SchemaDataTypes.addElement("negativeInteger");
		// nonNegativeInteger
		m_SchemaDataTypes.addElement("nonNegativeInteger");
		// nonPositiveInteger
		m_SchemaDataTypes.addElement("nonPositiveInteger");
		// int
		m_SchemaDataTypes.addElement("int");
		// unsignedInt
		m_SchemaDataTypes.addElement("unsignedInt");
		// long
		m_SchemaDataTypes.addElement("long");
		// unsignedLong
		m_SchemaDataTypes.addElement("unsignedLong");
		// short
		m_SchemaDataTypes.addElement("short");
		// unsignedShort
		m_SchemaDataTypes.addElement("unsignedShort");
		// decimal
		m_SchemaDataTypes.addElement("decimal");
		// float
		m_SchemaDataTypes.addElement("float");
		// double
		m_SchemaDataTypes.addElement("double");
		// boolean
		m_SchemaDataTypes.addElement("boolean");
		// time
		m_SchemaDataTypes.addElement("time");
		// dateTime
		m_SchemaDataTypes.addElement("dateTime");
		// duration
		m_SchemaDataTypes.addElement("duration");
		// date
		m_SchemaDataTypes.addElement("date");
		// gMonth
		m_SchemaDataTypes.addElement("gMonth");
		// gYear
		m_SchemaDataTypes.addElement("gYear");
		// gYearMonth
		m_SchemaDataTypes.addElement("gYearMonth");
		// gDay
		m_SchemaDataTypes.addElement("gDay");
		// gMonthDay
		m_SchemaDataTypes.addElement("gMonthDay");
		// Name
		m_SchemaDataTypes.addElement("Name");
		// QName
		m_SchemaDataTypes.addElement("QName");
		// NCName
		m_SchemaDataTypes.addElement("NCName");
		// anyURI
		m_SchemaDataTypes.addElement("anyURI");
		// language
		m_SchemaDataTypes.addElement("language");
		// ID
		m_SchemaDataTypes.addElement("ID");
		// IDREF
		m_SchemaDataTypes.addElement("IDREF");
		// IDREFS
		m_SchemaDataTypes.addElement("IDREFS");
		// ENTITY
		m_SchemaDataTypes.addElement("ENTITY");
		// ENTITIES
		m_SchemaDataTypes.addElement("ENTITIES");
		// NOTATION
		m_SchemaDataTypes.addElement("NOTATION");
		// NMTOKEN
		m_SchemaDataTypes.addElement("NMTOKEN");
		// NMTOKENS
		m_SchemaDataTypes.addElement("NMTOKENS");
		m_SchemaDataTypes.addElement("anyType");

	}
	/**
	 * These parser instances are static and shared by every Schema, including nested ones.
	 */
	private static HashMap m_Parsers = new HashMap();
	static
	{
		m_Parsers.put("xsdelement", new XSDElementParser());
		m_Parsers.put("xsdcomplex", new XSDComplexTypeParser());
		m_Parsers.put("parserhelper", new ParserHelper());
	}
	private HashMap m_boRepos = null;
	private String m_schemaFile = null;
	public static String m_Path = null;
	/**
	 * This field is static, so every constructor call replaces the builder used by all Schema
	 * instances.
	 */
	private static DocumentBuilder m_Builder = null;
	private Node m_schemaRoot = null;
	private Vector m_simpleTypes = null;
	private Vector m_complexTypes = null;
	private Vector m_globalNames = null;
	private boolean m_imported = false;
	private String m_targetNamespace = null;
	private HashMap m_namespaces = null;
	private String m_importedNS = null;
	private boolean m_schemausesDefaultNS = false;
	public String m_elementFormDefault = null;
	public String m_attributeFormDefault = null;
	private HashMap m_complexTypeNodes = null;
	private HashMap m_simpleTypeNodes = null;
	private HashMap m_attrGrpNodes = null;
	private HashMap m_grpNodes = null;
	private HashMap m_attrNodes = null;
	private HashMap m_globalEltNodes = null;
	public HashMap m_schemaRepos = null;
	public HashMap m_hashCodeRepos = null;
	public HashMap m_contentVectorHash = null;
	/**
	 * constructor
	 * @param repos the bod instance repository
	 * @param builder the document builder
	 */
	public Schema(String schemaFile, HashMap repos, DocumentBuilder builder, HashMap globalEltNodes, HashMap complexNodes, 
		HashMap simpleNodes, HashMap attrGrpNodes, HashMap grpNodes, HashMap attrNodes, HashMap schemaRepos, HashMap hashCodeRepos, HashMap contentVectorHash, boolean imported)
	{
		// The node maps and repositories are shared by reference with every nested include or
		// import Schema. All of them register into the same maps, which is why keys carry a
		// namespace suffix.
		m_schemaFile = schemaFile;
		m_boRepos = repos;
		m_Builder = builder;
		m_simpleTypes = new Vector();
		m_complexTypes = new Vector();
		m_globalNames = new Vector();
		m_imported = imported;
		m_namespaces = new HashMap();
		// These defaults hold until init reads elementFormDefault and attributeFormDefault from
		// the root.
		m_elementFormDefault = "unqualified";
		m_attributeFormDefault = "unqualified";
		m_complexTypeNodes = complexNodes;
		m_simpleTypeNodes = simpleNodes;
		m_attrGrpNodes = attrGrpNodes;
		m_grpNodes = grpNodes;
		m_attrNodes = attrNodes;
		m_globalEltNodes = globalEltNodes;
		m_schemaRepos = schemaRepos;
		m_hashCodeRepos = hashCodeRepos;
		m_contentVectorHash = contentVectorHash;
	}
	/**
	 * constructor
	 * @param repos the bod instance repository
	 * @param builder the document builder
	 */
	public Schema(String schemaFile, HashMap repos, DocumentBuilder builder, HashMap globalEltNodes, HashMap complexNodes, 
		HashMap simpleNodes, HashMap attrGrpNodes, HashMap grpNodes, HashMap attrNodes, HashMap schemaRepos, HashMap hashCodeRepos, HashMap contentVectorHash, boolean imported, String importedNS)
	{
		m_schemaFile = schemaFile;
		m_boRepos = repos;
		m_Builder = builder;
		m_simpleTypes = new Vector();
		m_complexTypes = new Vector();
		m_globalNames = new Vector();
		m_imported = imported;
		m_importedNS = importedNS;
		m_namespaces = new HashMap();
		m_elementFormDefault = "unqualified";
		m_attributeFormDefault = "unqualified";
		m_complexTypeNodes = complexNodes;
		m_simpleTypeNodes = simpleNodes;
		m_attrGrpNodes = attrGrpNodes;
		m_grpNodes = grpNodes;
		m_attrNodes = attrNodes;
		m_globalEltNodes = globalEltNodes;
		m_schemaRepos = schemaRepos;
		m_hashCodeRepos = hashCodeRepos;
		m_contentVectorHash = contentVectorHash;
	}
	
	/**
	 * get the requested parser
	 * @return the parser requested
	 */
	public Object getParser(String name)
	{
		// Only "xsdelement", "xsdcomplex" and "parserhelper" are registered. Any other name
		// returns null.
		return m_Parsers.get(name);
	}

	/**
	 * get the instance repository
	 * @return the instance repository
	 */
	public HashMap getRepos()
	{
		return m_boRepos;
	}
	/**
	 * get the schema repository
	 * @return the schema repository
	 */
	public HashMap getSchemaRepos()
	{
		return m_schemaRepos;
	}
	/**
	 * get the collection of complexType nodes
	 * @return the map containing the complexType nodes
	 */
	public HashMap getComplexNodes()
	{
		return m_complexTypeNodes;
	}
	
	/**
	 * get the collection of simpleType nodes
	 * @return the map containing the simpleType nodes
	 */
	public HashMap getSimpleNodes()
	{
		return m_simpleTypeNodes;
	}
	
	/**
	 * get the collection of attributeGroup nodes
	 * @return the map containing the attributeGroup nodes
	 */
	public HashMap getAttrGrpNodes()
	{
		return m_attrGrpNodes;
	}
	
	/**
	 * get the collection of group nodes
	 * @return the map containing the group nodes
	 */
	public HashMap getGrpNodes()
	{
		return m_grpNodes;
	}
	
	/**
	 * get the collection of attribute nodes
	 * @return the map containing the attribute nodes
	 */
	public HashMap getAttrNodes()
	{
		return m_attrNodes;
	}
	
	/**
	 * get the collection of global element nodes
	 * @return the map containing the global element nodes
	 */
	public HashMap getGlobalEltNodes()
	{
		return m_globalEltNodes;
	}
	
	/**
	 * get the root node of this schema
	 * @return the root node
	 */
	public Node getRootNode()
	{
		return m_schemaRoot;
	}
	
	/**
	 * check whether the type name is a simple 
	 * schema type
	 * @param type the type name to check
	 * @return true if the type is a simple type, false otherwise
	 */
	public static boolean isSimpleType(String type)
	{
		// The match is exact and case-sensitive on the whole string. A prefixed name such as
		// "xs:string" returns false.
		if(m_SchemaDataTypes.contains(type))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * called after schema parser instance is created, thus
	 * will have available the document builder and 
	 * the business object definition repository
	 */
	public void init() throws SchemaParserException
	{
		File file = null;
		Document document = null;
		Element root = null;
		try
		{
			// load the schema, and get the root node
			file = new File(m_schemaFile);
			// A missing file is reported with message 2001 before the parser is called.
			if(!file.exists())
			{
				XMLAgent.odkUtil.trace(0, 2001, 6);
				throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2001, 6));
			}
			document = m_Builder.parse(file);
			root = document.getDocumentElement();
			m_schemaRoot = root;
			//get the targetNamespace of this Schema
			if(root.hasAttribute("targetNamespace"))
			{
				// The root's own targetNamespace takes precedence over importedNS. With neither,
				// m_targetNamespace stays null and the schema is registered under "noNamespace".
				m_targetNamespace = root.getAttribute("targetNamespace");
				// add to the schema repos 
				ParserHelper.addToSchemaRepos(m_schemaRepos, this, m_targetNamespace);
			}
			else if(m_importedNS != null)
			{
				m_targetNamespace = m_importedNS;
				// add to the schema repos 
				ParserHelper.addToSchemaRepos(m_schemaRepos, this, m_targetNamespace);
				
			}
			else
			{
				// register under the special noNamespace value
				ParserHelper.addToSchemaRepos(m_schemaRepos, this, "noNamespace");
				
			}
			// From here getTargetNamespace is valid. The namespace map is filled next, and
			// getNameSpace and the parse steps depend on it.
			XMLAgent.odkUtil.trace(1, 2047, 4, m_schemaFile, getTargetNamespace());
			// get the namespaces
			parseNamespaces(m_schemaRoot);
			if(root.hasAttribute("elementFormDefault"))
			{
				m_elementFormDefault=root.getAttribute("elementFormDefault");
			}
			XMLAgent.odkUtil.trace(5, 2009, 4, m_elementFormDefault);
			if(root.hasAttribute("attributeFormDefault"))
			{
				m_attributeFormDefault=root.getAttribute("attributeFormDefault");
			}
			XMLAgent.odkUtil.trace(5, 2010, 4, m_attributeFormDefault);
		}
		catch(SAXException sex)
		{
			// Only the message of the parse or I/O failure is carried into the
			// SchemaParserException.
			throw new SchemaParserException(sex.getMessage());
		}
		catch(FileNotFoundException fex)
		{
			throw new SchemaParserException(fex.getMessage());
		}
		catch(IOException ex)
		{
			throw new SchemaParserException(ex.getMessage());
		}
	}
	
	/**
	 * parse the root node of the schema
	 */
	public void parse() throws SchemaParserException
	{
		XSDElementParser p = null;
		Element temp = null;
		Node current = null;
		XMLAgent.odkUtil.trace(1, 9000, 4, "Schema::parse"); 
		XMLAgent.odkUtil.trace(1, 2016, 4, m_schemaFile);
		// if we are processing derived types
		if(SchemaParser.processDerivedTypes)
		{
			// derived types means any complexTypes that have derivation based on another complexType
			createDerivedTypes(m_schemaFile,m_targetNamespace, SchemaParser.getDerivedTypeHash());
			
			// clear the derivedType hash
			SchemaParser.clearFileHash();
		}
		// Includes and then imports are fully parsed before this schema's own declarations are
		// registered. Their types, elements and top-level element parsing all happen first.
		checkInclude(m_schemaRoot);
		checkImport(m_schemaRoot);
		// if we are not processing derived types
		if (!SchemaParser.processDerivedTypes)
		{

			// just parse the types and elements as normal...
			for (current = m_schemaRoot.getFirstChild(); current != null; current = current.getNextSibling())
			{
				if (current.getNodeType() == Node.ELEMENT_NODE)
				{
					String curtag  = current.getNodeName();
					String nData = null;
					// The namespace prefix is stripped before matching. The element branch below
					// tests the full tag name instead.
					int colonIdx = curtag.indexOf(":");
					if(colonIdx != -1)
						nData = curtag.substring(colonIdx+1);
					else
						nData = curtag;
					// These are substring tests, so their order matters. "attributeGroup" must be
					// tested before "attribute", because it also contains that text.
					if (nData.indexOf("simpleType") != -1)
					{
						XMLAgent.odkUtil.trace(5, 2007, 4, ((Element) current).getAttribute("name"));
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
						{	
							// A name in a namespace is keyed as name + "_" + hash code, for
							// example "Address_" plus the code for the target namespace. Without a
							// namespace, the bare name is the key.
							name = name+"_"+ParserHelper.getHashCode(getTargetNamespace(), this);
						}
						// name attribute as identifier for hashmap key
						m_simpleTypes.add(name);
						m_simpleTypeNodes.put(name, current);
					}
					else if (nData.indexOf("complexType") != -1)
					{
						XMLAgent.odkUtil.trace(5, 2008, 4, ((Element) current).getAttribute("name"));
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
						{
							name = name+"_"+ParserHelper.getHashCode(getTargetNamespace(), this);
						}
						// name attribute as identifier for hashmap key
						m_complexTypes.add(name);
						m_complexTypeNodes.put(name, current);
						XMLAgent.odkUtil.trace(5,2048,4,name,((Element) current).getAttribute("name"));
					}
					else if(nData.indexOf("attributeGroup") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
						{	
							name = name+"_"+ParserHelper.getHashCode(getTargetNamespace(), this);
						}
						m_attrGrpNodes.put(name, current);
					}
					else if(nData.indexOf("group") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
						{	
							name = name+"_"+ParserHelper.getHashCode(getTargetNamespace(), this);
						}
						m_grpNodes.put(name, current);
					}
					else if(nData.indexOf("attribute") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
							name = name+"_"+ParserHelper.getHashCode(getTargetNamespace(), this);
						m_attrNodes.put(name, current);
					}
					else
					{
						// check for element for adding to global name list
						if (curtag.indexOf("element") != -1)
						{
							temp = (Element) current;
							if (temp.hasAttribute("name"))
							{
								int type = ParserHelper.getElementType(current, this);
								String hashcode = ParserHelper.getNSHash(this);
								String name = null;
								// global names of elements that are not simple types get the namespace hash suffix
								if(hashcode != null && type != ParserHelper.SIMPLE_TYPED && type != ParserHelper.SIMPLE_ANONYMOUS)
								{
									name = temp.getAttribute("name")+"_"+hashcode;
								}
								else
								{
									name = temp.getAttribute("name");
								}
														
								m_globalNames.add(name);
								m_globalEltNodes.put(name, current);
							}
						}
					}
				}
			}
		}
		p = (XSDElementParser) m_Parsers.get("xsdelement");
		// for each of our top level elements invoke the XSDElementParser
		for (current = m_schemaRoot.getFirstChild(); current != null; current = current.getNextSibling())
		{
			if (current.getNodeType() == Node.ELEMENT_NODE)
			{
				if(current.getNodeName().indexOf("element") != -1)
				{
					// Both globals must be non-null; blank after trim means unset. Because
					// includes and imports are parsed before this loop, the first top-level
					// element of a referenced schema can become the root.
					if(XMLAgent.m_Root.trim().length()<=0)
					{
						XMLAgent.m_Root = ((Element) current).getAttribute("name");
					}
					if(XMLAgent.m_Toplevel.trim().length()<=0)
					{
						XMLAgent.m_Toplevel = XMLAgent.m_Root;
					}
					p.parse(current,this, false, false, null);

				}
			}
		}
		XMLAgent.odkUtil.trace(1, 2017, 4, m_schemaFile);
		XMLAgent.odkUtil.trace(1, 9001, 4, "Schema::parse");
	}
	
	/**
	 *Check the includes for the schema 
	 */
	private void checkInclude(Node root) throws SchemaParserException
	{
		String name = null;
		Node curchild = null;
		String targetNS = null;
		String path = null;
		File tempF = null;
		XMLAgent.odkUtil.trace(1,9000,4, "checkInclude"); 
		// now check the includes for this element
		for(curchild = root.getFirstChild(); curchild != null; curchild = curchild.getNextSibling())
		{
			if(curchild.getNodeType() == Node.ELEMENT_NODE)
			{
				if(curchild.getNodeName().indexOf("include") != -1)
				{
					Element tChild = (Element) curchild;
					// An include without schemaLocation is fatal.
					if (!tChild.hasAttribute("schemaLocation"))
						throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2014, 6));
					name = tChild.getAttribute("schemaLocation");
					// The including schema's namespace is passed as importedNS. The included file
					// uses it only when its root has no targetNamespace.
					targetNS = getTargetNamespace();
					String sep = System.getProperty("file.separator");
					File f = new File(name);
					if(f.isAbsolute())
					{
						path = name;
					}
					else
					{
						// getPath must end with a separator, because the name is appended
						// directly.
						path = SchemaParser.getPath()+name; // relative, so resolve against the current path
					}
					// skip include files that have already been processed
					File curF = new File(path);
					// Canonicalising lets different spellings of one file, such as paths with
					// "..", match the same entry.
					tempF = new File(curF.getAbsolutePath());
					String canPath = null;
					try
					{
						canPath = tempF.getCanonicalPath();
					}
					catch(IOException ex)
					{
						throw new SchemaParserException(ex.getMessage());
					}
					XMLAgent.odkUtil.trace(1,2015,4,canPath); 
					// The file is recorded before it is parsed. A cycle such as a including b
					// including a therefore stops at the second visit. The key is the pair of
					// target namespace and canonical path.
					if(SchemaParser.containsInclude(targetNS, canPath))
					{
						// already processing this include 
						XMLAgent.odkUtil.trace(1, 2018, 4, canPath);
					}
					else
					{
						// not currently processing, time to add it to the vector
						SchemaParser.addIncludeFile(targetNS, canPath);
						// parse the include file
						String origPath = "";
						// The trailing separator is kept, so "/s/a/b.xsd" pushes "/s/a/". Relative
						// locations inside the nested file then resolve against its own directory.
						int in = canPath.lastIndexOf(sep);
						if(in != -1)
						{
							//we do have a full path so use it
							origPath = canPath.substring(0,in+1);
						}
						else
						{
							origPath = SchemaParser.getPath();
						}
						// Push and pop bracket the nested init and parse so that the path stack
						// matches on normal return.
						SchemaParser.pushPath(origPath);
						// time to parse the include file
						Schema schema = new Schema(canPath, m_boRepos, m_Builder, m_globalEltNodes, m_complexTypeNodes, m_simpleTypeNodes, m_attrGrpNodes, m_grpNodes, m_attrNodes, m_schemaRepos, m_hashCodeRepos, m_contentVectorHash, false, targetNS);	
						schema.init();
						schema.parse();
						SchemaParser.popPath();
					}
				}
			}
		}
		XMLAgent.odkUtil.trace(1,9001,4, "checkInclude"); 
	}
	/**
	 *Check the imports for the parsable schema 
	 */
	private void checkImport(Node root) throws SchemaParserException
	{
		Node curchild = null;
		String fileName = null;
		String targetNS = null;
		String path = null;
		File tempFile = null;
		Schema schema = null;
		XMLAgent.odkUtil.trace(1,9000,4, "checkImport"); 
		// now check the imports for this element
		for(curchild = root.getFirstChild(); curchild != null; curchild = curchild.getNextSibling())
		{
			if(curchild.getNodeType() == Node.ELEMENT_NODE)
			{
				if(curchild.getNodeName().indexOf("import") != -1)
				{
					Element tChild = (Element) curchild;
					targetNS = tChild.getAttribute("namespace");
					if(!tChild.hasAttribute("namespace"))
						targetNS = getTargetNamespace();
					//If the namespace is http://www.w3.org/XML/1998/namespace, skip this import
					if("http://www.w3.org/XML/1998/namespace".equalsIgnoreCase(targetNS))
					{
						XMLAgent.odkUtil.trace(1, 2044, 4, "http://www.w3.org/XML/1998/namespace");
						continue;
					}

					if (!tChild.hasAttribute("schemaLocation"))
						throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2014, 6));
					fileName = tChild.getAttribute("schemaLocation");
					String sep = System.getProperty("file.separator");
					File f = new File(fileName);
					if(f.isAbsolute())
					{
						path = fileName;
					}
					else
					{
						path = SchemaParser.getPath()+fileName; // relative, so resolve against the current path
					}
					File curF = new File(path);
					tempFile = new File(curF.getAbsolutePath());
					String canPath = null;
					try
					{
						canPath = tempFile.getCanonicalPath();
					}
					catch(IOException ex)
					{
						throw new SchemaParserException(ex.getMessage());
					}
					XMLAgent.odkUtil.trace(1,2015,4,canPath); 

					// Imports are looked up and recorded under the canonical path, as in checkInclude.
					if(SchemaParser.containsInclude(targetNS, canPath))
					{
						// already importing this schema 
						XMLAgent.odkUtil.trace(1, 2018, 4, canPath);
					}
					else
					{
						// not currently importing, time to add it to the vector
						SchemaParser.addIncludeFile(targetNS, canPath);
						// parse the import file
						String origPath = "";
						int sepx = canPath.lastIndexOf(sep);
						
						if(sepx != -1)
						{
							//we do have a full path so use it
							origPath = canPath.substring(0,sepx+1);
						}
						else
						{
							origPath = SchemaParser.getPath();
						}
						SchemaParser.pushPath(origPath);
						// time to parse the import file
						schema = new Schema(canPath, m_boRepos, m_Builder, m_globalEltNodes, m_complexTypeNodes, m_simpleTypeNodes, m_attrGrpNodes, m_grpNodes, m_attrNodes, m_schemaRepos, m_hashCodeRepos, m_contentVectorHash, true, targetNS);
						schema.init();
						schema.parse();
						SchemaParser.popPath();
					}
				}
			}
		}
		XMLAgent.odkUtil.trace(1,9001,4, "checkImport");
	}
	/**
	 * parse the namespace references for the schema
	 * @param associated Node
	 */
	private void parseNamespaces(Node node)
	{
		Node current = null;
		NamedNodeMap nnm = null;
		String nodeName = null;
		String nodeValue = null;
		String key = null;
		XMLAgent.odkUtil.trace(1, 9000, 4, "parseNamespaces"); 
		nnm = node.getAttributes();
		for(int i = 0; i < nnm.getLength(); i++)
		{
			current = nnm.item(i);
			nodeName = current.getNodeName();
			nodeValue = current.getNodeValue();
			// get the namespace reference if referring to another namespace
			if(nodeName.indexOf("xmlns") != -1)
			{
				if(nodeName.equals("xmlns"))
				{
					key = nodeName;
				}
				else
				{
					int idx = nodeName.indexOf(":");
					key = nodeName.substring(idx+1);
				}
				XMLAgent.odkUtil.trace(1, 2002, 5, key, nodeValue); 
				m_namespaces.put(key, nodeValue);
			}
		}
		XMLAgent.odkUtil.trace(1, 9001, 4, "parseNameSpaces"); 
	}
	
	/**
	 * get the hashmap of the namespaces for the loaded schema
	 * @return the namespaces hashmap
	 */
	public HashMap getNamespaces()
	{
		return m_namespaces;
	}
	
	/**
	 * get the namespace url for the corresponding prefix
	 * @param prefix the prefix
	 * @return the namespace url
	 */
	public String getNameSpace(String prefix)
	{
		// An unbound prefix falls back to the target namespace, which may be null.
		String ns =(String)m_namespaces.get(prefix);
		if(ns == null)
		{
			ns = getTargetNamespace();
		}
		return ns;
	}
	/**
	 * get the namespace prefix for the namespace url
	 * @param namespace the namespace url to use to find prefix
	 * @return the namespace prefix
	 */
	public String getNamespacePrefix(String namespace)
	{
		String prefix = null;
		// If two prefixes share a URI, the one returned depends on HashMap iteration order. For
		// the default namespace, the key "xmlns" can come back.
		for(Iterator i = m_namespaces.keySet().iterator(); i.hasNext();)
		{
			prefix = (String)i.next();
			String ns = (String)m_namespaces.get(prefix);
			if(ns.equals(namespace))
			{
				return prefix;
			}
		}
		return null;
	}
	/**
	 * is this schema imported or included
	 */
	public boolean isImported()
	{
		return m_imported;
	}
	/**
	 * get the file name of the schema
	 * @return the file name
	 */
	public String getFileName()
	{
		return m_schemaFile;
	}
	/**
	 * get the targetNamespace for this schema
	 * @return the targetNamespace
	 */
	public String getTargetNamespace()
	{
		if(m_targetNamespace != null)
		{
			// The sentinel "noNamespace" is reported as null, the same as an unset namespace.
			if(m_targetNamespace.equals("noNamespace"))
			{
				return null;
			}
			else
			{
				return m_targetNamespace;
			}
		}
		else
		{
			return null;
		}
	}
	/**
	 * get the value of the name attribute
	 * @param node
	 * @return the name value
	 */
	private String getName(Node node)
	{
		Element temp = null;
		temp = (Element) node;
		// A node that is not an Element throws ClassCastException. A missing name attribute yields
		// an empty string.
		return temp.getAttribute("name");
	}
	/**
	 * get the simple types vector
	 * @return the simple types vector
	 */
	public Vector getSimpleTypes()
	{
		return m_simpleTypes;
	}
	/**
	 * get the  complex types vector
	 * @return the complex types vector
	 */
	public Vector getComplexTypes()
	{
		return m_complexTypes;
	}
	/**
	 * get the global names vector
	 * @return the  global names vector
	 */
	public Vector getGlobalNames()
	{
		return m_globalNames;
	}
	
	/**
	 * get a particular complexType Definition
	 **/
	public Node getComplexNode(String nodeName) throws SchemaParserException
	{
		Node root = getRootNode();
		// The name must already carry its namespace suffix. An unknown name throws a
		// SchemaParserException instead of returning null.
		Node defNode = (Node)getComplexNodes().get(nodeName);
		if(defNode != null)
		{
			return defNode;
		}
		else
		{
			XMLAgent.odkUtil.trace(0, 2037, 6, nodeName);
			throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037, 6, nodeName));
		}
	}
	/**
	 * method that parses the schema xml file and creates the derivedType hash for derivedTypes
	 */
	public void createDerivedTypes(String fileName, String targetNS, HashMap deriveTypeHash) throws SchemaParserException
	{
		Document document = null;
		Element root = null;
		FileReader reader = null;
		String path = null;
		
		String  tNS = targetNS;
		try
		{
			if(fileName == null)
			{
				XMLAgent.odkUtil.trace(0, 2001, 6);
				throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2001, 6));
			}
			// FileReader decodes with the platform default charset, and the parser receives the
			// characters as given.
			reader = new FileReader(fileName);
			document  = m_Builder.parse(new InputSource(reader));
			reader.close();
			root = document.getDocumentElement();
			//get all of the nodes
			for(Node current = root.getFirstChild(); current != null; current = current.getNextSibling())
			{
				if(current.getNodeType() == Node.ELEMENT_NODE)
				{
					String curtag  = current.getNodeName();
					String nData = null;
					int colonIdx = curtag.indexOf(":");
					if(colonIdx != -1)
						nData = curtag.substring(colonIdx+1);
					else
						nData = curtag;
					if (nData.indexOf("simpleType") != -1)
					{
						XMLAgent.odkUtil.trace(5, 2007, 4, ((Element) current).getAttribute("name"));
						String name = ((Element) current).getAttribute("name");
						//just for naming collisions, suffix naming with scope namespace
						if(getTargetNamespace() != null)
						{	
						 String hashcode = ParserHelper.getHashCode(tNS, this);
						 name = name+"_"+hashcode;	
						}
						// name attribute as identifier for hashmap key
						m_simpleTypes.add(name);
						m_simpleTypeNodes.put(name, current);
					}
					else if (nData.indexOf("complexType") != -1)
					{
						XMLAgent.odkUtil.trace(5, 2008, 4, ((Element) current).getAttribute("name"));
						String name = ((Element) current).getAttribute("name");
						if(tNS != null && tNS !="")
						{
							name = name+"_"+ParserHelper.getHashCode(tNS, this);
						
						}
						// name attribute as identifier for hashmap key
						m_complexTypes.add(name);
						m_complexTypeNodes.put(name, current);
						//create derivedType Hash
						//For every complextype we'll check for the derivation info
						for(Node complexKid = current.getFirstChild(); complexKid != null; complexKid = complexKid.getNextSibling())
						{
							if(complexKid.getNodeType() == Node.ELEMENT_NODE)
							{
								if((ParserHelper.getComplexElementType(complexKid)) == ParserHelper.COMPLEXCONTENT)
								{
									//get the derivation element from the complexContent 
									Node complexData = null;
									for(complexData = complexKid.getFirstChild(); complexData != null; complexData = complexData.getNextSibling())
									{
										if(complexData.getNodeType() == Node.ELEMENT_NODE)
										{
											if(ParserHelper.getComplexElementType(complexData) == ParserHelper.EXTENSION || 
												ParserHelper.getComplexElementType(complexData) == ParserHelper.RESTRICTION)
											{
												// After this loop, complexData is the first matching
												// child. If no child matches, it is null when passed
												// to getAttributeValue.
												break;	
											}
										}
									}
									//put in derivedType hash
									String className =((Element) current).getAttribute("name");
									// The derived type is recorded by its unsuffixed name together
									// with tNS, not by its map key.
									QName classNameQName = new QName(className, tNS);
									String baseQName = ParserHelper.getAttributeValue(complexData, "base");
										
									// The base key must match the complex-type key format. For
									// example, base "p:Addr" with p bound to namespace N becomes
									// "Addr_" plus the hash code for N. An unprefixed "Addr" is
									// suffixed with the tNS hash code unless tNS is null or
									// "noNamespace".
									int colon = baseQName.indexOf(":");
									String baseName = null;
									if(colon != -1)
									{
										baseName = baseQName.substring(colon+1);
										String prefix = baseQName.substring(0, baseQName.indexOf(":"));
										String nameSpace = getNameSpace(prefix);
										baseName = baseName+"_"+ParserHelper.getHashCode(nameSpace, this);
										
									}
									else
									{
										baseName = baseQName;
										if(tNS != null && tNS.compareTo("noNamespace") != 0)
											baseName = baseName+"_"+ParserHelper.getHashCode(tNS, this);
									}
										
									Vector derivedElems = null; 
									// Each base maps to one Vector of derived QNames. Further
									// derivations from the same base append to that list.
									if((derivedElems = (Vector)deriveTypeHash.get(baseName)) == null)
									{
										derivedElems = new Vector();
									}
										
									derivedElems.add(classNameQName);
									deriveTypeHash.put(baseName,derivedElems);
								}
							}
						}
					}
										
					else if(nData.indexOf("attributeGroup") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(tNS != null)
						{
							name = name+"_"+ParserHelper.getHashCode(tNS, this);
						}
						m_attrGrpNodes.put(name, current);
					}
					else if(nData.indexOf("group") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(tNS != null)
						{
							name = name+"_"+ParserHelper.getHashCode(tNS, this);
						}
						m_grpNodes.put(name, current);
					}
					else if(nData.indexOf("attribute") != -1)
					{
						String name = ((Element) current).getAttribute("name");
						if(getTargetNamespace() != null)
						{
							name = name+"_"+ParserHelper.getHashCode(tNS, this);
						}
						m_attrNodes.put(name, current);
					}
					else
					{
						// check for element for adding to global name list
						if (curtag.indexOf("element") != -1)
						{
							Element temp = (Element) current;
							if (temp.hasAttribute("name"))
							{
							int type = ParserHelper.getElementType(current, this);
							String hashcode = ParserHelper.getHashCode(tNS, this);
								String name = null;
								// global names of elements that are not simple types get the namespace hash suffix
								if(hashcode != null && type != ParserHelper.SIMPLE_TYPED && type != ParserHelper.SIMPLE_ANONYMOUS)
								{
									name = temp.getAttribute("name")+"_"+hashcode;
								}
								else	
								{
									name = temp.getAttribute("name");
								}
													
								m_globalNames.add(name);
								m_globalEltNodes.put(name, current);
							}
						}
						else if(nData.indexOf("include") != -1 || nData.indexOf("import") != -1)
						{
							// load the schema
							String fileLoc = null;
							// An include, or an import without a namespace attribute, takes the
							// current namespace. A namespace attribute overrides it.
							String namespace = tNS; // default to the current namespace, if schema has no namespace
							File tempF = null;
							// if there is a namespace used for the import
							Element tChild = (Element)current;
							if (!tChild.hasAttribute("schemaLocation"))
								throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2014, 6));
							fileLoc = tChild.getAttribute("schemaLocation");
							if(tChild.hasAttribute("namespace"))
							{	
								String nSpace = tChild.getAttribute("namespace");
								if(nSpace.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace"))
								{
									XMLAgent.odkUtil.trace(1, 2044, 4, "http://www.w3.org/XML/1998/namespace");
									// This continues the outer loop, skipping only this child.
									continue;
								}
								else if(nSpace != null)
								{
									namespace = nSpace;
								}	
							}
							String sep = System.getProperty("file.separator");
							File f = new File(fileLoc);
							if(f.isAbsolute())
							{
								path = fileLoc;
							}
							else
							{
								path = SchemaParser.getPath()+fileLoc; // relative, so resolve against the current path
							}
							File curF = new File(path);
							tempF = new File(curF.getAbsolutePath());
							String canPath = null;
							try
							{
								canPath = tempF.getCanonicalPath();
							}
							catch(IOException ex)
							{
								throw new SchemaParserException(ex.getMessage());
							}
							XMLAgent.odkUtil.trace(1,2015,4,canPath); 
							if(SchemaParser.containsInclude(namespace, canPath))
							{
								// already importing this schema 
								XMLAgent.odkUtil.trace(1, 2018, 4, canPath);
							}
							else
							{
								// not currently importing, time to add it to the vector
								SchemaParser.addIncludeFile(namespace, canPath);
								// parse the import file
								String origPath = "";
								int sepx = canPath.lastIndexOf(sep);
								
								if(sepx != -1)
								{
									//we do have a full path so use it
									origPath = canPath.substring(0,sepx+1);
								}
								else
								{
									origPath = SchemaParser.getPath();
								}
								SchemaParser.pushPath(origPath);
								// Only init runs on the referenced schema. Its declarations are
								// collected by the recursive createDerivedTypes call on this
								// instance, so prefixes in that file resolve through this schema's
								// namespace map and getTargetNamespace.
								Schema schema = new Schema(canPath, m_boRepos, m_Builder, m_globalEltNodes, m_complexTypeNodes, m_simpleTypeNodes, m_attrGrpNodes, m_grpNodes, m_attrNodes, m_schemaRepos, m_hashCodeRepos, m_contentVectorHash, false, namespace);
								schema.init();
								// collect the derived types of the referenced file
								createDerivedTypes(canPath, namespace, deriveTypeHash); 
								// restore path to the old path
								SchemaParser.popPath();
							}
						}
					}
				}
			}
			// derived types have been collected
			SchemaParser.processDerivedTypes = false;
		}

		catch(Exception e)
		{
			 // Every exception, including runtime ones, is rethrown with only its message, which
			 // may be null.
			 throw new SchemaParserException(e.getMessage());
		}
		

	}
}
