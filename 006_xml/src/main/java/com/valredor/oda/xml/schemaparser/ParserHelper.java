package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.dtdparser.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a helper class for the parser.
 * This class has a central role in the way content is being handles
 */

public class ParserHelper {

	
	public final static short SEQUENCE = 0;
	public final static short CHOICE = 1;
	public final static short ALL = 2;
	public final static short GROUP = 3;
	public final static short ATTRIBUTEGROUP = 4;
	public final static short SIMPLECONTENT = 5;
	public final static short COMPLEXCONTENT = 6;
	public final static short ATTRIBUTE = 7;
	public final static short ANYATTRIBUTE = 8;
	public final static short ANNOTATION = 9;
	public final static short ELEMENT = 10;
	public final static short ANY = 11;
	public final static short EXTENSION = 12;

	/**
	 * RESTRICTION is 17, past the element-kind codes 13 to 16; all codes here must stay distinct
	 * because getComplexElementType and getElementType results are compared against them.
	 */
	public final static short RESTRICTION = 17;
	
	/**
	 * Element kinds returned by getElementType; -1 there means neither a type attribute nor an
	 * anonymous type child.
	 */
	public final static short SIMPLE_TYPED = 13;
	public final static short COMPLEX_TYPED = 14;
	public final static short SIMPLE_ANONYMOUS = 15;
	public final static short COMPLEX_ANONYMOUS = 16;
	

	/**
	 * reurns the type of the node
	 * @param n Node contains a child 
	 * @return is the child type
	 */

	

	public static int getContentType(Node n) {
		
		// Substring match on the qualified name, so any prefix works. The first test that matches
		// decides, which sends "anyAttribute" to ANY; names such as complexType match nothing and
		// give -1.
		String nName = n.getNodeName();

		if (nName.indexOf("element") != -1)
			return ELEMENT;
		if (nName.indexOf("annotation") != -1)
			return ANNOTATION;
		if (nName.indexOf("group") != -1)
			return GROUP;
		if (nName.indexOf("choice") != -1)
			return CHOICE;
		if (nName.indexOf("any") != -1)
			return ANY;
		if (nName.indexOf("sequence") != -1)
			return SEQUENCE;
		if (nName.indexOf("choice") != -1)
			return CHOICE;
		if (nName.indexOf("all") != -1)
			return ALL;

		return -1;

	}
	

	/**
	 * Returns the cardianlity of an element
	 * @param e Element
	 * @return the cardinality of an element
	 */
	public static String getCardinality(Element e) {
		if (e.hasAttribute("maxOccurs")) {
			String maxOccurs = e.getAttribute("maxOccurs");
			if (maxOccurs.equals("unbounded"))
				return "n";
			// A non-numeric maxOccurs other than "unbounded" makes new Integer throw
			// NumberFormatException; 0 or 1 yields "1".
			Integer i = new Integer(maxOccurs);
			if (i.intValue() > 1)
				return "n";
			else
				return "1";
		}
		else {
			// With no maxOccurs, minOccurs alone decides: minOccurs="3" gives "n", while a missing
			// or smaller value gives "1".
			if (e.hasAttribute("minOccurs")) {
				String minOccurs = e.getAttribute("minOccurs");
				Integer i = new Integer(minOccurs);
				if (i.intValue() > 1)
					return "n";
				else
					return "1";
			}
			else
				return "1";
		}
	}

	
	/**
	 * Returns true if an element is required
	 * @param e Element
	 * @return true if the element is required
	 */
	public static boolean isRequired(Element e) {
		if (e.hasAttribute("minOccurs")) {
			String s = e.getAttribute("minOccurs");
			// Compared as text, so only the exact string "0" makes the element optional; a missing
			// minOccurs counts as required.
			if (s.equals("0"))
				return false;
			else
				return true;

		}
		else
			return true;
	}

	
	/**
	 * returns true is the node is a reference
	 * @param n Node 
	 * @return true is the node is a reference
	 */
	public static boolean isReference(Node n) {
		Element ele = (Element) n;
		if (ele.hasAttribute("ref"))
			return true;
		else
			return false;
	}

	
    /**
     * Returns the element's name
     * @param n Node element
     * @return name of the element
     */

	public static String getElementName(Node n) {
		Element e = (Element) n;
		if (e.hasAttribute("name"))
			return e.getAttribute("name");
		return null;
	}

	/**
	 * Returns a element reference (...)
	 * @param e Element
	 * @return reference of the element
	 */
	
	public static String getElementReference(Element e) {
		if (e.hasAttribute("ref")) {
			String ref = e.getAttribute("ref");
			return ref;
		}
		return null;
	}

	/**
	 * returns the reference name (w.o name spaces)
	 * @param n the element
	 * @return the ref name
	 */
	public static String getElementRefName(Node n) {
		Element e = (Element) n;
		if (e.hasAttribute("ref")) {
			String ref = e.getAttribute("ref");
			// Drops everything up to the first colon: "tns:Person" gives "Person".
			if (ref.indexOf(':') != -1)
				return ref.substring(ref.indexOf(':') + 1);
			else
				return ref;
		}
		else
			return null;
	}
	
	
	/**
	 * Returns the element's attr value
	 * @param e Element
	 * @param s attribute name in the element
	 * @return value of the element
	 */
	public static String getAttributeValue(Element e, String s) {
		if (e.hasAttribute(s))
			return e.getAttribute(s);
		else
			return null;
	}
	
