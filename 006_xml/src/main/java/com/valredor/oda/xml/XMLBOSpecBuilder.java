/*
 * Builds business object definitions from parsed XML element descriptions held in a repository of
 * Element objects. generateBO loads the verb list, shortens the top-level name if needed and then
 * walks the given handles. The handle matching the top-level name yields a wrapper definition with
 * declaration attributes and a ROOT containment that points at the root element's definition;
 * other handles go to createBO. createBO turns one Element into a definition from its XML
 * attributes and child elements, and outside selection mode it recurses into the child types that
 * processData queues. All definitions collect in one shared vector, and containment references
 * resolve only because createBO and processData join prefix, toplevel and root in the same
 * patterns.
 */
package com.valredor.oda.xml;

import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.BusObjAttr;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.BusObjInvalidAttrException;
import com.valredor.ODK.BusObjInvalidDefException;
import com.valredor.ODK.BusObjInvalidVerbException;
import com.valredor.ODK.BusObjNoSuchAttrException;
import com.valredor.ODK.BusObjVerb;
import com.valredor.ODK.ODKException;
import com.valredor.ODK.ODKInvalidPropException;
import com.valredor.ODK.ODKUtility;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.dtdparser.Element;
import com.valredor.oda.xml.schemaparser.ParserHelper;
import com.valredor.oda.xml.schemaparser.Schema;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance carries state across calls: verbs and XMLBoSpecs only grow, processedTopBO stays
 * true once set, and setTopLevel overwrites toplevel, so the names produced depend on the calls
 * made before.
 */
public class XMLBOSpecBuilder { 
	
	//*****************************************************************    
	//*  Data:
	//*****************************************************************  
	ODKUtility odkUtil;

	/**
	 * Keyed by element handle, the same string createBO receives and Attribute.Name() returns;
	 * each value is cast to Element, and a handle missing here makes createBO raise ODKException.
	 */
	HashMap boRepository;		//The repository containing all the BO info
	/**
	 * setTopLevel replaces this with a shortened form when it is longer than 70 characters, and
	 * every BO name built afterwards uses the stored value.
	 */
	String toplevel;        	//DTD sourcename of the top level BO  
	/**
	 * Handle of the root element; it is named through getRootName and placed inside the top-level
	 * BO as the ROOT attribute.
	 */
	String root;
	/**
	 * Definitions in creation order; generateBO copies them into its returned array, including any
	 * added by earlier calls on the same instance.
	 */
	Vector XMLBoSpecs;     		//The collection of BO created for the XML data objects   
	String prefix; 
	/**
	 * When true, neither generateBO nor createBO recurses into the root or child types, so only
	 * the handles passed in produce definitions.
	 */
	boolean boSelection;		//get only a selected element and its descendants  
	/**
	 * Filled by getVerbs and attached to each definition with setVerbList.
	 */
	Vector verbs;				//Supported verbs
	/**
	 * Guards the top-level branch of generateBO so the wrapper BO is produced at most once per
	 * builder, even if its handle repeats.
	 */
	boolean processedTopBO;
	/**
	 * getCWLDAttrName cuts every generated name to this length.
	 */
	private static final int MAX_NAME_LENGTH = 80;
	/**
	 * getRootName and setTopLevel shorten names longer than this value of 70.
	 */
	private static final int MAXALLOWEDLENGTH = MAX_NAME_LENGTH - 10;
	
	//*****************************************************************    
	//*  Constructors:  
	//*****************************************************************  
	public XMLBOSpecBuilder(ODKUtility odkUtil, HashMap boRepository, String toplevel, String root, boolean boSelection) {
		
		this.odkUtil = odkUtil;
		this.boRepository = boRepository;	
		this.toplevel = toplevel;	
		this.root = root;
		XMLBoSpecs = new Vector();  
		// An empty prefix drops the leading 'prefix_' part from every name this builder generates.
		this.prefix = XMLAgent.m_Prefix;
		this.boSelection=boSelection;
		verbs = new Vector();
		processedTopBO = false;

	} 

