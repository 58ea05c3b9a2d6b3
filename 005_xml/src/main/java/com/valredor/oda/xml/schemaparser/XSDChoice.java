/*
 * Walks the element children of an XSD choice node and builds a ContentVector whose content model
 * is "choice", adding one Item per alternative in document order. Nested sequence and group
 * children are handed to XSDSequence and XSDGroupParser, and nested choices recurse into
 * processChoice. Each of them becomes an Item that wraps the returned vector. Element declarations
 * are registered through the schema's XSDElementParser, while element references are named through
 * ParserHelper. A child whose content type is -1 aborts the whole parse with
 * SchemaParserException.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.ContentVector;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class parses the <choice> element and all of its child elements
 */
public class XSDChoice
{

	/**
	 * Parse a <choice> element and fill in a ContentVector based
	 * on the content
	 * 
	 * @param choiceNode node containing <choice> element
	 * @param xsdSchema Schema which contains the <choice> element
	 */
	public static ContentVector processChoice(Node choiceNode, Schema xsdSchema) throws SchemaParserException
	{

		XMLAgent.odkUtil.trace(5, 9000, 4, "XSDChoice::processChoice");

		Schema schema = null;
		schema = xsdSchema;
		
		XSDElementParser elemParser = null;
		// One ParserHelper, fetched from the schema by key, answers every cardinality, type and
		// naming query in this method.
		ParserHelper parserHelper = (ParserHelper) schema.getParser("parserhelper");

		ContentVector vector = null;
		Item item = null;

		ContentVector choiceVector = new ContentVector();
		choiceVector.setContentModel("choice");

		int contentType = -1;
		int nestingLevel = 0;

		// This is the cardinality of the choice itself. It is read once and later overrides the
		// cardinality of element alternatives when it is "n".
		String parentCard = parserHelper.getCardinality((Element)choiceNode);

		Element element;
		
		// Only direct children are visited. Text and comment nodes fail the ELEMENT_NODE check and
		// are skipped.
		Node cNode = choiceNode.getFirstChild();

		while (cNode != null)
		{
			short nType = cNode.getNodeType();

			if (nType == Node.ELEMENT_NODE)
			{
				contentType = parserHelper.getContentType(cNode);

				nestingLevel++;
				
				switch (contentType)
				{
				case -1:
				{
					XMLAgent.odkUtil.trace(0, 2038, 6);
					throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038,6));
				}
				case ParserHelper.SEQUENCE:
				{
					XMLAgent.odkUtil.trace(5, 2032, 4);
					// The third argument is true here, while XSDGroupParser passes false for the
					// same call. The content model that processSequence set is then replaced with
					// "nestedsequence".
					vector = XSDSequence.processSequence(cNode, schema, true);
					vector.setContentModel("nestedsequence");
					choiceVector.add(new Item(vector));
					// add does not return the new Item, so it is read back from the last index.
					// Its card and required values come from the nested compositor's own
					// attributes.
					item = (Item) choiceVector.elementAt(choiceVector.size() - 1);

					element = (Element) cNode;
					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);

					break;
				}
				case ParserHelper.CHOICE:
				{
					XMLAgent.odkUtil.trace(5, 2029, 4);
					// The recursion goes as deep as the choices are nested in the schema document.
					vector = processChoice(cNode, schema);
					choiceVector.add(new Item(vector));
					item = (Item) choiceVector.elementAt(choiceVector.size() - 1);

					element = (Element) cNode;
					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);

					break;
				}
				case ParserHelper.GROUP:
				{
					XMLAgent.odkUtil.trace(5, 2028, 4);
					vector = XSDGroupParser.processGroup(cNode, schema);
					choiceVector.add(new Item(vector));
					item = (Item) choiceVector.elementAt(choiceVector.size() - 1);

					element = (Element) cNode;
					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);

					break;
				}
				case ParserHelper.ELEMENT:
				{
					String element_ref = "";
					if (!parserHelper.isReference(cNode))
					{
						String eleName = parserHelper.getElementName(cNode);
						
						XMLAgent.odkUtil.trace(5, 2026, 4, eleName);
						elemParser = (XSDElementParser) schema.getParser("xsdelement");
						// The returned repository name becomes the Item's first argument, and
						// eleName its second.
						element_ref = elemParser.parse(cNode, schema, true, true, eleName);


						boolean typeSub = false;
						typeSub = parserHelper.checkTypeSub(cNode, schema);
						if (typeSub)
						{
							// When type substitution applies, the name gets a suffix, for example
							// "Addr" becomes "Addr_Wrapper".
							element_ref = element_ref + "_" + "Wrapper";
						}

						choiceVector.add(new Item(element_ref,eleName));
						
						
						// Inside a repeating choice every alternative repeats
						String card = parserHelper.getCardinality((Element)cNode);
						item = (Item) choiceVector.elementAt(choiceVector.size() - 1);
						// For example, a choice with maxOccurs="unbounded" gives parentCard "n",
						// so an alternative with no maxOccurs still gets "n". Otherwise the
						// element's own cardinality is used.
						if(parentCard.equals("n")){
							item.card = parentCard;
						}
						else{
							item.card = card;
						}
						// Element alternatives are never required, whatever their minOccurs,
						// because any one alternative of a choice may be absent.
						item.required = false;
						
						
						item.hasForm = parserHelper.getItemForm(cNode);
						if (item.hasForm)
						{
							// formDefault is read only when the declaration has a form setting.
							item.formDefault = parserHelper.getItemFD(cNode);
						}
						item.xsiType = parserHelper.getXSIType(cNode, schema);
						item.typeSub = typeSub;
					}
					else
					{
						XMLAgent.odkUtil.trace(5, 2027, 4);
						// A reference is not parsed again here. Only its qualified name is taken.
						String name = parserHelper.getQualifiedItemName(cNode, schema);

						boolean typeSub = false;
						typeSub = parserHelper.checkTypeSub(cNode, schema);
						if (typeSub)
						{
							name = name + "_" + "Wrapper";
						}

						element_ref = parserHelper.getElementRefName(cNode);

						choiceVector.add(new Item(name, element_ref));

						item = (Item) choiceVector.elementAt(choiceVector.size() - 1);
						if(parentCard.equals("n")){
							item.card = parentCard;
						}
						else{
							item.card = parserHelper.getCardinality((Element)cNode);
						}
						item.required = false;					
						// Only the reference branch records a namespace on the Item.
						item.ns = parserHelper.getItemNS(cNode, schema);
						item.xsiType = parserHelper.getXSIType(cNode, schema);
						item.typeSub = typeSub;
					}	

					break;
				}
				case ParserHelper.ANY:
				{
					XMLAgent.odkUtil.trace(5, 2030, 4);
					// A wildcard is represented by an Item named "ANY".
					choiceVector.add(new Item("ANY"));
					item = (Item) choiceVector.elementAt(choiceVector.size() - 1);

					element = (Element) cNode;

					item.card = parserHelper.getCardinality(element);
					item.required = parserHelper.isRequired(element);
				break;
				}
				// Any other code, including ALL, is skipped without error.
				default:
				{
				}
				}
			}

			cNode = cNode.getNextSibling();
		}

		XMLAgent.odkUtil.trace(5, 9001, 4, "XSDChoice::processChoice");
		// The vector is empty when the choice has no element children that produce Items.
		return choiceVector;
	}
}