	/**
	 * Returns the element's attr value
	 * @param n Node
	 * @param s the attribute name in the element
	 * @return the attribute value in the element
	 */
	public static String getAttributeValue(Node n, String s) {
		Element e = (Element) n;
		if (e.hasAttribute(s))
			return e.getAttribute(s);
		else
			return null;
	}

    /** 
     * returns the nodes that declared globaly.
     * @param str the name of the element 
     * @param sch the current schemas
     * @return return node that the name is already declared
     */
	    
    public static Node getGlobalElementNode(String str, Schema sch) {
		Node n = null;
		
		//see if there is a complexType node that is named str
		n = (Node)sch.getComplexNodes().get(str);
		if (n != null)
			return n;
		
		return null;
	}
    
    
	/**
	 * Returns the item's name
	 * @param base the base name
	 * @param max the initial counter value
	 * @param sch a pointer to the schema containing the item
	 * @return s teh new name of the element
	 */
	public static String getItemName(String base, int max, Schema sch) {
		int count = max;

		// Counts upward from max until base+count is neither in the repository nor among the
		// global names; with base "Item", max 2 and "Item2" taken, the result is "Item3".
		while ((sch.getRepos().get(base + count) != null) 
			   || (sch.getGlobalNames().contains(base + count))) {
			count++;
		}
        StringBuffer sb = new StringBuffer();
        sb.append(base);
        sb.append(count);
			
        return sb.toString();

	}
	
	/**
	 * Returns the item's type
	 * @param n the element
	 * @param sch the schema
	 * @return the item's type
	 */

	public static String getTypeofElement(Node n, Schema sch) {
		Element e = (Element) n;
		if (e.hasAttribute("type")) {
			String type = e.getAttribute("type");
			// A prefixed type resolves its prefix to a namespace and appends that namespace's
			// hash; an unprefixed one gets the target namespace hash. "tns:Address" becomes
			// "Address_" plus the hash of the namespace bound to tns, the same localName_hash form
			// the global lookups below build.
			int i = type.indexOf(':');
			String ns = null;
			if (i != -1) {
				String nsName = type.substring(0, i);
				type = type.substring(i + 1);
				ns = getHashCode(sch.getNameSpace(nsName),sch);
				if (ns != null)
					type =  type + "_"+ ns;
				
			} else {
				if (sch.getTargetNamespace() != null) {
					type = type + "_" + getNSHash(sch);
				}
				
			}
			return type;
		}
		return null;
	}
	
	/**
	 * Returns the group node 
	 * @param str name of the group
	 * @param sch the current Schema
	 * @return Node of the group
	 */
	  
    public static Node getGlobalGrpNode(String str, Schema sch) {
    	Schema curSchema;
    	Node n = null;
		String name = str;
		int ind;
		// see if the str pattern is prefix:name. if this is the case then use the prefix to find the namespace
		if ((ind = str.indexOf(':')) != -1) {
			String prefix = str.substring(0, ind);
			String localName = str.substring(ind + 1);
			
			String nspace = (String) sch.getNamespaces().get(prefix);
			if (nspace != null) {
				String nsHash = getHashCode(nspace,sch);
				name = localName + "_" + nsHash;
			}
		}
		
		else { // str is not of prefix:name then check the global collection
			// For an unprefixed name getSchemaForNode returns sch itself, so the key gets this
			// schema's target namespace hash, or stays bare when the schema has no target
			// namespace.
			curSchema = getSchemaForNode(name,sch);
			if (curSchema.getTargetNamespace() != null) {
				name = str + "_" + getNSHash(curSchema);
			}
		}
		// look for the group name in the global group ones
		n = (Node)sch.getGrpNodes().get(name);
	    if (n != null)
	      return n;
	    return null;
	}

    
	    /**
	     * returns the attr group node
	     * @param str name of the group
	     * @param sch the current Schema
	     * @return the attr group node
	     */
    public static Node getGlobalAttrGrpNode(String str, Schema sch) {
    	Schema curSchema;
    	Node n = null;
    	String name = str;
		int ind;
		// see if the str pattern is prefix:name. if this is the case then use the prefix to find the namespace
		if ((ind = str.indexOf(':')) != -1) {
			String prefix = str.substring(0, ind);
			String localName = str.substring(ind + 1);
			
			String nspace = (String) sch.getNamespaces().get(prefix);
			if (nspace != null) {
				String nsHash = getHashCode(nspace,sch);
				name = localName + "_" + nsHash;
			}
		}
		
		else { // str is not of prefix:name then check the global collection
			
			curSchema = getSchemaForNode(name,sch);
			if (curSchema.getTargetNamespace() != null) {
				name = str + "_" + getNSHash(curSchema);
			}
			

		}
	    n = (Node)sch.getAttrGrpNodes().get(name);
	    if (n != null)
	      return n;
	    return null;
	}

