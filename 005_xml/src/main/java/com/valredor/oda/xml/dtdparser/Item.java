package com.valredor.oda.xml.dtdparser;

import java.util.Vector;

// an item of an element's content model
public class Item {
    /**
     * "n" is used for items repeated by "+" or "*".
     */
    public String card = "1";
    public boolean required = true;
    public boolean hasForm = false; // true if there is a form attribute for an element
    private String name; // name
    private String sourceName; // for showing name in source widget
    public Object data;
    public String ns; // nspace if qualified
    /**
     * Matches Attribute.getFD, where only 1 reads as "qualified".
     */
    public static final short UNQUALIFIED = 0;
    public static final short QUALIFIED = 1;
    public boolean typeSub = false;	// used to determine if an element has 
			// a composite type or not. must be false by default
    public String xsiType = ""; // XSI type
    public short formDefault = UNQUALIFIED; // default is UNQUALIFIED

    public Item( Object obj ) {
        this( obj, "1", true );
    }

    public Item( Object obj, boolean required ) {
        this( obj, "1", required );
    }

    public Item( String itemName, String sName ) {
        name = itemName;
        sourceName = sName;
        card = "1";
        required = true;
        data = name;
    }

    public String getName () {
        return name;
    }
    
    public String getSourceName () {
        return sourceName;
    }

    public Item( Object obj, String c, boolean required ) {
        // set the data 
        data = obj;
        
        // get name out in the case it is a string
        if( obj instanceof String) {
        	name = (String)obj;
        	sourceName = (String)obj;
        }
        // unwrap vectors of size 1 to pick up the name of a single string;
        // the data itself is left unchanged
        boolean done = false;
	    // name is set only when a chain of one-element vectors ends in a String. Groups built by
	    // ElementParser hold Items, so name stays null for them.
	    while( !done ) {
            if( obj instanceof Vector && ((Vector)obj).size() == 1 ) {
            	obj = ((Vector)obj).elementAt(0);
            	if( obj instanceof String) {
            		name = (String)obj;
            		sourceName = (String)obj;
            	}
            }
            else
            	done = true;
            }			

        this.card = c;
        this.required = required;
    }
}
