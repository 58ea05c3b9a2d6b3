/*
 * Loads an XML definition file named by the agent properties and turns it into business object
 * definitions. init reads those properties into mostly static fields and fills boRepository from
 * the file: an XSD goes through SchemaParser, and anything else is read as a DTD by Parser with
 * one tag processor per declaration keyword. getTreeNodes then browses that map one level at a
 * time, and generateDefs hands the map and settings to XMLBOSpecBuilder. init must run before
 * getTreeNodes or generateDefs, because boRepository and m_bidiStyle are only set there. terminate
 * drops the map.
 */
package com.valredor.oda.xml;

import AppSide_Connector.CwBiDiEngine;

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

public class XMLAgent extends ODKAgentBase
{
	/**
	 * Filled by getAgentProperties with the eight property definitions, in the order the
	 * properties are built there.
	 */
	AgentProperty[] agtProperties = null;
	public static ODKUtility odkUtil;
	/**
	 * Element name to parsed definition, built in init. getTreeNodes casts each value to Element,
	 * and the map is passed whole to XMLBOSpecBuilder. It is null after terminate.
	 */
	HashMap boRepository;
	/**
	 * Parsed from the BOSelection property. It becomes the third TreeNode flag for the root and
	 * child nodes, and the builder also receives it.
	 */
	boolean m_BOSelection = false;
	public static String m_Toplevel;
	public static String m_Root;
	public static String m_Prefix;
	/**
	 * True when init parsed the source as an XSD. It is static, so the most recent init decides it
	 * for every instance.
	 */
	public static boolean processSchema = false;
	public static boolean m_generateDOCTYPETAG = true;
	   //for Property UsesDefaultNamespace
    /**
    * Default Namespace prefix of XSD or DTD
    */
    public static String m_defaultNSPrefix;
    /**
     * Whether to use default namespace
     */
    public static boolean m_usesDefaultNS;
    /**
     * whether to support TypeSubstitution
     */
	public static boolean m_TypeSub=false;
	
   	public static ResourceBundle xmlOdaLabels = null;

	private static final boolean isExpandable    = true;
	private static final boolean isGeneratable   = true;
	private static final boolean isnotExpandable   = false;
	private static final boolean isnotGeneratable  = false;
    private static Schema m_rootSchema;

    
	//Bidi Changes
	private static final String bidiDefaultStyle = "ILYNN"; 
	/**
	 * Set in init. It counts as the default style whenever its first character matches that of
	 * bidiDefaultStyle.
	 */
	private String m_bidiStyle;   //variable to hold bidi style 
	//Bidi Changes- end
	
	public XMLAgent() 
	{
		// odkUtil is static, so each new agent replaces the utility that every instance and the
		// static getter use.
		odkUtil = ODKUtility.getODKUtility();
	}

	/**
	 * Provide the ODK version level of this ODA Agent.
	 */
	public String getVersion()
	{
		return "1.0.0";
	}