	/**
	 * Returns the global attr node
	 * @param str name of the attr
	 * @param sch the current Schema
	 * @return Node of the attr group
	 */
    public static Node getGlobalAttrNode(String str, Schema sch) {
    	Schema curSchema;
		Node n = null;
		String name = str;
		int ind;
		// see if the str pattern is prefix:name. if this is the case then use the prefix to find the namespace
		if ((ind = str.indexOf(':')) != -1) {
			String prefix = str.substring(0, ind);
			String localName = str.substring(ind + 1);
			
			String nspace = (String) sch.getNamespaces().get(prefix);
			if (nspace != null) {
				String nsHash = getHashCode(nspace,sch);
				name = localName + "_" + nsHash;
			}
		}
		
		else { // str is not of prefix:name then check the global collection
			curSchema = getSchemaForNode(name,sch);
			if (curSchema.getTargetNamespace() != null) {
				name = str + "_" + getNSHash(curSchema);
			}
			
		}
	    n = (Node)sch.getAttrNodes().get(name);
	    if (n != null)
	      return n;
	    return null;
	}
    
    /**
     * Returns the global Element Node
     * @param str the element name
     * @param sch the schema
     * @return the element node
     */
    
    public static Node getGlobalEltNode(String str, Schema sch) {
		Schema curSchema;
		Node n = null;
		String name = str;
		int ind;
		// see if the str pattern is prefix:name. if this is the case then use the prefix to find the namespace
		if ((ind = str.indexOf(':')) != -1) {
			String prefix = str.substring(0, ind);
			String localName = str.substring(ind + 1);
			
			String nspace = (String) sch.getNamespaces().get(prefix);
			if (nspace != null) {
				String nsHash = getHashCode(nspace,sch);
				name = localName + "_" + nsHash;
			}
		}
		
		else { // str is not of prefix:name then check the global collection
			// Uses sch directly rather than getSchemaForNode; for an unprefixed name both give the
			// same schema.
			curSchema = sch;
			if (curSchema.getTargetNamespace() != null) 
				name = str + "_" + getNSHash(curSchema);
			
		}
	    n = (Node)sch.getGlobalEltNodes().get(name);
	    if (n != null)
	      return n;
	    return null;
	}

	/**
	 * Returns a matched hash code of a namespace
	 * @param sch the schema
	 * @return the hash
	 */
	
	public static String getNSHash(Schema sch) {
	  String hashed = null;
	  Integer j;
	  String targetNS = sch.getTargetNamespace();
	  if (targetNS != null) {
	    // Results are cached per namespace in m_hashCodeRepos, the same map getHashCode(String,
	    // Schema) uses, so both methods return the identical suffix for one namespace string.
	    if (sch.m_hashCodeRepos.get(targetNS) != null)
	      hashed = (String)sch.m_hashCodeRepos.get(targetNS);
	    else {
	      int i = ParserHelper.ihashCode(targetNS);
	      if (i < 0) {
	        j = new Integer(Math.abs(i));
	        // A negative hash is marked "N" and stored by magnitude, a positive or zero one "P",
	        // so -3105 and 3105 give the distinct strings "N0000003105" and "P0000003105".
	        hashed = "N" + pad(j.toString());
	      }
	      else {
	        j = new Integer(i);
	        hashed = "P" + pad(j.toString());
	      }
	      sch.m_hashCodeRepos.put(targetNS, hashed);
	    }
	  }
	  return hashed;
	}
	
	/**
	 * 
	 * @param ns Returns a matched hash code of a namespace
	 * @param sch the schema
	 * @return the hash code
	 */
	public static String getHashCode(String ns, Schema sch) {
	  // A null namespace, as from an unbound prefix, yields null; callers such as getTypeofElement
	  // then leave the name without a suffix.
	  if (ns == null) return null;
	  
	  // Shares the cache with getNSHash; the first call for a namespace fixes its suffix for this
	  // schema.
	  String hashCode = (String)sch.m_hashCodeRepos.get(ns);
	  if (hashCode != null) return hashCode;
	  
	  hashCode = null;
	  Integer j;
	  int i = ParserHelper.ihashCode(ns);
	  if (i < 0) {
	    j = new Integer(Math.abs(i));
	    hashCode = "N" + pad(j.toString());
	  }
	  else {
	    j = new Integer(i);
	    hashCode = "P" + pad(j.toString());
	  }
	  sch.m_hashCodeRepos.put(ns, hashCode);
	  return hashCode;
	}

	/**
	 * returns the Xpath of the node
	 * @param cur the current Node
	 * @param sch the current Schema
	 * @return returns the Xpath of the node
	 */
	
	public static String getXPath(Node cur, Schema sch) {
		  Node parent;
		  String schemaName;
		  String xpath;
		  parent = cur.getParentNode();
		  schemaName = sch.getTargetNamespace();
		  xpath = getElementName(cur);
		  // Segments are joined with "\r". The element's own name comes first and element
		  // ancestors are appended after it, innermost first, so the string runs from leaf to
		  // root.
		  if (schemaName != null) xpath = schemaName + "\r" + xpath;

		  while (parent != null)
		  {
		    if (parent.getNodeType() != Node.ELEMENT_NODE)
		    {
		      parent = parent.getParentNode();
		      continue;
		    }
		    switch (getContentType(parent))
		    {
		      case ParserHelper.ELEMENT:
		        if ((schemaName = sch.getTargetNamespace()) != null)
		          xpath = xpath + schemaName + "\r" + getElementName(parent) + "\r";
		        else
		          xpath = xpath + getElementName(parent) + "\r";
		        break;
		      // Groups, choices and sequences add nothing, nor do complexType and other nodes that
		      // getContentType maps to -1; only ancestor elements extend the path.
		      case ParserHelper.GROUP:
		        break;
		      case ParserHelper.CHOICE:
		        break;
		      case ParserHelper.SEQUENCE:
		        break;
		    }
		    parent = parent.getParentNode();
		  }
		  return xpath;
		}


	
	
