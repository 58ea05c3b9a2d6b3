/*
 * Holds one attribute or content-model entry of a DTD element: name, type, cardinality,
 * application text, source name, required/key/foreign-key flags, namespace and form default. Every
 * constructor chains to the eight-argument one, which alone assigns the core fields. Shorter forms
 * set both key flags to false and, where no source name is given, reuse the name. The
 * namespace-aware forms then set namespace, form flag and form default. Element copies attributes
 * between elements through copy and renames duplicates through setName.
 */
package com.valredor.oda.xml.dtdparser;

public class Attribute implements Cloneable{
	private String 		name;
	private String 		type;
	private String 		cardinality;
	private String 		appSpec;
	private String		sourceName;
	private boolean     isRequired;
	private boolean     isKey;
	private boolean     isFKey;
	private short		mFD; 	//form default: qualified or unqualified
	public boolean		form = false;	
	private String		mNS;
	
	public Attribute(String name, String type, String card, boolean req, String appSpec){
		this(name, type, card, req, false, false, appSpec);
	}
	
	public Attribute(String name, String type, String card, boolean req, String appSpec, String sourceName){
		this(name, type, card, req, false, false, appSpec, sourceName);
	}
	
	public Attribute(String name, String type, String card, boolean req, String appSpec, String sourceName, String ns, boolean fm, short form_default){
		this(name, type, card, req, false, false, appSpec, sourceName);
		setNS(ns);
		this.form = fm;
		setFD(form_default);
	}
	
	/**
	 * Unlike the nine-argument form, this one takes no separate source name, so the source name
	 * equals the name.
	 */
	public Attribute(String name, String type, String card, boolean req, boolean isKey, boolean isFKey, String appSpec, String ns, boolean fm, short form_default){
		this(name, type, card, req, isKey, isFKey, appSpec, name);
		setNS(ns);
		this.form = fm;
		setFD(form_default);
	}
	
	public Attribute(String name, String type, String card, boolean req, boolean isKey, boolean isFKey, String appSpec){
		this(name, type, card, req, isKey, isFKey, appSpec, name);
	}
	
	public Attribute(String name, String type, String card, boolean req, boolean isKey, boolean isFKey, String appSpec, String sourceName){
		this.name 			= name;
		this.type 			= type;
		this.cardinality 	= card;
		this.isRequired 	= req;
		this.isKey			= isKey;
		this.isFKey			= isFKey;
		this.appSpec		= appSpec;
		this.sourceName		= sourceName;
	}
	
	public void setNS(String ns){
		mNS = ns;
	}
	
	public String getNS(){
		return mNS;
	}
	
	public void setFD(short s){
		mFD = s;
	}
	
	/**
	 * Only the value 1 (Item.QUALIFIED) maps to "qualified"; 0 and any other short give
	 * "unqualified".
	 */
	public String getFD(){
		if(mFD == 1)
			return "qualified";
		return "unqualified";
	}
	
	/**
	 * Only the name changes, so duplicate checks in Element, which compare against SourceName,
	 * still find a renamed attribute under its original source name.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	public String Name(){
		return name;
	}
	
	public String Type(){
		return type;
	}
	
	public String SourceName(){
		return sourceName;
	}
	
	public String Cardinality(){
		return cardinality;
	}
	
	public String AppSpecific(){
		return appSpec;
	}
	
	public boolean isKey(){
		return isKey;
	}
	
	public boolean isFKey(){
		return isFKey;
	}
	
	public boolean isRequired(){
		return isRequired;
	}

	/**
	 * Object.clone gives a field-by-field copy; the class implements Cloneable, so the null branch
	 * is reached only if clone throws.
	 */
	public final Attribute copy(){
		try{
			return (Attribute)clone();
		}catch(CloneNotSupportedException e){
			return null;
		}
	}
}