	/*****************************************************************
	 * Generate list of verbs from AgentProperties 
	 *****************************************************************/    
	private void getVerbs() throws ODKException {

      	// Asks for a BO-specific 'Verbs' property whose allowed values are Create, Retrieve,
      	// Delete and Update, then turns each non-null selected value into a BusObjVerb with empty
      	// app text. Results are appended to verbs, so each call adds to what earlier calls stored.
      	odkUtil.trace(1,9000,4, "getVerbs");
      	
		BusObjVerb verb = null;
		int propCount=0;
		Object[] allowedValues = { new String("Create"), new String("Retrieve"), new String("Delete"), new String("Update") };	
		Object[] allShortDesc = { new String("Create"), new String("Retrieve"), new String("Delete"), new String("Update") };	
    	AgentProperty[] propArray = new AgentProperty[1];
		
		// Verbs
		propArray[0] = new AgentProperty("Verbs", 5, XMLAgent.xmlOdaLabels.getString("Verbs"), false, true,
                "N", allowedValues, allShortDesc);
		odkUtil.getBOSpecificProps(propArray, XMLAgent.odkUtil.getMsg(4020, 5));
		
		// If the property is not returned, propCount stays 0 and no verb is added.
		AgentProperty verbsProp = odkUtil.getBOSpecificProperty(propArray[0].propName);
		if(verbsProp != null)
			propCount = verbsProp.allValues.length;		
		for (int i=0 ; i<propCount;i++ ){
			if (verbsProp.allValues[i] != null)
			{
				verb =  new BusObjVerb(verbsProp.allValues[i].toString(), "");	
				verbs.add(verb); 
			}
		}
		
       	odkUtil.trace(1,9001,4, "getVerbs");
	}

