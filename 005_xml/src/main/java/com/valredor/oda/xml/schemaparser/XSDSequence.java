/*
 * Builds a ContentVector with content model "sequence" from an XML Schema sequence node by walking
 * its DOM children in document order and appending one Item per recognized child element. Choice,
 * nested-sequence and group children are handed to XSDChoice, a recursive call and XSDGroupParser,
 * and each result is wrapped as a single Item. Element children become named Items, taken either
 * from a reference or from the schema's "xsdelement" parser. The sequence's own cardinality and
 * the caller's optional flag override per-child values only for element Items.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.ContentVector;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDSequence
{
    /**
     * When optional is true, every element Item added here gets required set to false, and the
     * flag is passed down into nested sequences.
     */
    public static ContentVector processSequence(Node node, Schema schema, boolean optional) throws SchemaParserException
    {
        XMLAgent.odkUtil.trace(5, 9000, 4, "XSDSequence::processSequence");
        ParserHelper parserhelper = (ParserHelper)schema.getParser("parserhelper");
        ContentVector contentvector = new ContentVector();
        contentvector.setContentModel("sequence");
        // The cardinality of the sequence node itself is read once; only the ELEMENT case consults
        // it, and only when it equals "n".
        String cardinality = ParserHelper.getCardinality((Element)node);
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            short nodeType = child.getNodeType();
            // Text, comment and other non-element children are skipped, so whitespace between tags
            // adds no Item.
            if(nodeType == Node.ELEMENT_NODE)
            {
                switch(ParserHelper.getContentType(child))
                {
                // Content types not matched below are skipped silently and leave no Item in the
                // vector.
                default:
                    break;

                // A content type of -1 aborts the whole sequence; the partly filled vector is
                // dropped because the exception propagates to the caller.
                case -1: 
                    XMLAgent.odkUtil.trace(0, 2038, 6);
                    throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038, 6));

                case ParserHelper.CHOICE:
                    XMLAgent.odkUtil.trace(5, 2029, 4);
                    ContentVector choiceVector = XSDChoice.processChoice(child, schema);
                    contentvector.add(new Item(choiceVector));
                    // Reads back the Item just added so its card and required can be set; this
                    // relies on add placing the new Item last.
                    Item choiceItem = (Item)contentvector.elementAt(contentvector.size() - 1);
                    choiceItem.card = ParserHelper.getCardinality((Element)child);
                    choiceItem.required = ParserHelper.isRequired((Element)child);
                    break;

                case ParserHelper.SEQUENCE:
                    XMLAgent.odkUtil.trace(5, 2032, 4);
                    // The recursion runs before relabelling, so the nested vector is first built
                    // as "sequence" and then marked "nestedsequence" to tell it apart from the top
                    // level.
                    ContentVector nestedVector = processSequence(child, schema, optional);
                    nestedVector.setContentModel("nestedsequence");
                    contentvector.add(new Item(nestedVector));
                    Item nestedItem = (Item)contentvector.elementAt(contentvector.size() - 1);
                    // For choice, nested sequence, group and any Items, card comes from the child
                    // alone, even when the enclosing sequence has cardinality "n".
                    nestedItem.card = ParserHelper.getCardinality((Element)child);
                    nestedItem.required = ParserHelper.isRequired((Element)child);
                    break;

                case ParserHelper.ELEMENT:
                    if(ParserHelper.isReference(child))
                    {
                        XMLAgent.odkUtil.trace(5, 2027, 4);
                        String qualifiedName = ParserHelper.getQualifiedItemName(child, schema);
                        boolean refTypeSub = ParserHelper.checkTypeSub(child, schema);
                        // Under type substitution the Item name gets a suffix, so a reference
                        // named item becomes item_Wrapper, while refName keeps the referenced
                        // name.
                        if(refTypeSub)
                            qualifiedName = (new StringBuffer()).append(qualifiedName).append("_").append("Wrapper").toString();
                        String refName = ParserHelper.getElementRefName(child);
                        Item refItem = new Item(qualifiedName, refName);
                        // A repeating sequence makes every member repeat
                        if(cardinality.equals("n"))
                            refItem.card = cardinality;
                        else
                            refItem.card = ParserHelper.getCardinality((Element)child);
                        if(optional)
                            refItem.required = false;
                        else
                            refItem.required = ParserHelper.isRequired((Element)child);
                        refItem.ns = ParserHelper.getItemNS(child, schema);
                        refItem.xsiType = ParserHelper.getXSIType(child, schema);
                        refItem.typeSub = refTypeSub;
                        contentvector.add(refItem);
                    } else
                    {
                        String elementName = ParserHelper.getElementName(child);
                        XMLAgent.odkUtil.trace(5, 2026, 4, elementName);
                        XSDElementParser xsdelementparser = (XSDElementParser)schema.getParser("xsdelement");
                        // The parser's returned name becomes the Item name, while elementName,
                        // read from the node, is kept as the Item's second argument.
                        String parsedName = xsdelementparser.parse(child, schema, true, true, elementName);
                        String itemName = parsedName;
                        boolean elementTypeSub = ParserHelper.checkTypeSub(child, schema);
                        if(elementTypeSub)
                            itemName = (new StringBuffer()).append(parsedName).append("_").append("Wrapper").toString();
                        // The child's own cardinality is read even when the sequence's "n" will
                        // replace it.
                        String elementCardinality = ParserHelper.getCardinality((Element)child);
                        Item elementItem = new Item(itemName, elementName);
                        if(cardinality.equals("n"))
                            elementItem.card = cardinality;
                        else
                            elementItem.card = elementCardinality;
                        if(optional)
                            elementItem.required = false;
                        else
                            elementItem.required = ParserHelper.isRequired((Element)child);
                        elementItem.hasForm = ParserHelper.getItemForm(child);
                        // formDefault is read only when the child declares a form; otherwise it
                        // keeps whatever value Item gives it.
                        if(elementItem.hasForm)
                            elementItem.formDefault = ParserHelper.getItemFD(child);
                        elementItem.xsiType = ParserHelper.getXSIType(child, schema);
                        elementItem.typeSub = elementTypeSub;
                        contentvector.add(elementItem);
                    }
                    break;

                case ParserHelper.GROUP:
                    XMLAgent.odkUtil.trace(5, 2028, 4);
                    ContentVector groupVector = XSDGroupParser.processGroup(child, schema);
                    contentvector.add(new Item(groupVector));
                    Item groupItem = (Item)contentvector.elementAt(contentvector.size() - 1);
                    groupItem.card = ParserHelper.getCardinality((Element)child);
                    groupItem.required = ParserHelper.isRequired((Element)child);
                    break;

                case ParserHelper.ANY:
                    XMLAgent.odkUtil.trace(5, 2030, 4);
                    // A wildcard child is stored as an Item named "ANY", with no namespace or type
                    // information attached.
                    contentvector.add(new Item("ANY"));
                    Item anyItem = (Item)contentvector.elementAt(contentvector.size() - 1);
                    anyItem.card = ParserHelper.getCardinality((Element)child);
                    anyItem.required = ParserHelper.isRequired((Element)child);
                    break;
                }
            }
        }

        // Exit trace pairs with the entry trace above; it is skipped when an exception leaves
        // early.
        XMLAgent.odkUtil.trace(5, 9001, 4, "XSDSequence::processSequence");
        return contentvector;
    }
}