	/**
	 * returns a hashed xpath
	 * @param n the current node
	 * @param sch the current Schema
	 * @return returns the hashed xpath
	 */
	
	public static String getHashCode(Node n, Schema sch) {

		String xpath = getXPath(n,sch);
		String hashCode = new String();
	    Integer hash = new Integer(0);
	    
		// getXPath gives null only when the node has no name attribute, the schema has no target
		// namespace and there is no element ancestor; the empty string is returned then.
		if (xpath != null) {
			
			int i = ParserHelper.ihashCode(xpath);
			if (i < 0) {
		        hash = new Integer(Math.abs(i));
		        hashCode = "N" + pad(hash.toString());
		      }
		      else {
		        hash = new Integer(i);
		        hashCode = "P" + pad(hash.toString());
		      }
			// The path hash is suffixed with the target-namespace hash, so equal paths in
			// different namespaces give different results, shaped like "P0000003105_N0000000042".
			xpath = getNSHash(sch);
		    if (xpath != null) hashCode = hashCode + "_" + xpath;
		    return hashCode;
		}
		return "";
	}
    
	/**
	 * 
	 * @param s
	 * @return padded string (10 zeros at most)
	 */
	public static String pad(String s) {
	    int len = s.length();
	    // Left-pads with zeros to 10 characters, so "3105" becomes "0000003105"; longer input is
	    // returned unchanged. A non-negative int has at most 10 digits, so its hash digits come
	    // out exactly 10 wide.
	    if (len < 10) {
	      int num = 10 - len;
	      for (int i = 0; i < num; i++)
	        s = "0" + s;
	      return s;
	    }
	    return s;
	}

	public static int ihashCode(String tag)
	  {
	    int h=0;
	  
	    int off=0;
	    char val[] = new char[tag.length()];
	    
	    tag.getChars(0, tag.length(), val, 0);
	    
	    
	    int len=tag.length();
	    int count=len;

	    if (h == 0) {
	      int off2 = off;
	      char val2[] = val;

	      for (int i = 0; i < count; i++) {
	        // Same polynomial as String.hashCode, with int overflow wrapping silently; "ab" gives
	        // 97*31 + 98 = 3105. Every generated name suffix comes from this value, so any change
	        // to the formula renames all hashed types and paths.
	        h = 31*h + val2[off2++];
	      }
	    }

	    return h;
	  }

	/**
	 * return the namespace of a node
	 * @param n current node
	 * @return the ns uri of the node
	 */
	public static String getElementNamespace(Node n) {
		return n.getNamespaceURI();
	}

	/**
	 * checks if an item's form is not eq to null
	 * @param n the current node
	 * @return if the form is not equal to null
	 */
	public static boolean  getItemForm(Node n) {
		Element ele = (Element) n;
		if (ele.getAttribute("form") != null) {
			if (!ele.getAttribute("form").equals("")) {
				return true;
			}
			else { return false;}
		}
		else { return false;}
	}

	/**
	 * returns form deafult for an element
	 * @param n the current node
	 * @return gives the form type
	 */
	
	public static short getItemFD(Node n) {
		Element ele = (Element) n;
		// DOM getAttribute gives "" for a missing form, which matches neither keyword, so missing,
		// empty or unknown values all yield 0 (unqualified); only "qualified", in any letter case,
		// yields 1.
		if (ele.getAttribute("form") != null) {
			String s = ele.getAttribute("form");
			if (s.equalsIgnoreCase("unqualified"))
				return Item.UNQUALIFIED;
			else 
				if (s.equalsIgnoreCase("qualified"))
					return Item.QUALIFIED;
			
		}
		else {
			return Item.UNQUALIFIED;
		}
		return Item.UNQUALIFIED;
	}
    
	/**
	 * 
	 * @param n the node
	 * @param sch the schema
	 * @return the namespace of the item
	 */

	public static String getItemNS(Node n, Schema sch) {
		String type = null;
		Element ele = (Element) n; 
		// Local declarations take the namespace bound to their type's prefix, or the target
		// namespace when unprefixed; with no type attribute the result is null. References take
		// the namespace of the ref prefix instead.
		if (!isReference(n)) {
			if (ele.hasAttribute("type")) {
				type = ele.getAttribute("type");
			
			if (type != null) {
				int i = type.indexOf(':');
				if (i != -1)  {
					type = type.substring(0, i);
					type = sch.getNameSpace(type);
				}
				else { // no NS was given => the target NS
					type = sch.getTargetNamespace();
				}
			}
			}
		}
		else {// n is a reference node
			type = getElementReference((Element) n);
			int i = type.indexOf(':');
			if (i != -1) {
				type = type.substring(0, i);
				type = sch.getNameSpace(type);
			}
			else {
				type = sch.getTargetNamespace();
			}
		}
		return type;
	}
	
