/*
 * Turns one attribute declaration, attribute reference or anyAttribute node into an Attribute of
 * type "String" on the given Element. References are resolved to their global declaration, except
 * "xml:" references, which become XML-namespace attributes named after the part after the colon. A
 * local declaration supplies its own form settings, while a reference takes its namespace from the
 * reference site.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Node;

public class XSDAttributeParser {

	/**
	* Constructor for XSDAttributeParser.
	*/
	
	public XSDAttributeParser() {
	    super();
	}

	public static void processAttribute(
		Node attributeNode,
		Element element,
		Schema schemaRef) throws SchemaParserException {
		XMLAgent.odkUtil.trace(5,9000,4, "XSDAttributeParser::processAttribute");		
	
		Schema currentSchema = schemaRef; // preserve reference to containing
									  // schema.

		ParserHelper pHelper = (ParserHelper)schemaRef.getParser("parserhelper"); 
		String attrType = "String";		
	   	String attributeName = null;
		boolean required = false;
		boolean hasId = false;
		boolean isArray = false;
		String appSpec = "type=attribute";
		int xmlPrefixIndex = 0;
		boolean hasXML = false;
		int refNsIndxDel = 0;
		String referedToName = "";
		short form = 0;
		boolean hasForm = false;
		String refNS = null;
		// Form settings come only from a local declaration; a reference leaves form 0 and hasForm
		// false.
		if(!ParserHelper.isReference(attributeNode))
		{
			form = ParserHelper.getItemFD(attributeNode);
			hasForm = ParserHelper.getItemForm(attributeNode);
		}
		else {
			referedToName = ParserHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "ref");
			// "xml:" is matched anywhere in the ref value; "xml:lang" takes the XML-namespace
			// branch below and skips the global lookup.
			xmlPrefixIndex = referedToName.indexOf("xml:");
			if(xmlPrefixIndex != -1) 
				hasXML = true;		
			
			// refNS is read from the reference node before attributeNode is replaced by the global
			// declaration.
			refNS = ParserHelper.getAttrItemNS(attributeNode, schemaRef);
			if(!hasXML) {			
				attributeNode = ParserHelper.getGlobalAttrNode(referedToName, currentSchema);
				// an attribute declared nowhere is an error
				if(attributeNode == null)
					throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2045, 6, referedToName));
			}
		}				

		boolean prohibited = false;
		if(!hasXML) 
		{
		   attributeName = ParserHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "name");

		// An anyAttribute node has no name attribute, so its node name supplies the placeholder
		// name "anyAttribute".
		if(attributeName == null)
		{
		   	String attrNodeName = attributeNode.getNodeName();
			if(attrNodeName.indexOf("anyAttribute") != -1)
					attributeName = "anyAttribute";

		}

		// For a reference this reads the global declaration, since attributeNode now points there.
		String use =
			 ParserHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "use");

		if (use != null) {
			if (use.equalsIgnoreCase("required")) {
				required = true;
			} else if (use.equalsIgnoreCase("prohibited")) {
				prohibited = true;
			}
		}
		if(pHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "id") != null)
			hasId = true;
		else
			hasId = false;

		// fixed, defaulted and prohibited attributes are only added when required
		if(((pHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "fixed") == null)&&(pHelper.getAttributeValue((org.w3c.dom.Element)attributeNode, "default") == null)&&(!prohibited))||required)
		{
		// use="required" with fixed="x" is still added, while an attribute with only default="y"
		// is not.
		element.addxmlAttribute(
				new Attribute(
					attributeName,
					attrType,
					"1",
					required,
					hasId,
					isArray,
					appSpec, refNS, hasForm, form));
		XMLAgent.odkUtil.trace(5,2034,4, attributeName);		
		}
		}
		else 
		{
			// "xml:lang" becomes "lang".
			attributeName = referedToName.substring(referedToName.indexOf(':') + 1);
			element.addxmlAttribute(
				new Attribute(
					attributeName,
					attrType,
					"1",
					false,
					false,
					false,
					appSpec, "http://www.w3.org/XML/1998/namespace", false,form));	
			XMLAgent.odkUtil.trace(5,2034,4, attributeName);									
		}
		XMLAgent.odkUtil.trace(5,9001,4, "XSDAttributeParser::processAttribute");		
		return;
	}
}
