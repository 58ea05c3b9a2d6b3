/*
 * Turns the body of an attribute-list tag into Attribute objects attached to an Element in symTab,
 * keyed by element name. The first token of the first line is the element name, and each line with
 * at least two further tokens yields one attribute named by the first of them. If no element
 * exists yet under that name, a new one is created and stored. Flags come from substring tests on
 * the whole line, and lines containing #FIXED add nothing.
 */
package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.util.HashMap;
import java.util.StringTokenizer;

public class AttributeParser implements TagParser{

    public void parsetag(String tag, HashMap symTab)
        throws DTDParserException {
        XMLAgent.odkUtil.trace(5, 9000, 4, "AttributeParser:parserTag");
        Element element;
        int asize;
        String sname = "";
        // Splitting on line breaks makes each line one attribute definition, so definitions spread
        // over one line per attribute are handled separately.
        StringTokenizer stk = new StringTokenizer(tag, "\n\r");
        boolean firstLine = true;
        String appSpec = "type=attribute";
        boolean req;
        boolean isKey, isFKey;
        while(stk.hasMoreTokens()){
            req 	 = false;
            asize = 1;
            isKey 	 = false;
            isFKey 	 = false;
            String nexttoken = stk.nextToken();
            XMLAgent.odkUtil.trace(5, 3000, 4, nexttoken);
            // The ID and NMTOKEN checks run after this one and reset req, so "id ID #REQUIRED"
            // ends with isKey true and req false.
            if(nexttoken.indexOf("#REQUIRED") != -1) req = true;
            if(nexttoken.indexOf("#FIXED") != -1) asize = 0;	
            // The surrounding spaces keep " IDREF " from matching here, because "IDREF" is not
            // followed by a space after "ID".
            if(nexttoken.indexOf(" ID ") != -1){
                isKey = true;
                req = false;
            }
            if(nexttoken.indexOf(" IDREF ") != -1) isFKey = true;
            if(nexttoken.indexOf(" NMTOKEN ") != -1){
                isKey = true;
                req = false;
            }
            if(nexttoken.indexOf(" cdata ") != -1) appSpec = "type=attribute";
            
            StringTokenizer stk2 = new StringTokenizer(nexttoken, "\t ");
            if(firstLine) {
                sname = stk2.nextToken();
                firstLine = false;
            }
            // A line left with one token or fewer is skipped, because no attribute name and type
            // pair is left to read.
            if(stk2.countTokens() > 1){
                String aname = stk2.nextToken();
                XMLAgent.odkUtil.trace(5, 3001, 4, aname);
                // skip the attribute type
                stk2.nextToken();
                element = (Element)symTab.get(sname);
                XMLAgent.odkUtil.trace(5,  3002, 4, sname);
                if(element == null){
                    element = new Element(sname);
                    symTab.put(sname, element);
                }
                if(asize == 1){
                	if(aname.indexOf("xml:") == -1)
                		element.addxmlAttribute(new Attribute(aname, "String", "1", req, isKey, isFKey, appSpec));
                	else{
                		// Text after "xml:" becomes the name, for example "xml:lang" gives "lang".
                		// It is placed in the XML namespace, unqualified.
                		int nend = aname.indexOf("xml:");
                		String sName = aname.substring(nend+4);
                		element.addxmlAttribute(new Attribute(sName, "String", "1", req, isKey, isFKey, appSpec, "http://www.w3.org/XML/1998/namespace", false, Item.UNQUALIFIED));
                	}
                }
            }
        }
        XMLAgent.odkUtil.trace(5, 9001, 4, "AttributeParser:parserTag");
    }
}
