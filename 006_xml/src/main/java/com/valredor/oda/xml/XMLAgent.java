/*
 * Reads a DTD or XML Schema file named by the agent's properties, stores its element definitions
 * in a map, shows them as a browsable tree and turns chosen nodes into business object
 * definitions. getAgentProperties declares seven configurable properties. init reads their values
 * into instance and static fields and parses the file into boRepository. getTreeNodes and
 * generateDefs both read that map and the prefix, root and top-level names set by init, so init
 * must run first. generateDefs passes the map and the flags to XMLBOSpecBuilder, and terminate
 * drops the map.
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

public class XMLAgent extends ODKAgentBase
{
	/**
	 * Filled by getAgentProperties with seven entries in a fixed order.
	 */
	AgentProperty[] agtProperties = null;

	/**
	 * Static and reassigned by every constructor call, so all instances and callers of getODKUtil
	 * share the most recently fetched utility.
	 */
	public static ODKUtility odkUtil;

  /**
   * Maps element names to Element objects; the parsers fill it in init, and getTreeNodes casts its
   * values to Element.
   */
  HashMap          boRepository;
  /**
   * Passed as the third TreeNode argument for every node below the top level, and handed to
   * XMLBOSpecBuilder.
   */
  boolean          m_BOSelection = false;

  public static String m_Toplevel;
  public static String m_Root;
	public static String m_Prefix;

	/**
	 * True only after a schema parse succeeds in init and false after a DTD parse; generateDefs
	 * forwards it to generateBO.
	 */
	public static boolean processSchema = false;
	public static boolean m_generateDOCTYPETAG = true;

	// Schema XSD default namespace handling
	public static String m_defaultNSPrefix;
	public static boolean m_usesDefaultNS;

	public static boolean m_TypeSub = false;

  public static ResourceBundle xmlOdaLabels = null;
 /**
  * Named constants for the booleans passed to AgentProperty and TreeNode.
  */
 private final static boolean isExpandable = true;
 private final static boolean isGeneratable = true;
 private final static boolean isnotExpandable = false;
 private final static boolean isnotGeneratable = false;

 /**
  * Static, so one schema is shared by all instances; within this class only the two accessors
  * below read or write it.
  */
 private static Schema m_rootSchema;

	public XMLAgent()
	{
		odkUtil = ODKUtility.getODKUtility();
	}

	public String getVersion()
	{
		return "1.0.0";
	}

  public AgentProperty[] getAgentProperties() throws ODKException
  {
  	odkUtil.trace(1, 9000, 4, "getAgentProperties");

// Prepare resources for NLS
        xmlOdaLabels = ResourceBundle.getBundle("com.valredor.oda.xml.XMLODAMessages");

    // Properties 3, 5 and 6 take the choices true/false from ptypesTF; the others are free values
    // with no choices or defaults.
    agtProperties = new AgentProperty[7];
    agtProperties[0] = new AgentProperty("FileName",
    5,
    xmlOdaLabels.getString("FileName"),
    isExpandable,
    isnotGeneratable,
    "1",
    null,
    null);

    agtProperties[1] = new AgentProperty("Root",
    5,
    xmlOdaLabels.getString("Root"),
    isnotExpandable,
    isnotGeneratable,
    "1",
    null,
    null);

    agtProperties[2] = new AgentProperty("TopLevel",
    5,
    xmlOdaLabels.getString("TopLevel"),
    isnotExpandable,
    isnotGeneratable,
    "1",
    null,
    null);

	  // One choices array is shared by the three boolean properties.
	  Object[] ptypesTF = new Object[2];
	  ptypesTF[0] = new String("true");
	  ptypesTF[1] = new String("false");

	  Object[] defaults = new Object[1];
	  defaults[0] = new String("false");

    agtProperties[3] = new AgentProperty("BOSelection",
    5,
    xmlOdaLabels.getString("BOSelection"),
    isExpandable,
    isGeneratable,
    "1",
    ptypesTF,
    defaults);

    agtProperties[4] = new AgentProperty("BOPrefix",
    5,
    xmlOdaLabels.getString("BOPrefix"),
    isnotExpandable,
    isnotGeneratable,
    "1",
    null,
    null);

	  // The shared defaults array is set to true for DoctypeorSchemaLocation and set back to false
	  // for TypeSubstitution.
	  defaults[0] = new String("true");
    agtProperties[5] = new AgentProperty("DoctypeorSchemaLocation",
    5,
    xmlOdaLabels.getString("DoctypeorSchemaLocation"),
    isExpandable,
    isGeneratable,
    "1",
    ptypesTF,
    defaults);

	  defaults[0] = new String("false");
    agtProperties[6] = new AgentProperty("TypeSubstitution",
    5,
    xmlOdaLabels.getString("TypeSubstitution"),
    isExpandable,
    isGeneratable,
    "1",
    ptypesTF,
    defaults);

   	odkUtil.trace(1, 9001, 4, "getAgentProperties");
    return agtProperties;
  }

  public static ODKUtility getODKUtil()
  {
  	return odkUtil;
  }

  public static void setRootSchema(Schema schema)
  {
  	m_rootSchema = schema;
  }
  public static Schema getRootSchema()
  {
  	return m_rootSchema;
  }

  public void init() throws ODKException
  {
  	boRepository = new HashMap();

	  Object o = null;

  	odkUtil.trace(1, 9000, 4, "init");
   	odkUtil.trace(1, 1000, 4, this.getVersion());


    o = null;
    String fileName = odkUtil.getAgentProperty("FileName").allValues[0].toString();
    odkUtil.trace(1, 1006, 4, "FileName", fileName);
    // A null Root, TopLevel or BOPrefix value becomes an empty string, which getTreeNodes relies
    // on when it checks the prefix length.
    o = odkUtil.getAgentProperty("Root").allValues[0];
    if(o != null)
    {
    	m_Root = o.toString();
    }
    else
    {
    	m_Root    = "";
    }
    odkUtil.trace(1, 1006, 4, "Root", m_Root);

    o = odkUtil.getAgentProperty("TopLevel").allValues[0];
    if(o != null)
    {
    	m_Toplevel = o.toString();
    }
    else
    {
    	m_Toplevel    = "";
    }

    // TopLevel defaults to the Root name
    if (m_Toplevel == null || m_Toplevel.equals(""))
    	m_Toplevel = m_Root;

    odkUtil.trace(1, 1006, 4, "TopLevel", m_Toplevel);
    String s = odkUtil.getAgentProperty("BOSelection").allValues[0].toString();
    // Only "true", in any letter case, turns selection on; any other text gives false.
    if (s.equalsIgnoreCase("true"))
    {
    	m_BOSelection =true;
    }
    else
    {
    	m_BOSelection =false;
    }
    odkUtil.trace(1, 1006, 4, "BOSelection", s);

    o = odkUtil.getAgentProperty("BOPrefix").allValues[0];
    if(o != null)
    {
    	m_Prefix = o.toString();
    }
    else
    {
    	m_Prefix    = "";
    }

    odkUtil.trace(1, 1006, 4, "BOPrefix", m_Prefix);
  	// Only an explicit "false" turns DOCTYPE or schema-location output off; a null or any other
  	// value leaves it on.
  	Object doctypeValue = odkUtil.getAgentProperty("DoctypeorSchemaLocation").allValues[0];
  	String sDoctypeValue = "";
  	if (doctypeValue != null) {
  		sDoctypeValue = doctypeValue.toString();
  		if(sDoctypeValue.equalsIgnoreCase("false")) {
  			m_generateDOCTYPETAG = false;
  		} else {
  			m_generateDOCTYPETAG = true;
  		}
  	} else {
  		m_generateDOCTYPETAG = true;
  	}
    odkUtil.trace(1, 1006, 4, "DoctypeorSchemaLocation", sDoctypeValue);

    s = odkUtil.getAgentProperty("TypeSubstitution").allValues[0].toString();

    if (s.equalsIgnoreCase("true"))
    {
    	m_TypeSub = true;
    }
    else
    	m_TypeSub = false;

    odkUtil.trace(1, 1006, 4, "TypeSubstitution", s);



    // The file is opened before the parser is chosen, so a missing file fails early with an
    // ODKException that carries the reader's message.
    FileReader reader;
    try {
   		reader = new FileReader(fileName);
    } catch (FileNotFoundException fne){
    	odkUtil.trace(0, 1001, 6 ,fne.getMessage());
   	 	throw new ODKException(fne.getMessage());
    }


    // The reader is closed after either branch, also when parsing fails.
    try
    {
    // Any name containing "xsd" or "XSD" anywhere goes to the schema parser: "orders.xsd" and
    // "xsdfiles/po.dtd" both do, but "po.Xsd" takes the DTD path. The schema parser is given the
    // file name, not the open reader.
    if (fileName.indexOf("xsd") != -1 || fileName.indexOf("XSD") != -1)
    {

    	SchemaParser sParser = new SchemaParser();

    	try
        {
         	sParser.parse(fileName, boRepository);
    	}
    	catch (SchemaParserException spe)
    	{
    		odkUtil.trace(0, 1001, 6, spe.getMessage());
    		throw new ODKException(spe.getMessage());
    	}

    	// Set only after parse returns, so a failed schema parse leaves the previous value in
    	// place.
    	processSchema = true;
    }
    else
    {
	    Parser parser = new Parser();

	    String separator = System.getProperty("file.separator");

	    // Parser.path gets the file's directory with its trailing separator, for example
	    // "/data/po.dtd" gives "/data/". A bare name gives the working directory plus a separator.
	    int pathEnd = fileName.lastIndexOf(separator);

	    if ( pathEnd != -1 )
	    	Parser.path = fileName.substring(0, pathEnd+1);
	    else
	    	Parser.path = (new StringBuffer(System.getProperty("user.dir")).append(separator)).toString();

	    odkUtil.trace(3, 1008, 4, Parser.path);

	    // register classes for important tags
	    parser.tagProcessors.put("!--", new CommentParser());
	    // Each declaration keyword gets its own handler, which parse uses while it reads the DTD.
	    parser.tagProcessors.put("!ELEMENT", new ElementParser());
	    parser.tagProcessors.put("!ATTLIST", new AttributeParser());
	    parser.tagProcessors.put("!ENTITY", new EntityParser());
	    parser.tagProcessors.put("?xml", new PIParser());

	    try
	    {
	    	parser.parse(reader, boRepository);
	    }
	    catch(DTDParserException dpe)
	    {
	    	odkUtil.trace(0, 1001, 6 ,dpe.getMessage());
	    	throw new ODKException(dpe.getMessage());
	    }
	    processSchema = false;
    }
    }
    finally
    {
    	// An error while closing is ignored, so it cannot replace the parse result or the
    	// exception already thrown.
    	try
    	{
    		reader.close();
    	}
    	catch (IOException ioe)
    	{
    	}
    }
 	  odkUtil.trace(1, 9001, 4, "init");
  }

  // Builds the tree nodes of the XML document which are displayed in a dialog box
  public TreeNode[] getTreeNodes(String parentNodePath) throws ODKException
  {
    odkUtil.trace(5, 9000, 4, "getTreeNodes: "+ parentNodePath);
    Object   o = null;
  	TreeNode[] children = null;
  	Element e = null ;
  	Vector v = new Vector(); // to hold the tree nodes

    if ((parentNodePath == null) || (parentNodePath.equals("")))
    {
    	TreeNode tn = null;
    	if (m_Prefix.length() > 0 )
    	{
    		// With prefix "PO" and top level "Order", the node is named "PO_Order"; with an empty
    		// prefix it is just "Order".
    		String newName = new StringBuffer(m_Prefix).append("_").append(m_Toplevel).toString();
    		tn = new TreeNode(newName, "XML Top Level", true,isExpandable);
    	}
    	else
        	tn = new TreeNode( m_Toplevel, "XML Top Level", true,isExpandable);
    	v.addElement(tn);
    	children =	new TreeNode[v.size()];
    	v.copyInto(children);
    }
    else
    {
    	if (parentNodePath != null)
    	{
    		if ((parentNodePath.lastIndexOf(':')) != -1)
    		{
    			// For "Top:Root:Item" the element looked up is "Item"; a name missing from the
    			// repository raises message 4002.
    			String elementName = parentNodePath.substring(parentNodePath.lastIndexOf(':') + 1);
    			e = (Element)boRepository.get(elementName);
    			if (e == null)
    			{
    				odkUtil.trace(0, 4002, 6, elementName);
    				throw new ODKException(odkUtil.getMsg(4002, 6, elementName));
    			}
    			int numAttribs = e.numAttribs();
    			for (int i=0; i<numAttribs; i++)
    			{
    				Attribute attribute = e.attribute(i);
    				// Attributes marked "type=pcdata;notag" are skipped, so they never appear as
    				// tree nodes.
    				if (!attribute.AppSpecific().equals("type=pcdata;notag"))
    				{
    					TreeNode tn = null;
    					 // Each child is looked up by Name, but a missing child is reported by
    					 // SourceName.
    					 o = boRepository.get(attribute.Name());
    					 if (o == null)
    					 {
    					 	odkUtil.trace(0, 4002, 6, attribute.SourceName());
    					 	throw new ODKException(odkUtil.getMsg(4002, 6, attribute.SourceName()));
    					 }
    					 // A child can be expanded only when its own element has attributes, which
    					 // makes leaf elements non-expandable.
    					 if (((Element)o).numAttribs() == 0)
        				  tn = new TreeNode(attribute.Name(), "CHILD ELEMENT", m_BOSelection,isnotExpandable);
        			  else
        			  {
        			  	tn = new TreeNode(attribute.Name(), "CHILD ELEMENT", m_BOSelection,isExpandable);
        			  }
    					 v.addElement(tn);
    				}
    			}

    		}
    		else
    		{
    			TreeNode tn = null;
    			tn = new TreeNode(m_Root, "Root Element", m_BOSelection,isExpandable);
    			v.addElement(tn);
    		}
      	children =	new TreeNode[v.size()];
    	  v.copyInto(children);
      }
    }
  	odkUtil.trace(1, 9001, 4, "getTreeNodes: "+ parentNodePath);
   	return children;
  }

  /**
   * On failure the message is traced, sent with severity 80 and the same exception rethrown, so
   * callers still see it.
   */
  public BusObjDef[] generateDefs(String[] topNodes) throws ODKException
  {
  	BusObjDef[] boDefs;

  	odkUtil.trace(1, 9000, 4, "generateDefs");

   	try
    {
    	XMLBOSpecBuilder specBuilder = new XMLBOSpecBuilder(odkUtil, boRepository, m_Toplevel,m_Root,m_BOSelection);
    	boDefs= specBuilder.generateBO(topNodes, processSchema, m_generateDOCTYPETAG);
    }
    catch (ODKException e)
    {
		 	odkUtil.trace(0, 4000, 6, e.getMsg());
			odkUtil.sendMsg(e.getMsg(), 80L);
			throw e;
    }
    odkUtil.trace(1, 9001, 4, "generate Defs");
    return boDefs;
  }


  /**
   * The map is released; a fresh init has to rebuild it before the agent is used again.
   */
  public void terminate()
  {
	boRepository = null;
  }
}