	//*****************************************************************
	//*  generateBO creates all the schemas based on the element table
	//*****************************************************************  
	public BusObjDef[] generateBO (String[] handles, boolean typeDef, boolean begin)  
	throws ODKException { 	

		// Returns every definition held in XMLBoSpecs once the handles are processed. BusObj
		// exceptions are traced and rethrown as ODKException with the same message;
		// ODKInvalidPropException is rethrown without tracing.
		BusObjDef[] busObjDefs = null;
		odkUtil.trace(1,9000,4, "generateBO");		
		
		try {
			getVerbs();
			Vector Names = new Vector(); 
				
			String lname;    
			// name of the top level BO, used to recognise it among the handles
	
			String checkRoot;
			// checkRoot is built before setTopLevel runs, so a handle must match the unshortened
			// prefix_toplevel; for example, prefix 'P' and toplevel 'Order' give 'P_Order'.
			if (prefix.length() > 0) {
				checkRoot = new StringBuffer().append(prefix).append("_").append(toplevel).toString(); 
			}
			else
				checkRoot = toplevel;			
			// Must run before any BO name below is built, since BOname, topBO and createBO all
			// read the possibly shortened toplevel.
			setTopLevel();	// shorten if > 70
			Element rootElement = null;
			for (int k = 0; k < handles.length; k++) {

				String hName = handles[k];
			
				// Only the text after the last colon is compared and passed on, so 'ns:Item' is
				// handled as 'Item'.
				int index = hName.lastIndexOf(":");
				if (index != -1) 
					lname = hName.substring(index+1);
				else
					lname = hName; 
		
				if (lname.equals(checkRoot) && processedTopBO == false) {
					
					processedTopBO = true;
					String BOname;
					if (prefix.length() > 0) { 
						BOname = new StringBuffer().append(prefix).append("_").append(toplevel).toString();
					}
					else 
						BOname = toplevel;
										
					odkUtil.trace(5, 4018,4,BOname); 
					// The top-level name goes through getCWLDAttrName like every other name, so
					// characters that are not letters or digits become underscores.
					BusObjDef busObjDef= new BusObjDef(getCWLDAttrName(BOname));
					if(typeDef) {	
						// add target NS as app spec at BO definition level
						Schema rootSchema = XMLAgent.getRootSchema();
						String tns = "";
						// With a target namespace 'urn:x' the app info reads
						// 'target_ns=urn:x;elem_fd=...;attr_fd=...'; without one, the target_ns
						// part is left out.
						if(rootSchema.getTargetNamespace() != null)
							tns = new StringBuffer().append("target_ns=").append(rootSchema.getTargetNamespace()).append(";").toString();
						busObjDef.setAppInfo(new StringBuffer().append(tns).append("elem_fd=").append(rootSchema.m_elementFormDefault).append(";attr_fd=").append(rootSchema.m_attributeFormDefault).toString()); 
					}
					//add the xml declaration and, if this is not a typeDef, the DocType eye-catcher
  
					BusObjAttr Declaration = new BusObjAttr("XMLDeclaration",5);
					Declaration.setAppText("type=pi");
					busObjDef.insertAttribute(Declaration); 
			
					// DocType is added only when the build is not a typeDef and is marked as the
					// beginning.
					if (!typeDef && begin) {
						BusObjAttr DocType = new BusObjAttr("DocType", 5);
						DocType.setAppText("type=doctype");
						busObjDef.insertAttribute(DocType);
					}
					
	     
					//Insert root BO as child of the top level BO
					BusObjAttr attr;
					String handle;
					// The ROOT attribute's type is prefix_root_toplevel, with root passed through
					// getRootName. createBO builds the same string for the root handle, so the
					// containment points at that definition.
					handle = getRootName(root);	
					String topBO;
					if (prefix.length() > 0) 		
						topBO = new StringBuffer().append(prefix).append("_").append(handle).append("_").append(toplevel).toString();
					else 
						topBO = new StringBuffer().append(handle).append("_").append(toplevel).toString();
					attr = new BusObjAttr("ROOT",0, getCWLDAttrName(topBO));
	  
					attr.setBOVersion("1.0.0");	   
					// The ROOT link is a containment with BO version '1.0.0', matching what
					// processData sets on child references.
					attr.setRelationType("containment");

					// The root element must exist in boRepository; its source name and namespace
					// go into the ROOT attribute's app text as elem_name and elem_ns.
					rootElement = (Element)boRepository.get(root);							
					String mainspec = new StringBuffer().append("elem_name=").append(rootElement.getSourceName()).toString();	
					if (rootElement.getNS() != null) {			
						mainspec = new StringBuffer().append(mainspec).append(";elem_ns=").append(rootElement.getNS()).toString();			
					}	
					attr.setAppText(mainspec);
					busObjDef.insertAttribute(attr); 

					// set the list of supported verbs	
					busObjDef.setVerbList(verbs);
					 
					// The wrapper is stored ahead of the root BO and its descendants, which
					// createBO adds next.
					XMLBoSpecs.add(busObjDef);  
					// In selection mode the root BO is not built here, and only handles passed in
					// produce definitions.
					if (!boSelection) {
						//lets create the root bo
						createBO(root); 
					}
				}			

				else { 
					// get the next element to create business objects 
					odkUtil.trace(5,4019,4, lname);
					// Once processedTopBO is set, a repeated match of checkRoot also lands here.
					createBO(lname); 
				}
			}	
			busObjDefs = new BusObjDef[XMLBoSpecs.size()];
			//convert the vector of BO definitions to an array
			for(int k=0;k<XMLBoSpecs.size();k++) 
				busObjDefs[k]=(BusObjDef)XMLBoSpecs.elementAt(k); 		    	
		}
		catch( ODKInvalidPropException e ) {
			throw new ODKException(e.getMsg()); 
		}
		catch(BusObjInvalidVerbException BOIV) {
        	odkUtil.trace(0, 4010, 6, BOIV.getMsg() ); 
			throw new ODKException(BOIV.getMsg());
        } 
		catch(BusObjInvalidAttrException BOIA) {
        	odkUtil.trace(0, 4011, 6, BOIA.getMsg() ); 
			throw new ODKException(BOIA.getMsg());
        }
		catch(BusObjInvalidDefException BOID) {
        	odkUtil.trace(0, 4012, 6, BOID.getMsg() ); 
			throw new ODKException(BOID.getMsg());
        }
      	odkUtil.trace(1,9001,4, "generateBO");
		return busObjDefs; 
	} 