	/*
	 * Provides the agent properties which are used for the configuration.
	 */
	public AgentProperty[] getAgentProperties() throws ODKException 
	{
		odkUtil.trace(1, 9000, 4, "getAgentProperties");
		
		{
			// Reloaded on each call. ResourceBundle.getString throws MissingResourceException if
			// any label key used below is absent.
			xmlOdaLabels = ResourceBundle.getBundle("com.valredor.oda.xml.XMLODAMessages");
		}
		
         	// The size must stay equal to the number of slots filled below, indexes 0 to 7.
         	agtProperties = new AgentProperty[8];
//		FileName
		AgentProperty propt = new AgentProperty(
					"FileName", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("FileName"), // AGTPROP_LABEL
					true,             // AGTPROP_IS_CONNECTION_PROP
					false,             // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					null, 
					null);      // Default value
		agtProperties[0] = propt;

//		Root
		propt = new AgentProperty(
					"Root", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("Root"), // AGTPROP_LABEL
					false,              // AGTPROP_IS_CONNECTION_PROP
					false,            // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					null,
					null);       // Default Value
		agtProperties[1] = propt;

//		TopLevel
		propt = new AgentProperty(
					"TopLevel", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("TopLevel"), // AGTPROP_LABEL
					false,             // AGTPROP_IS_CONNECTION_PROP
					false,             // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					null,
					null);       // Default Value
		agtProperties[2] = propt;
		
//		BOSelection
		Object[] boList = new Object[2];
		boList[0] = new String("true");
		boList[1] = new String("false");

		// This one-element default array is reassigned before each later property is built, to
		// "true", then "false", then the bidi default.
		Object[] defaultList = new Object[1];
		defaultList[0] = new String("false");

		propt = new AgentProperty(
					"BOSelection", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("BOSelection"), // AGTPROP_LABEL
					true,             // AGTPROP_IS_CONNECTION_PROP
					true,             // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					boList,
					defaultList);
		agtProperties[3] = propt;

//		BOPrefix
		propt = new AgentProperty(
					"BOPrefix",   // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("BOPrefix"), // AGTPROP_LABEL
					false,             // AGTPROP_IS_CONNECTION_PROP
					false,            // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					null,
					null);       // Default Value
		agtProperties[4] = propt;

		//		DoctypeorSchemaLocation
		defaultList[0] = new String("true");

		propt = new AgentProperty(
					"DoctypeorSchemaLocation", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("DoctypeorSchemaLocation"), // AGTPROP_LABEL
					true,             // AGTPROP_IS_CONNECTION_PROP
					true,             // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					boList,
					defaultList);
		agtProperties[5] = propt;
		
		//		TypeSubstitution
		defaultList[0] = new String("false");

		propt = new AgentProperty(
					"TypeSubstitution", // AGTPROP_NAME
					5,  	          // AGTPROP_TYPE
					xmlOdaLabels.getString("TypeSubstitution"), // AGTPROP_LABEL
					true,             // AGTPROP_IS_CONNECTION_PROP
					true,             // AGTPROP_REQD
					"1",             // AGTPROP_DEPENDENCY
					boList,
					defaultList);
		agtProperties[6] = propt;
		
		//		Bidi Style
		defaultList[0] = bidiDefaultStyle;

		propt = new AgentProperty(
				        "BiDi.ExtApplicationMetaData", // AGTPROP_NAME
				        12, //AGTPROP_TYPE
				        xmlOdaLabels.getString("BidiApplication"), // AGTPROP_LABEL
				        true,                                // AGTPROP_IS_CONNECTION_PROP 
				        true,                               // AGTPROP_REQD 
				        "1",                                  // AGTPROP_DEPENDENCY
				        null,                                 
				        defaultList);                          
		agtProperties[7] = propt;
				
		odkUtil.trace(1, 9001, 4, "getAgentProperties");
		return agtProperties;
	}
	public static ODKUtility getODKUtil()
	{
		return odkUtil;
	}
	
	public static void setRootSchema(Schema rs)
	{
	    m_rootSchema=rs;
	}
	
	public static Schema getRootSchema()
	{
	    return m_rootSchema;
	}
	
