/*
 * Expands an attributeGroup reference onto an Element by locating the global group definition and
 * passing each non-annotation child to XSDAttributeParser. A ref containing "xml:specialAttrs" is
 * not looked up; the XML-namespace attributes base, lang and space are added directly instead. A
 * prefixed group name switches to the schema pHelper resolves for it, and an unresolved one raises
 * error 2045.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Node;

public class XSDAttributeGroupParser {
	
	public static void processAttributeGroup(Node nextNode, 
											 Element element, Schema schemaRef)
	throws SchemaParserException		
	{
		XMLAgent.odkUtil.trace(5,9000,4,"XSDAttributeGroupParser::processAttributeGroup");		
			
		ParserHelper pHelper = (ParserHelper)schemaRef.getParser("parserhelper");
		// get the ref attribute naming the attribute group
		String groupName =  ParserHelper.getAttributeValue( (org.w3c.dom.Element)nextNode, "ref");
		Node schemaNode = null;
		Schema currentSchema = schemaRef;
		
		boolean xml = false;
		// Matched as a substring, so any ref containing "xml:specialAttrs" takes the built-in
		// branch.
		if(groupName.indexOf("xml:specialAttrs") != -1) xml = true;
		if(!xml)
		{
			int idx = groupName.indexOf(':');
			String groupLocalName = groupName;
			
			if(idx != -1)
				groupLocalName = groupName.substring(idx+1);

			XMLAgent.odkUtil.trace(5,2035,4,groupName);									
			Node rootNode = null;
			// The lookup uses the full, possibly prefixed, group name.
			if (groupName != null) rootNode = pHelper.getGlobalAttrGrpNode(groupName, schemaRef);
			else rootNode = nextNode;

			if (idx != -1) 
			{
				//check if there is a namespace qualifier. If there is then
				// search the included schemas for the given namespace
				currentSchema = pHelper.getSchemaForNode(groupName, schemaRef);
				if(currentSchema == null)
					throw new SchemaParserException(
						XMLAgent.odkUtil.getMsg(2045, 6, groupName));
			}	
			
			// Children go to processAttribute with currentSchema, so references inside the group
			// resolve against the schema that defines it.
			Node nextAttr = rootNode.getFirstChild();
			while (nextAttr != null) 
			{
				short nodeT = nextAttr.getNodeType();
				if(nodeT == Node.ELEMENT_NODE) 
				{
					if(pHelper.getContentType(nextAttr) == ParserHelper.ANNOTATION)
						;// must ignore annotations.
					else
					{
						XSDAttributeParser.processAttribute(nextAttr,element,currentSchema);
					}
				}
				// loop to next attribute or attr group if present.			
				nextAttr = nextAttr.getNextSibling();
			}
		}
		else 
		{
			// must add attributes base, lang, space.
			String attr = "base";
			// Each is a non-required, non-id, non-array string attribute in the XML namespace,
			// marked unqualified with no form flag.
			element.addxmlAttribute(new Attribute(attr, "String",
													"1", false,
													false, false,
													"type=attribute",
													"http://www.w3.org/XML/1998/namespace", false, Item.UNQUALIFIED));
			XMLAgent.odkUtil.trace(5,2034,4,attr);												
			attr = "lang";
			element.addxmlAttribute(new Attribute(attr, "String",
													"1", false,
													false, false,
													"type=attribute",
													"http://www.w3.org/XML/1998/namespace", false, Item.UNQUALIFIED));
			XMLAgent.odkUtil.trace(5,2034,4,attr);		
			attr = "space";
			element.addxmlAttribute(new Attribute(attr, "String",
													"1", false,
													false, false,
													"type=attribute",
													"http://www.w3.org/XML/1998/namespace", false, Item.UNQUALIFIED));
			XMLAgent.odkUtil.trace(5,2034,4, attr);																					
		}
		XMLAgent.odkUtil.trace(5,9001,4,"XSDAttributeGroupParser::processAttributeGroup");				
	}
}
