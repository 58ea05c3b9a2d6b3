/*
 * Expands a group reference into a ContentVector. It reads the ref attribute, drops any prefix,
 * and looks up the global group definition through ParserHelper. It then converts the sequence,
 * choice or all children of that definition with XSDSequence, XSDChoice or XSDAll. Each result is
 * added as a nested Item carrying its cardinality and required flag, and it sets the vector's
 * content model to match. A child with content type -1 throws SchemaParserException, and other
 * codes are ignored.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.ContentVector;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDGroupParser {

	
	public static ContentVector processGroup(Node groupNode, Schema xsdSchema) throws SchemaParserException {
		
		XMLAgent.odkUtil.trace(5, 9000, 4, "XSDGroupParser::processGroup");
		
		Schema schema = null;

		ParserHelper parserHelper = (ParserHelper) xsdSchema.getParser("parserhelper");		
		
		schema = xsdSchema;

		Item item = null;

		String   attr = null;
		Element  element;
		String   group_name;
		int      contentType;
		Node     groupChildNode;
		Node     root;
		ContentVector grpVector;
		
		
		grpVector = new ContentVector();
		// Expects groupNode to carry a ref attribute naming a global group.
		attr = parserHelper.getAttributeValue((Element) groupNode, "ref");

		// For example, "tns:AddrGroup" gives index 3 and group_name "AddrGroup". An unprefixed
		// name is used as is, so the prefix's namespace plays no part in the lookup.
		int index = attr.indexOf(':');
		
		if (index != -1) {
			group_name = attr.substring(index+1);
		}
		
		else {
			group_name = attr; 
		}
		
		XMLAgent.odkUtil.trace(5, 2036, 4, attr);
		root = schema.getRootNode();

		Node grpNode = parserHelper.getGlobalGrpNode(group_name, schema);
		// The children of the group definition are walked, not the children of the referencing
		// node.
		groupChildNode = grpNode.getFirstChild();


		while (groupChildNode != null) 
		{
			short nType = groupChildNode.getNodeType();

			if (nType == Node.ELEMENT_NODE) 
			{
				contentType = parserHelper.getContentType(groupChildNode);

				switch (contentType) 
				{
				case -1: 
				{
					XMLAgent.odkUtil.trace(0, 2038, 6);
					throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038, 6));

				}
				case ParserHelper.SEQUENCE:
				{
					XMLAgent.odkUtil.trace(5, 2032, 4);
					// The third argument is false here, whereas XSDChoice passes true for a nested
					// sequence.
					ContentVector elementVector = XSDSequence.processSequence(groupChildNode, schema, false);
					grpVector.add(new Item(elementVector));
					item = (Item) grpVector.elementAt(grpVector.size() - 1);

					element = (Element) groupChildNode;

					// Card and required come from the compositor inside the definition. The
					// reference's own occurrence is applied by the caller, as XSDChoice does on
					// the Item it builds.
					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);
					// The content model is set for each compositor child, so with several children
					// the last one processed decides it.
					grpVector.setContentModel("sequence");

					break;
				}
				case ParserHelper.CHOICE:
				{
					XMLAgent.odkUtil.trace(5, 2029, 4);
					ContentVector elementVector = XSDChoice.processChoice(groupChildNode, schema);
					grpVector.add(new Item(elementVector));
					item = (Item) grpVector.elementAt(grpVector.size() - 1);

					element = (Element) groupChildNode;

					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);
					grpVector.setContentModel("choice");

					break;
				}
				case ParserHelper.ALL:
				{
					XMLAgent.odkUtil.trace(5, 2031, 4);
					ContentVector elementVector = XSDAll.processAll(groupChildNode, schema);
					grpVector.add(new Item(elementVector));
					item = (Item) grpVector.elementAt(grpVector.size() - 1);

					element = (Element) groupChildNode;

					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);
					grpVector.setContentModel("all");

					break;
				}
					
				// Other codes, such as GROUP or ELEMENT, are ignored here. Only -1
				// throws.
				default: {
				}
				}
			}
			groupChildNode = groupChildNode.getNextSibling();
		}


		XMLAgent.odkUtil.trace(5, 9001, 4, "XSDGroupParser::processGroup");
		// With no compositor children the vector is empty and no content model was set here.
		return grpVector;
	}

	
}