	/*
	 * Initializes the ODA Agent during connection requests.
	 */
	public void init() throws ODKException 
	{
		// A fresh map on each init, so reconnecting discards the definitions from the previous
		// file.
		boRepository = new HashMap();
		Parser parser = null;
		odkUtil.trace(1, 9000, 4, "init");
		odkUtil.trace(1, 1000, 4, getVersion());
		SchemaParser schemaParser = null;
		FileReader reader = null;
		
		/*Bidi Changes Start */
		m_bidiStyle= odkUtil.getAgentProperty("BiDi.ExtApplicationMetaData").allValues[0].toString();
		
		boolean nonDefaultBidiStyle = true;

		// Only the first letters are compared. A configured "IRYNN" against the default "ILYNN"
		// matches on 'I', so no transformation is done. An empty property value would make charAt
		// throw StringIndexOutOfBoundsException.
		if ( m_bidiStyle.charAt(0) == bidiDefaultStyle.charAt(0) )      // compare just the first letter of the string
		{
			nonDefaultBidiStyle = false;
		}
		
		/*Bidi Changes End */
		
		String sSource = odkUtil.getAgentProperty("FileName").allValues[0].toString();
     		odkUtil.trace(1, 1006, 4, "FileName", sSource); 
		
		Object rootValue = odkUtil.getAgentProperty("Root").allValues[0];
		if (rootValue != null)
			m_Root = rootValue.toString();
		else
			m_Root = "";
			
		if ( nonDefaultBidiStyle )
		{
			// The root name is converted between the default and configured styles. getTreeNodes
			// passes the two styles in the opposite order when it builds names for display.
			m_Root = CwBiDiEngine.BiDiStringTransformation(m_Root,bidiDefaultStyle, m_bidiStyle);
		}
		
		odkUtil.trace(1, 1006, 4, "Root", m_Root); 
		
		Object topLevelValue = odkUtil.getAgentProperty("TopLevel").allValues[0];
		if (topLevelValue != null)
			m_Toplevel = topLevelValue.toString();
		else
			m_Toplevel = "";

		// An empty TopLevel falls back to Root, so the first tree node then carries the root
		// element's name.
		if (((m_Toplevel == null) || (m_Toplevel.equals(""))) )
			m_Toplevel = m_Root;

		odkUtil.trace(1, 1006, 4, "TopLevel", m_Toplevel); 
		
//		BOSelection
		String boSelectionValue = odkUtil.getAgentProperty("BOSelection").allValues[0].toString();
		// Any value other than "true", compared ignoring case, leaves selection off.
		if (boSelectionValue.equalsIgnoreCase("true"))
			m_BOSelection = true;
		else
			m_BOSelection = false;
		odkUtil.trace(1, 1006, 4, "BOSelection", boSelectionValue); 

//		BOPrefix
		Object prefixValue = odkUtil.getAgentProperty("BOPrefix").allValues[0];
		if (prefixValue != null)
			m_Prefix = prefixValue.toString();
		else
			m_Prefix = "";

		odkUtil.trace(1, 1006, 4, "BOPrefix", m_Prefix); 

//		DoctypeorSchemaLocation
		Object doctypeValue = odkUtil.getAgentProperty("DoctypeorSchemaLocation").allValues[0];
		String sDoctypeValue = "";
		if (doctypeValue != null)
		{
			sDoctypeValue = doctypeValue.toString();
			// Only "false", ignoring case, turns the tag off. Any other non-null text, and a null
			// value, keep it on.
			if(sDoctypeValue.equalsIgnoreCase("false"))
				m_generateDOCTYPETAG = false;
			else
				m_generateDOCTYPETAG = true;
		}
		else
		{
			m_generateDOCTYPETAG = true; //Default value
		}

		odkUtil.trace(1, 1006, 4, "DoctypeorSchemaLocation", sDoctypeValue); 

		//For TypeSubstitution
		String typeSub= odkUtil.getAgentProperty("TypeSubstitution").allValues[0].toString();
		if(typeSub.equalsIgnoreCase("true"))
		    m_TypeSub = true;
		else
		    m_TypeSub = false;
		

		odkUtil.trace(1, 1006, 4, "TypeSubstitution", typeSub); 
		
		try 
		{
			// The reader is opened before the file type is decided. A missing file therefore fails
			// init before any parsing. The XSD branch parses by path and only closes this reader.
			reader = new FileReader(sSource);
		}
		catch (FileNotFoundException fnfe) 
		{
			odkUtil.trace(0, 1001, 6, fnfe.getMessage());
			throw new ODKException(fnfe.getMessage());
		}

		/* Create Schema repository also */
		if ((sSource.indexOf("xsd") != -1) || (sSource.indexOf("XSD") != -1))
		{
			schemaParser = new SchemaParser();
			try 
			{
				schemaParser.parse(sSource, boRepository); 
			}
			catch (SchemaParserException spe)  
			{	   
				odkUtil.trace(0, 1001, 6, spe.getMessage());
				throw new ODKException(spe.getMessage());
			}
			finally
			{
				try { reader.close(); } catch (IOException ioe) { }
			}
			processSchema = true;
		}
		else
		{
			parser = new Parser();
			//Create the absolute path of the DTD file
			String sep = System.getProperty("file.separator");
			// Takes whichever is later, the platform separator or '/'. "C:\defs\order.dtd" gives
			// the static Parser.path "C:\defs\", and a bare "order.dtd" gives the working
			// directory plus a separator.
			int i = Math.max(sSource.lastIndexOf(sep), sSource.lastIndexOf('/'));
			if (i != -1)
			Parser.path = sSource.substring(0, i+1);
			else Parser.path = System.getProperty("user.dir") + sep;
		
			odkUtil.trace(3, 1008, 4, Parser.path); 

			// Registered before parse so the parser can hand each declaration, keyed by its
			// opening keyword, to the matching processor.
			parser.tagProcessors.put("!--", new CommentParser());
			parser.tagProcessors.put("!ELEMENT", new ElementParser());
			parser.tagProcessors.put("!ATTLIST", new AttributeParser());
			parser.tagProcessors.put("!ENTITY", new EntityParser());
			parser.tagProcessors.put("?xml", new PIParser());

			try 
			{
				parser.parse(reader, boRepository);
			}
			catch (DTDParserException dpe) 
			{
				odkUtil.trace(0, 1001, 6, dpe.getMessage());
				throw new ODKException(dpe.getMessage());
			}
			finally
			{
				try { reader.close(); } catch (IOException ioe) { }
			}
			
			// Reset explicitly because the field is static, so a DTD connection does not keep the
			// mode from an earlier XSD init.
			processSchema = false;
		}
		odkUtil.trace(1, 9001, 4, "init");
	}
	
