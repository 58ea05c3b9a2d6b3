/*
 * Turns an XML Schema complexType DOM node into the content model of an Element. Child nodes are
 * dispatched by tag name. Model groups are collected as ContentVector items, and contentHelper
 * flattens those vectors into Attributes on the element, creating numbered wrapper Elements for
 * repeated or "all" groups. Derivation is followed both ways: extension and restriction pull in
 * the base type's content and attributes, and wrapper calls turn the types listed in
 * SchemaParser's derived-type table into a repeating choice carried by a "_Wrapper" element. The
 * mSchema field holds the schema whose maps are read and written; parseandFillElement overwrites
 * it, so any switch to another schema saves the old one on schemaStack and pops it back
 * afterwards.
 */
package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.ContentVector;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.dtdparser.Item;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XSDComplexTypeParser {
 
  /**
   * Schema used for every repository, namespace and complex-node lookup in this class; set by
   * parseandFillElement and temporarily replaced while a base or derived type from another schema
   * is processed.
   */
  Schema mSchema = null;
  /**
   * Holds the schemas saved during those temporary switches; each push below is matched by a pop
   * once the nested work is done.
   */
  Stack schemaStack = new Stack(); 
  /**
   * Fills aElement from the complexType node p_node. Attributes are added as their nodes are met,
   * and model groups are gathered into aParentCV. After the mixed-content handling, that vector is
   * flattened by contentHelper and stored in p_schema.m_contentVectorHash under the element name.
   * With p_wrapper true it also builds the type-substitution wrapper element.
   */
  public void parseandFillElement(Node p_node, Schema p_schema, Element aElement, boolean p_wrapper) throws SchemaParserException  {
    XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:parseandFillElement ").append(aElement.getName()).append(" with ").append(ParserHelper.getAttributeValue(p_node,"name")).toString());
    // Set before the dispatch because every helper below reads mSchema. This also means a nested
    // call from processExtension replaces the caller's schema, which is why that caller saves and
    // restores it.
    mSchema = p_schema;
    ParserHelper aParserHelper = (ParserHelper) mSchema.getParser("parserhelper");
    ContentVector aParentCV = new ContentVector();
    // Element registry of the schema, keyed by name; wrapper Elements created by this method and
    // by contentHelper are stored here.
    HashMap HashList = p_schema.getRepos();

    for (Node aNode = p_node.getFirstChild(); aNode != null; 
        aNode = aNode.getNextSibling()) {
      if (aNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Children are classified by a substring of their tag name. simpleContent and the attribute
      // kinds change aElement directly. Every other kind goes through processComplexElement and
      // yields an Item; an unrecognised tag makes that call throw.
      switch (getComplexElementType(aNode)) {
      case ParserHelper.SIMPLECONTENT:
        processSimpleContent(aNode, aElement);
        break;
      case ParserHelper.ANNOTATION:
        break;
      case ParserHelper.ATTRIBUTE:
        processAttribute(aNode, aElement);
        break;
      case ParserHelper.ANYATTRIBUTE:
        processAttribute(aNode, aElement);
        break;
      case ParserHelper.ATTRIBUTEGROUP:
          processAttributeGroup(aNode, aElement);
          break;
      default:
        // May return null for kinds that produce no group (extension, restriction, or a
        // complexContent whose branch returns none); the Item is still added with the child's
        // cardinality and required flag.
        ContentVector aCV = processComplexElement(aNode, aElement);
        Item aRetItem = new Item(aCV);
        aRetItem.card = ParserHelper.getCardinality((org.w3c.dom.Element) aNode);
        aRetItem.required = ParserHelper.isRequired((org.w3c.dom.Element) aNode);
        aParentCV.add(aRetItem);
        break;
      }
    } // for
    
    // mixed=true: the content becomes a repeating choice that also allows #PCDATA
    boolean isMixed = isMixedType((org.w3c.dom.Element) p_node);
    // Mixed content with a model group keeps only the first collected item, wrapped as a choice of
    // #PCDATA and that item with cardinality "n". Example: a mixed sequence (A,B) with card "1"
    // becomes one item holding choice(#PCDATA, (A,B)) repeated n times. Any later items in
    // aParentCV are dropped when the vector is replaced.
    if (isMixed == true && aParentCV.size() != 0) {
      Item currItem = (Item) aParentCV.elementAt(0);
      if ( currItem.data instanceof Vector ) {
        // OK collapse 
        ContentVector newCV = new ContentVector();
        newCV.setContentModel("choice");
        newCV.add(new Item("#PCDATA", false));
        Item aM = new Item(currItem.data, currItem.card, currItem.required);
        newCV.add(aM);
        Item aRootItem = new Item(newCV);
        aRootItem.card = "n";
        ContentVector aTempCV = new ContentVector();
        aTempCV.add(aRootItem);
        aParentCV = aTempCV;
      }
    }
  
    // Mixed with no model group at all: the content is a repeating choice holding only #PCDATA,
    // which contentHelper turns into a text attribute inside a wrapper and which marks the element
    // as MIXED.
    if (isMixed == true && aParentCV.size() == 0) {
      ContentVector newCV = new ContentVector();
      newCV.setContentModel("choice");
      newCV.add(new Item("#PCDATA", false));
      Item aRootItem = new Item(newCV);
      aRootItem.card = "n";
      aParentCV.add(aRootItem);
    }
  
    if (aParentCV != null) {
      contentHelper(aParentCV, HashList,aElement );
      // Stored after flattening. A base-type call made through processExtension stores a vector
      // under this same name first, and this later put replaces it.
      p_schema.m_contentVectorHash.put(aElement.getName(), aParentCV);
    }
    
    if (p_wrapper) {
    	// Builds the derived-type table key from the type's name attribute. "tns:Vehicle" becomes
    	// "Vehicle_" plus the hash of the prefix's namespace. An unprefixed name gets the
    	// target-namespace hash appended only when the schema has a target namespace; otherwise it
    	// stays as is.
    	String FullName = ParserHelper.getAttributeValue(p_node, "name");
        String FullHashCode = "";
        int colon = FullName.indexOf(':');
        if (colon != -1) {
          String local = FullName.substring(colon + 1);
          String nsPrefix = FullName.substring(0, colon);
          FullName = FullName.substring(colon + 1);
          String NS = p_schema.getNameSpace(nsPrefix);
          FullHashCode = ParserHelper.getHashCode(p_schema.getNameSpace(nsPrefix), p_schema);
          FullHashCode = new StringBuffer().append(local).append("_").append(FullHashCode).toString(); 
        }
        else {
          FullHashCode = (p_schema.getTargetNamespace() != null) ? (new StringBuffer().append(FullName).append("_").append(ParserHelper.getNSHash(p_schema)).toString()) : FullName;
        }    	
      // Only types that ParserHelper reports as substitutable get a wrapper. It is named after the
      // element with a plain "_Wrapper" suffix, unlike contentHelper's numbered wrappers, and
      // receives one attribute per member of the substitution choice.
      if (ParserHelper.callTypeSubstitution(p_node, FullHashCode) == true) {
          ContentVector aContentVector = processTypeSubstitution(aElement, aParentCV, p_node, FullHashCode, FullName);
            String aTypeName = new StringBuffer().append(aElement.getName()).append("_Wrapper").toString();
            Element anElement = new Element(aTypeName, aElement.getSourceName());
            HashList.put(new StringBuffer().append(aElement.getName()).append("_Wrapper").toString(), anElement);
          wrapperHelper(aContentVector, HashList, anElement);
        }
    }
    
    XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser::parseandFillElement ").append(aElement.getName()).append(" with ").append(ParserHelper.getAttributeValue(p_node,"name")).toString());
  }
  
  /**
   * Dispatches one child node. Only sequence, choice, all, group and complexContent can produce a
   * ContentVector. Attribute kinds and simpleContent add to aElement and return null, as do
   * extension, restriction and annotation, which no case handles. Unrecognised tags (-1) throw.
   */
  public ContentVector processComplexElement(Node p_node, Element aElement) throws SchemaParserException {
    XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processComplexElement ").append(aElement.getName()).toString());
    int aType = getComplexElementType(p_node);
    ContentVector aRootCV = null;
    switch (aType) {
    case ParserHelper.SEQUENCE:
      aRootCV = processSequence(p_node);
      break;
    case ParserHelper.CHOICE:
      aRootCV = processChoice(p_node);
      break;
    case ParserHelper.ALL:
    	aRootCV = processAll(p_node);
    	break;
    case ParserHelper.GROUP:
       aRootCV = processGroup(p_node);
        break;
    case ParserHelper.COMPLEXCONTENT:
    	aRootCV = processComplexContent(p_node, aElement);
    	break;
    case ParserHelper.SIMPLECONTENT:
    	processSimpleContent(p_node, aElement);
    	break;
    case -1: // unknown node
      throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038,6));
    case ParserHelper.ATTRIBUTE:
      processAttribute(p_node, aElement);
      break;
    case ParserHelper.ANYATTRIBUTE:
      processAttribute(p_node, aElement);
      break;
    case ParserHelper.ATTRIBUTEGROUP:
      processAttributeGroup(p_node, aElement);
      break;
    }
    XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser:processComplexElement ").append(aElement.getName()).toString());
    return aRootCV;
  }
  
  /**
   * Builds the substitution content: a choice whose first member refers to the element itself,
   * with xsiType set to p_mappedname, followed by one item per derived type. The choice is wrapped
   * in a cardinality "n" item, and the result is a one-item vector whose element 0 wrapperHelper
   * reads.
   */
  private ContentVector processTypeSubstitution(Element aElement, ContentVector aCV, Node p_node, String p_typename, String p_mappedname) throws SchemaParserException {
     XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processTypeSubstitution ").append(aElement.getName()).toString());

      Vector _anyVector = processDerivedTypes(aElement, p_typename, new Vector());
	   ContentVector newCV = new ContentVector();
	    newCV.setContentModel("choice");
	    Item aElItem = new Item(aElement.getName(), aElement.getSourceName());
	    aElItem.xsiType = p_mappedname;
	    newCV.add(aElItem);
	    for (int i=0;i<_anyVector.size();i++) {
	    	Item iItem = (Item)_anyVector.get(i);
	    	newCV.add(iItem);
	    }
	    
	    Item aRootItem = new Item(newCV);
	    aRootItem.card = "n";
	    ContentVector aTempCV = new ContentVector();
	    aTempCV.add(aRootItem);
	
  	XMLAgent.odkUtil.trace(5, 9001, 4, "XSDComplexTypeParser:processTypeSubstitution ");
  	return aTempCV;
  	
  }
   
  /**
   * Appends an Item for each type derived from p_typename, recursing on each so deeper derivations
   * follow their parent. If Car derives from Vehicle and SportsCar from Car, the order is Car,
   * SportsCar, then the next direct subtype. p_anyVector is the shared accumulator and is also
   * returned.
   */
  private Vector processDerivedTypes (Element aElement, String p_typename, Vector p_anyVector) throws SchemaParserException {
	  Vector dtHashVector = (Vector)SchemaParser.getDerivedTypeHash().get(p_typename);
	  String NS = null;
	  if (dtHashVector != null) {
		  int cntr = 0;
	      for(int i = 0 ; i < dtHashVector.size();i++) {        	  
	    	  QName aqName = (QName)dtHashVector.get(i); 
	    	  String aName = aqName.getName();
	    	  NS = aqName.getNS();
	    	  
	         	// When the derived type is found in another registered schema, mSchema switches to
	         	// it. The hash, complex-node lookup and element registration below then use that
	         	// schema.
	         	Schema newSchema = ParserHelper.getSchemaForComplexType(mSchema.getSchemaRepos(),mSchema,aqName);
	    	  if (newSchema != null) {
	    			 schemaStack.push(mSchema);
	    		 	 mSchema = newSchema;     
	    	  } 
	    	  // Namespaced names get the "_" hash suffix that keys the complex-node map;
	    	  // "noNamespace" marks a type without a namespace and is left unsuffixed.
	    	  if ((NS != null) && (NS.compareTo("noNamespace") != 0)) {
    			   aName = new StringBuffer().append(aName).append("_").append(ParserHelper.getHashCode(NS, mSchema)).toString();
	    	  }
	    	  // Advances past text nodes and annotations to the first real child of the derived
	    	  // complexType; only that one child is processed.
	    	  Node aRetNode = mSchema.getComplexNode(aName).getFirstChild();
	    	  // skip text and annotation nodes
	    	  while (aRetNode.getNodeType() != Node.ELEMENT_NODE || getComplexElementType(aRetNode) == ParserHelper.ANNOTATION)
	    		  aRetNode = aRetNode.getNextSibling();
		      // process the element and store the attributes
	    	    Element anElement = new Element(aName, aElement.getSourceName());
	    	    anElement.setComplextype(aName);
	    	    mSchema.getRepos().put(aName, anElement);
	    	  ContentVector aCV = processComplexElement(aRetNode, anElement); 
	    	 
	    	  // The previous schema is restored before processComplexType, so the derived type's
	    	  // content vector lands in the restored schema's m_contentVectorHash.
	    	  if (newSchema != null)
	    		  mSchema = (Schema)schemaStack.pop();
	    	  Item aRetItem =
	    	    processComplexType(anElement,aCV, aName);
                       // xsiType keeps the type's unsuffixed local name; wrapperHelper later
                       // writes it as "xsiType=" plus this value.
                       aRetItem.xsiType = aqName.getName();
	    	  p_anyVector.add(aRetItem);
	    	 processDerivedTypes(aElement, aName, p_anyVector);
	    	  
	      }
	  }
	return p_anyVector;
  }

 /**
  * Flattens aParentCV into attributes of aElement when it is non-null. The vector is recorded
  * under aName even when null, and the returned Item refers to the type by aName.
  */
 private Item processComplexType(Element aElement, ContentVector aParentCV, String aName) {
 
   XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processComplexType ").append(aElement.getName()).toString());
   HashMap HashList = mSchema.getRepos();
   if (aParentCV != null) {
      contentHelper(aParentCV, HashList,aElement );
    } 
   mSchema.m_contentVectorHash.put(aName, aParentCV);
   Item aRetItem = new Item(aName, aElement.getSourceName());
   XMLAgent.odkUtil.trace(5, 9001, 4, "XSDComplexTypeParser:processComplexType ");
   return aRetItem;
 }

