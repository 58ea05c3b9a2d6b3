package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.dtdparser.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParserHelper {

	/**
	 * Node-kind codes shared by getContentType, getComplexElementType, getXSDLElementType and
	 * getElementType; the chain runs from SEQUENCE 0 to EXTENSION 12, and then SIMPLE_TYPED 13 to
	 * COMPLEX_ANONYMOUS 16.
	 */
	public static final short SEQUENCE = 0;
	public static final short CHOICE = SEQUENCE + 1;
	public static final short ALL = CHOICE + 1;
	public static final short GROUP = ALL + 1;
	public static final short ATTRIBUTEGROUP = GROUP + 1;
	public static final short SIMPLECONTENT = ATTRIBUTEGROUP + 1;
	public static final short COMPLEXCONTENT = SIMPLECONTENT + 1;
	public static final short ATTRIBUTE = COMPLEXCONTENT + 1;
	public static final short ANYATTRIBUTE = ATTRIBUTE + 1;
	public static final short ANNOTATION = ANYATTRIBUTE + 1;
	public static final short ELEMENT = ANNOTATION + 1;
	public static final short ANY = ELEMENT + 1;
	public static final short EXTENSION = ANY + 1;
	/**
	 * EXTENSION + 5 is 17, one past COMPLEX_ANONYMOUS, so RESTRICTION stays distinct from the four
	 * type codes declared after it.
	 */
	public static final short RESTRICTION = EXTENSION + 5;
	public static final short SIMPLE_TYPED = EXTENSION + 1;
	public static final short COMPLEX_TYPED = SIMPLE_TYPED + 1;
	public static final short SIMPLE_ANONYMOUS = COMPLEX_TYPED + 1;
	public static final short COMPLEX_ANONYMOUS = SIMPLE_ANONYMOUS + 1;

	/***************************************
	 * Returns the content type based on the node's name
	 * 
	 * @param0 Node node
	 * @return the node's type (ELEMENT/GROUP/SEQUENCE/CHOICE/ALL/ANY/ANNOTATION)
	 *         or -1 if it is none of these
	 ****************************************/

	public static int getContentType(Node node) {

		// The tests are case-sensitive substring matches on the qualified tag name, so any prefix
		// works and the first test that hits wins; for example xsd:sequence fails the element,
		// annotation, group, choice and any tests and returns SEQUENCE (0).
		String name = node.getNodeName();

		if (name.indexOf("element") != -1) { // matches "element" or
												// "xsd:element"
			return ELEMENT;
		}

		else if (name.indexOf("annotation") != -1) {
			return ANNOTATION;
		}

		else if (name.indexOf("group") != -1) {
			return GROUP;
		}

		else if (name.indexOf("choice") != -1) {
			return CHOICE;
		}

		else if (name.indexOf("any") != -1) {
			return ANY;
		}

		else if (name.indexOf("sequence") != -1) {
			return SEQUENCE;
		}

		else if (name.indexOf("choice") != -1) {
			return CHOICE;
		}

		else if (name.indexOf("all") != -1) {
			return ALL;
		}

		else
			return -1;
	}

	/**
	 * @param 0Element
	 *            element
	 * @return String containing cardinality n if maxOccurs > 1 otherwise 1
	 */

	public static String getCardinality(Element element) {

		// Find the MaxOccurs Attribute
		if (element.hasAttribute("maxOccurs")) {

			// maxOccurs decides whenever it is present, and minOccurs is read only without it.
			// Examples: unbounded or 3 give n, while 1 or 0 give 1. Any other non-numeric text
			// makes the Integer constructor throw NumberFormatException.
			String maxOccursVal = element.getAttribute("maxOccurs");

			if (maxOccursVal.equals("unbounded"))
				return "n";
			else if (new Integer(maxOccursVal).intValue() > 1)
				return "n";
			else
				return "1";
		}

		else if (element.hasAttribute("minOccurs")) {

			// Without maxOccurs, a minOccurs above 1, such as 2, still yields n, while 0 or 1
			// yields 1; non-numeric text throws NumberFormatException.
			String minOccursVal = element.getAttribute("minOccurs");

			if (new Integer(minOccursVal).intValue() > 1)
				return "n";
			else
				return "1";
		}

		else
			return "1";
	}

	/**
	 * It returns true if the element is required, false if the element is
	 * optional
	 * 
	 * @params0 Node element
	 * @return boolean
	 */
	public static boolean isRequired(Element element) {
		// Only the exact text 0 marks the element as optional; an absent minOccurs, or any other
		// value such as 1 or 5, means required.
		if (element.hasAttribute("minOccurs")) {
			if (element.getAttribute("minOccurs").equals("0"))
				return false;
			else
				return true;
		} else
			return true;

	}

	/**
	 * It returns true if the element is referenced i.e. it has a "ref"
	 * attribute false if not
	 * 
	 * @param0 Node element
	 * @return boolean
	 */

	public static boolean isReference(Node node) {
		// The cast assumes the node is an Element; any other DOM node type raises
		// ClassCastException.
		if (((Element) node).hasAttribute("ref")) {
			return true;
		} else
			return false;
	}

	/**
	 * returns the value of the "name" attribute of the element node
	 * 
	 * @param0 Node node
	 * @return String name
	 */

	public static String getElementName(Node node) {
		// used to get Name of the node
		Element element = (Element) node;
		// check for the "name" attribute
		if (element.hasAttribute("name"))
			return element.getAttribute("name");
		else
			return null;
	}

	/**
	 * This method get's the referenced node's "ref" attribute value
	 * 
	 * @param0 Element element
	 * @return String element reference
	 * 
	 */
	public static String getElementReference(Element element) {
		// Returns the raw ref text with any prefix, or null when the attribute is missing. Callers
		// that index into the result, such as getQualifiedItemName, checkTypeSub and getXSIType,
		// rely on the ref being present.
		if (element.hasAttribute("ref"))
			return element.getAttribute("ref");
		else
			return null;
	}

	/**
	 * This method get's the name of the referenced node
	 * 
	 * @param0 Node node
	 * @return
	 */

	public static String getElementRefName(Node node) {
		// Drops everything up to the first colon, so tns:Address yields Address and an unprefixed
		// ref comes back unchanged; null means the node has no ref.
		Element element = (Element) node;
		if (element.hasAttribute("ref")) {
			String ref = element.getAttribute("ref");
			if (ref.indexOf(':') != -1)
				return ref.substring(ref.indexOf(':') + 1);
			else
				return ref;
		} else
			return null;
	}

	/**
	 * hasAttribute is checked first so that an absent attribute gives null rather than the empty
	 * string that DOM getAttribute returns for it.
	 */
	public static String getAttributeValue(Element element, String attribute) {
		if (element.hasAttribute(attribute))
			return element.getAttribute(attribute);
		else
			return null;

	}

	/**
	 * Node overload of the same lookup; the node must be an Element or the cast fails.
	 */
	public static String getAttributeValue(Node node, String attribute) {
		Element elem = (Element) node;
		if (elem.hasAttribute(attribute))
			return elem.getAttribute(attribute);
		else
			return null;

	}

	/**
	 * This method retrieves the element definition for the referenced node
	 * 
	 * @param0 Node reference
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static Node getGlobalElementNode(String refNode, Schema schemaObj) {
		// getting the Global element node using the HashMap of globals
		// constructed during the parsing
		Node elementNode = (Node) (schemaObj.getComplexNodes()).get(refNode);
		// The key is used exactly as passed, without the prefix stripping and namespace-hash
		// suffix that the other global lookups apply, so the caller must already supply the map's
		// own key form.
		if (elementNode != null)
			return elementNode;
		else
			return null;
	}

	/**
	 * This method return the suggested name for the complex item. The
	 * suggested name is checked against the repository for a duplicate name.
	 * 
	 * @param0 String complexName
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static String getItemName(String name, int i, Schema schemaObj) {
		// the count is appended to provide unique names,
		// for example complexInfo<i>
		while (schemaObj.getRepos().get(name + i) != null
				|| schemaObj.getGlobalNames().contains(name + i)) {
			// Tries name+i against both the repository and the global name list, raising i until
			// neither holds it; with name complexInfo and i 1, if complexInfo1 is taken and
			// complexInfo2 is free, complexInfo2 is returned.
			i++;
		}

		return name + i;
	}

	/**
	 * This method returns the type of the element node
	 * 
	 * @param0 Node node
	 * @return String Type name
	 */

	public static String getTypeofElement(Node node, Schema schemaObj) {
		// Builds the same localName_hash key that the global maps use: for type tns:Addr the
		// prefix is resolved through getNameSpace and that namespace's hash is appended, giving
		// Addr_ plus the hash. For an unprefixed type, the target namespace hash is appended when
		// the schema has one.
		Element element = (Element) node;
		String ElementType = null;
		// check for the type attribute
		if (element.hasAttribute("type")) {
			ElementType = element.getAttribute("type");
			int index = ElementType.indexOf(':');
			// type attribute's value may contain a namespace information in
			// form of prefix:name
			String elementName = null;
			// if it has the prefix decompose the prefix and the name of type
			if (index != -1) {
				elementName = ElementType.substring(index + 1);
				String nsUri = schemaObj.getNameSpace(ElementType.substring(0,
						index));
				// getHashCode returns null for a null namespace, so a prefix that the schema does
				// not bind leaves the bare local name.
				String hCode = getHashCode(nsUri, schemaObj);
				if (hCode != null) {
					elementName += "_" + hCode;
				}

			}
			// otherwise it is the name of type
			else {
				elementName = ElementType;
				if (schemaObj.getTargetNamespace() != null) {
					String hashCode = getNSHash(schemaObj);
					elementName += "_" + hashCode;
				}

			}
			return elementName;
		} else
			return null;
	}

	/**
	 * This method retrieve the definition for the group node referenced
	 * 
	 * @param0 String reference
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static Node getGlobalGrpNode(String refNode, Schema schemaObj) {

		// get the group definition from the HashMap of globals constructed
		// during the parsing

		int indexofPrefix = refNode.indexOf(':');
		String name = refNode;
		// For an unprefixed reference getSchemaForNode returns schemaObj itself, so the target
		// namespace read below is the current schema's own; sObject is only read in that branch.
		Schema sObject = ParserHelper.getSchemaForNode(name, schemaObj);
		if (indexofPrefix != -1) {
			String prefix = refNode.substring(0, indexofPrefix);
			name = refNode.substring(indexofPrefix + 1);
			String nsUri = (String) schemaObj.getNamespaces().get(prefix);
			// If the prefix is not bound in schemaObj, refNode keeps its original prefixed form
			// and is looked up as is.
			if (nsUri != null) {
				String hCode = ParserHelper.getHashCode(nsUri, schemaObj);
				refNode = name + "_" + hCode;
			}
		} else if (sObject.getTargetNamespace() != null) {
			String hashCode = ParserHelper.getNSHash(sObject);
			refNode = name + "_" + hashCode;

		}
		// The lookup always uses schemaObj's group map, whichever schema the name belongs to; if
		// the target namespace hash were P0000003105, an unprefixed ref g would be looked up as
		// g_P0000003105.
		Node grpNode = (Node) (schemaObj.getGrpNodes()).get(refNode);

		if (grpNode != null)
			return grpNode;
		else
			return null;
	}

	/**
	 * This method retrieves the definition for the attribute group node
	 * 
	 * @param0 String reference
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static Node getGlobalAttrGrpNode(String name, Schema schemaObj) {
		// Uses the same key scheme as getGlobalGrpNode: a prefix is resolved in schemaObj and
		// hashed, and an unprefixed name takes the target namespace hash of the schema that
		// getSchemaForNode returns, which for such a name is schemaObj.
		int indexofPrefix = name.indexOf(':');
		String attr = name;
		Schema sObj = ParserHelper.getSchemaForNode(attr, schemaObj);
		if (indexofPrefix != -1) {
			String prefix = name.substring(0, indexofPrefix);
			attr = name.substring(indexofPrefix + 1);
			String nsUri = (String) schemaObj.getNamespaces().get(prefix);
			if (nsUri != null) {
				String hCode = ParserHelper.getHashCode(nsUri, schemaObj);
				name = attr + "_" + hCode;
			}
		} else if (sObj.getTargetNamespace() != null) {
			String hashCode = ParserHelper.getNSHash(sObj);
			name = attr + "_" + hashCode;

		}
		// Looked up in schemaObj's attribute-group map; null when no entry has this key.
		Node attrNode = (Node) (schemaObj.getAttrGrpNodes()).get(name);
		if (attrNode != null)
			return attrNode;
		else
			return null;
	}

	/**
	 * This method retrieves the definition for the attribute node
	 * 
	 * @param0 String reference
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static Node getGlobalAttrNode(String name, Schema schemaObj) {
		// Mirrors getGlobalAttrGrpNode but reads the attribute map; an unbound prefix leaves the
		// prefixed name as the key.
		int indexofPrefix = name.indexOf(':');
		String attr = name;
		Schema sObj = ParserHelper.getSchemaForNode(attr, schemaObj);
		if (indexofPrefix != -1) {
			String prefix = name.substring(0, indexofPrefix);
			attr = name.substring(indexofPrefix + 1);
			String nsUri = (String) schemaObj.getNamespaces().get(prefix);
			if (nsUri != null) {
				String hCode = ParserHelper.getHashCode(nsUri, schemaObj);
				name = attr + "_" + hCode;
			}
		} else if (sObj.getTargetNamespace() != null) {
			String hashCode = ParserHelper.getNSHash(sObj);
			name = attr + "_" + hashCode;

		}
		Node attrNode = (Node) (schemaObj.getAttrNodes()).get(name);
		if (attrNode != null)
			return attrNode;
		else
			return null;
	}

	/**
	 * This method retrieves the definition for the element declared at the
	 * top
	 * 
	 * @param0 String reference
	 * @param1 Schema schemaObj
	 * @return
	 */

	public static Node getGlobalEltNode(String name, Schema schemaObj) {
		// Keys global elements by local name plus namespace hash, so ref tns:order becomes order_
		// followed by the hash of the namespace bound to tns. Unlike the group and attribute
		// lookups, it consults no other schema.
		int indexofPrefix = name.indexOf(':');
		String elt = name;
		if (indexofPrefix != -1) {
			String prefix = name.substring(0, indexofPrefix);
			elt = name.substring(indexofPrefix + 1);
			String nsUri = (String) schemaObj.getNamespaces().get(prefix);
			if (nsUri != null) {
				String hCode = ParserHelper.getHashCode(nsUri, schemaObj);
				name = elt + "_" + hCode;
			}
		} else if (schemaObj.getTargetNamespace() != null) {
			String hashCode = getNSHash(schemaObj);
			name = elt + "_" + hashCode;

		}

		Node eltNode = null;

		// Yields null when the key is absent; getXSIType, checkTypeSub and getQualifiedItemName
		// each test for that null before using the node.
		eltNode = (Node) (schemaObj.getGlobalEltNodes()).get(name);
		if (eltNode != null) {
			return eltNode;
		} else
			return null;
	}

	public static String getNSHash(Schema schemaObj) {

		// Hashes the target namespace and caches the result in the schema's m_hashCodeRepos under
		// the namespace string, so getHashCode for the same URI returns the identical tag; the
		// result is null when the schema has no target namespace.
		String nsTag = schemaObj.getTargetNamespace();
		if (nsTag != null) {

			if (schemaObj.m_hashCodeRepos.get(nsTag) != null) {
				return (String) schemaObj.m_hashCodeRepos.get(nsTag);
			} else {
				String hCode = null;
				int value = ihashCode(nsTag);
				Integer intObj = null;
				// Negative hashes are tagged N, and zero or positive hashes P, and then the
				// absolute value is padded to ten digits: -3105 gives N0000003105 and 3105 gives
				// P0000003105. Math.abs leaves Integer.MIN_VALUE negative, so that single hash
				// keeps its minus sign and is eleven characters long.
				if (value < 0) {
					intObj = new Integer(Math.abs(value));
					hCode = "N" + pad(intObj.toString());
				} else {
					intObj = new Integer(value);
					hCode = "P" + pad(intObj.toString());
				}
				schemaObj.m_hashCodeRepos.put(nsTag, hCode);
				return hCode;
			}
		}
		return null;
	}

	public static String getHashCode(String nsTag, Schema schemaObj) {

		// A null namespace, for instance from an unbound prefix, yields null, and callers then
		// leave the key without a suffix.
		if (nsTag == null) {
			return null;
		}

		// Shares the m_hashCodeRepos cache with getNSHash, so a URI gets the same suffix whether
		// it arrives as a target namespace or through a prefix.
		String hashCode = (String) schemaObj.m_hashCodeRepos.get(nsTag);
		if (hashCode != null) {
			return hashCode;
		}

		String hashValue = null;

		// Same N/P tagging and ten-digit padding as getNSHash, so both methods produce
		// interchangeable tags for one URI.
		int value = ihashCode(nsTag);

		Integer intObj = null;
		// we need to append leading zeros till we have a ten digit number
		if (value < 0) {

			intObj = new Integer(Math.abs(value));
			hashValue = "N" + pad(intObj.toString());
		} else {

			intObj = new Integer(value);
			hashValue = "P" + pad(intObj.toString());
		}
		schemaObj.m_hashCodeRepos.put(nsTag, hashValue);
		return hashValue;

	}

	public static String getXPath(Node node, Schema schemaObj) {

		// Builds a leaf-to-root chain of names separated by carriage returns, with the schema's
		// target namespace placed before every name when it has one. The result is only fed to
		// getHashCode(Node) for hashing.
		String xPath = "";
		Node currentNode = node.getParentNode();
		String xPathFromSchema = schemaObj.getTargetNamespace();

		String xPathFromCurrentNode = getElementName(node);
		if (xPathFromSchema != null) {
			// The node's own name is not followed by a separator, so with no target namespace,
			// element city nested in element address gives city directly followed by address and a
			// carriage return.
			xPath = xPathFromSchema + '\r' + xPathFromCurrentNode;
		} else {
			xPath = xPathFromCurrentNode;
		}

		// Visits every ancestor up to the document, whose parent is null; non-element ancestors
		// such as the document node itself are skipped.
		while (currentNode != null) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				// getXSDLElementType reports complexType definitions as COMPLEX_TYPED, so both
				// enclosing element declarations and enclosing named complexTypes add their names,
				// while sequences, choices and the schema root add nothing.
				switch (getXSDLElementType(currentNode)) {
				case ELEMENT:
				case COMPLEX_TYPED: {
					String xPathFromSchema3 = schemaObj.getTargetNamespace();
						// An ancestor without a name attribute adds nothing, and the break runs
						// whether or not a name was appended.
						if (getElementName(currentNode) != null)
							if (xPathFromSchema3 != null) {
								xPath = xPath + xPathFromSchema3 + '\r'
										+ getElementName(currentNode) + '\r';
							} else {
								xPath = xPath + getElementName(currentNode)
										+ '\r';
								
							} break;
				}

				default: {
					
				}
				}

			}
			currentNode = currentNode.getParentNode();
		}

		return xPath;
	}

	public static String getHashCode(Node node, Schema schemaObj) {
		// Turns the ancestry string into a P/N ten-digit tag like the namespace hashes, then
		// appends an underscore and the target namespace hash when one exists. Declarations at
		// different positions thus tend to get different names; the result is not cached.
		String xpath = getXPath(node, schemaObj);
		String hashCode = "";
		int value = 0;
		Integer intObj1 = null;
		if (xpath != null) {
			int value1 = ihashCode(xpath);

			// we need to append leading zeros till we have a ten digit number
			if (value1 < 0) {
				intObj1 = new Integer(Math.abs(value1));
				hashCode = "N" + pad(intObj1.toString());

			} else {
				intObj1 = new Integer(value1);
				hashCode = "P" + pad(intObj1.toString());
			}
			String targetNS = getNSHash(schemaObj);
			if (targetNS != null)
				hashCode = hashCode + "_" + targetNS;

			return hashCode;
		}
		return "";
	}

	public static String pad(String hashCode) {
		// Left-pads with zeros to ten characters, which covers any non-negative int; 3105 becomes
		// 0000003105, and strings of ten or more characters come back unchanged.
		int len = hashCode.length();

		if (len < 10) {
			int numZeros = 10 - len;
			for (int i = 0; i < numZeros; i++) {
				hashCode = "0" + hashCode;
			}
		}
		return hashCode;
	}

	/**
	 * Returns a hashcode for the given String.
	 * 
	 * @return a hash code value for the string.
	 */
	public static int ihashCode(String strValue) {
		// Computes the same base-31 polynomial as String.hashCode, with int overflow wrapping
		// around; for ab, h is 97 after a and 31*97+98 = 3105 after b.
		int h = 0;
		int off = 0;
		char val[] = new char[0];
		int count = 0;
		int len = strValue.length();

		val = new char[len];
		strValue.getChars(0, len, val, 0);
		count = val.length;

		if (h == 0) {
			int off1 = off;
			for (int i = 0; i < count; i++) {
				h = 31 * h + val[off1++];
			}
		}
		return h;
	}

	public static String getElementNamespace(Node node) {

		return node.getNamespaceURI();

	}

	public static boolean getItemForm(Node node) {

		Element element = (Element) node;

		if (element.getAttribute("form") != null) {
			if (element.getAttribute("form") != "") {
				return true;
			} else
				return false;
		} 
		else
			return false;

	}

	public static short getItemFD(Node node) {
		Element element = (Element) node;
		String FD = null;
		// Returns QUALIFIED only for "qualified" in any case. Anything else, including an absent
		// form, gives UNQUALIFIED.
		if (element.getAttribute("form") != null) {
			FD = element.getAttribute("form");
			if (FD.equalsIgnoreCase("unqualified"))
				return Item.UNQUALIFIED;
			else if (FD.equalsIgnoreCase("qualified"))
				return Item.QUALIFIED;
			else
				return Item.UNQUALIFIED;
		} else
			return Item.UNQUALIFIED;
	}

	public static String getItemNS(Node node, Schema schemaObj) {

		// For a local declaration, the namespace comes from its type attribute: the URI bound to
		// the type's prefix, or the target namespace if the type is unprefixed. With no type
		// attribute the result is null. For a ref, the ref's prefix is used in the same way.
		Element element = (Element) node;
		Object NS = null;
		if (!ParserHelper.isReference(node)) {
			if (element.hasAttribute("type")) {
				String ElementType = element.getAttribute("type");
				int index = ElementType.indexOf(':');

				if (index != -1) {
					NS = schemaObj.getNameSpace(ElementType.substring(0, index));
				} else
					NS = schemaObj.getTargetNamespace();

			}
		} else {

			// isReference has confirmed a ref attribute in this branch, so getElementReference
			// does not return null here.
			String ElementType = getElementReference((Element) node);
			int i = ElementType.indexOf(':');
			if (i != -1) {
				NS = schemaObj.getNameSpace(ElementType.substring(0, i));
			} else
				NS = schemaObj.getTargetNamespace();
		}
		return (String) NS;
	}

	public static String getAttrItemNS(Node node, Schema schemaObj) {
		Element element = (Element) node;
		Object NS = null;
		if (!ParserHelper.isReference(node)) {
			// A non-reference attribute always takes the target namespace, which may itself be
			// null.
			NS = schemaObj.getTargetNamespace();
		} else {

			String ElementType = getElementReference((Element) node);
			int i = ElementType.indexOf(':');
			if (i != -1) {
				String name = ElementType.substring(0, i);
				NS = schemaObj.getNameSpace(name);
				/**
				 * This is the case where the attribute is in different file and
				 * the prefix of the referenced parent is specified . This is
				 * retrieved.
				 */
				if (NS == null) {
					// When the prefix is unknown locally, the schema that getSchemaForNode finds
					// is asked for the same prefix; if no schema is found, the result stays null.
					Schema sObj = getSchemaForNode(ElementType, schemaObj);
					if (sObj != null)
						NS = sObj.getNameSpace(name);
				}
			} else
				NS = schemaObj.getTargetNamespace();
		}
		return (String) NS;

	}

	public static String getXSIType(Node node, Schema schemaObj) {

		// Returns the local name of a named complex type, with any prefix stripped, either for a
		// local declaration or for the global element that a ref points to. Simple or anonymous
		// types, and refs that do not resolve, give the empty string.
		if (!ParserHelper.isReference(node)) {
			if (ParserHelper.getElementType(node, schemaObj) == COMPLEX_TYPED) {
				String type = ParserHelper.getAttributeValue(node, "type");
				if (type == null)
					return "";
				else {
					int index = type.indexOf(':');
					if (index != -1)
						return type.substring(index + 1);
					else
						return type;
				}
			} else
				return "";
		} else {
			Node nodeval = getGlobalEltNode(getElementReference((Element) node),
					schemaObj);
			if (nodeval != null) {
				if (ParserHelper.getElementType(nodeval, schemaObj) == COMPLEX_TYPED) {
					String type = ParserHelper.getAttributeValue(nodeval,
							"type");
					// getElementType returns COMPLEX_TYPED only when a type attribute exists, so
					// type is non-null at this point.
					int index = type.indexOf(':');
					if (index != -1)
						return type.substring(index + 1);
					else
						return type;
				} else
					return "";
			} else
				return "";
		}
	}

	public static boolean checkTypeSub(Node node, Schema schemaObj) {
                String val = "";
                String name="";
                // Builds a localName_hash key from the complex type, such as Shape_P0000003105 for
                // tns:Shape if tns hashed to P0000003105. It returns true only if SchemaParser's
                // derived-type map lists at least one type under that key.
                String nsUri=ParserHelper.getNSHash(schemaObj);
		
		if (!ParserHelper.isReference(node)) {
			if (ParserHelper.getElementType(node, schemaObj) == COMPLEX_TYPED) {
				String type = ParserHelper.getAttributeValue(node, "type");
				
				int index = type.indexOf(':');
				if (index != -1) {
					String prefix=type.substring(0, index);
					String nsVal = (String) schemaObj.getNamespaces().get(prefix);
					if(nsVal!=null){
						String key = ParserHelper.getHashCode(nsVal,schemaObj);
						name= type.substring(index+1);
						if (key != null)
							name += "_" + key;
					}
				  }
				 else if(nsUri!=null){
					 name= type+"_"+nsUri;
				 }else{
					 name=type;
				 }

			} else
				return false;

		} else {
			String elementRef = getElementReference((Element) node);
			int i = elementRef.indexOf(':');
			String elementRefName=elementRef;
			if (i != -1){
				String prefix=elementRef.substring(0, i);
				elementRefName=elementRef.substring(i+1);
				String nsVal = (String) schemaObj.getNamespaces().get(prefix);
				if(nsVal!=null){
				    // For a ref, the hash of the ref's own prefix namespace replaces the target
				    // namespace hash, and it is later attached to an unprefixed type on the
				    // referred element.
				    nsUri = ParserHelper.getHashCode(nsVal,schemaObj);
				}
			  
			}
			// A ref that does not resolve to a global element, or that resolves to one that is not
			// complex-typed, leaves name as initialised.
			Node referredNode = getGlobalEltNode(elementRef, schemaObj);
			if (referredNode != null
					&& ParserHelper.getElementType(referredNode, schemaObj) == COMPLEX_TYPED) {
				String type = ParserHelper.getAttributeValue(referredNode,
						"type");
				
				int attrIndex = type.indexOf(':');
				if (attrIndex != -1) {
					String prefix=type.substring(0, attrIndex);
					String nsVal = (String) schemaObj.getNamespaces().get(prefix);
					if(nsVal!=null){
					    String key = ParserHelper.getHashCode(nsVal,schemaObj);
						if (key != null)
							name = type.substring(attrIndex + 1) + "_" + key;
						else
							name = type;
					}
				  }
				 else if(nsUri!=null){
					 name= type+"_"+nsUri;
				 }else{
					 name=type;
				 }
			}
		}

		// A null vector and an empty vector both count as having no substitutable types; only a
		// non-empty vector gives true.
		Vector subVec = (Vector) SchemaParser.getDerivedTypeHash().get(name);
		if (subVec == null) {
			return false;
		} else if (subVec != null && subVec.isEmpty()) {
			return false;
		} else
			return true;

	}

	public static boolean callTypeSubstitution(Node node, String type) {
		// Same test as the end of checkTypeSub, but the caller supplies the map key directly.
		Vector subVec = (Vector) SchemaParser.getDerivedTypeHash().get(type);
		if (subVec == null) {
			return false;
		} else if (subVec != null && subVec.isEmpty()) {
			return false;
		} else
			return true;
	}

	public static String getQualifiedItemName(Node node, Schema schemaObj) {
		String nsHash = null;
		String nsUri = null;
		// Precondition: the node carries a ref attribute; otherwise getElementReference returns
		// null and the indexOf call throws NullPointerException.
		String elementRef = getElementReference((Element) node);
		int i = elementRef.indexOf(':');
		String elementRefName = elementRef;
		if (i != -1) {
			String prefix = elementRef.substring(0, i);
			elementRefName = elementRef.substring(i + 1);
			nsUri = (String) schemaObj.getNamespaces().get(prefix);
			if (nsUri != null)
				nsHash = getHashCode(nsUri, schemaObj);
		} else
			nsHash = getNSHash(schemaObj);
		
		// The result depends on the referred global element. A simple type returns the ref's local
		// name, and a named complex type returns its type's local name plus a namespace hash. An
		// anonymous complex type returns the element's own name plus the ref's namespace hash. An
		// unresolved element, a type prefix with no binding, or any other kind falls back to the
		// raw ref text.
		Node referredNode = getGlobalEltNode(elementRef, schemaObj);
		if (referredNode != null) {

			int contentType = ParserHelper.getElementType(referredNode,
					schemaObj);
			if (contentType == SIMPLE_ANONYMOUS || contentType == SIMPLE_TYPED)
				return getElementRefName(node);
			else if (contentType == COMPLEX_TYPED) {
				String type = ParserHelper.getAttributeValue(referredNode,
						"type");
				int index = type.indexOf(':');
				if (index == -1) {
					// An unprefixed type takes the hash of the ref's namespace, not the type's, so
					// ref tns:order with type Order gives Order_ plus the hash of the namespace
					// bound to tns.
					if (nsHash != null)
						return type + "_" + nsHash;
					else
						return type;

				} else {
					String prefix = type.substring(0, index);
					String nsVal = (String) schemaObj.getNamespaces().get(
							prefix);
					if (nsVal != null) {
						String nsHash1 = getHashCode(nsVal, schemaObj);
						if (nsHash1 != null) {
							return type.substring(index + 1) + "_" + nsHash1;

						} else {
							return type;
						}
					}
				}
			} else if (contentType == COMPLEX_ANONYMOUS) {
				if (nsHash != null)
					return getAttributeValue(referredNode, "name") + "_"
							+ nsHash;
				else
					return getAttributeValue(referredNode, "name");
			}
		}

		return getElementReference((Element) node);
	}

	public static int getElementType(Node node, Schema schemaObj) {
		Element element = (Element) node;
		String ElementType = null;
		String elementName = null;
		// Checks in order: a built-in simple type by local name, then the hashed key among the
		// schema's named simple types or simple nodes, and otherwise COMPLEX_TYPED. An element
		// without a type attribute is classified by its child elements instead.
		if (element.hasAttribute("type")) {
			ElementType = element.getAttribute("type");
			int index = ElementType.indexOf(':');
			if (index != -1) {
				elementName = ElementType.substring(index + 1);
				if (Schema.isSimpleType(elementName)) {
					return SIMPLE_TYPED;
				} else {
					// A prefix with no namespace binding gives a null URI and therefore no suffix.
					String hCode = getHashCode(schemaObj.getNameSpace(ElementType
							.substring(0, index)), schemaObj);
					if (hCode != null) {
						elementName += "_" + hCode;
					}
				}
			} else {
				elementName = ElementType;
				if (Schema.isSimpleType(elementName)) {
					return SIMPLE_TYPED;
				} else {
					if (schemaObj.getTargetNamespace() != null) {
						String hashCode = getNSHash(schemaObj);

						elementName += "_" + hashCode;
					}
				}
			}
			// check for simple type Defn here...
			if (Schema.isSimpleType(elementName)) {
				return SIMPLE_TYPED;
			} else if (schemaObj.getSimpleTypes().contains(elementName)
					|| schemaObj.getSimpleNodes().containsKey(elementName)) {
				return SIMPLE_TYPED;
			}
			return COMPLEX_TYPED;
		} else
			return childNodeType(node);
	}

	/*
	 * neither has a type attribute check to see if child node is a
	 * complexType/simpletype named or unnamed (complexTypeUn etc.)
	 */
	private static int childNodeType(Node node) {
		// Only direct children are scanned, and the first complexType or simpleType element
		// decides; -1 means neither occurs, as for an element with no type and no inline
		// definition.
		Node currentNode = node.getFirstChild();
		int nodetype = -1;
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				if (currentNode.getNodeName().indexOf("complexType") != -1) {
					return COMPLEX_ANONYMOUS;
				} else if (currentNode.getNodeName().indexOf("simpleType") != -1) {
					return SIMPLE_ANONYMOUS;
				}
			}
			currentNode = currentNode.getNextSibling();
		}
		return nodetype;
	}

	public static void addToSchemaRepos(HashMap repos, Schema schemaObj,
			String ns) {
		// repos maps a namespace key to the list of schemas loaded for it. The first schema for a
		// namespace creates the list, and later ones are added only when no listed schema has the
		// same file name, so loading a file twice keeps one entry.
		ArrayList arrList = (ArrayList) repos.get(ns);
		boolean exists = false;
		if (arrList == null) {
			arrList = new ArrayList();
			arrList.add(schemaObj);
			repos.put(ns, arrList);
		} else {
			for (int i = 0; i < arrList.size(); i++) {
				if (((Schema) arrList.get(i)).getFileName().compareTo(
						schemaObj.getFileName()) == 0) {
					exists = true;
				}
			}
			if (!exists)
				arrList.add(schemaObj);
		}
	}

	/**
	 * @param repos:
	 *            schemaRepos for CW
	 * @param schemaObj:
	 *            schemaObject of the referenced complexType
	 * @param qName:
	 *            the QName of the complexType being referenced
	 * @return returns the schemaObject of the file which defines the typeName
	 *         given by qName
	 */
	public static Schema getSchemaForComplexType(HashMap repos,
			Schema schemaObj, QName qName) {
		// A match is any top-level child whose name attribute equals the type name, so an element,
		// a group or a complexType with that name all count.
		String typeName = qName.getName();
		String nsTag = qName.getNS();
		Node rootNode = schemaObj.getRootNode();
		// Without a namespace, the current schema is searched first, then the schemas listed under
		// noNamespace.
		if (nsTag == null) {
			Node itemNode = rootNode.getFirstChild();
			while (itemNode != null) {
				if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elemNode = (Element) itemNode;
					if (elemNode.hasAttribute("name")) {
						String nodeName = elemNode.getAttribute("name");
						if (nodeName.equals(typeName)) {
							return schemaObj;
						}
					}
				}
				itemNode = itemNode.getNextSibling();
			}
		}
		if (nsTag == null) {
			nsTag = "noNamespace";
		}
		// A qualified name searches every schema listed under its namespace in order and returns
		// the first that declares the name.
		ArrayList arrList = (ArrayList) repos.get(nsTag);
		if (arrList == null || arrList.size() < 1) {

		} else {

			int size = arrList.size();
			for (int i = 0; i < size; i++) {
				Schema sObj = (Schema) arrList.get(i);
				Node sRootNode = sObj.getRootNode();
				Node itemNode = sRootNode.getFirstChild();
				while (itemNode != null) {
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elemNode = (Element) itemNode;
						if (elemNode.hasAttribute("name")) {
							String nodeName = elemNode.getAttribute("name");
							if (nodeName.equals(typeName)) {
								return (Schema) arrList.get(i);
							}
						}
					}
					itemNode = itemNode.getNextSibling();
				}
			}
		}

		// The noNamespace list is searched last for both qualified and unqualified names; null
		// means that no listed schema declares the name.
		arrList = (ArrayList) repos.get("noNamespace");
		if (arrList != null && arrList.size() >= 1) {
			for (int i = 0; i < arrList.size(); i++) {
				Schema sObj = (Schema) arrList.get(i);
				Node sRootNode = sObj.getRootNode();
				Node itemNode = sRootNode.getFirstChild();
				while (itemNode != null) {
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elemNode = (Element) itemNode;
						if (elemNode.hasAttribute("name")) {
							String nodeName = elemNode.getAttribute("name");
							if (nodeName.equals(typeName)) {
								return (Schema) arrList.get(i);
							}
						}
					}
					itemNode = itemNode.getNextSibling();
				}
			}
		}
		return null;
	}

	public static Schema getSchemaForComplexType(HashMap repos,
			Schema schemaObj, String type) {

		String nsTag = null, typeName = null;
		// A prefixed type resolves its namespace through schemaObj's prefix bindings and skips the
		// local search; an unprefixed one is searched in schemaObj first, then under its target
		// namespace or noNamespace.
		if (type.indexOf(':') != -1) {
			int tokenInd = type.indexOf(':');
			String prefix = type.substring(0, tokenInd);

			typeName = type.substring(type.indexOf(':') + 1);
			nsTag = schemaObj.getNameSpace(prefix);

		} else {
			typeName = type;
			Node rootNode = schemaObj.getRootNode();
			Node itemNode = rootNode.getFirstChild();
			while (itemNode != null) {
				if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elemNode = (Element) itemNode;
					if (elemNode.hasAttribute("name")) {
						String nodeName = elemNode.getAttribute("name");
						if (nodeName.equals(typeName)) {
							return schemaObj;
						}
					}
				}
				itemNode = itemNode.getNextSibling();
			}

			nsTag = schemaObj.getTargetNamespace();
			if (nsTag == null) {
				nsTag = "noNamespace";
			}
		}
		ArrayList arrList = (ArrayList) repos.get(nsTag);
		if (arrList == null || arrList.size() < 1) {
			// unexpected case

		} else {

			int size = arrList.size();
			for (int i = 0; i < size; i++) {
				Schema sObj = (Schema) arrList.get(i);
				Node sRootNode = sObj.getRootNode();
				Node itemNode = sRootNode.getFirstChild();
				while (itemNode != null) {
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elemNode = (Element) itemNode;
						if (elemNode.hasAttribute("name")) {
							String nodeName = elemNode.getAttribute("name");
							if (nodeName.equals(typeName))
								return (Schema) arrList.get(i);
						}
					}
					itemNode = itemNode.getNextSibling();
				}
			}
		}
		// As in the QName overload, schemas without a namespace are the final fallback.
		arrList = (ArrayList) repos.get("noNamespace");
		if (arrList != null && arrList.size() >= 1) {
			for (int i = 0; i < arrList.size(); i++) {
				Schema sObj = (Schema) arrList.get(i);
				Node sRootNode = sObj.getRootNode();
				Node itemNode = sRootNode.getFirstChild();
				while (itemNode != null) {
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elemNode = (Element) itemNode;
						if (elemNode.hasAttribute("name")) {
							String nodeName = elemNode.getAttribute("name");
							if (nodeName.equals(typeName))
								return (Schema) arrList.get(i);
						}
					}
					itemNode = itemNode.getNextSibling();
				}
			}
		}
		return null;
	}

	/**
	 * @param type:
	 *            the (possibly prefixed) name of the item being referenced
	 * @param schemaObj:
	 *            schemaObject of the referenced node
	 * @return returns the schemaObject of the file which defines the item
	 *         given by type
	 */
	public static Schema getSchemaForNode(String type, Schema schemaObj) {

		// Names containing xml: stay with schemaObj, and unprefixed names are also assigned to
		// schemaObj without any search.
		if (type.indexOf("xml:") != -1)
			return schemaObj;

		String nsTag = "", typeName = "";
		HashMap repos = schemaObj.getSchemaRepos();
		int tokenInd = type.indexOf(':');
		if (tokenInd != -1) {
			typeName = type.substring(tokenInd + 1);
			if (tokenInd != -1) {
				nsTag = schemaObj.getNameSpace(type.substring(0, tokenInd));
			}
			// A prefix that schemaObj does not bind is looked up under the noNamespace key.
			if (nsTag == null || nsTag == "") {
				nsTag = "noNamespace";
			}
			// There is no second pass over noNamespace for a bound namespace: a missing list or an
			// unmatched name returns null.
			ArrayList arrList = (ArrayList) repos.get(nsTag);
			if (arrList == null || arrList.size() < 1) {
				// unexpected case
				return null;
			} else {

				int size = arrList.size();
				for (int i = 0; i < size; i++) {
					Schema sObj = (Schema) arrList.get(i);
					Node sRootNode = sObj.getRootNode();
					Node itemNode = sRootNode.getFirstChild();
					while (itemNode != null) {
						if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
							Element elemNode = (Element) itemNode;
							if (elemNode.hasAttribute("name")) {
								String nodeName = elemNode
										.getAttribute("name");
								if (nodeName.equals(typeName))
									return (Schema) arrList.get(i);
							}
						}
						itemNode = itemNode.getNextSibling();
					}
				}
			}

			return null;

		} else {
			return schemaObj;
		}
	}

	public static HashMap createDerivedTypesHash(HashMap derivedTypesHash,
			Node root, String complexName) {
		// this fn iterates over all complexType nodes in a schema/info set.
		// then its call sthe isDerived fn to check if the complexType being
		// checked
		// is derived from the complexName.

		Node currNode = root.getFirstChild();
		// Only direct children of root are examined, so nested complexType definitions are not
		// checked. Each top-level complexType deriving from complexName appends its name to the
		// vector stored under complexName, which is created on the first match; if none match, no
		// entry is added.
		Vector subVec = null;
		while (currNode != null) {
			if (currNode.getNodeType() == Node.ELEMENT_NODE) {

				String typeStr = currNode.getNodeName();
				String currNodeName = null;
				int tokenInd = typeStr.indexOf(':');
				// strip the namespace prefix from the node name
				if (tokenInd != -1) {
					currNodeName = typeStr.substring(tokenInd + 1);
				} else {
					currNodeName = typeStr;
				}

				if (currNodeName.indexOf("complexType") != -1) {
					String currNodeTypeName = getAttributeValue(currNode,
							"name");

					// A derived complexType without a name attribute adds a null entry, since
					// getAttributeValue returns null for it.
					if (isDerived(currNode, complexName)) {
						subVec = (Vector) derivedTypesHash.get(complexName);
						if (subVec == null) {
							subVec = new Vector();
						}
						subVec.add(currNodeTypeName);
						derivedTypesHash.put(complexName, subVec);
					}
				}

			}
			currNode = currNode.getNextSibling();
		}
		return derivedTypesHash;
	}

	private static boolean isDerived(Node node, String nodeVal) {
		// code to iterate throu all complexTypes and find out if
		// are derived from an extension or restriction of nodeVal

		// returns true if node is derived else false

		Node currentNode = node.getFirstChild();
		// Only complexContent children count, so simpleContent derivations never match. The base
		// is compared by local name only, so a:Base and b:Base both match Base.
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				if (getComplexElementType(currentNode) == COMPLEXCONTENT) {
					Node complexNode = currentNode.getFirstChild();
					while (complexNode != null) {

						if (complexNode.getNodeType() == Node.ELEMENT_NODE) {
							if ((getComplexElementType(complexNode) == EXTENSION)
									|| (getComplexElementType(complexNode) == RESTRICTION)) {
								// The scan stops at the first extension or restriction.
								// Precondition: the complexContent holds one with a base
								// attribute, because a null node or a missing base would make the
								// following steps throw.
								break;
							}
						}
						complexNode = complexNode.getNextSibling();
					}

					String typeStr = getAttributeValue(complexNode, "base");
					String baseName = null;
					int tokenInd = typeStr.indexOf(':');

					// strip the namespace prefix from the base type

					if (tokenInd != -1) {
						baseName = typeStr.substring(tokenInd + 1);
					} else {
						baseName = typeStr;
					}

					if (baseName.equals(nodeVal)) {
						return true;
					}
				}
			}
			currentNode = currentNode.getNextSibling();
		}
		return false;
	}

	public static int getComplexElementType(Node node) {
		String nodeName = node.getNodeName();
		// Case-sensitive substring tests in a fixed order. attributeGroup is tested before
		// attribute because xs:attributeGroup also contains attribute; xs:anyAttribute does not
		// contain lowercase attribute and so reaches its own test.
		if (nodeName.indexOf("sequence") != -1) { // chk impl should be changed
			// to get cw ns prefix
			// name
			return ParserHelper.SEQUENCE;
		} else if (nodeName.indexOf("choice") != -1) {
			return ParserHelper.CHOICE;
		} else if (nodeName.indexOf("all") != -1) {
			return ParserHelper.ALL;
		} else if (nodeName.indexOf("group") != -1) {
			return ParserHelper.GROUP;
		} else if (nodeName.indexOf("attributeGroup") != -1) {
			return ParserHelper.ATTRIBUTEGROUP;
		} else if (nodeName.indexOf("attribute") != -1) {
			return ParserHelper.ATTRIBUTE;
		} else if (nodeName.indexOf("simpleContent") != -1) {
			return ParserHelper.SIMPLECONTENT;
		} else if (nodeName.indexOf("complexContent") != -1) {
			return ParserHelper.COMPLEXCONTENT;
		} else if (nodeName.indexOf("annotation") != -1) {
			return ParserHelper.ANNOTATION;
		} else if (nodeName.indexOf("anyAttribute") != -1) {
			return ParserHelper.ANYATTRIBUTE;
		} else if (nodeName.indexOf("extension") != -1) {
			return ParserHelper.EXTENSION;
		} else if (nodeName.indexOf("restriction") != -1) {
			return ParserHelper.RESTRICTION;
		} else
			return -1;// undefined
	}

	public static int getXSDLElementType(Node node) {
		// Model-group, content and attribute names resolve through getComplexElementType first.
		// Only when that gives -1 are simpleType, complexType, element and any tried, reusing
		// SIMPLE_TYPED and COMPLEX_TYPED for the definition tags. For example xs:complexType gives
		// COMPLEX_TYPED (14), and xs:schema gives -1.
		int complexElementVal = getComplexElementType(node);
		if (complexElementVal == -1) {
			String nodeName = node.getNodeName();
			if (nodeName.indexOf("simpleType") != -1) {
				return ParserHelper.SIMPLE_TYPED;
			} else if (nodeName.indexOf("complexType") != -1) {
				return ParserHelper.COMPLEX_TYPED;
			} else if (nodeName.indexOf("element") != -1) {
				return ParserHelper.ELEMENT;
			} else if (nodeName.indexOf("any") != -1) {
				return ParserHelper.ANY;
			}
		}
		return complexElementVal;
	}
}