	/*
	 * Returns Tree Structure from an app specific schema for Integration composer.
	 */
	public TreeNode[] getTreeNodes(String parentNodePath) throws ODKException
	{
		odkUtil.trace(5, 9000, 4, "getTreeNodes: " + parentNodePath);
		TreeNode[] nodes = null;
		Vector v = new Vector();

		// Same first-letter rule as in init.
		boolean nonDefaultBidiStyle = true;
		if ( m_bidiStyle.charAt(0) == bidiDefaultStyle.charAt(0) )
			nonDefaultBidiStyle = false;
		
		// A null or empty path is the first request. It returns one expandable node for the top
		// level, prefixed with BOPrefix and '_' when a prefix is set: prefix "PO" and top level
		// "Order" give "PO_Order".
		if (parentNodePath == null || parentNodePath.equals(""))
		{
			String indexName = "";
			indexName = m_Toplevel;
			if ( nonDefaultBidiStyle )
			{
				indexName = CwBiDiEngine.BiDiStringTransformation(indexName, m_bidiStyle, bidiDefaultStyle);
			}
			TreeNode xmlnode = null;
			if (m_Prefix.length() > 0)
				xmlnode = new TreeNode(m_Prefix + "_" + indexName, "XML Top Level", true, true);
			else
				xmlnode = new TreeNode(indexName, "XML Top Level", true, true);
			
			v.addElement(xmlnode);
			nodes = new TreeNode[v.size()];
			v.copyInto(nodes);
		}
		else
		{
			if (parentNodePath != null)
			{
				// The element name is the last path segment, so
				// "Order:Item:Price" looks up "Price"; a path without ':' means the top-level node
				// is being expanded.
				int position = parentNodePath.lastIndexOf(':');
				// Expanding the top-level node returns only the root element. Whether that node
				// can be selected follows BOSelection.
				if (position == -1)	// Node Path has no ":"
				{
					String indexName = "";
					indexName = m_Root; 

					if ( nonDefaultBidiStyle )
					{
						indexName = CwBiDiEngine.BiDiStringTransformation(indexName, m_bidiStyle, bidiDefaultStyle);
					}
					
					TreeNode xmlnode = new TreeNode(indexName, "Root Element", m_BOSelection, true);
					v.addElement(xmlnode);
					nodes = new TreeNode[v.size()];
					v.copyInto(nodes);
				}
				else
				{
					String indexName = parentNodePath.substring(position + 1);
					
					if ( nonDefaultBidiStyle )
					{
						indexName = CwBiDiEngine.BiDiStringTransformation(indexName, m_bidiStyle, bidiDefaultStyle);
					}
					
					// A name missing from the map aborts the whole expansion with message 4002
					// rather than returning a partial list.
					Element element = (Element) boRepository.get(indexName);
					if (element == null) 
					{
						odkUtil.trace(0, 4002, 6, indexName);
						throw new ODKException(odkUtil.getMsg(4002, 6, indexName));
					}
					// An element's attribute entries are its child nodes. An entry whose
					// AppSpecific text is exactly "type=pcdata;notag" stands for untagged text and
					// gets no tree node.
					int attrib = element.numAttribs();						//get the number of attributes
					for (int j = 0; j < attrib; j++) 
					{
						Attribute childnode = element.attribute(j);			//look for the element node

						if ((childnode.AppSpecific()).equals("type=pcdata;notag")) 
							continue;
						
						// The child is looked up by Name, but a failed lookup reports its
						// SourceName.
						Element childelement = (Element) boRepository.get(childnode.Name());
						if (childelement == null) 
						{
							odkUtil.trace(0, 4002, 6, childnode.SourceName());
							throw new ODKException(odkUtil.getMsg(4002, 6, childnode.SourceName()));
						}

						indexName = childnode.Name();
						if ( nonDefaultBidiStyle )
						{
							indexName = CwBiDiEngine.BiDiStringTransformation(indexName, m_bidiStyle, bidiDefaultStyle);
						}
						
//						a child element without child nodes is not expandable
						if (sourceHasChildNodes(childelement) == false) 
						{
							TreeNode xmlnode = new TreeNode(indexName, "CHILD ELEMENT", m_BOSelection, false);
							v.addElement(xmlnode);
						}
						else {
							TreeNode xmlnode = new TreeNode(indexName, "CHILD ELEMENT", m_BOSelection, true);
							v.addElement(xmlnode);
						}
					}
					 
					nodes = new TreeNode[v.size()];
					v.copyInto(nodes);
				}
			}
		}
		odkUtil.trace(1, 9001, 4, "getTreeNodes: " + parentNodePath);
		return nodes;
	}

	
	/*
	 * Generates Business Object Definitions for Integration Composer.
	 */
	public BusObjDef[] generateDefs(String[] boFilter) throws ODKException
	{
		odkUtil.trace(1, 9000, 4, "generateDefs");
		BusObjDef[] bodCol = null;
		XMLBOSpecBuilder specBuilder = null;
		try 
		{
			// A new builder on each call, fed the map and settings stored by the latest init.
			specBuilder = new XMLBOSpecBuilder(odkUtil, boRepository, m_Toplevel, m_Root, m_BOSelection);
			specBuilder.setBidiStyle(m_bidiStyle);
			bodCol = specBuilder.generateBO(boFilter, processSchema,m_generateDOCTYPETAG);
		}
		catch (ODKException ode)
		{
			odkUtil.trace(0, 4000, 6, ode.getMsg());
			// The message is sent to the framework and then rethrown, so the caller still sees the
			// failure.
			odkUtil.sendMsg(ode.getMsg(), 80L);
			throw ode;
		}
     
		 odkUtil.trace(1, 9001, 4, "generate Defs");
		return bodCol;
	}
   