/**
 * Wraps an intermediate content vector as one nested Item of p_parentCV.
 */
private void addToBase(ContentVector aImmidBaseCV, ContentVector p_parentCV)
  {
    p_parentCV.add(new Item(aImmidBaseCV));
  }
  

  /**
   * Turns each member of the substitution choice into an attribute of p_element. Names and source
   * names lose any prefix, and the attribute's type string is "xsiType=" plus the member's
   * xsiType. For a member "ns:Car" with xsiType "Car" the attribute is Car with "xsiType=Car". It
   * expects the one-item vector built by processTypeSubstitution.
   */
  private void wrapperHelper(Vector p_ahashVector, HashMap p_hashMap, Element p_element) {
    
	ContentVector aCV = (ContentVector) ((Item)p_ahashVector.elementAt(0)).data; 
    int aNum = aCV.size();
    for (int i=0; i < aNum; i++) {
      Item aItem = (Item) aCV.elementAt(i);
      String aName = aItem.getName();
      if (aName.indexOf(':') != -1) {
        aName = aName.substring(aName.indexOf(':') + 1);
      }

      String aSourceName = aItem.getSourceName();
      if (aSourceName.indexOf(':') != -1) {
              aSourceName = aSourceName.substring(aSourceName.indexOf(':') + 1);
      }
	
      Attribute a = new Attribute (aName ,aName, aItem.card, false, new StringBuffer().append("xsiType=").append(aItem.xsiType).toString(), aSourceName, aItem.ns, aItem.hasForm, aItem.formDefault);
      
      
      p_element.addAttribute(a);
    }
  }
  
  /**
   * Recursively maps a content vector onto attributes of p_elem. String items become attributes:
   * "ANY" and "#PCDATA" give a text attribute named after the element, "#CDATA" a cdata one, and
   * any other name a reference attribute. Vector items occurring exactly once that are not "all"
   * are inlined. Other vector items become wrapper Elements registered in p_hashMap, and p_elem
   * gets an attribute pointing to the wrapper.
   */
  private void contentHelper(Vector p_parentVector, HashMap p_hashMap, Element p_elem) {
    // check for PCDATA and set that to string
    XMLAgent.odkUtil.trace(5, 9000, 4, "XSDComplexTypeParser:contentHelper");
    // Counts only the wrappers made by this call, so names run Order_Wrapper1, Order_Wrapper2 for
    // one element; a wrapper's own wrappers carry its name as a prefix.
    int aWrapperCntr = 0;
    int aNum = p_parentVector.size();
    for (int i=0; i < aNum; i++) {
      Item aItem = (Item) p_parentVector.elementAt(i);
      if (aItem.data instanceof String) {
        // process... add the correct attribute to the current element
        if (((String) aItem.data).equals("ANY")) {
          Attribute aAttr =
            new Attribute(p_elem.getName(), "String", aItem.card, aItem.required, "type=pcdata;notag", p_elem.getSourceName());
          p_elem.addAttribute(aAttr);
        }
        else if (((String) aItem.data).equals("#CDATA")) {
          Attribute aAttr =
            new Attribute(p_elem.getName(), "String", aItem.card, aItem.required, "type=cdata;notag", p_elem.getSourceName());
          p_elem.addAttribute(aAttr);
        }
        else if (((String) aItem.data).equals("#PCDATA")) {
          Attribute aAttr =
            new Attribute(p_elem.getName(), "String", aItem.card, aItem.required, "type=pcdata;notag", p_elem.getSourceName());
          p_elem.addAttribute(aAttr);
        }
        else {
          // Prefixes are stripped, so "tns:Item" is added as attribute Item.
          String aName = aItem.getName();
          if (aName.indexOf(':') != -1) {
            aName = aName.substring(aName.indexOf(':') + 1);
          }

          String aSourceName = aItem.getSourceName();
          if (aSourceName.indexOf(':') != -1) {
                  aSourceName = aSourceName.substring(aSourceName.indexOf(':') + 1);
          }


          
          // The reference string is the item's full source name. Items marked for type
          // substitution get it in parentheses followed by ";typeSub=true".
          String refType = aItem.getSourceName();  	 
          if ((aItem.typeSub == true))
        	  refType = new StringBuffer().append("(").append(aItem.getSourceName()).append(");typeSub=true").toString();
          
          Attribute aAttr = new Attribute(aName, aName, aItem.card, aItem.required, refType,aSourceName, aItem.ns, aItem.hasForm, aItem.formDefault);
          p_elem.addAttribute(aAttr);
          XMLAgent.odkUtil.trace(3, 2041, 4, aItem.getName(), p_elem.getName());
        }
      }

      if (aItem.data instanceof Vector) {
        // the current item is a Vector AND
        // if it's 1-1 then recall the contentHelper
        // if it's not 1-1 then create a wrapper Element and use that
        // that is figuring out.
        // "all" are created as repeated choice
        
        String aContentModel = ((ContentVector) aItem.data).getContentModel();
        // Example: a single sequence (A,B) with card "1" inside Order just adds A and B directly
        // to Order.
        if (aItem.card.equals("1") && (!aContentModel.equalsIgnoreCase("all"))) {
          XMLAgent.odkUtil.trace(3, 2039, 4);
          contentHelper((ContentVector) aItem.data, p_hashMap, p_elem);
        }
        else {
          aWrapperCntr++;
          String aWrapperName =
            new StringBuffer().append(p_elem.getName()).append("_Wrapper").append(aWrapperCntr).toString();
          XMLAgent.odkUtil.trace(3, 2040, 4, p_elem.getSourceName());
         
          // The wrapper inherits the parent's source name and its EFD, NS and AFD settings. So a
          // #PCDATA inside the group yields a text attribute whose source name equals the
          // parent's.
          Element aCWNewElem = new Element (aWrapperName, p_elem.getSourceName());
          aCWNewElem.setEFD (p_elem.getEFD ());
          aCWNewElem.setNS  (p_elem.getNS  ());
          aCWNewElem.setAFD (p_elem.getAFD ());
          
          p_hashMap.put(aWrapperName, aCWNewElem);
          // The wrapper is filled first because its resulting attribute list is what the content
          // string below is built from.
          contentHelper((Vector) aItem.data, p_hashMap, aCWNewElem);

          // Joins the wrapper's attribute source names with the group's separator, e.g. "(A,B)"
          // for a sequence or "(A|B)" for a choice or all.
          String aStringList = "(";
          
          int aNumChildren = aCWNewElem.numAttribs();
          for (int i1 = 0; i1 < aNumChildren; i1++) {
            if (i1 > 0) {
            	String aSep = getContentModel(((ContentVector) aItem.data).getContentModel());
            	aStringList = new StringBuffer().append(aStringList).append(aSep).toString();
            }
            aStringList = new StringBuffer().append(aStringList).append(aCWNewElem.attribute(i1).SourceName()).toString();
            
            // A child whose source name matches the parent's is the text attribute described
            // above, so the parent is marked as mixed content.
            if (aCWNewElem.attribute(i1).SourceName().equals(p_elem.getSourceName())) {
                p_elem.setAppSpec (new StringBuffer().append(p_elem.getName()).append(";type=MIXED").toString());
            }
            
            
          }
          aStringList = new StringBuffer().append(aStringList).append(")").toString();
          Attribute anAttr = null;
          // For XSD content all ; make such elements as repeating choice - always n cardianality
          if (aContentModel.equalsIgnoreCase("all")) {
          		anAttr =
          			new Attribute(aWrapperName, aWrapperName, "n", aItem.required, aStringList, p_elem.getSourceName());
          	}
          else {
          	anAttr = 
          		new Attribute(aWrapperName, aWrapperName, aItem.card, aItem.required, aStringList, p_elem.getSourceName());
          } 
          p_elem.addAttribute(anAttr);
          
          XMLAgent.odkUtil.trace(3, 2041, 4, aWrapperName, p_elem.getName());
          
        }
      }
    }
    XMLAgent.odkUtil.trace(5, 9001, 4, "XSDComplexTypeParser:contentHelper");
  }

  /**
   * Maps a content-model name to the separator used in wrapper content strings; unknown names fall
   * back to ",".
   */
  private String getContentModel(String p_name)  {
    if (p_name.equals("sequence"))
    	return ",";
    if (p_name.equals("choice"))
    	return "|";
    if (p_name.equals("all"))
    	return "|";
    if (p_name.equals("nestedsequence"))
    	return ",";
    return ",";
  }
  
  // find the type
  private int getComplexElementType(Node p_node) {
    // Matching is by substring of the full tag name, so any prefix works (xs:sequence,
    // xsd:sequence) and the first test that hits decides. attributeGroup contains "attribute" and
    // is therefore tested first. anyAttribute, with its capital A, is not caught by the lowercase
    // "attribute" test. A tag containing none of these substrings, such as xs:element, gives -1.
    String aElementName = p_node.getNodeName();
    if (aElementName.indexOf("sequence") != -1) {
      return ParserHelper.SEQUENCE;
    }
    if (aElementName.indexOf("choice") != -1) {
      return ParserHelper.CHOICE;
    }
    if (aElementName.indexOf("all") != -1) {
        return ParserHelper.ALL;
      }
    if (aElementName.indexOf("group") != -1) {
        return ParserHelper.GROUP;
      }
    if (aElementName.indexOf("attributeGroup") != -1) {
        return ParserHelper.ATTRIBUTEGROUP;
      }
    if (aElementName.indexOf("attribute") != -1) {
        return ParserHelper.ATTRIBUTE;
      }
    if (aElementName.indexOf("simpleContent") != -1) {
      return ParserHelper.SIMPLECONTENT;
    } 
    if (aElementName.indexOf("complexContent") != -1) {
        return ParserHelper.COMPLEXCONTENT;
      } 
    if (aElementName.indexOf("annotation") != -1) {
      return ParserHelper.ANNOTATION;
    } 
    if (aElementName.indexOf("anyAttribute") != -1) {
        return ParserHelper.ANYATTRIBUTE;
    }
    if (aElementName.indexOf("extension") != -1) {
        return ParserHelper.EXTENSION;
    }
    if (aElementName.indexOf("restriction") != -1) {
        return ParserHelper.RESTRICTION;
    }
    return -1;
  }
  
  /**
   * Returns aNode unchanged for every type.
   */
  private Node getNode(Node aNode, int aType) {
    switch (aType) {
    case ParserHelper.COMPLEXCONTENT:
      break;
    }
    return aNode;
  }
  
  /**
   * Handles simpleContent: the element first gets a required text attribute of cardinality "1",
   * then the attributes and attribute groups of the first extension child. A simpleContent without
   * an extension child, for instance one using restriction, throws after the text attribute has
   * already been added.
   */
  private void processSimpleContent(Node p_node, Element p_elem) throws SchemaParserException {
    Node aExtensionNode = null;
    for (Node aNode = p_node.getFirstChild(); aNode != null; 
        aNode = aNode.getNextSibling()) {
      if (aNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      if (getComplexElementType(aNode) == ParserHelper.EXTENSION) {
        aExtensionNode = aNode;
        break;
      }
    } // for
    Attribute aAtt = new Attribute(p_elem.getName(), "String", "1", true, "type=pcdata;notag", p_elem.getSourceName());
    p_elem.addAttribute(aAtt);
    if (aExtensionNode != null) {
      for (Node aNode = aExtensionNode.getFirstChild(); aNode != null; 
      aNode = aNode.getNextSibling()) {
    if (aNode.getNodeType() != Node.ELEMENT_NODE)
      continue;
    if (getComplexElementType(aNode) == ParserHelper.ATTRIBUTE)
      processAttribute(aNode, p_elem);
    else if (getComplexElementType(aNode) == ParserHelper.ATTRIBUTEGROUP)
        processAttributeGroup(aNode, p_elem);
    
      }
    }
    else 
      throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2043,6));
    
 
  }  
  
  /**
   * Handles complexContent by delegating to its first extension or restriction child and returning
   * that child's content vector; with neither child, it throws.
   */
  private ContentVector processComplexContent(Node p_node, Element p_elem) throws SchemaParserException {
    XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processComplexContent ").append(p_elem.getName()).toString());
    
    ParserHelper aParserHelper = (ParserHelper) mSchema.getParser("parserhelper");
    Node aRestrictNode = null;
    Node aExtensionNode = null;
    ContentVector aCV = null;
    
    for (Node aNode = p_node.getFirstChild(); aNode != null; 
        aNode = aNode.getNextSibling()) {
      if (aNode.getNodeType() != Node.ELEMENT_NODE) {
           continue;
      }
      
      if (getComplexElementType(aNode) == ParserHelper.EXTENSION) {
        	aExtensionNode = aNode;
    	  break;
      }
      else if (getComplexElementType(aNode) == ParserHelper.RESTRICTION) {
    	  aRestrictNode = aNode;
    	  break;
      }
    } // for
    
    if (aExtensionNode != null) {
        aCV = processExtension (aExtensionNode, p_elem);
    }
    else if (aRestrictNode != null) {
    	aCV = processRestriction (aRestrictNode, p_elem);
    } else 
    	throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2043,6));    
    
  
    // If derivation added no attributes and mixed is set on the complexContent or its parent
    // complexType (compared case-insensitively here), the element still gets a text attribute.
    if (p_elem.numAttribs() == 0 && (XSDElementIsMixedType(p_node) || XSDElementIsMixedType(p_node.getParentNode())))
      p_elem.addAttribute(new Attribute (p_elem.getName(), "String", "1", true, "type=pcdata;notag", p_elem.getSourceName()));
    XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser:processComplexContent ").append(p_elem.getName()).toString());
    return aCV;
  }
  
  /**
   * Handles complexContent restriction. Declared attributes are added and their names recorded,
   * and the last model group child becomes the result. processBase then copies base attributes
   * that were not redeclared; base content is not copied, since the restriction restates it.
   */
  private ContentVector processRestriction (Node p_restrictionNode, Element p_elem) throws SchemaParserException {
	 
	 XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processRestriction ").append(p_elem.getName()).toString());  
	 ContentVector aCV = null;
	 ParserHelper aParserHelper = (ParserHelper) mSchema.getParser("parserhelper");
	 
	 // Names of attributes declared by the restriction itself; processBase skips these along the
	 // base chain so the restriction's declarations win.
	 HashMap extns = new HashMap();
	  	    
	    for (Node aNode = p_restrictionNode.getFirstChild(); aNode != null; 
	        aNode = aNode.getNextSibling()) {
	      if (aNode.getNodeType() != Node.ELEMENT_NODE) {
	        continue;
	      }
	      switch (getComplexElementType(aNode)) {
	      case ParserHelper.ANYATTRIBUTE:
	        processAttribute(aNode, p_elem);
	        break;
	      case ParserHelper.ATTRIBUTE:
	        processAttribute(aNode, p_elem);
	        	String aAttributeValue= ParserHelper.getAttributeValue(aNode, "name");
	        	if (aAttributeValue != null) {
	        	   extns.put(aAttributeValue, aAttributeValue);
	        	}
	        	break;
	      case ParserHelper.ATTRIBUTEGROUP:
	          processAttributeGroup(aNode, p_elem);
	          break;
	      default: 
	    	  // Each model group child replaces aCV, so with several only the last is returned.
	    	  aCV = processComplexElement(aNode, p_elem);
	    	  break;
	      }
	      
	    } // for
	    processBase(p_restrictionNode, p_elem, extns);
  	XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser:processRestriction ").append(p_elem.getName()).toString());
  	return aCV;
}
  
  /**
   * Copies attributes from the base named by the node's "base" attribute, then recurses on the
   * base's own extension or restriction to climb the whole chain. h records names already present,
   * so the nearest declaration wins: if the restriction declares id and the base declares id and
   * lang, only lang comes from the base. Only plain attribute children are copied, and lookups use
   * mSchema without switching schemas.
   */
  private void processBase (Node aExtensionNode, Element p_elem, HashMap h) throws SchemaParserException {
	  XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processBase ").append(p_elem.getName()).toString());
	  ParserHelper aParserHelper = (ParserHelper) mSchema.getParser("parserhelper");
	  String aAttribute = ParserHelper.getAttributeValue(aExtensionNode, "base");
	    
	 String aElementName;
	 // Uses the same key scheme as elsewhere. A prefixed base becomes the local name plus "_" plus
	 // the namespace hash, when one exists. An unprefixed base gets the target-namespace hash only
	 // when the schema has a target namespace.
	 int colon = aAttribute.indexOf(':');
	 String aPrefix = "";
	 if (colon != -1) {
	     aElementName = aAttribute.substring(colon + 1);
		 String nsPrefix = aAttribute.substring(0, colon);
		 aPrefix = mSchema.getNameSpace(nsPrefix);
		 String aHashCode= ParserHelper.getHashCode(mSchema.getNameSpace(nsPrefix), mSchema);  
		 if (aHashCode != null)
			 aElementName = new StringBuffer().append(aElementName).append("_").append(aHashCode).toString();
	    	    
	 }
	 else { 
		 if (mSchema.getTargetNamespace() != null) {
			 aElementName = new StringBuffer().append(aAttribute).append("_").append(ParserHelper.getNSHash(mSchema)).toString();
		 } else    
		    aElementName = aAttribute;
	 }	
	 // check for the base element, if not found then error
	 Node aBaseNode = null;
	 HashMap aHashMap = mSchema.getComplexNodes();
	 aBaseNode = (Node) aHashMap.get(aElementName);
	 // A base missing from the current schema's complex nodes is traced and then thrown as an
	 // error.
	 if (aBaseNode == null) {
		 XMLAgent.odkUtil.trace(0, 2037, 6, aElementName);
	     throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037,6, aElementName));
	 }
	 else {
		 Node found = null;
		 for (Node aNode = aBaseNode.getFirstChild(); aNode != null; 
	      aNode = aNode.getNextSibling()) {
	    if (aNode.getNodeType() != Node.ELEMENT_NODE) 
	      	continue;
	    switch (getComplexElementType(aNode)) {
	        case ParserHelper.COMPLEXCONTENT:
	            {
	            	
	            	// Within the base's complexContent, the attributes of each extension or
	            	// restriction child are copied; found keeps the last such child for the
	            	// recursive step.
	            	for (Node aNodec = aNode.getFirstChild(); aNodec != null; 
		                   	aNodec = aNodec.getNextSibling()) {
		                 if (aNodec.getNodeType() != Node.ELEMENT_NODE) 
		                   	continue;
		                 switch (getComplexElementType(aNodec)) {
		                	case ParserHelper.EXTENSION:
		                	case ParserHelper.RESTRICTION:
		                		found = aNodec;
		                		
		                		// process attributes that belong here!!!!
		                		for (Node aNodef = found.getFirstChild(); aNodef != null; 
			                   		aNodef = aNodef.getNextSibling()) {
			                 		if (aNodef.getNodeType() != Node.ELEMENT_NODE) 
			                   			continue;
			                 			switch (getComplexElementType(aNodef)) {
			                 				case ParserHelper.ATTRIBUTE:
			                 					String aAttrValue= ParserHelper.getAttributeValue(aNodef, "name");
			                 					if (aAttrValue != null) {
			                 						if (!h.containsKey(aAttrValue)){
			                 							processAttribute(aNodef, p_elem);
			                 							h.put(aAttrValue, aAttrValue);
			                 						}
			                 					}
			                 					break;
			                 				}
			                 			}
		                		break;
		                	} 
		                 } // for
		            	   break;
	            }
	        // Attributes declared directly on the base complexType, copied under the same
	        // skip-if-present rule.
	        case ParserHelper.ATTRIBUTE:
	        	String aAttributeValue= ParserHelper.getAttributeValue(aNode, "name");
	        	if (aAttributeValue != null) {
	        		if (!h.containsKey(aAttributeValue)) {
	        			processAttribute(aNode, p_elem);
	        			h.put(aAttributeValue, aAttributeValue);
	        		}
	        	}
	        	break;
	        default :
	            break;
	      }
	    
  	  }
		 // Recursing on the base's own derivation node continues up the chain with the same h.
		 if (found != null)
		   processBase(found, p_elem, h);
	 }
	 XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser:processBase ").append(p_elem.getName()).toString());
}
   
 
/**
 * Handles complexContent extension. First the base's content and attributes go onto p_elem: by
 * running parseandFillElement on the base node, by copying an already built base Element, or, for
 * anyType, as one optional text attribute. Then the extension's own children are processed and the
 * last model group is returned. The caller flattens that group after the base's, so base
 * attributes precede the extension's.
 */
