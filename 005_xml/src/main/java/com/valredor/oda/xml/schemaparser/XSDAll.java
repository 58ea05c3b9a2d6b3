/*
 * Converts an xsd:all group node into a ContentVector with content model "all", adding one Item
 * per child element declaration or element reference in document order. Each item gets a type name
 * (suffixed "_Wrapper" when type substitution applies), cardinality, required flag and xsi type.
 * Declarations also record form settings, while references record the item namespace. When the
 * group's own cardinality is "n", it overrides each child's.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.ContentVector;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Node;

public class XSDAll {
	
	public static ContentVector  processAll(Node nextNode, Schema schemaRef)
	throws SchemaParserException		
	{
		XMLAgent.odkUtil.trace(5,9000,4, "XSDAll::processAll");		
		Schema currentSchema = schemaRef;
		ParserHelper pHelper = (ParserHelper)currentSchema.getParser("parserhelper");
		Node schemaNode = null;
		String	newCard = null;
		ContentVector contVector = new ContentVector();
		
		
		// create entry for "XSI:ALL" 
		// we set the entry type and cardinality
		contVector.setContentModel("all");
		// Read once from the all element; an "n" here replaces each child's own cardinality below.
		newCard = ParserHelper.getCardinality((org.w3c.dom.Element)nextNode);
		Node nextChild = nextNode.getFirstChild();
		while(nextChild != null)
		{
			// Text, comment and other non-element children are skipped.
			short nodeT = nextChild.getNodeType();
			if(nodeT == Node.ELEMENT_NODE) 
			{
				int contentModel = ParserHelper.getContentType(nextChild);
				switch (contentModel) 
				{
					// Code -1 aborts with error 2038. Codes other than ELEMENT add nothing.
					case -1 : 
					{
						// invalid model group
						XMLAgent.odkUtil.trace(0,2038,6);		
						throw new SchemaParserException(
							XMLAgent.odkUtil.getMsg(2038,6));
					}
					case ParserHelper.ELEMENT: 
					{
						// A declaration is parsed in place by the xsdelement parser, whose
						// returned name becomes the item type; the element's own name becomes the
						// item name.
						if(!ParserHelper.isReference(nextChild))
						{
							// processing element declaration.
							String elemName = ParserHelper.getElementName(nextChild);
							
							XMLAgent.odkUtil.trace(5,2026,4, elemName);							
							String elemContent = 
										((XSDElementParser)schemaRef.getParser("xsdelement")).
												parse(nextChild, currentSchema, true,true, elemName);
							boolean isArray = false;
							// When substitution applies, "_Wrapper" is appended, so "Addr" becomes
							// "Addr_Wrapper", and typeSub records the same flag.
							boolean wrapped = ParserHelper.checkTypeSub(nextChild, currentSchema);			
							if(wrapped) 
							{
								elemContent = elemContent + "_" + "Wrapper";
							}
							
							contVector.add(new Item(elemContent, elemName));
							String tempcard = ParserHelper.getCardinality((org.w3c.dom.Element)nextChild);
							// The item just added is the last in the vector, so it is fetched back
							// to fill its fields.
							Item tmpItem = (Item) contVector.elementAt(contVector.size()-1); 
							if(newCard.equals("n"))
								tmpItem.card = newCard;
							else tmpItem.card = tempcard;
							
							tmpItem.required = ParserHelper.isRequired((org.w3c.dom.Element) nextChild);							
							// formDefault is read only when the child carries a form setting.
							tmpItem.hasForm = ParserHelper.getItemForm(nextChild);
							if(tmpItem.hasForm) 
							{
								tmpItem.formDefault = ParserHelper.getItemFD(nextChild);							
							}							
							tmpItem.xsiType = ParserHelper.getXSIType(nextChild, currentSchema);
							tmpItem.typeSub = wrapped;
							
							break;
						}
						else
						{
							// processing element reference
							XMLAgent.odkUtil.trace(5,2027,4);
							
							boolean isArray = false;
							// For a reference, the item type is the ref name qualified against
							// currentSchema and the plain ref name becomes the item name; no
							// element parsing is done here.
							String elemTypeName = ParserHelper.getQualifiedItemName(nextChild, 
									currentSchema);
							boolean wrapped = ParserHelper.checkTypeSub(nextChild, currentSchema);
							if(wrapped) 
							{
								elemTypeName = elemTypeName + "_" + "Wrapper";
							}	
							
							String plainName =  ParserHelper.getElementRefName(nextChild);			

							// create item, set card, required, ns
							contVector.add(new Item(elemTypeName,plainName));

							Item tmpItem = (Item) contVector.elementAt(contVector.size()-1); 
							
							if(newCard.equals("n")) 
							{
								tmpItem.card = newCard;
							}
							else
								tmpItem.card = ParserHelper.getCardinality((org.w3c.dom.Element)nextChild);
							
							tmpItem.required =	ParserHelper.isRequired((org.w3c.dom.Element) nextChild);
							// Unlike declarations, references record the namespace and leave the
							// form fields unset.
							tmpItem.ns = ParserHelper.getItemNS(nextChild,currentSchema);								
							tmpItem.xsiType = ParserHelper.getXSIType(nextChild, currentSchema);
							tmpItem.typeSub = wrapped;
							break;
						}
					}		
				}
			}
			nextChild = nextChild.getNextSibling();
		}
		XMLAgent.odkUtil.trace(5,9001,4, "XSDAll::processAll");
		return contVector;
	}
}
