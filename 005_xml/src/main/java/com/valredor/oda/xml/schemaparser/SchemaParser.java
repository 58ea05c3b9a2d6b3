/*
 * Drives parsing of an XML Schema file into the caller's element map. It builds a namespace-aware
 * DOM builder, splits the file path into directory and name, pushes the directory onto the path
 * stack, and hands everything to a root Schema that does the walk. Static state (included files
 * per namespace, the path stack, derived types) is shared with the other schema classes and reset
 * by the constructor. parsedFiles and pathStack stay null until an instance is built, so construct
 * one before each parse. Afterwards the configured root element must be in the map, and may get a
 * schema-location attribute.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SchemaParser {
	
	/**
	 * Shared by every SchemaParser and made namespace aware in the static initializer before any
	 * builder is created.
	 */
	private static final  DocumentBuilderFactory
	   m_dbf = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder m_docBuilder = null;
	private static Vector m_includedFiles = null;
	/**
	 * Namespace to Vector of file names already included.
	 */
	private static HashMap parsedFiles;
	/**
	 * Directory paths; getPath reads the top and parse pushes the root schema's directory first.
	 */
	private static Stack pathStack;
	// flag used to process derived types
	public static boolean processDerivedTypes = XMLAgent.m_TypeSub;
	// hash used to hold derived types encountered in the schema.
	public static HashMap derivedTypesHash = new HashMap();	
	public static HashMap getDerivedTypeHash() {
		return derivedTypesHash;
	}
	
	/**
	 * Returns null when nothing is stored for typeName.
	 */
	public static Vector getContent(String typeName) {
		return (Vector) derivedTypesHash.get(typeName);
	}
	
	// this hash records the schema files already included,
	// per namespace.
	
	public static void addIncludeFile(String nameSpace, String fileName)
	{
		// containsInclude maps null to the same "nons" key, so records and lookups for schemas
		// without a namespace match.
		if (nameSpace == null)
			nameSpace = "nons";
			
		Vector files = (Vector) parsedFiles.get(nameSpace);
		if (files == null)
			files = new Vector();
		// Duplicates are not filtered; the same file name can be appended twice.
		files.add(fileName);
		parsedFiles.put(nameSpace, files);
	}
	
	public static boolean containsInclude(String nameSpace, String fileName)
	{
		if (nameSpace == null)
			nameSpace = "nons";
			
		Vector files = (Vector) parsedFiles.get(nameSpace);
		if(files == null)
			return false;

		if(files.contains(fileName))
			return true;
		else 
			return false;
	}
	
	public static void clearFileHash()
	{
		parsedFiles.clear();
	}
	/**
	 * Throws instead of returning null when nothing has been pushed.
	 */
	public static String getPath() throws SchemaParserException {
		if(!pathStack.isEmpty())
			return (String)pathStack.peek();
		else 
			throw new SchemaParserException("Path Stack Empty");
	}
	public static void pushPath(String path) {
		pathStack.push(path);
	}
	public static String popPath() throws SchemaParserException {
		if(!pathStack.isEmpty())
			return (String) pathStack.pop();
		else
			throw new SchemaParserException("Path Stack Empty");			
	}

	static {
		m_dbf.setNamespaceAware(true);
	}

    /**
     * Replaces all static state, so a new instance discards include records, paths and derived
     * types from an earlier parse.
     */
    public SchemaParser() {
    	parsedFiles = new HashMap();
    	pathStack = new Stack();
    	// Rereads the flag so a change to XMLAgent.m_TypeSub after class loading takes effect.
    	processDerivedTypes = XMLAgent.m_TypeSub;
    	derivedTypesHash = new HashMap();
    }

	public void parse(String schemaFile, HashMap elementHash)
		throws SchemaParserException {

		try {
			// A fresh builder per parse, kept in the static field and passed to the root Schema.
			m_docBuilder = m_dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			XMLAgent.odkUtil.trace(0,2000,6);
			throw new SchemaParserException(ex.getMessage());
		}

		// split schemaFile into directory and file name
		String dirURI="";
		
		String fileName = schemaFile;
		String separator = System.getProperty("file.separator");
				
	
		// Splits on the platform separator or '/'. For example, "/x/y/a.xsd" gives dirURI "/x/y/" and
		// fileName "a.xsd". A bare name resolves against user.dir.
		int lastSlash = Math.max(schemaFile.lastIndexOf(separator), schemaFile.lastIndexOf('/'));
		if(lastSlash != -1)	{
			dirURI = schemaFile.substring(0,lastSlash+1);
			fileName = schemaFile.substring(lastSlash+1);
		} else {
			dirURI = System.getProperty("user.dir") + separator;
		}
		// Schema.m_Path and the top of pathStack both hold the root directory before the root
		// Schema is created.
		Schema.m_Path = dirURI;
		pathStack.push(Schema.m_Path);		
		
		// Fresh, empty maps for each parse, handed to the root Schema through its constructor.
		HashMap complexNodes = new HashMap();
		HashMap globalEltNodes = new HashMap();
		
		HashMap simpleNodes = new HashMap();
		HashMap attrGrpNodes = new HashMap();
		HashMap grpNodes = new HashMap();
		HashMap attrNodes = new HashMap();
		HashMap schemaRepos = new HashMap();
		HashMap hashCodeRepos = new HashMap();
		HashMap contentVectorHash = new HashMap();

		Schema rootSchema = new Schema(dirURI+fileName,
									   elementHash, m_docBuilder,
									   globalEltNodes,
									   complexNodes,
									   simpleNodes, attrGrpNodes,
									   grpNodes,
									   attrNodes, schemaRepos, hashCodeRepos,
									   contentVectorHash, false);									   									   
		// Registered with XMLAgent before init and parse are called on it.
		XMLAgent.setRootSchema(rootSchema);
		rootSchema.init();
		rootSchema.parse();
		
		// The schema walk must have put the element named by XMLAgent.m_Root into elementHash;
		// otherwise the parse fails with message 4002.
		Element docRoot = (Element)elementHash.get(XMLAgent.m_Root);
		if (docRoot == null)
		{
			XMLAgent.odkUtil.trace(0,4002,6, XMLAgent.m_Root);
			throw new SchemaParserException(
				XMLAgent.odkUtil.getMsg(4002,6, XMLAgent.m_Root));
		}
		if (XMLAgent.m_generateDOCTYPETAG) 
		{	
			XMLAgent.odkUtil.trace(5,2011,4);
			// No target namespace gives the root noNamespaceSchemaLocation; otherwise it gets
			// schemaLocation.
			if(rootSchema.getTargetNamespace() == null)
			{	
				XMLAgent.odkUtil.trace(5,2013,4);
				docRoot.addxmlAttribute(new Attribute("noNamespaceSchemaLocation", "String",
					"1", false, false, false, "type=xsinoNSlocation"));
			}	
			else	
			{
				XMLAgent.odkUtil.trace(5,2012,4);
				docRoot.addxmlAttribute(new Attribute("schemaLocation", "String", "1",
					false, false, false, "type=xsischemalocation"));
			}
		}
		complexNodes = null;
		globalEltNodes = null;
		
		simpleNodes = null;
		attrGrpNodes = null;
		grpNodes = null;
		attrNodes = null;
		schemaRepos = null;
		hashCodeRepos = null;
	}
}