	//*****************************************************************
	//*  CreateBO Objects based upon the elements read in
	//*****************************************************************	 
	public void createBO(String handle) throws ODKException {    
		
		// Builds one definition for handle, appends it to XMLBoSpecs and then, outside selection
		// mode, recursively builds each child type queued by processData, so definitions are added
		// depth-first. hasKey records whether any XML attribute or child element is flagged as a
		// key.
		boolean hasKey = false;
	 	odkUtil.trace(4, 9000, 4, "createBO");
	   	BusObjDef busObjDef = null;

		//Create BO defs from element list
		String BOname = null;
		try
		{
			// An unknown handle is traced and raised as ODKException; an element whose printed()
			// returns true is skipped and adds nothing.
			Element oa = (Element)boRepository.get(handle);
			if (oa==null)
			{
				odkUtil.trace(0, 4002, 6, handle );
				throw new ODKException(XMLAgent.odkUtil.getMsg( 4002, 6, handle ) );
			}
			
			if (!oa.printed()) {

				Vector childTypes = new Vector();
				// The root uses prefix_root_toplevel, with root shortened by getRootName, while
				// other handles use prefix_toplevel_handle: prefix 'P', toplevel 'Doc' and handle
				// 'Item' give 'P_Doc_Item'. processData builds its references with the same two
				// patterns.
				if (handle.equals(root)) {
					String root2;
					root2 = getRootName(root);
					if (prefix.length() > 0)   	 
						BOname = new StringBuffer().append(prefix).append("_").append(root2).append("_").append(toplevel).toString(); 
					else 
						BOname = new StringBuffer().append(root2).append("_").append(toplevel).toString();
				}
				else {
					if (prefix.length() > 0)   	 
						BOname = new StringBuffer().append(prefix).append("_").append(toplevel).append("_").append(handle).toString(); 
					else 
						BOname = new StringBuffer().append(toplevel).append("_").append(handle).toString();
				}	
				
				odkUtil.trace(5, 4001,4, BOname, handle);						
				//strip off unwanted chars and truncate if needed
				busObjDef= new BusObjDef(getCWLDAttrName(BOname));		
				
				if (oa == null)
				{
					odkUtil.trace(0, 4002, 6, handle );
					throw new ODKException(odkUtil.getMsg( 4002, 6, handle ) );
				}
				
				// Add target namespace if there 
				String tns = "";
				// The app info becomes 'target_ns=NS;elem_fd=E;attr_fd=A', with target_ns only
				// when a namespace exists and ';type=MIXED' appended when the element's app spec
				// contains that keyword.
				if (oa.getNS() != null)
					tns = new StringBuffer().append("target_ns=").append(oa.getNS()).append(";").toString();
				
				// Add the elem_fd and attr_fd values
				String forms = new StringBuffer().append(tns).append("elem_fd=").append(oa.getEFD()).append(";attr_fd=").append(oa.getAFD()).toString();	
				
				// Add the type = mixed keyword
				if (oa.getAppSpec().indexOf("type=MIXED") != -1)			
					forms = new StringBuffer().append(forms).append(";type=MIXED").toString(); 
				
				busObjDef.setAppInfo(forms); 
	    
				//Attributes
				// always: create attribs from xmlattrsTable
				for (int q=0; q < oa.numxmlAttribs(); q++) {
					
					Attribute ak = oa.xmlattribute(q);
					
					// xmlattrs can only be attribute type, so we always add
					// attributes to business objects regardless of "attrib only" setting.
					if (ak.Name().equals("anyAttribute"))
					{
						// Each anyAttribute entry prompts for a BO-specific 'AttributeNames'
						// property, and every name it returns becomes a separate string attribute.
						AgentProperty[] anyAttProp = new AgentProperty[1];
						anyAttProp[0] = new AgentProperty("AttributeNames", 5, XMLAgent.xmlOdaLabels.getString("AttributeNames"), false, false,
	                    "1", null, null);
						odkUtil.getBOSpecificProps(anyAttProp, XMLAgent.odkUtil.getMsg(4021, 5));
						
						AgentProperty namesProp = odkUtil.getBOSpecificProperty(anyAttProp[0].propName);
						Object value = null;
						if(namesProp != null)
							value = namesProp.allValues[0];
						if(value != null)							
						{
							String names = value.toString();
							// "id;x-y" gives attributes "id" and "x_y", whose attr_name keeps the
							// original text. Empty tokens are skipped, and a null value or a
							// missing property adds nothing.
							StringTokenizer n = new StringTokenizer(names,";");
							while(n.hasMoreTokens())
							{

								String element = n.nextToken();
								odkUtil.trace(5, 4003,4,element);
								// The attribute name is the cleaned token, and its namespace and
								// form come from the anyAttribute declaration; these generated
								// attributes have cardinality '1' and are marked not required.
								String anyAttribute = getCWLDAttrName(element);
								BusObjAttr att = new BusObjAttr(anyAttribute, 5); //strip invalid chars
								att.setCardinality("1");
								att.setIsRequiredKey(false); 						
								String appinfo = new StringBuffer().append("attr_name=").append(element).append(";type=attribute").toString();
								if (ak.getNS() != null)
									appinfo = new StringBuffer().append(appinfo).append(";attr_ns=").append(ak.getNS()).toString();
								if (ak.form)
									appinfo = new StringBuffer().append(appinfo).append(";attr_fd=").append(ak.getFD()).toString();
								att.setAppText(appinfo);
								
								busObjDef.insertAttribute(att); 
							}							
						}
					}
					else                // for all non anyAtttribute element
					{
						odkUtil.trace(5, 4003,4,ak.Name());
						// Cardinality, key flags and the required flag are copied from the parsed
						// attribute; a key here sets hasKey, so the fallback key at the end is not
						// applied.
						BusObjAttr att = new BusObjAttr(getCWLDAttrName(ak.Name()), 5); //strip invalid chars
						att.setCardinality(ak.Cardinality());
						att.setIsForeignKey(ak.isFKey());  
						if (ak.isKey()) 
							hasKey = true;
						att.setIsKey(ak.isKey()); 
						att.setIsRequiredKey(ak.isRequired()); 

						String appinfo="";
						String clean = "";
						if (ak.AppSpecific().indexOf(";notag") != -1)  {
							appinfo = new StringBuffer().append("attr_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();
						}
						else {
							appinfo = new StringBuffer().append("attr_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();
	 					}
  
						// attr_ns is added only when a namespace exists and attr_fd only when the
						// form flag is set, so the app text is 'attr_name=src;spec' followed by
						// whichever of these apply.
						if (ak.getNS() != null) 
							appinfo = new StringBuffer().append(appinfo).append(";attr_ns=").append(ak.getNS()).toString();			
						if (ak.form)
							appinfo = new StringBuffer().append(appinfo).append(";attr_fd=").append(ak.getFD()).toString();	
						att.setAppText(appinfo);
						odkUtil.trace(5, 4004,4,appinfo); 
						busObjDef.insertAttribute(att); 
					}
				}
				
				//Elements
				for (int d=0; d < oa.numAttribs(); d++) {
					// always: create sub elements from attribTable	
					
					boolean pcdata = false;
					boolean cdata = false;
					boolean anyattrib = false;
					BusObjAttr att;
					String appinfo="";
					Element thiselement = null;
					// Each entry is a child element; its name is looked up in boRepository to see
					// whether the child only wraps text.
					Attribute attr = oa.attribute(d);
					if (attr.isKey()) 
						hasKey = true;

					odkUtil.trace(5, 4005,4,attr.Name());	
					Element el = (Element)boRepository.get(attr.Name());
					
					if (el != null)
					{
						// A child counts as pcdata or cdata only if it has one content attribute
						// and no XML attributes, occurs with cardinality '1', and that attribute's
						// app spec is exactly 'type=pcdata;notag' or 'type=cdata;notag'. Such a
						// child becomes a string attribute of length 255 instead of a child BO.
						if (el.numAttribs()==1 && el.numxmlAttribs()==0) { 
						// this coulde be pcdata or cdata					
							if (attr.Cardinality().equals("1")) {
								//now let's look for a pcdata flag
								if (el.attribute(0).AppSpecific().equals("type=pcdata;notag")) {
									pcdata = true;
								}
								else if (el.attribute(0).AppSpecific().equals("type=cdata;notag")) {
									cdata = true;
								}
							} 
						}
					}
			
					if (pcdata) {
						att = processPCDATA(attr, oa, busObjDef);
					}
					else if (cdata) {
						att = processCDATA(attr, oa, busObjDef);
					}
					else {
						// Every other child, including one absent from boRepository, goes through
						// processData.
						att = processData(attr, oa, childTypes, busObjDef);
					}
					busObjDef.insertAttribute(att);
				}

				//add verbs to the BO  
				busObjDef.setVerbList(verbs);
				// The definition is stored before the children of this call are built, so it
				// precedes them in XMLBoSpecs.
				XMLBoSpecs.add(busObjDef); 	    
				odkUtil.trace(1, 4009,4, busObjDef.getName()); 
		 				
				odkUtil.trace(5, 4, busObjDef); 
		   
				odkUtil.trace(5, 4008,4,BOname);
				if (!boSelection)  
				{
					// childTypes holds the types queued by processData. Each one gets its own
					// recursive createBO call.
					for (int e=0; e < childTypes.size(); e++ ) {
						String element = (String)childTypes.elementAt(e);
						createBO(element); 	
					}
				}

				// without a key attribute, the first attribute becomes the key
				if (hasKey == false && busObjDef.getAttribute(0) != null) 
					busObjDef.getAttribute(0).setIsKey(true);  				
				
			}
		} 
        catch( BusObjInvalidVerbException BOIV ) {
        	// Definition-building exceptions are traced with their own message codes and rethrown
        	// as ODKException carrying the same message.
        	odkUtil.trace(0, 4010, 6, BOIV.getMsg() ); 
			throw new ODKException(BOIV.getMsg());
		}
		catch( BusObjInvalidAttrException BOIA ) {
			odkUtil.trace(0, 4011, 6, BOIA.getMsg() );	
			throw new ODKException(BOIA.getMsg());
        }
		catch( BusObjInvalidDefException BOID ) {
        	odkUtil.trace(0, 4012, 6, BOID.getMsg() );		
			throw new ODKException(BOID.getMsg());
        }  

	odkUtil.trace(4, 9001, 4, "createBO");
	}

	//*****************************************************************
	//*  Process data by adding to relationship or ownvb 
	//*****************************************************************
	BusObjAttr processData(Attribute ak, Element oa, Vector childTypes, BusObjDef bod) throws BusObjInvalidAttrException {

		// Returns the attribute for one child element without inserting it, since the caller
		// inserts it. The name is cleaned and then made unique within bod by checkDup.
		BusObjAttr att ;
		int index=0;
		String rationalName="";
    
		// Type "String" makes a plain value attribute with cardinality "1". Any other type is a
		// child BO: the type is queued in childTypes for createBO and referenced as a containment.
		if (!ak.Type().equals("String")) { 
			childTypes.add(ak.Type());						
			if (ak.Name().equals(root))  {   
				String handle;
				Object attr=null;
				// A child named like the root refers to the root BO, prefix_root_toplevel, with the
				// root passed through getRootName as createBO does.
				handle = getRootName(root) + "_"; 
				String boName;
				if (prefix.length() > 0) 			 
					boName = new StringBuffer().append(prefix).append("_").append(handle).append(toplevel).toString();
				else 
					boName = new StringBuffer().append(handle).append(toplevel).toString();		 
				att = new BusObjAttr(checkDup(getCWLDAttrName(ak.SourceName()), 0, bod), 0, getCWLDAttrName(boName));
			}
	  
			else {				
				String boName;
				if (prefix.length() > 0) 			 
					boName = new StringBuffer().append(prefix).append("_").append(toplevel).append("_").append(ak.Type()).toString();
				else 
					boName = new StringBuffer().append(toplevel).append("_").append(ak.Type()).toString();		 
				att = new BusObjAttr(checkDup(getCWLDAttrName(ak.SourceName()), 0, bod), 0, getCWLDAttrName(boName));
			}  	
			att.setBOVersion("1.0.0");		    
			att.setRelationType("containment");
			// Containment children keep the parsed cardinality, while plain String values are
			// forced to '1' below.
			att.setCardinality(ak.Cardinality());
		} 
		else
		{
			// String values are named from Name(), whereas the containment case uses SourceName().
			att = new BusObjAttr(checkDup(getCWLDAttrName(ak.Name()), 0, bod), 5);			
			att.setCardinality("1");
		}
		att.setIsForeignKey(ak.isFKey());
		att.setIsKey(ak.isKey());
		att.setIsRequiredKey(ak.isRequired());  
   
		String appinfo = "";
		// The first matching test picks the app text. A ';notag' or 'xsiType' spec is kept after
		// 'elem_name=source;', a spec containing '(' (a choice) is used unchanged, and any other
		// spec becomes the elem_name value itself.
		if (ak.AppSpecific().indexOf(";notag") != -1) {
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();
  		}
		else if (ak.AppSpecific().indexOf("(") != -1) { //Process Choice Elements       
			appinfo = ak.AppSpecific();
		}
		else if (ak.AppSpecific().indexOf("xsiType") != -1) {
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();
  		}
   
		else {
			appinfo = new StringBuffer().append("elem_name=").append(ak.AppSpecific()).toString();
		}
    		
		// elem_ns and elem_fd are appended when present in every branch, including the choice
		// case.
		if (ak.getNS() != null) 
			appinfo = new StringBuffer().append(appinfo).append(";elem_ns=").append(ak.getNS()).toString();			
		if (ak.form)
			appinfo = new StringBuffer().append(appinfo).append(";elem_fd=").append(ak.getFD()).toString();			
    
		att.setAppText(appinfo);
		return att; 
	}
	
	/**
	 * Prefixes each name in a choice spec with T and a colon and keeps the delimiters, because the
	 * tokenizer returns them as tokens; T 'ns' and '(a|b,c)' give '(ns:a|ns:b,ns:c)'.
	 */
	private String getWrapperAppSpec(String T, String AppSpec) {
		
		// This is to process Choice Elements
		StringTokenizer tok = new StringTokenizer(AppSpec,"(|,)", true);
		StringBuffer newSpec = new StringBuffer();
		String element = null;
		while (tok.hasMoreTokens()) {
		
			element = tok.nextToken();
			if (!(element.equals("(") || element.equals(")") || element.equals(",") || element.equals("|"))) { 
				// this is an element
				element = new StringBuffer().append(T).append(":").append(element).toString();
			}				 
			newSpec.append(element);
		} 
		AppSpec = newSpec.toString();
		return AppSpec;
	}

	//*****************************************************************
	//*  Process PCDATA  
	//*****************************************************************
  
	BusObjAttr processPCDATA (Attribute ak, Element oa, BusObjDef bod) throws BusObjInvalidAttrException {

		// Makes a text-only child into a simple attribute of maximum length 255 that keeps the
		// parsed cardinality and key flags; its name comes from the source name and is
		// deduplicated by checkDup.
		BusObjAttr att;
		int i=0;
    	String typeBO="";

		String s = checkDup(getCWLDAttrName(ak.SourceName()), 0, bod);
		att = new BusObjAttr(s, 5);		
		att.setCardinality(ak.Cardinality()); 
		att.setIsForeignKey(ak.isFKey()); 
		att.setIsKey(ak.isKey()); 
		att.setIsRequiredKey(ak.isRequired());
		att.setMaxLength(255);

		String appinfo = "";
		// When the source name equals the parent's app spec, the child's own app spec is kept;
		// otherwise the text is marked 'type=pcdata'.
		if (ak.SourceName().equals(oa.getAppSpec())) {  // pcdata inside ambigious
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();					
		}
		else {
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";type=pcdata").toString();	
		}			
		if (ak.getNS() !=null)
			appinfo = new StringBuffer().append(appinfo).append(";elem_ns=").append(ak.getNS()).toString();			
		if (ak.form)
			appinfo = new StringBuffer().append(appinfo).append(";elem_fd=").append(ak.getFD()).toString();			
 				
		att.setAppText(appinfo);
		return att;
	}

	//*****************************************************************
	//*  Process CDATA 
	//*****************************************************************
  
	BusObjAttr processCDATA (Attribute ak, Element oa, BusObjDef bod) throws BusObjInvalidAttrException {

		// Works like processPCDATA but marks the text 'type=cdata' and adds no elem_ns or elem_fd.
		BusObjAttr att;
		int i=0;
    	String typeBO=""; 
		String s = checkDup(getCWLDAttrName(ak.SourceName()), 0, bod);  
		att = new BusObjAttr(s, 5);		
		att.setCardinality(ak.Cardinality());
		att.setIsForeignKey(ak.isFKey()); 
		att.setIsKey(ak.isKey()); 
		att.setIsRequiredKey(ak.isRequired());
		att.setMaxLength(255);

		String appinfo = "";
		if (ak.SourceName().equals(oa.getAppSpec())) {  // cdata inside ambigious
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";").append(ak.AppSpecific()).toString();					
		}

		else {
			appinfo = new StringBuffer().append("elem_name=").append(ak.SourceName()).append(";type=cdata").toString();	
		}     		
 				
		att.setAppText(appinfo);
		return att;
	}

