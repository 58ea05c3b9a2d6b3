package com.valredor.oda.xml.dtdparser;

import java.util.Vector;

/**
 * Keeps two lists: attributes built from the content model, and real XML attributes.
 */
public class Element {
    private Vector 		attributes;

    private Vector		xmlAttributes;

    private String 		mName;

    private String 		mAppSpec;

    private String		mSourceName;
    
    private boolean		beenPrinted = false; // for doing xml generation
    						     // such that duplicate 
    						     // elements are not 
    						     // created in the output
    						     // schema document
    						     
    private String		complextype; //associated complex type of element
    
    private String 		mNS;
    
    private String 		mEFD= "unqualified";
    
    private String 		mAFD= "unqualified";
    
    private String 		mxsiType; //base Type
    	

    public Element (String name) {
        this(name, name);
    }
    public Element(String name, String efd, String afd){
    	this(name, name, efd, afd);
    }

    public Element (String name, String sourceName) {

    	attributes = new Vector();

    	xmlAttributes = new Vector();
    	mName = name;
    	mAppSpec = "";
    	mSourceName = sourceName;
    }
    
    public Element(String name, String sourceName, String efd, String afd){
    	this(name, sourceName);
    	mAFD = afd;
    	mEFD = efd;
    }

    public void  setAppSpec (String  appSpec) {
        mAppSpec  = appSpec;
    }
    
    	// complex type of element, if applicable
    public void setComplextype(String complextype_){
    	complextype = complextype_;
    }
    
    public void setXSItype(String xsitype){
    	mxsiType = xsitype;
    }
    
    public void setNS(String ns){
    	mNS = ns;
    }
    
    public void setAFD(String afd){
    	mAFD = afd;
    }
    
    public void setEFD(String efd){
    	mEFD = efd;
    }
    
    public String getComplextype(){
    	return complextype;
    }
    
    public String getXSItype(){
    	return mxsiType;
    }

    /**
     * Counts XML attributes whose source name equals the new name, and renames the incoming
     * attribute by appending that count. For example, "id" becomes "id1" when one XML attribute
     * has source "id". The passed object is mutated.
     */
    public void addAttribute (Attribute a) {
    	int counter = 0;
    	for(int a_iter=0; a_iter<xmlAttributes.size(); a_iter++){
    		if(((Attribute)xmlAttributes.elementAt(a_iter)).SourceName().equals(a.Name())){
    			counter++;
    		}
    	}
    	if(counter>0){
    		a.setName(a.Name()+counter);
    	}
    	
        attributes.add( a );
    }


    // xml attributes are real xml attributes and do not exist in the parsed entities.
    // If attributes with the same source name already exist, the last one found
    // is renamed by appending the number of matches.
    public void addxmlAttribute (Attribute a) {
    	Attribute at = null;
    	int counter = 0;
    	for(int a_iter=0; a_iter<xmlAttributes.size(); a_iter++){
    		if(((Attribute)xmlAttributes.elementAt(a_iter)).SourceName().equals(a.Name())){
    			counter++;
    			at = (Attribute)xmlAttributes.elementAt(a_iter);
    		}
    	}
    	if(counter>0){
    		at.setName(at.Name()+counter);
    	}
    	
        xmlAttributes.add( a );
    }

    public String getName () {
    	return mName;
    }
    
    public String getSourceName() {
    	return mSourceName;
    }

    public String getNS(){
    	return mNS; 
    }
    
    public String getAFD(){
    	return mAFD; 
    }
    
    public String getEFD(){
    	return mEFD; 
    }
    public int  numAttribs () {
        return attributes.size();
    }
    public int numxmlAttribs () {
    	return xmlAttributes.size();
    }

    public Attribute attribute (int index) {
        return (Attribute)attributes.elementAt( index );
    }
    public Attribute xmlattribute (int index) {
    	return (Attribute)xmlAttributes.elementAt( index );
    }

    public String getAppSpec () {
        return mAppSpec;
    }
    
    /**
     * Returns false only on the first call and true afterwards. Calling it marks the element, so
     * it cannot be used as a pure check.
     */
    public boolean printed() {
    	if(beenPrinted)
    		return true;
    	else {
    		beenPrinted = true;
    	}	
    	return false;
    }
    
    // copy attributes (both vanilla and xml attributes) from the element passed in
    // as input parameter into "this" element
    public void copyBaseTypeValues(Element in) {
    	// Copying from itself would never end, because the loops below grow the same vector they
    	// iterate.
    	if(this == in)
   		return;
    	
    	// Plain attributes are added first, so their renaming sees only this element's own XML
    	// attributes and not the ones about to be copied from in.
    	for(int a_iter=0; a_iter<in.numAttribs(); a_iter++){
    		this.addAttribute(in.attribute(a_iter).copy());
    	}

	
   	for(int a_iter=0; a_iter<in.numxmlAttribs(); a_iter++){
	    this.addxmlAttribute(in.xmlattribute(a_iter).copy());
   	}
    }    
}