	/**
	 * 
	 * @param n the Node
	 * @param sch the schema
	 * @return the attr name space
	 */
	public static String getAttrItemNS(Node n, Schema sch) {
		String type = null;
			if (!isReference(n)) {
				// Attributes that are not references are placed in the target namespace whatever
				// their type attribute says.
				type = sch.getTargetNamespace();
			}
			else {
				type = getElementReference((Element) n);
				int i = type.indexOf(':');
				if (i != -1) {
					type = type.substring(0, i);
					String s;
					// When this schema does not bind the prefix, the schema that declares the
					// referenced name is asked to resolve it.
					if ((s = sch.getNameSpace(type)) == null) {
						sch = getSchemaForNode(getElementReference((Element) n),sch);
						s = sch.getNameSpace(type);
						
					}
					type = s;
				}
				else {
					type = sch.getTargetNamespace();
				}
			}
		return type;
	}

	/**
	 * 
	 * @param n
	 * @param sch
	 * @return the matched xsi type
	 */
	
	public static String getXSIType(Node n, Schema sch) {
		String type = null;

		// Only complex-typed elements report a type, as its local name without prefix; simple and
		// anonymous ones give "". References are resolved to their global element first, and an
		// unresolved reference also gives "".
		if (!isReference(n)) {
			
			if (getElementType(n, sch) == COMPLEX_TYPED) {
  	    
				type = getAttributeValue(n, "type");
				if (type == null)
					return "";
				int i = type.indexOf(':');
				if (i != -1)
					type = type.substring(i + 1);
				return type;
			} 
			else
				return "";
		} 
		else {

			Node eNode = getGlobalEltNode(getElementReference((Element) n), sch);
			if (eNode != null) {
				if (getElementType(eNode, sch) == COMPLEX_TYPED) {
					type = getAttributeValue(eNode, "type");
					int i = type.indexOf(':');
					if (i != -1)
						type = type.substring(i + 1);
					return type;
				}
					else
						return "";
			} else
				return "";
		}
	}
    
	/**
	 * 
	 * @param n
	 * @param sch
	 * @return true if derived types are registered for the element's type
	 */
	
	public static boolean checkTypeSub(Node n, Schema sch) {
      String type = "";
      String eleName = "";
      String schName = null;
      
      // schName starts as the target namespace hash and suffixes unprefixed type names; for a
      // reference with a bound prefix it is replaced below by the hash of that prefix's namespace.
      schName = getNSHash(sch);
      
      
    	  if (!isReference(n)) {
        	
    		if (getElementType(n, sch) != COMPLEX_TYPED)
    			return false;
    		
    		type = getAttributeValue(n, "type");
    		int i = type.indexOf(':');
    		if (i != -1) {
    			String s = type.substring(0, i);
    			String ns = (String)sch.getNamespaces().get(s);
    			if (ns != null) {
    				String hshNsName = getHashCode(ns,sch);
    				String t = type.substring(i + 1);
    				if (hshNsName != null)
    				type = t + "_" + hshNsName;
    				else
    					type = t;
    			}
    			else
    				type = "";
    			
    		}
    		else{// the target namespace
    			if (schName != null)
    				type = type + "_" + schName;
    		}
    	}
    	else { // tricky if the element is reference of an element node type
    		eleName = getElementReference((Element) n);
            int ind = -1;
            if ( (ind = eleName.indexOf(':')) != -1) {
                    String s = (String)sch.getNamespaces().get(eleName.substring(0, ind));
                    if (s != null)
                    	schName = getHashCode(s,sch);
            }
            
    		Node eleNode  = ParserHelper.getGlobalEltNode(eleName, sch);
    		if (eleNode != null && getElementType(eleNode, sch) == COMPLEX_TYPED) {
    			type = getAttributeValue(eleNode, "type");

    			int i = type.indexOf(':');
    			if (i != -1) {
    				String s = type.substring(0, i);
    				String ns = (String)sch.getNamespaces().get(s);
    				if (ns != null) {
    					String hshNsName = getHashCode(ns,sch);
    					type = type.substring(i + 1);
    					if (hshNsName != null)
    					type = type + "_" + hshNsName;
    				}
    				else
    					type = "";
    				
    			}
    			else{// the target namespace
    				if (schName != null)
    					type = type + "_" + schName;
    			}
    		}

    	}
      
      Vector v = (Vector)SchemaParser.getDerivedTypeHash().get(type);
      
      // A missing vector and an empty one both mean no derived types are registered.
      if (v == null) return false;
      if (v != null && v.isEmpty()) return false;
      
      return true;
	}

	/**
	 * checks if there is a derived type in type driven rep
	 * @param n Node
	 * @param s the name of the element
	 * @return true if there is a derived type in type driven rep
	 */
	
	public static boolean callTypeSubstitution(Node n, String s) {
				
        Vector v = (Vector)SchemaParser.getDerivedTypeHash().get(s);
        if (v == null)return false;
        if (v != null && v.isEmpty()) return false;
        return true;

	}


	/**
	 * 
	 * @param n Node
	 * @param sch the current Schema 
	 * @return full name with hashcode of head group or first dirived type
	 */
	
