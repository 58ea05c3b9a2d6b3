package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class ElementParser implements TagParser{

    /**
     * Words in the tag are the element name followed by its content model. The new Element
     * overwrites any symTab entry already stored under this name.
     */
    public void parsetag(String tag, HashMap symTab)
        throws DTDParserException {
        
    	XMLAgent.odkUtil.trace(5, 9000, 4, "ElementParser:parserTag");
    
        StringTokenizer stk = new StringTokenizer(tag, " \t", false);
        String elName = stk.nextToken().trim();
        XMLAgent.odkUtil.trace(5, 3003, 4, elName);
        
        // Only the first element parsed while m_Root is blank becomes the root. m_Toplevel falls
        // back to that root.
        if( XMLAgent.m_Root.trim().length() <= 0 )
        	XMLAgent.m_Root = elName;
        
        if( XMLAgent.m_Toplevel.trim().length() <= 0 )
         	XMLAgent.m_Toplevel = XMLAgent.m_Root;
      
        
        Element el = new Element(elName);
        el.setAppSpec(elName);
        symTab.put(elName, el);

        // An empty delimiter set returns the rest of the tag, leading blank included, as one
        // token. A tag holding only a name throws NoSuchElementException here.
        String content = stk.nextToken( "" );
        // Delimiters are returned as tokens so parseContent sees parentheses, separators and the
        // ?, + and * markers.
        StringTokenizer tokens = new StringTokenizer(content, " |(),\n\t\r?+*", true);
        
        try{
	        // The outer "(" starts a nested call, so c usually holds one Item wrapping the whole
	        // group. For "EMPTY" the pending word is never added, which leaves c empty.
	        ContentVector	c = parseContent(tokens);
	        
	        // parse the tokens wrapped in content vector returned by parseContent
	        // to build the attributes of this element. We have to ensure the num tokens 
	        // in the content vector is > 0 before referencing offset 0 since it may be a case of no contents
	        if( c.size() > 0 &&
	        	((Item)c.elementAt(0)).data instanceof Vector )
	        		contentHelper(c, symTab, el);
        }
        catch(DTDParserException e2){
    		// A DTDParserException from parseContent is replaced by one naming the element.
    		XMLAgent.odkUtil.trace(0,  3012, 6, elName);
    		throw new DTDParserException (XMLAgent.odkUtil.getMsg(3012, 6, elName));
	    }
        
	    XMLAgent.odkUtil.trace(5, 9001, 4, "ELementParser:parserTag");
    }

    /**
     * Turns each item of a content-model group into an attribute of el. Groups become wrapper
     * elements unless their cardinality is "1".
     */
    private void contentHelper (Vector v, HashMap symTab, Element el){
    	XMLAgent.odkUtil.trace(5, 9000, 4, "ELementParser:contentHelper");
    	Element wrapper;
        int order = 0;

        // loop through the items in the vector. if the item is 
        // a String then it is the content model of the parent element
        // hence its ok to just append it to the attributes. On
        // the other hand, if the item is a vector, it is a grouping
        // construct, so create an entity and add the entity name to
        // to the attributes of the parent entity.
        for( int i = 0; i < v.size(); i++ ) {
        	Item current = (Item)v.elementAt(i);
        	
            //if there are any of the #tcdata xml tags, use an attribute type of String
            // or else create an attribute corresponding to the name of the element in the
            // content model
            if( current.data instanceof String ) {
	            // ANY, #CDATA and #PCDATA give an attribute named after the element itself with a
	            // "notag" appSpec. The mixed-content check below depends on this.
	            if( ((String)current.data).equals( "ANY" ) )
	            	el.addAttribute( new Attribute( el.getName(), "String",
	                                current.card,
	                                current.required,
	                                "type=pcdata;notag", el.getSourceName()));
	            else if( ((String)current.data).equals( "#CDATA" ) )
	            	el.addAttribute( new Attribute( el.getName(), "String",
	                                current.card,
	                                current.required,
	                                "type=cdata;notag", el.getSourceName()));
	            else if( ((String)current.data).equals( "#PCDATA" ) ) 
	            	el.addAttribute( new Attribute( el.getName(), "String",
	                                current.card,
	                                current.required,
	                                "type=pcdata;notag", el.getSourceName()));
	            else{
	            	XMLAgent.odkUtil.trace(5, 3004, 4, (String)current.data);
	            	// Child elements give an attribute whose name, type and appSpec are all the
	            	// child's name.
	            	el.addAttribute( new Attribute( (String)current.data, (String)current.data,
	                                current.card,
	                                current.required,
	                                (String)current.data, (String)current.data ));
	            }
            }

	        if (current.data instanceof java.util.Vector) { 
	            // if the item is a vector and the cardinality is 1,
	            // call the contentHelper method recursively so that
	            // the children of the grouping construct become attributes
	            // of the current element.
	            if( current.card.equals("1")) {
					// A group marked only with "?" keeps card "1" and is flattened too. Its
					// required=false is not passed on to its children.
					contentHelper((java.util.Vector)(current.data), symTab, el);
	
	            }
	            // otherwise create a wrapper element for the grouping construct,
	            // named ElementName_WrapperN with the first unused N, and add
	            // it as an attribute of the current element.
	            else {	    			
	    			order ++;
					String elname = el.getName();
					String wrapperName = elname + "_Wrapper"+ order;
					XMLAgent.odkUtil.trace(5, 3005, 4, wrapperName);
					// Skips names already in symTab. For example, if A_Wrapper1 exists this tries
					// A_Wrapper2. order keeps growing for later groups in the same call.
					while(symTab.get(wrapperName) != null)	{
	    				order++;
						wrapperName = elname + "_Wrapper"+ order;
					}
		
				    wrapper = new Element(wrapperName, el.getSourceName());
				    wrapper.setAppSpec(wrapperName);
				    symTab.put(wrapperName, wrapper);
				    // Must run before the loop below, which reads the wrapper's attributes. For
				    // <!ELEMENT p (#PCDATA|b)*>, applText is "(p|b)" and p is flagged MIXED.
				    contentHelper((java.util.Vector)(current.data), symTab, wrapper);
				    // build the application text of the wrapper attribute and
				    // flag the current element as mixed content if needed
				    String applText = "(";
				    int size = wrapper.numAttribs();
				    for(int iter = 0; iter < size; iter ++){
						if( iter > 0 )
				    		applText += ((ContentVector) current.data).getContentModel();
				   	  	applText += wrapper.attribute(iter).SourceName();
				   		if( wrapper.attribute(iter).SourceName().equals(elname) &&
				   			wrapper.attribute(iter).AppSpecific().indexOf("notag") != -1)
				   			// indicate this is a mixed-content
				   			el.setAppSpec( elname+";type=MIXED" );
					}
					applText += ")";
				    el.addAttribute( new Attribute ( wrapperName,
				    			wrapperName,
				    			current.card,
				    			current.required,
				    			applText, el.getSourceName() ));
	    		}
		    }
        }
    	XMLAgent.odkUtil.trace(5, 9001, 4, "ELementParser:contentHelper");
    }
    
    // helper method that parses the token of the content model of the element declaration
    private ContentVector parseContent(StringTokenizer sTok) throws DTDParserException{
    	ContentVector contentTemp = new ContentVector();
    	String tempStr = "";
    	// loop through the tokens to build up logical names or entities
    	// or knowledge about cardinality and required fields in each
    	// token. this of course is done only for a given level, the recursion
    	// builds the content for lower levels
    	while(sTok.hasMoreTokens()){
    		String token = sTok.nextToken();
    		if( token.equals("(")){
    			ContentVector rec = parseContent(sTok);
    			contentTemp.add(new Item(rec));
    			// A group adopts a nested group's separator only while it has none of its own.
    			if( contentTemp.getContentModel() == null )
    				contentTemp.setContentModel( rec.getContentModel() );
    		}
    		else if( token.equals(")")){
    			if(!(tempStr.equals(""))){
    				if( contentTemp.getContentModel() != null ){
		            	// In a "|" group every choice is optional, including the last one added
		            	// here.
		            	if(contentTemp.getContentModel().equals("|"))
				    		contentTemp.add(new Item(tempStr, false));
				    	else
				    		contentTemp.add(new Item(tempStr));
    				}
    				else
			    		contentTemp.add(new Item(tempStr));
    			}
    			return contentTemp;
    		}
    		else if( token.equals(",")){
    			if(!(tempStr.equals("")))
		    		contentTemp.add(new Item(tempStr));
    			contentTemp.setContentModel(",");
    			tempStr = "";
    		}
    		else if( token.equals("|")){
    			if(!(tempStr.equals("")))
		    		contentTemp.add(new Item(tempStr, false));
    			contentTemp.setContentModel("|");
    			tempStr = "";
    		}
    		else if (token.equals("\n") || token.equals("\t") || token.equals("\r")){}
    		else if (token.equals("+")) {
    			// "+" marks the last item, which may be a just-closed group, as repeated ("n") but
    			// leaves it required.
    			if(!(tempStr.equals("")))
		    		contentTemp.add(new Item(tempStr));
    			tempStr = "";	
    			((Item)contentTemp.elementAt(contentTemp.size()-1)).card = "n";
    		}
    		else if (token.equals("?")) {
    			// "?" clears required on the last item but keeps card "1".
    			if(!(tempStr.equals("")))
		    		contentTemp.add(new Item(tempStr));
    			tempStr = "";	
    			((Item)contentTemp.elementAt(contentTemp.size()-1)).required = false;
    		}
    		else if (token.equals("*")) {
    			if(!(tempStr.equals("")))
		    		contentTemp.add(new Item(tempStr));
    			tempStr = "";	
    			// "*" with nothing before it is rejected with message 3011.
    			if(contentTemp.size() == 0) {
    				
    				XMLAgent.odkUtil.trace(0,  3011, 6);
    				throw new DTDParserException (XMLAgent.odkUtil.getMsg(3011, 6));
    			}
				Item item = ((Item)contentTemp.elementAt(contentTemp.size()-1));
	    		item.card = "n";
	    		item.required = false;
    		}
    		else if(token.equals(" "))
    			;
    		else{
    			tempStr = tempStr + token;
    			// ANY is wrapped as a one-item group, so the caller's group check passes. With
    			// card "1", contentHelper flattens it into a pcdata attribute.
    			if (token.equals("ANY")) {
		    		ContentVector anyList = new ContentVector();
		    		anyList.add(new Item(tempStr));
		    		contentTemp.add(new Item(anyList));
		    		tempStr = "";
    			}
   			}
    	}
    	return contentTemp;
    }
}
