/*
 * Holds the string keys, option names and delimiter used for Siebel ASI handling as public static
 * fields, and has no behaviour of its own. The values are plain literals, so code that parses or
 * builds ASI text must match them exactly, including case: for example FROM is "From" while OFROM
 * is "from".
 */
package com.valredor.oda.siebeloda;

/**
 * 
 * Contains various constants used for the Siebel ASI handling
 * 
 */

public class SiebelASIConstants {
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation yyyy.";
	
	/**
	 * The private constructor stops instances from being created, so the fields are only reached
	 * through the class name.
	 */
	private SiebelASIConstants() {
	}
	
	public static String OMVG = "mvg";
	public static String OPICK = "pick";
	public static String ONM = "nm";
	public static String ONMVL = "nomvl";
	public static String OASSC = "Assc";
	public static String OSET = "set";
	public static String OFROM = "from";
	public static String OTO = "to";
	public static String FROM = "From";
	public static String TO = "To";
	public static String RESTRICT = "Restrict";
	public static String MVL = "MVL";
	public static String FIELDNAME = "FN";
	public static String LINKFIELDNAME = "LFN";
	public static String ASSOCIATION = "Assoc";
	public static String PICKLIST = "PL";
	public static String ASIDELIMITER = ":";
	public static String OBJECTNAME = "ON";
	public static String COMPONENTNAME = "CN";
	public static String INTOBJECTNAME = "IO";
	public static String INTCOMPONENTNAME = "IC";
	public static String SERVICENAME = "BSN";
	public static String VIEWMODE = "VM";
	public static String PICKLISTKEY = "PLK";
	public static String ACTIVE = "Active"; //$NON-NLS-1$
	public static String INACTIVE = "InActive"; //$NON-NLS-1$
	public static String TRUE = "true"; //$NON-NLS-1$
	public static String FALSE = "false"; //$NON-NLS-1$
	public static String ASI = "SiebASI"; //$NON-NLS-1$
	public static String EQUALS = "="; //$NON-NLS-1$
	public static String SEMICOLON = ";"; //$NON-NLS-1$
	public static String RBC = "RetrieveByContent"; //$NON-NLS-1$


}