	public static String getQualifiedItemName(Node n, Schema sch) {
        String itemName = null;
        String base = null;
        String ns = null;
        String schName = null;
		String ref = getElementReference((Element) n);
		int i = ref.indexOf(':');
		Node eNode = null;
		
		// ns holds the hash of the ref's namespace; it suffixes the head element's unprefixed type
		// name or, for an anonymous head, the head's own name.
		if (i != -1) {
			base = ref.substring(0, i);
				String s = (String)sch.getNamespaces().get(base);
				if (s != null)
					ns = getHashCode(s,sch);
		}
		else {// the target namespace
				ns = getNSHash(sch);
		}
		
		eNode = getGlobalEltNode(ref, sch);
	
		if (eNode != null) {// a head element
		int type = getElementType(eNode, sch);
		// Simple heads return the plain local ref name with no hash suffix.
		if (type == SIMPLE_ANONYMOUS || type == SIMPLE_TYPED)
			return ParserHelper.getElementRefName(n); // the eles are not hashed anyway...
		
		if (type == COMPLEX_TYPED) {
			itemName = getAttributeValue(eNode, "type");
			i = itemName.indexOf(':');
			if (i == -1) {// no ns 
				if (ns != null)
					return itemName + "_" + ns;
				else
					return itemName;
			}
			
			else {
				ns = (String)sch.getNamespaces().get(itemName.substring(0, i));
				if (ns != null) {
					schName = getHashCode(ns,sch);
					if (schName != null) {
						itemName = itemName.substring(i + 1) + "_" + schName;
						return itemName;
					}
					return itemName;
				}
			}
		}
		
		else // the head ele is global anonymous
			if (type == COMPLEX_ANONYMOUS) {
				if (ns != null)
					return  getAttributeValue(eNode, "name") + "_" + ns;
				else
					return getAttributeValue(eNode, "name");
		}
		
	}
		// Falls back to the raw ref, prefix included, when the head element is not found, its type
		// prefix is unbound, or it is of no recognised kind.
		return getElementReference((Element) n);
	}

	
	/**
	 * Return the element type
	 * @param n
	 * @param sch
	 * @return
	 */
	public static int getElementType(Node n, Schema sch) {
		Element ele = (Element) n;
		String schName = null;
		String s = null;
		String type = null;
		int i;
	
		if (ele.hasAttribute("type")) {
			type = ele.getAttribute("type");
			i = type.indexOf(':');
			if (i != -1) {
				s = type.substring(i + 1);
				// Built-in simple types are recognised by local name alone, before any suffix is
				// added.
				if (Schema.isSimpleType(s)) return SIMPLE_TYPED;
				else {
					schName = getHashCode(sch.getNameSpace(type.substring(0, i)),sch);
					if (schName != null)
						type = s + "_" + schName;
					else
						type = s;
				}
			
			} else { // no NS was given => the target NS
				s = type;
				if (Schema.isSimpleType(s)) return SIMPLE_TYPED;
				else {
					if (sch.getTargetNamespace() != null) {
						type = type + "_" + ParserHelper.getNSHash(sch);
					}
					else
						type = s;
					}
			}
			// A named type is simple if it is built in or listed under its suffixed name among
			// this schema's simple types or simple nodes; every other named type counts as
			// complex.
			if (Schema.isSimpleType(type)) return SIMPLE_TYPED;
			else {
				if (sch.getSimpleTypes().contains(type) || (sch.getSimpleNodes().containsKey(type))) return SIMPLE_TYPED;
				else
				return COMPLEX_TYPED;
			}
		}
		else return childNodeType(n);// the node has no "type" attr
	}


	/**
	 * Return the child node type
	 * @param n
	 * @return
	 */
	private static int childNodeType(Node n) {
		// The first complexType or simpleType element child decides; text and comment nodes are
		// skipped, and -1 means neither was found.
		Node item = n.getFirstChild();
	    while (item != null)
	    {
	      if (item.getNodeType() == Node.ELEMENT_NODE)
	      {
	        if (item.getNodeName().indexOf("complexType") != -1)
	        	return COMPLEX_ANONYMOUS;
	        else
	          if (item.getNodeName().indexOf("simpleType") != -1)
	        	  return SIMPLE_ANONYMOUS;
	      }
	      item = item.getNextSibling();
	    }
	    return -1;
	}

	/**
	 * 
	 * @param hm
	 * @param sch
	 * @param ns
	 */
	
	public static void addToSchemaRepos(HashMap hm, Schema sch, String ns) {
		ArrayList al = (ArrayList) hm.get(ns);
		int i = 0;
		int j = 0;
		if (al != null) {
			// Schemas are grouped per namespace key; a schema whose file name is already in the
			// list is not added again, so a repeated registration is stored once.
			for (j = 0; j < al.size(); j++) 
				if ((((Schema)al.get(j)).getFileName().compareTo(sch.getFileName())) == 0) {
					i = 1;
				}
			if (i == 0)
				al.add(sch);
		} 
		else {
			ArrayList arr = new ArrayList();
			arr.add(sch);
			hm.put(ns, arr);
		}
	}

	/**
	 * 
	 * @param hm
	 * @param sch
	 * @param tp
	 * @return
	 */
	
