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

import org.w3c.dom.Node;

/**
    Parses complexType definitions into the attributes of an Element and
    the content vectors kept by the schema.
 */
public class XSDComplexTypeParser {
	
    public XSDComplexTypeParser() 
    {
    	
    }
    
	  /**
	 * Process Complex Type
	 */
	public void parseandFillElement(Node complNode, Schema schema, Element elem, boolean isTop) throws SchemaParserException
	{
	    XMLAgent.odkUtil.trace(5, 9000, 4, "XSDComplexTypeParser:parseandFillElement " + elem.getName() + " with " + ParserHelper.getAttributeValue(complNode, "name"));
		
		mSchema = schema;
		ParserHelper parser = (ParserHelper)mSchema.getParser("parserhelper");
		ContentVector tempVector = new ContentVector();
        ContentVector cv = null;

		HashMap repos = mSchema.getRepos();		
		
		// Attributes are added straight to elem. Each model group or complexContent child becomes
		// one item in tempVector, carrying that child's cardinality and required flag. Annotations
		// are skipped.
		for (Node child = complNode.getFirstChild(); child != null;child=child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				switch (getComplexElementType(child))
				{
				case ParserHelper.ATTRIBUTEGROUP:
					processAttributeGroup(child, elem);
					break;
				case ParserHelper.SIMPLECONTENT:
					processSimpleContent(child, elem);
					break;
				case ParserHelper.ATTRIBUTE:
					processAttribute(child, elem);
					break;

                case ParserHelper.ANYATTRIBUTE:
                    processAttribute(child,elem);		// anyAttribute is very similar to a regular attribute
                    break;

                case ParserHelper.ANNOTATION:			// ignore annotations
                break;				

				// Any other child, including one with an unknown name, goes to
				// processComplexElement, which throws for names it cannot classify.
				default:				
					cv = processComplexElement(child, elem);
						// Process the content vector of a sequence, choice, all, group, or complexContent
						// by putting it as an item into the master vector tempVector.
						Item seqItem = new Item(cv);
						seqItem.card = ParserHelper.getCardinality((org.w3c.dom.Element)child);
						seqItem.required = ParserHelper.isRequired((org.w3c.dom.Element)child);
						tempVector.add(seqItem);
						break;
				}
			}
		}

	// Add pcdata if it's a mixed content type.
	boolean mightBeMixed = isMixedType((org.w3c.dom.Element)complNode);
	if (mightBeMixed)
	{
		if (tempVector.size() != 0) {
			// Only the first item is wrapped. cv3 replaces tempVector, so the result is a single
			// choice of #PCDATA and that first group, with card "n".
			Item seqItem = (Item)tempVector.elementAt(0);
			
			if (seqItem.data instanceof Vector) {
				ContentVector cv2 = new ContentVector();
				cv2.setContentModel("choice");
				cv2.add(new Item("#PCDATA")); 
				
				// create a new item around seqItem contents so that we can insert
				// the pcdata left of it
				
				Item newSeqItem = new Item(seqItem.data, seqItem.card, seqItem.required);
				
				cv2.add(newSeqItem);
				Item cv2item = new Item(cv2);
				cv2item.card = "n";
				
				// Now create a strange wrapper
				
				ContentVector cv3 = new ContentVector();
				cv3.add(cv2item);				
				tempVector = cv3;
			}    
		}
        // A mixed type with no model group still needs a content vector, so a repeating choice
        // holding only #PCDATA stands in for it.
        if (tempVector.size() == 0) {
            // Workaround, createing an artificial entry to handle mixed.  Other wise
            // there is no vector to process
            ContentVector cv2 = new ContentVector();
            cv2.setContentModel("choice");
            cv2.add(new Item("#PCDATA")); 
               
            Item item2 = new Item(cv2);
            item2.card = "n";
            tempVector.add(item2);
           
        }
	}
        
        
		if (tempVector != null) 
		{
			contentHelper(tempVector, repos, elem);
			// The finished content vector is stored under the element's name.
			mSchema.m_contentVectorHash.put(elem.getName(), tempVector);
		}