	//*****************************************************************
	//  getCWLDAttrName  
	//*****************************************************************
	private String getCWLDAttrName(String name){	
		// Replaces each character that Character.isLetterOrDigit rejects with '_', so non-ASCII
		// letters are kept. It then prefixes 'a_' when the name starts with a digit or 'a' when it
		// starts with '_', so '1st-name' becomes 'a_1st_name' and '-x' becomes 'a_x'. The name
		// must not be empty, or charAt(0) throws.
		String cwName=name;	
		StringBuffer newname = new StringBuffer(name);
		for (int i=0 ; i < newname.length() ; i++){
			if(!Character.isLetterOrDigit(newname.charAt(i))) 
				newname.setCharAt(i,'_');
		}
		cwName = newname.toString();
		if(Character.isDigit(newname.charAt(0)))
			cwName = new StringBuffer().append("a_").append(cwName).toString();
		if(newname.charAt(0) == '_')
			cwName = new StringBuffer().append("a").append(cwName).toString();  
		
		// Limit this name to the first 80 chars
		if (cwName.length()>MAX_NAME_LENGTH)
			return cwName.substring(0, MAX_NAME_LENGTH);
		return cwName;
	} 
	 
	//*****************************************************************
	//*  checkDup
	//*****************************************************************
	private String checkDup(String n, int is, BusObjDef obj){
		// Compares n with each attribute already in obj; on a match it appends the running counter
		// to the matched name and checks that candidate again recursively. With 'x' present the
		// result is 'x1'; with 'x' and 'x1' present, the inner call turns 'x1' into 'x12'. Callers
		// pass 0 as the counter, and an index that getAttribute rejects is skipped.
		for(int j=0;j<obj.getAttrCount();j++){		
			try {
				BusObjAttr ab = obj.getAttribute(j);
			
				if(ab.getName().equals(n)){
					is++;		
					n = checkDup(new StringBuffer().append(ab.getName()).append(is).toString(),is,obj);		
				}	
			}
			catch(BusObjNoSuchAttrException NSA){
			}
		}
		return n; 	
	} 