	public static Schema getSchemaForComplexType(HashMap hm, Schema sch, QName tp) {
		String name = tp.getName();
		String localName = name;
		String ns = tp.getNS();
		Element ele = null;
		Node curEleNode = null;
		Schema curSchema = null;
		ArrayList al;
		
		// see if the complex type is declared globally 
		if (ns == null) {
			
			// Without a namespace the current schema is searched first; any top-level element
			// child with a matching name attribute counts, not only complexType.
			curEleNode = sch.getRootNode();
			for (Node item = curEleNode.getFirstChild(); item != null; item = item
				.getNextSibling()) {
			if(item.getNodeType() == Node.ELEMENT_NODE) { 
				ele = (Element) item;
				if ((ele.hasAttribute("name")) && (ele.getAttribute("name")
					.equals(localName))) {
					return sch;
				}
			}
			}
		}
		// check the current NS
		if (ns == null) 
			ns = "noNamespace";
		al = (ArrayList) hm.get(ns);
		if ((al != null) && (al.size() >= 1)) {
			for (int j = 0; j < al.size(); j++) {
				curSchema = (Schema)al.get(j);
				curEleNode = curSchema.getRootNode().getFirstChild();
				for (Node item = curEleNode; item != null; item = item
						.getNextSibling()) {
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						ele = (Element) item;
						if ((ele.hasAttribute("name"))
								&& (ele.getAttribute("name")
										.equals(localName))) {
							return (Schema)al.get(j);
						}
					}
				}
			}
		}
		// check if the type in in noNamespace
		al = (ArrayList) hm.get("noNamespace");
		if ((al == null) || (al.size() < 1)) { 
			return null;
		}
		for (int i = 0; i < al.size(); i++) {
			curSchema = (Schema)al.get(i);
			curEleNode = curSchema.getRootNode().getFirstChild();
			for (Node item = curEleNode; item != null; item = item
					.getNextSibling()) {
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					ele = (Element) item;
					if ((ele.hasAttribute("name"))
							&& (ele.getAttribute("name")
									.equals(localName))) {
						return (Schema)al.get(i);
					}
				}
			}
		}
		return null;
		
	}
	
	/**
	 * 
	 * @param hm
	 * @param sch
	 * @param tp
	 * @return
	 */
	public static Schema getSchemaForComplexType(HashMap hm, Schema sch, String tp) {
		
		Element ele;
		Node curEleNode;
		Schema curSchema;
		String within;
		String ns;
		String localName;		
		ArrayList al;

		// An unprefixed name is looked for in the current schema first, then under its target
		// namespace or "noNamespace"; a prefixed name goes by its namespace, then the
		// "noNamespace" fallback.
		if (tp.indexOf(':') == -1) {
			localName = tp;
			curEleNode = sch.getRootNode().getFirstChild();
			for (Node item = curEleNode; item != null; item = item
					.getNextSibling()) {
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					ele = (Element) item;
					if ((ele.hasAttribute("name"))
							&& (ele.getAttribute("name")
									.equals(localName))) {
						return sch;
					}
				}
			}
			ns = sch.getTargetNamespace();
			if (ns == null)
				ns = "noNamespace";
		}
		else {
			within = tp.substring(0, tp.indexOf(':'));
			localName = tp.substring(tp.indexOf(':') + 1);
			ns = sch.getNameSpace(within);
		}
		al = (ArrayList) hm.get(ns);
		if ((al != null) && (al.size() >= 1)) {
			for (int j = 0; j < al.size(); j++) {
				curSchema = (Schema)al.get(j);
				curEleNode = curSchema.getRootNode().getFirstChild();
				for (Node item = curEleNode; item != null; item = item
						.getNextSibling()) {
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						ele = (Element) item;
						if ((ele.hasAttribute("name"))
								&& (ele.getAttribute("name")
										.equals(localName))) {
							return (Schema)al.get(j);
						}
					}
				}
			}
		}
        // check if the type in in noNamespace
        al = (ArrayList) hm.get("noNamespace");
        if ((al == null) || (al.size() < 1))
          return null;
        
        for (int i = 0; i < al.size(); i++) {
        	curSchema = (Schema)al.get(i);
        	curEleNode = curSchema.getRootNode().getFirstChild();
        	for (Node item = curEleNode; item != null; item = item.getNextSibling()) {
        		if (item.getNodeType() == Node.ELEMENT_NODE) {
        			ele = (Element)item;
        			if ((ele.hasAttribute("name")) && (ele.getAttribute("name").equals(localName))) 
        				return (Schema)al.get(i);
        		}
        	}
        }
		return null;
	}

	/**
	 * 
	 * @param str
	 * @param sch
	 * @return
	 */
	public static Schema getSchemaForNode(String str, Schema sch) {
		
		Schema curSchema = null;
		
		// Names containing "xml:" always resolve to the current schema, as do unprefixed names.
		if (str.indexOf("xml:") != -1)
			return sch;
		
    	HashMap hash = sch.getSchemaRepos();
    	String ns = "";
    	int i = -1;
    	if ((i = str.indexOf(':')) != -1) {
    		String localName = str.substring(i+1);
    		if (i != -1)
    			ns = sch.getNameSpace(str.substring(0, i));
    		if ((ns == null) || (ns == "")) 
    			ns = "noNamespace";

    		// null here means the namespace has no registered schemas; null at the end means none
    		// of them declares the local name at top level.
    		ArrayList al = (ArrayList) hash.get(ns);
    		if (( al == null) || (al.size()) < 1)
    			return null; // the NS does not exist
    		for (int j = 0; j < al.size(); j++) {
    			curSchema = (Schema)al.get(j);
    			Node cur = curSchema.getRootNode().getFirstChild(); 
    			for (Node n = cur; n != null; n = n.getNextSibling()) {
    				if (n.getNodeType() == Node.ELEMENT_NODE) {
    					Element e = (Element) n;
    					if ((e.hasAttribute("name")) && (e.getAttribute("name").equals(localName))) {
    						return (Schema) al.get(j);
    					}
    				}
    			}
    		}
    	}
    	else return sch;
		return null;

	}
	
	/**
	 * 
	 * @param h
	 * @param n
	 * @param ns
	 * @return
	 */

	public static HashMap createDerivedTypesHash(HashMap h, Node n, String ns) {
	  String name;
	  HashMap derivedHash = h;
	  Node cur = n.getFirstChild();
	  
	  for (Node item = cur; item != null; item = item.getNextSibling()) {
		if (item.getNodeType() != Node.ELEMENT_NODE) continue;
		
	    String nodeName = item.getNodeName();
	    int i = -1;
	    if (nodeName.indexOf("include") != -1) {
	    }
	    
	    // The prefix is removed before matching, so any prefix works.
	    if ((i = nodeName.indexOf(':')) != -1) nodeName = nodeName.substring(i + 1);
	    	
	    if (nodeName.indexOf("complexType") != -1) {
	      name = ParserHelper.getAttributeValue(item, "name");
 	      
	      // The ns argument is compared with the local name of the base type, so entries are keyed
	      // by base type name and list the names of complexTypes derived from it; the map passed
	      // in is updated and returned.
	      if (ParserHelper.isDerived(item, ns)) {
	        Vector al = (Vector)derivedHash.get(ns);
	        if (al == null) {
	          al = new Vector();
	        }
	        al.add(name);
	        derivedHash.put(ns, al);
	      }
	    }
	  }
	  return derivedHash;
	}
	
	
	/**
	 * 
	 * @param n
	 * @param s
	 * @return
	 */
	private static boolean isDerived(Node n, String s) {
	  Node i = n.getFirstChild();
	  String derivedName;
	  
	  for (Node item = i; item != null; item = item.getNextSibling()) {
	    if (item.getNodeType() != Node.ELEMENT_NODE) continue;
	    if (ParserHelper.getComplexElementType(item) == ParserHelper.COMPLEXCONTENT) {
	      Node anyNode = item.getFirstChild();
	      // skip to the extension or restriction child
	      while ((anyNode != null) && 
	        ((anyNode.getNodeType() != Node.ELEMENT_NODE) || 
	        ((ParserHelper.getComplexElementType(anyNode) 
	          != ParserHelper.EXTENSION) 
	          && ((ParserHelper.getComplexElementType(anyNode) 
	                  != ParserHelper.RESTRICTION)))))
	        anyNode = anyNode.getNextSibling();
	      
	      // Only complexContent derivations count, and the base is compared without its prefix, so
	      // equally named bases in different namespaces are not told apart.
	      derivedName = ParserHelper.getAttributeValue(anyNode, "base");
	      int i1;
	      if ((i1 = derivedName.indexOf(':')) != -1) derivedName = derivedName.substring(i1 + 1);
	      if (derivedName.equals(s)) return true;
	    }
	  }
	  return false;
	}

	/**
	 * 
	 * @param n
	 * @return
	 */
	public static int getComplexElementType(Node n) {
  	  // Matches by substring, so prefixed names like "xsd:sequence" work; the first matching test
  	  // wins, so the order of the tests matters. Unrecognised names give -1.
  	  String nName = n.getNodeName();
  	  if (nName.indexOf("sequence") != -1)
  		  return ParserHelper.SEQUENCE;
  	  if (nName.indexOf("choice") != -1)
  		  return ParserHelper.CHOICE;
  	  if (nName.indexOf("all") != -1)
  		  return ParserHelper.ALL;
  	  if (nName.indexOf("group") != -1)
  		  return ParserHelper.GROUP;
  	  // attributeGroup must be tested before attribute, because "attributeGroup" also contains
  	  // "attribute" and would otherwise be reported as ATTRIBUTE.
  	  if (nName.indexOf("attributeGroup") != -1)
  		  return ParserHelper.ATTRIBUTEGROUP;
  	  if (nName.indexOf("attribute") != -1)
  		  return ParserHelper.ATTRIBUTE;
  	  if (nName.indexOf("simpleContent") != -1)
  		  return ParserHelper.SIMPLECONTENT;
  	  if (nName.indexOf("complexContent") != -1)
  		  return ParserHelper.COMPLEXCONTENT;
  	  if (nName.indexOf("annotation") != -1)
      	  return ParserHelper.ANNOTATION;
  	  if (nName.indexOf("anyAttribute") != -1)
  		  return ParserHelper.ANYATTRIBUTE;
  	  if (nName.indexOf("extension") != -1)
  		  return ParserHelper.EXTENSION;
  	  if (nName.indexOf("restriction") != -1)
  		  return ParserHelper.RESTRICTION;
  	  return -1;
	}


}