	/*
	 * Cleanup the ODA Agent during disconnect..This just clears the in memory
	 * DTD/XSD structure. Does not clean up the BO Spec.. 
	 */
   public void terminate() 
   {
		// Only the map is released. The static settings and processSchema keep their values until
		// the next init.
		boRepository = null;
   }
	
/**
 * Decides whether a tree node may be expanded. No entries gives false. A single entry whose
 * AppSpecific contains "type=pcdata" and whose name equals the element's own name (null names
 * count as "") also gives false: element "Price" with one pcdata entry "Price" is a leaf. Two or
 * more entries, or one entry of any other kind, give true.
 */
private boolean sourceHasChildNodes(Element element)
   {
	if (element.numAttribs() == 0 ) //empty value
		return false;
	
	else if (element.numAttribs() == 1)
	{
		//we have only one - the first attribute
		String atr0_AppSp = element.attribute(0).AppSpecific();
		String nodename = element.getName();
		if (nodename == null) 
			nodename = "";
		
		String attrib0name = element.attribute(0).Name();
		if (attrib0name == null) 
			attrib0name = "";
		
		if ((atr0_AppSp.indexOf("type=pcdata") != -1) && (nodename.equals(attrib0name) ) )
			return false;
		else
			return true;
	}
	
	//more than one attribute
	return true;
   }
	
   /**
    * True when the element name contains "_Wrapper" anywhere, for example "Item_Wrapper_List". A
    * null name gives false.
    */
   private boolean isWrapperObject(Element element)
   {
		String sElementName = element.getName();
		if (sElementName != null)
		{
			if (sElementName.indexOf("_Wrapper") != -1) 
				return true;
		}
		return false;
   }
}