		// do the type substitution here
		if (isTop)
		{
			// The key built here must match the keys of the derived type hash. A prefixed name
			// "p:Car" becomes "Car_" plus the hash of p's namespace. An unprefixed name in a
			// schema with a target namespace gets the schema's namespace hash. Otherwise the bare
			// name is used.
			String elementType = ParserHelper.getAttributeValue(complNode, "name");
			String typeWithNS = "";
            int colIndex = elementType.indexOf(':');
            if (colIndex != -1)
            {
                String realName = elementType.substring(colIndex+1);
        		String ns = elementType.substring(0, colIndex);
        		elementType = elementType.substring(colIndex+1);
        		String nsURI = mSchema.getNameSpace(ns);
        		String hashcode = ParserHelper.getHashCode(mSchema.getNameSpace(ns), mSchema);
        		//this is the type in the type substitution hash for the top-level element
    			typeWithNS = realName + "_" + hashcode;
            }
            else
            {
                if (mSchema.getTargetNamespace() != null)
                {
                    typeWithNS = elementType + "_" + ParserHelper.getNSHash(mSchema);
                }
                else
                    typeWithNS = elementType;
            }
			
		
			//if element is using type substitution	
			if (ParserHelper.callTypeSubstitution(complNode, typeWithNS))
			{
				//do type substitution
				ContentVector tempV = processTypeSubstitution(elem, tempVector, complNode, typeWithNS, elementType);
				// The substitution choice goes onto a separate element named after the original
				// with "_Wrapper" appended, and the original element keeps its normal content.
				String newName = elem.getName() + "_Wrapper";
				Element newEle = new Element(elem.getName() + "_Wrapper", elem.getSourceName());
				repos.put(elem.getName() + "_Wrapper", newEle);
				wrapperHelper(tempV, repos, newEle);
			}
		}
	    XMLAgent.odkUtil.trace(5, 9001, 4, "XSDComplexTypeParser::parseandFillElement " + elem.getName() + " with " + ParserHelper.getAttributeValue(complNode, "name"));

	}

	
	/**
	 * process an element inside of a complexType
	 */
	public ContentVector processComplexElement(Node element, Element elem) throws SchemaParserException
	{
	    XMLAgent.odkUtil.trace(5, 9000, 4, "XSDComplexTypeParser:processComplexElement " + elem.getName() );
	    
		ContentVector cv = null;
		int type = getComplexElementType(element);
		switch (type)
		{
		case -1:
			throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038,6));
		case ParserHelper.SEQUENCE:
			cv = processSequence(element);
			break;
		case ParserHelper.CHOICE:
			cv = processChoice(element);
			break;
		case ParserHelper.ALL:
			cv = processAll(element);
			break;
		case ParserHelper.GROUP:
			cv = processGroup(element);
			break;
		case ParserHelper.ATTRIBUTEGROUP:
			processAttributeGroup(element, elem);
			break;
		case ParserHelper.ATTRIBUTE:
			processAttribute(element, elem);
			break;
        case ParserHelper.ANYATTRIBUTE:
            processAttribute(element, elem);        // anyAttribute is very similar to a regular attribute
            break;
		case ParserHelper.COMPLEXCONTENT:
			cv = processComplexContent(element, elem);
			break;
		case ParserHelper.SIMPLECONTENT:
			processSimpleContent(element, elem);
			break;
		default:
			break;
		}
	    XMLAgent.odkUtil.trace(5, 9001, 4, "XSDComplexTypeParser:processComplexElement " + elem.getName() );
		
		return cv;
	}

    /**
		 * Process a type substitution and return the wrapper
		 */
		private ContentVector processTypeSubstitution(Element elem, ContentVector tempVector, Node complNode, String typeWithNS, String displayType) throws SchemaParserException
		{
			//get who can be used in type order
			Vector subsTypes = processDerivedTypes(elem, typeWithNS, new Vector());
			
			//Create wrapper element
			ContentVector wrapper = new ContentVector();
			wrapper.setContentModel("choice");
			
			//put self in wrapper element
			Item selfItem = new Item(elem.getName(), elem.getSourceName());
			// The element itself is the first alternative. It is tagged with its unqualified type
			// name, so its xsiType names the base type.
			selfItem.xsiType = displayType;
			wrapper.add(selfItem);
			
			//put other types in wrapper element
			for (int i=0; i<subsTypes.size(); i++)
				wrapper.add(subsTypes.get(i));
				
			//put result in result vector
			Item wrapperItem = new Item(wrapper);
			// The whole choice of the element and its derived types may repeat.
			wrapperItem.card = "n";
			ContentVector resultVec = new ContentVector();
			resultVec.add(wrapperItem);
			
			return resultVec;
		}

		/**
		 * Collects every type derived from typeWithNS, depth first. If B and C extend A and D
		 * extends B, the result for A is B, D, C.
		 */
		private Vector processDerivedTypes(Element parentelem, String typeWithNS, Vector types) throws SchemaParserException
		{
			//find all descendents of typeWithNS and put them in types.
			Vector holdVec = (Vector) SchemaParser.getDerivedTypeHash().get(typeWithNS);
			if (holdVec != null)
			{
				for (int i=0; i<holdVec.size(); i++)
				{
					QName derivedType = (QName) holdVec.get(i);
					String type = derivedType.getName();
					String derivedTypeNS = derivedType.getNS();
	                // A derived type may live in another schema. mSchema is switched to that
	                // schema for the lookup, and the caller's schema is kept on schemaStack until
	                // the pop below; when no schema is found, nothing is pushed and mSchema stays.
	                Schema curr = ParserHelper.getSchemaForComplexType(mSchema.getSchemaRepos(), mSchema, derivedType);
	                if (curr != null)
		    		{
		    			schemaStack.push(mSchema);
		    			mSchema = curr;
		    		}
	                
					if (derivedTypeNS != null)
					{
						// "noNamespace" marks a type without a namespace, so its name gets no hash
						// suffix.
						if (derivedTypeNS.compareTo("noNamespace") == 0)
							derivedTypeNS = null;
					}
					if (derivedTypeNS!=null)
					{
						
						type = type + "_" + ParserHelper.getHashCode(derivedTypeNS, mSchema);
					
		   			}
					// The content is read from the first element child of the derived complexType node
					// that is not an annotation, into the derived type's own element.
					Node child = mSchema.getComplexNode(type).getFirstChild();
					while (child.getNodeType() != Node.ELEMENT_NODE || getComplexElementType(child) == ParserHelper.ANNOTATION)
						child = child.getNextSibling();
					Element newelem = new Element(type, parentelem.getSourceName());
					ContentVector localVector = processComplexElement(child, newelem);
	                	
					if (curr != null)
						mSchema = (Schema)schemaStack.pop();
		
	                Item item = processComplexType(newelem, localVector, type, typeWithNS);
					item.xsiType = derivedType.getName();
					types.add(item);
					
					// The recursion passes the hashed name, because that is the key format of the
					// derived type hash.
					processDerivedTypes(parentelem, type, types);
				}
			}
			return types;	
		}
	
	
	/**
		 * Register the element of a derived type, add its own content and return an item referring to it
		 */
	private Item processComplexType(Element newelem, ContentVector localVector, String type, String typeNS) 
	{
		String sourceName = newelem.getSourceName();
		HashMap localRepos = mSchema.getRepos();
		
		localRepos.put(type,newelem);
		// newelem already holds what processExtension took from the base type, so only the local
		// items are added to it.
		if (localVector != null)
			contentHelper(localVector, localRepos, newelem);

		// Looks up the base content vector under typeNS. When found, the vector stored for the type
		// is the base items followed by the local items, using the local content model, so base
		// [a, b] and local [c] give [a, b, c]. When not found, only the local vector is stored.
		ContentVector contVector = (ContentVector)mSchema.m_contentVectorHash.get(typeNS);
		
		ContentVector normalizerVector = new ContentVector();
		
		//if the base type has already been completed
		if (contVector != null)
		{
			for (int i=0; i<contVector.size(); i++)
				normalizerVector.add(contVector.elementAt(i));
		
			if (localVector != null)
				for(int i=0; i<localVector.size(); i++)
					normalizerVector.add(localVector.elementAt(i));

			if (localVector!=null)
			{
				normalizerVector.setContentModel(localVector.getContentModel());
			}
			localVector = normalizerVector;
		}
			
		mSchema.m_contentVectorHash.put(newelem.getName(), localVector);

		return new Item(type, sourceName);
	}

	
	private void addToBase(ContentVector cv, ContentVector targetVec) 
	{
		targetVec.add(new Item(cv));
	}
	
	/** construct the wrapper element that makes up the top-level content vector
	 */
	private void wrapperHelper(Vector tempVector, HashMap repos, Element localElement) 
	{
		// Expects the first item of tempVector to hold the substitution choice. Each alternative
		// becomes one attribute whose spec carries its xsiType.
		ContentVector tempVec=(ContentVector)((Item)tempVector.elementAt(0)).data;
		int listSize = tempVec.size();
		for (int i = 0; i < listSize; i++) 
		{
			Item item = (Item) tempVec.elementAt(i);
			String name = item.getName();
			
			// Prefixes are dropped, so "tns:Car" becomes "Car".
			int index = name.indexOf(':');
			if (index != -1)
				name = name.substring(index+1, name.length());			
			
			String srcName = item.getSourceName();
			
			index = srcName.indexOf(':');
			if (index != -1)
                srcName = srcName.substring(index+1, srcName.length());			

            Attribute attrib = new Attribute(name, name, item.card, false, "xsiType="+item.xsiType, srcName, item.ns,item.hasForm,item.formDefault);
	        localElement.addAttribute(attrib);
		}
	}

	
	/** construct the content vector and HashMap entries that make up this element
	 */
	private void contentHelper(Vector tempVector, HashMap repos, Element localElement) 
	{
	    XMLAgent.odkUtil.trace(5,9000,4,"XSDComplexTypeParser:contentHelper");
		int curWrap = 0;
		int listSize = tempVector.size();
		for (int i = 0; i < listSize; i++) 
		{
			Item item = (Item) tempVector.elementAt(i);

			// xsd:any
			if (item.data instanceof String) 
			{
				// xsd:any and #PCDATA both map to a text attribute named after the element with
				// "type=pcdata;notag". #CDATA differs only in using "type=cdata".
				if (((String)item.data).equals("ANY")) 
				{
                    Attribute attrib = new Attribute(localElement.getName(), 
												"String", item.card, item.required, "type=pcdata;notag",localElement.getSourceName());
					localElement.addAttribute(attrib);
				} 
				// CDATA data type
				else if (((String)item.data).equals("#CDATA"))
				{
					Attribute attrib = new Attribute(localElement.getName(), 
                        "String", item.card, item.required, "type=cdata;notag", localElement.getSourceName());
					localElement.addAttribute(attrib);
				}
				// PCDATA data type
				else if (((String)item.data).equals("#PCDATA"))
				{
					Attribute attrib = new Attribute(localElement.getName(), 
                        "String", item.card, item.required, "type=pcdata;notag", localElement.getSourceName());
					localElement.addAttribute(attrib);
				}

					// normal element
				else 
				{
                    String name = item.getName();

                    int index = name.indexOf(':');
                    if (index != -1)
                        name = name.substring(index+1, name.length());			
			
                    String srcName = item.getSourceName();
		
                    index = srcName.indexOf(':');
                    if (index != -1)
                        srcName = srcName.substring(index+1, srcName.length());			

                    // The spec keeps the prefixed source name. Under type substitution it is
                    // wrapped as "(name);typeSub=true".
                    String spec = item.getSourceName();

					if (item.typeSub)
                    {
						spec = "(" + item.getSourceName() + ");typeSub=true";
                    }


                    Attribute attrib = new Attribute(name,name, item.card, item.required, spec, srcName,item.ns,item.hasForm,item.formDefault);		
					localElement.addAttribute(attrib);
                    XMLAgent.odkUtil.trace(3,2041,4, item.getName(),localElement.getName());

				}
			}

			if (item.data instanceof Vector) 
			{
				// content that is not exactly once, or an "all" group, goes into
				// a wrapper element
				if( (item.card.equals("1")) == false || ((ContentVector)item.data).getContentModel().equalsIgnoreCase("all")) 
				{
					curWrap++;

					String name = localElement.getName();
					// curWrap skips the wrappers localElement already holds from an earlier call (a flattened
					// group or a base type), so sibling groups become Name_Wrapper1 and Name_Wrapper2, and a
					// group nested inside Name_Wrapper1 becomes Name_Wrapper1_Wrapper1.
					for (int w = 0; w < localElement.numAttribs(); w++)
						if (localElement.attribute(w).Name().equals(name+"_Wrapper"+curWrap))
							curWrap++;
					String wrapName = name+"_Wrapper"+curWrap;

					// make a wrapper element and add it to the repos
					// then when you make wrapper attrib point to a wrapper element

                    XMLAgent.odkUtil.trace(3,2040,4,localElement.getSourceName());
					Element newEle=new Element(wrapName,localElement.getSourceName());					
					repos.put(wrapName, newEle);

					contentHelper((Vector)item.data, repos, newEle);
					String source = "(";
					// put all of the entries in the wrapper into the
					// wrapper attrib
					int numAttribs =  newEle.numAttribs();	
					// Separators go only between entries, so a sequence wrapper holding a, b and c
					// yields the source "(a,b,c)" and a choice yields "(a|b|c)".
					for (int num = 0; num < numAttribs; num++) 
					{
						if (num>0)
						{
							String conmod = getContentModel(((ContentVector)item.data).getContentModel());
							source += conmod;
						}
						source += newEle.attribute(num).SourceName();
						// The #PCDATA entry of a mixed type is created with the wrapper's source
						// name, which is the element's own source name, so a match here marks the
						// element as MIXED.
						if (newEle.attribute(num).SourceName().equals(localElement.getSourceName()))
							localElement.setAppSpec(name+";type=MIXED");
					}
					
					source += ")";
					if (((ContentVector)item.data).getContentModel().equalsIgnoreCase("all")) {
						// The wrapper attribute of an "all" group always gets cardinality "n",
						// whatever the group's own card.
						Attribute attrib = new Attribute(wrapName, wrapName,"n", item.required, source, localElement.getSourceName());
						localElement.addAttribute(attrib);
					}
					else {
						Attribute attrib = new Attribute(wrapName, wrapName, item.card, item.required, source, localElement.getSourceName());
						localElement.addAttribute(attrib);
					}
					
                    XMLAgent.odkUtil.trace(3,2041,4,wrapName,localElement.getName());
				}
				else 
				{
					XMLAgent.odkUtil.trace(3,2039,4);
					
					// add the non wrapped content directly to the vector
					ContentVector cv = (ContentVector)item.data;
					contentHelper(cv, repos, localElement);
				}
			}
		}
	  
	    XMLAgent.odkUtil.trace(5,9001,4,"XSDComplexTypeParser:contentHelper");
	}

	/** return the correct content model
	 */
	private String getContentModel(String contentModel) 
	{
		// Gives the separator used in a wrapper's source string. "all" is written like a choice,
		// and any unknown model falls back to ",".
		if (contentModel.equals("sequence")) 
			return ",";
		else if (contentModel.equals("choice"))
			return "|";
		else if (contentModel.equals("all"))
		{
			return "|";
		}
		else if (contentModel.equals("nestedsequence"))
			return ",";
		else
			return ",";
	}


	
	/** return the appropriate int to represent the type of element
	 */
		private int getComplexElementType(Node element)
		{
			// Types are found by case-sensitive substring match on the qualified node name, so the
			// order of these tests matters. "attributeGroup" and "anyAttribute" only escape the
			// "group" and "attribute" tests because of their capital letters. An unknown name
			// gives -1.
			String name = element.getNodeName();
			if (name.indexOf("sequence") != -1)
				return ParserHelper.SEQUENCE;
			else if (name.indexOf("choice") != -1)
				return ParserHelper.CHOICE;
			else if (name.indexOf("all") != -1)
				return ParserHelper.ALL;
			else if (name.indexOf("group") != -1)
				return ParserHelper.GROUP;
			else if (name.indexOf("attributeGroup") != -1)
			{
				return ParserHelper.ATTRIBUTEGROUP;
			}
			else if (name.indexOf("attribute") != -1)
				return ParserHelper.ATTRIBUTE;
			else if (name.indexOf("simpleContent") != -1)
				return ParserHelper.SIMPLECONTENT;
			else if (name.indexOf("complexContent") != -1)
				return ParserHelper.COMPLEXCONTENT;
			else if (name.indexOf("annotation") != -1)
				return ParserHelper.ANNOTATION;
			else if (name.indexOf("anyAttribute") != -1)
                return ParserHelper.ANYATTRIBUTE;
            else if (name.indexOf("extension") != -1)
				return ParserHelper.EXTENSION;
			else if (name.indexOf("restriction") != -1)
				return ParserHelper.RESTRICTION;
			else
				return -1;
		}
	
		private Node getNode(Node nd, int type)
		{
			Node retNode = nd;
			switch (type)
			{
				default:
					return retNode;
            }
		}

		/**
	 * parse simpleContent element
	 */
	private void processSimpleContent(Node scNode, Element elem) throws SchemaParserException 
	{
		Node extension = null;
		for (Node child = scNode.getFirstChild(); child != null;child=child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				 if( getComplexElementType(child) == ParserHelper.EXTENSION ) {
					 extension = child;
					 
					 break;
				 }
			}
		}
		// consider the text to be PCDATA as all attributes end up in tags
		Attribute attrib = new Attribute(elem.getName(), "String", "1", true, "type=pcdata;notag", elem.getSourceName());
		elem.addAttribute(attrib);
		if (extension == null) 
			throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2043,6));
		else
			for (Node child = extension.getFirstChild(); child != null;child=child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					if( getComplexElementType(child) == ParserHelper.ATTRIBUTE || getComplexElementType(child) == ParserHelper.ANYATTRIBUTE ) {
						 processAttribute (child,elem);				 
					}
					else if( getComplexElementType(child) == ParserHelper.ATTRIBUTEGROUP )
						 processAttributeGroup(child, elem);
			   }
			}

	}
 
	private ContentVector processComplexContent(Node ccNode, Element elem) throws SchemaParserException {
	    XMLAgent.odkUtil.trace(5,9000,4,"XSDComplexTypeParser:processComplexContent " + elem.getName() );
        
		ParserHelper parser = (ParserHelper)mSchema.getParser("parserhelper");
		Node restriction = null;
		Node extension = null;
        ContentVector cv=null;
		// Only the first extension or restriction child is used, because the loop stops at it.
		for (Node child = ccNode.getFirstChild(); child != null;child=child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				 if( getComplexElementType(child) == ParserHelper.EXTENSION ) {
					 extension = child;
					 
					 break;
				 }
				else if( getComplexElementType(child) == ParserHelper.RESTRICTION ) {
					 restriction = child;
					 break;
				}
			}
		}
		if (restriction == null && extension == null) 
            throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2043,6));
		else {
			if (extension != null) {
				cv = processExtension(extension, elem);
			}
			else if (restriction != null) {
				cv = processRestriction(restriction, elem);
			}
		}

	    XMLAgent.odkUtil.trace(5,9001,4,"XSDComplexTypeParser:processComplexContent " + elem.getName() );
        return cv;
	}
	
	/**
	 * parse restriction element
	 */
	private ContentVector processRestriction(Node rNode, Element elem) throws SchemaParserException
	{
        ContentVector cv = null;
	    XMLAgent.odkUtil.trace(5,9000,4,"XSDComplexTypeParser:processRestriction " + elem.getName() );
        
		ParserHelper parser = (ParserHelper)mSchema.getParser("parserhelper");
		HashMap sourceMap = new HashMap();
		for (Node child = rNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				
				int typeid = getComplexElementType(child);				
				switch (typeid) {
					case ParserHelper.ATTRIBUTE:
						processAttribute(child, elem);
						// Names of attributes declared by the restriction go into sourceMap so
						// that processBase skips base attributes with the same name.
						String name = ParserHelper.getAttributeValue(child, "name");
						if (name != null)
							sourceMap.put(name, name);
						break;

					case ParserHelper.ATTRIBUTEGROUP:
						processAttributeGroup(child, elem);
						break;

					case ParserHelper.ANYATTRIBUTE:
						processAttribute(child,elem);		// anyAttribute is very similar to a regular attribute
						break;

                    default: {
						cv = processComplexElement(child, elem);
						break;
                    }
				}                  
			}
		}
		processBase(rNode, elem, sourceMap);
	    XMLAgent.odkUtil.trace(5,9001,4,"XSDComplexTypeParser:processRestriction " + elem.getName() );
        return cv;
	}
	
		/**
			 * parse base of a restriction element
			 */
		private void processBase(Node base, Element elem, HashMap sourceMap) throws SchemaParserException
		{
			XMLAgent.odkUtil.trace(5,9000,4,"XSDComplexTypeParser:processBase " + elem.getName() );
	        ParserHelper parser = (ParserHelper)mSchema.getParser("parserhelper");
			// The base name is turned into a complex node key the same way as the type name in
			// parseandFillElement.
			String baseName = ParserHelper.getAttributeValue(base, "base");
			String baseWithNS = "";
			int colIndex = baseName.indexOf(':'); 
			if (colIndex != -1)
			{
	    		//check to see if type is part of a different namespace
	    		String namespacePrefix = "";
	   			String realElementName = baseName.substring(colIndex+1);
	    		namespacePrefix = baseName.substring(0,colIndex);
	    		String baseNS = mSchema.getNameSpace(namespacePrefix);
		    	String baseHashcode = "";
	    		baseHashcode = ParserHelper.getHashCode(mSchema.getNameSpace(namespacePrefix), mSchema);
	    		if (baseHashcode != null)
	    		{
	    			baseWithNS = realElementName + "_" + baseHashcode;
	    		}
				else baseWithNS=realElementName;
			}	
			else if (mSchema.getTargetNamespace() != null)
	    	{
	    		//add namespace to base type
	    		baseWithNS = baseName + "_" +
	    					 ParserHelper.getNSHash(mSchema);
	    	}
			else baseWithNS=baseName;
			Node baseNode = (Node) mSchema.getComplexNodes().get(baseWithNS);
			if (baseNode == null) 
			{
                XMLAgent.odkUtil.trace(0,2037,6,baseWithNS);
				throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037,6,baseWithNS));
			}
			Node r1 = null;
			// Copies base attributes not yet in sourceMap, both direct ones and those inside the
			// base's complexContent restriction. That restriction's own base is then followed
			// through r1, so a chain of restrictions is walked until a type without one is
			// reached.
			for (Node child = baseNode.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					
					int typeid = getComplexElementType(child);
					switch(typeid)
					{
						case ParserHelper.COMPLEXCONTENT:
								for(Node  child1 =child.getFirstChild(); child1!=null; child1= child1.getNextSibling())
									if(child1.getNodeType() == Node.ELEMENT_NODE) {
										int typeid1 = getComplexElementType(child1);
         							   switch(typeid1) {
											case ParserHelper.RESTRICTION:
												r1=child1;												
												for (Node child2 = r1.getFirstChild(); child2 != null; child2 = child2.getNextSibling()) 
													if (child2.getNodeType() == Node.ELEMENT_NODE) 
													if (getComplexElementType(child2) == ParserHelper.ATTRIBUTE) {
														String name = ParserHelper.getAttributeValue(child2, "name");
														if (name != null && !sourceMap.containsKey(name)) {
															processAttribute(child2, elem);
															sourceMap.put(name, name);
														}
													}
												break;
											default:
												break;
										}
								}
								break;
						case ParserHelper.ATTRIBUTE:
							String name = ParserHelper.getAttributeValue(child, "name");
							if (name != null && !sourceMap.containsKey(name)) {
								processAttribute(child, elem);
								sourceMap.put(name, name);
							}
							break;
						default:
							break;
					}
				}
			}
			
			if(r1!=null)
				processBase(r1, elem, sourceMap);
	        XMLAgent.odkUtil.trace(5,9001,4,"XSDComplexTypeParser:processBase " + elem.getName() );
		}
	
	/**
	 * parse extension element
	 */
	private ContentVector processExtension(Node eNode, Element elem) throws SchemaParserException {
		    XMLAgent.odkUtil.trace(5,9000,4,"XSDComplexTypeParser:processExtension " + ParserHelper.getAttributeValue(eNode, "base") );
        
		ParserHelper parser = (ParserHelper)mSchema.getParser("parserhelper");
		String baseElementName = ParserHelper.getAttributeValue((org.w3c.dom.Element)eNode, "base");
		boolean top = false;
		// An "anyType" base, by its local name matched case-insensitively, is treated as the root
		// type. It contributes an optional text attribute instead of a base node.
		if (baseElementName.substring(baseElementName.indexOf(':') + 1).equalsIgnoreCase("anyType")) top = true;
		int colIndex = baseElementName.indexOf(':');
		String baseElementNameWithNS = "";
		String namespacePrefix = "";
		Schema curr = ParserHelper.getSchemaForComplexType(mSchema.m_schemaRepos, mSchema, baseElementName); 
		// A base found in no registered schema is read with the current one.
		if (curr == null)
			curr = mSchema;
		
		if (colIndex != -1)
		{
	    		//check to see if type is part of a different namespace
	    		String realElementName = baseElementName.substring(colIndex+1);
	    		namespacePrefix = baseElementName.substring(0,colIndex);
	    		String baseNS = mSchema.getNameSpace(namespacePrefix);
	    		String baseHashcode = ParserHelper.getHashCode(curr.getNameSpace(namespacePrefix), mSchema);
	    		if (baseHashcode != null)
	    		{
	    			baseElementNameWithNS = realElementName + "_" + baseHashcode;
	    		}
				else baseElementNameWithNS=realElementName;
		}
		else if (mSchema.getTargetNamespace() != null)
	    {
	    		//add namespace to type
	    		baseElementNameWithNS = baseElementName + "_" +
	    					 ParserHelper.getNSHash(mSchema);
	    }
		else
				baseElementNameWithNS = baseElementName;
		if (!top) {
			Node baseNode =(Node)mSchema.getComplexNodes().get(baseElementNameWithNS);
			if (baseNode == null) 
			{
                XMLAgent.odkUtil.trace(0,2037,6,baseElementNameWithNS);
				throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037,6,baseElementNameWithNS));
			}
			
			XSDComplexTypeParser complexParser = (XSDComplexTypeParser)mSchema.getParser("xsdcomplex");
			XMLAgent.odkUtil.trace(5,4,"Processing Base Complex Node " + baseElementNameWithNS);
			// The base's attributes and content are parsed into elem itself rather than into a
			// separate element; when the repository already has the base, its values are copied.
			// isTop is false, so no type substitution is done for the base.
			if (mSchema.getRepos().get(baseElementNameWithNS) == null) {
				// Assume the base will not be typemapped
				complexParser.parseandFillElement(baseNode, mSchema, elem, false);
				XMLAgent.odkUtil.trace(5,4,"Done Processing Base Complex Node " + baseElementNameWithNS);
			}
			else
				elem.copyBaseTypeValues((Element) mSchema.getRepos().get(baseElementNameWithNS));
		}
		else 
		{
			Attribute attrib = new Attribute(elem.getName(), "String", "1", false, "type=pcdata;notag", elem.getSourceName());
			elem.addAttribute(attrib);	
		}

        ContentVector cv = null;

        // The returned vector holds only the extension's own model group. If several are present,
        // the last one wins.
        for (Node child = eNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				switch(getComplexElementType(child))
				{
					case -1:
						throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2038,6));
					case ParserHelper.SEQUENCE:		
						cv = processSequence(child);
						break;
					case ParserHelper.CHOICE:		
						cv = processChoice(child);
						break;
					case ParserHelper.ALL:
						cv = processAll(child);
						break;
					case ParserHelper.GROUP:		
						cv = processGroup(child);
						break;
					case ParserHelper.ATTRIBUTEGROUP:
						processAttributeGroup(child, elem);
						break;
					case ParserHelper.ATTRIBUTE:
						processAttribute(child, elem);
						break;
                    case ParserHelper.ANYATTRIBUTE:
                        processAttribute (child,elem);		// anyAttribute is very similar to a regular attribute				 
                        break;
					case ParserHelper.SIMPLECONTENT:
						processSimpleContent(child, elem);
						break;
					case ParserHelper.COMPLEXCONTENT:
						cv = processComplexContent(child, elem);
						break;
					default:
						break;
				}
			}
		}
	    XMLAgent.odkUtil.trace(5,9001,4,"XSDComplexTypeParser:processExtension " + ParserHelper.getAttributeValue(eNode, "base") );
        
		return cv;
	}

	/**
	 * parse sequence element
	 */
	private ContentVector processSequence(Node sNode) throws SchemaParserException {
		return XSDSequence.processSequence(sNode, mSchema, false); 
	}

	/**
	 * parse choice element
	 */
	private ContentVector processChoice(Node cNode)  throws SchemaParserException {
		return XSDChoice.processChoice(cNode, mSchema); 

	}

	/**
	 * parse all element
	 */
	private ContentVector processAll(Node aNode) throws SchemaParserException {
		return XSDAll.processAll(aNode, mSchema); 
	}
 
	/**
	 * parse group element
	 */
	private ContentVector processGroup(Node gNode) throws SchemaParserException {
		return XSDGroupParser.processGroup(gNode, mSchema); 
	}


	/**
	 * process an attribute or anyAttribute definition.
	 * Add the Attribute instances to an Element instance
	 */
	private void processAttribute(Node attrNode, Element elem) throws SchemaParserException {
		XSDAttributeParser.processAttribute(attrNode, elem, mSchema); 
	}

	/**
	 * process an attributeGroup definition.
	 * Add its Attribute instances to an Element instance
	 */
	private void processAttributeGroup(Node agNode, Element elem) throws SchemaParserException {
		XSDAttributeGroupParser.processAttributeGroup(agNode, elem, mSchema); 
	}

	
	/** return whether it is a mixed type
	 * if the attribute mixed does not exist then it's assumed to be false
	 */
	private boolean isMixedType(org.w3c.dom.Element element)
	{
		// Only the exact value "true" counts as mixed. A missing attribute or any other value
		// gives false.
		if (element.hasAttribute("mixed"))
			if (element.getAttribute("mixed").equals("true")) 
				return true;
			else return false;
		else return false;
	}

	
	/**
	 * mSchema is shared state. It is set on each call of parseandFillElement and switched
	 * temporarily by processDerivedTypes, with the outer schemas kept on schemaStack.
	 */
	Schema mSchema = null;
	Stack schemaStack = new Stack();
 
}