private ContentVector processExtension (Node aExtensionNode, Element p_elem) throws SchemaParserException {
   XMLAgent.odkUtil.trace(5, 9000, 4, new StringBuffer().append("XSDComplexTypeParser:processExtension ").append(ParserHelper.getAttributeValue(aExtensionNode, "base")).toString());  
   ParserHelper aParserHelper = (ParserHelper) mSchema.getParser("parserhelper");
   String aAttribute = ParserHelper.getAttributeValue((org.w3c.dom.Element) aExtensionNode, "base");
   int aBase = 0;
   // The comparison uses the base's local name, ignoring case.
   if (aAttribute.substring(aAttribute.indexOf(':') + 1).equalsIgnoreCase("anyType"))
        	aBase = 1; // anyType
   String aElementName;
   int colon = aAttribute.indexOf(':');

   String aPrefix = "";
   // Finds the schema that declares the base. Its prefix map resolves the namespace for the hash,
   // while the complex-node lookup below still uses mSchema.
   Schema newSchema = ParserHelper.getSchemaForComplexType(mSchema.m_schemaRepos, mSchema, aAttribute);
   // A base found in no registered schema is read with the current one.
   if (newSchema == null)
       newSchema = mSchema;
   if (colon != -1) {
       aElementName = aAttribute.substring(colon + 1);
       String nsPrefix = aAttribute.substring(0, colon);
       aPrefix = mSchema.getNameSpace(nsPrefix);
       String aHashCode= ParserHelper.getHashCode(newSchema.getNameSpace(nsPrefix), mSchema);  
       if (aHashCode != null) {
         aElementName = new StringBuffer().append(aElementName).append("_").append(aHashCode).toString(); 
       }	  	    
   }
   else { 
    if (mSchema.getTargetNamespace() != null) {
      aElementName = new StringBuffer().append(aAttribute).append("_").append(ParserHelper.getNSHash(mSchema)).toString();
    } else    
      aElementName = aAttribute;
   }	
   
   // For a real base, a missing complex node is an error. Otherwise an Element already registered
   // under that name is reused through copyBaseTypeValues instead of being reparsed.
   if (aBase == 0) { 
       // check for the base element, if not found then error
       Node aBaseNode = null;
       HashMap aHashMap = mSchema.getComplexNodes();
       aBaseNode = (Node) aHashMap.get(aElementName);
       if (aBaseNode == null) {
          XMLAgent.odkUtil.trace(0, 2037, 6, aElementName);
          throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037,6, aElementName));
       }
       else {
         // The parser registered as "xsdcomplex" may be this same instance, and
         // parseandFillElement sets mSchema to newSchema. So the current schema is pushed before
         // the call and popped after it, keeping later lookups here on the derived type's schema.
         XSDComplexTypeParser aComplexTypeParser = (XSDComplexTypeParser) mSchema.getParser("xsdcomplex"); 
         XMLAgent.odkUtil.trace(5,4, new StringBuffer().append("Processing Base Complex Node ").append(aElementName).toString()); 
     	 HashMap aHashList = mSchema.getRepos();
     	 Element bElement = (Element) aHashList.get(aElementName);
     	 if (bElement == null) {
	         schemaStack.push(mSchema);
		     // Base content is filled straight into p_elem, with no wrapper processing. The base's
		     // vector, stored under p_elem's name, is later replaced by the caller.
		     aComplexTypeParser.parseandFillElement(aBaseNode, newSchema, p_elem, false);
		     mSchema = (Schema)schemaStack.pop(); 
	     	 XMLAgent.odkUtil.trace(5,4, new StringBuffer().append("Done Processing Base Complex Node ").append(aElementName).toString()); 
     	 } else {
     		 p_elem.copyBaseTypeValues(bElement);
     	 }
       }
   }
   else {
	// anyType base: add a plain text attribute to the element
	   Attribute aAtt = new Attribute(p_elem.getName(), "String", "1", false, "type=pcdata;notag", p_elem.getSourceName());
	   p_elem.addAttribute(aAtt);
   }
   ContentVector aCV = null;
   // Unknown tags throw, as in processComplexElement; each model group child replaces aCV, so the
   // last one is returned.
   for (Node aNode = aExtensionNode.getFirstChild(); aNode != null; 
        aNode = aNode.getNextSibling()) {
      if (aNode.getNodeType() != Node.ELEMENT_NODE) 
        continue;
      switch (getComplexElementType(aNode)) {
        case -1 : // unknown node
            throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038,6));
        case ParserHelper.SEQUENCE:
        	aCV = processSequence(aNode);
        	break;
        case ParserHelper.ALL:
        	aCV = processAll(aNode);
        	break;
        case ParserHelper.CHOICE:
          aCV = processChoice(aNode);
          break;
        case ParserHelper.ANYATTRIBUTE:
      	  processAttribute(aNode, p_elem); // any shld not have any element with it!
          break;
        case ParserHelper.SIMPLECONTENT:
        	processSimpleContent(aNode, p_elem);
        	break;
        case ParserHelper.ATTRIBUTE:
      	   processAttribute(aNode, p_elem);
      	   break;
        case ParserHelper.COMPLEXCONTENT:
        	aCV = processComplexContent(aNode, p_elem);
    		break;
        case ParserHelper.GROUP:
        	aCV = processGroup(aNode);
        	break;
        case ParserHelper.ATTRIBUTEGROUP:
       	    processAttributeGroup(aNode, p_elem); 
    	    break;
        default:
            break;
      }
   }
   XMLAgent.odkUtil.trace(5, 9001, 4, new StringBuffer().append("XSDComplexTypeParser:processExtension ").append(ParserHelper.getAttributeValue(aExtensionNode, "base")).toString());  
   return aCV;
}
  