    /* ---- Private method -----------------------------------------------
     * getRootName 
     * 
     * shortens root names longer than 70 chars using a hash code suffix
     */
    private String getRootName(String rname) { 
 
    	
    	// Names of at most 70 characters are returned unchanged. Longer ones become the first 5
    	// characters and the last 12 characters, followed by 'N' for a negative
    	// ParserHelper.ihashCode or 'P' otherwise, and then ParserHelper.pad of the hash's
    	// absolute value.
    	String lname = "";
        if (rname.length()>MAXALLOWEDLENGTH) { 
          		int hash = ParserHelper.ihashCode(rname);
          		Integer hashValue = new Integer(hash);
     			if (hash < 0) { 
    				int absHash = Math.abs(hash);
    				Integer absHashValue = new Integer(absHash);
    				lname = new StringBuffer().append("N").append(ParserHelper.pad(absHashValue.toString())).toString();     				
    			}
    			else { 
  	            	lname = new StringBuffer().append("P").append(ParserHelper.pad(hashValue.toString())).toString();    				
    			}
       		
	        StringBuffer rn = new StringBuffer();
    		rn.append(rname.substring(0,5));
	  		// For a 75-character name, the kept characters are 0 to 4 and 63 to 74, followed by
	  		// the marker and padded hash.
	  		rn.append(rname.substring((rname.length()-12),rname.length())) ;		
	  		rn.append(lname); 	  	
	  				  			
	  		
			rname = rn.toString();
			}
		return rname;
    }


    private void setTopLevel() {
    	
        // Uses the same hash marker as getRootName but keeps only the first 5 characters before
        // it, and stores the result back into toplevel instead of returning it; names of at most
        // 70 characters are left unchanged.
        if (toplevel.length()>MAXALLOWEDLENGTH) { 
          		String lname = "";
          		int hash = ParserHelper.ihashCode(toplevel);
     			if (hash < 0) { 
    				int absHash = Math.abs(hash);
    				Integer absHashValue = new Integer(absHash);
    				lname = new StringBuffer().append("N").append(ParserHelper.pad(absHashValue.toString())).toString();     				
    			}
    			else { 
    				Integer hashValue = new Integer(hash);
  	            	lname = new StringBuffer().append("P").append(ParserHelper.pad(hashValue.toString())).toString();    				
    			}
       		
	        StringBuffer rn = new StringBuffer();
    		rn.append(toplevel.substring(0,5));
	  		rn.append(lname); 	  			
			toplevel = rn.toString();
			}
		return;
    }
    
}