//Build a CW Content model to return
  private ContentVector processSequence(Node p_node) throws SchemaParserException {
	  return XSDSequence.processSequence(p_node, mSchema, false);
  }

  private ContentVector processChoice(Node p_node) throws SchemaParserException {
    //Build a CW Content model to return
	    return XSDChoice.processChoice(p_node, mSchema);
	  }

  private ContentVector processAll(Node p_node) throws SchemaParserException {
	    //Build a CW Content model to return
		    return XSDAll.processAll(p_node, mSchema);
		  }

  private ContentVector processGroup(Node p_node) throws SchemaParserException {
	    //Build a CW Content model to return
		    return XSDGroupParser.processGroup(p_node, mSchema);
		  }


  /**
   * Attribute and attribute-group parsing also read and register through the current mSchema.
   */
  private void processAttribute(Node p_node, Element p_elem) throws SchemaParserException {
			XSDAttributeParser.processAttribute(p_node, p_elem, mSchema); 
	  }
  
  private void processAttributeGroup(Node p_node, Element p_elem) throws SchemaParserException {
			XSDAttributeGroupParser.processAttributeGroup(p_node, p_elem, mSchema);  
	  }
    
  /**
   * Accepts only the exact lowercase string "true"; values such as "TRUE" or "1" count as not
   * mixed.
   */
  private boolean isMixedType (org.w3c.dom.Element p_node) {
	 if (p_node.hasAttribute("mixed")) {
		 String aVal = p_node.getAttribute("mixed");
		 if (aVal.equals("true"))
			 return true;
		 else
			 return false;
	 }
	 return false;
	  
  }  

  /**
   * Case-insensitive variant used for complexContent and its parent. Nodes without an attribute
   * map, such as a document node, return false.
   */
  private boolean XSDElementIsMixedType(Node p_node) {
    NamedNodeMap anAttrMap = p_node.getAttributes();
    if (anAttrMap == null)
      return false;
    Node aPar = anAttrMap.getNamedItem("mixed");
  	if (aPar == null) return false;
  	if ("true".equalsIgnoreCase(aPar.getNodeValue())) {
      return true;
    }
    return false;
  }
}
