package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;

import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills topBO from XML. Element and attribute names are mapped to BO attributes
 * through their elem_name/attr_name and namespace settings, and the path walked down is held in
 * _curBO and indexStack.
 */
public class XMLResolver extends DefaultHandler 
{ //Variables used to process BO

  protected BusinessObjectInterface topBO;
  protected BusinessObjectInterface _curBO;
  protected String                  _elementName;
  protected CxObjectAttr            _attrSpec;
  /**
   * Positions in the parent BO of each child entered; one entry is pushed per level descended and
   * popped on the way out.
   */
  protected Stack                   indexStack;
  /**
   * The attribute position where the next element search starts.
   */
  protected int                     _nextIndex;
  protected StringBuffer            dataSegment;
  /**
   * 1 while the current element is a leaf, so endElement does not climb to the parent.
   */
  protected int                     dataAttribute    = 0;
  protected String                  mixedElementName = null;
  protected int                     isWrapper        = 0;
  /**
   * The name of an element whose start tag entered two BO levels, through a wrapper and then a
   * container.
   */
  protected String                  doubleUpName     = null;
  protected boolean                 zeroDataSegment  = false;
  protected boolean                 _isChoiceList    = false;
  protected boolean                 _isFirstElementinWrapper = false;

  //Configurable variables
 
  protected boolean failOnError = false; // whether to throw non-fatal parser errors or only trace them

  protected DataHandler dh;

  //  Flag to control IgnoreUndefinedElements property behavior
  private static boolean _ignoreUndefinedElementsFlag   = false;

  //  Flag to control IgnoreUndefinedAttributes property behavior
  private static boolean _ignoreUndefinedAttributesFlag = false;

  //  Flag to control IgnoreUndefinedElements behavior
  private static boolean _ignoreUndefinedElementsState  = false;

  //  for IgnoreUndefinedElements, store the undefined element name
  private static String  _ignoredElement = "";

  // name of the most recently started element
  private String lastStartElem = "";
  
  /**
   * Outer doubleUpName values held while an inner double-up element is open.
   */
  protected Stack               _stackDoubleUp   = null;

  public XMLResolver( BusinessObjectInterface boi, DataHandler dh ) 
  {
    topBO = boi;
    this.dh = dh;
    indexStack = new Stack ();
    _nextIndex = 0;
    String option = this.dh.getOption( "FailOnNonFatalParseError" );
    if ( option != null && option.compareToIgnoreCase( "false" ) == 0 )
      failOnError = false;
    else
      failOnError = true;
  
    // These flags are static, so the options of the most recently constructed resolver apply to
    // every instance. Defaults: FailOnNonFatalParseError is on unless "false",
    // IgnoreUndefinedElements is off unless "true", IgnoreUndefinedAttributes is on unless
    // "false".
    option = this.dh.getOption( "IgnoreUndefinedElements" );
    if ( option != null && option.compareToIgnoreCase( "true" ) == 0 )
      _ignoreUndefinedElementsFlag = true;
    else
      _ignoreUndefinedElementsFlag = false;

    option = this.dh.getOption( "IgnoreUndefinedAttributes" );
    if ( option != null && option.compareToIgnoreCase( "false" ) == 0 )
      _ignoreUndefinedAttributesFlag = false;
    else
      _ignoreUndefinedAttributesFlag = true;
  }
  
  
  public void startDocument()
  {
    _stackDoubleUp = new Stack();
    _curBO = topBO;
    _elementName = "";
    _attrSpec = null;
    dataSegment = new StringBuffer(0);

    JavaConnectorUtil.traceWrite( 4, "Entering startDocument() method on " + topBO.getName() + " object" ); 
    mixedElementName = null;
    doubleUpName = null;
   
  } // End of Start Document

  private String getFirstDelimitedValue(String s)
  {
    String result;
    int startIndex=0;
    int i = s.indexOf("elem_name");

    // Adding 10 skips "elem_name=". The value ends at the first ';' in the whole string;
    // "elem_name=Qty;elem_ns=urn:a" gives "Qty".
    if (i != -1) startIndex = i+10;

    i = s.indexOf(';');
    if (i!=-1){
      result = s.substring(startIndex,i);
    }
    else if (startIndex != 0){  
      result = s.substring(startIndex);
    }
    else {  //if there's only a single string with no delimiters
      result = s;
    }
    
    return result;
  }

  private String getFirstNSValue(String s, String boiString)
  {
    String result = "noNamespace";
    
    int startIndex = s.indexOf("elem_ns");
    int endIndex = s.indexOf(';', startIndex);

    if (endIndex == -1){
      endIndex = s.length();
    }
    if (startIndex != -1) {
        // Adding 8 skips "elem_ns="; "elem_name=Qty;elem_ns=urn:a" gives "urn:a". With no elem_ns,
        // the BO's target_ns is used, and "noNamespace" if neither is set.
        result = s.substring(startIndex+8,endIndex); // get from ASI String
    }    
    else if (boiString.indexOf("target_ns") != -1){
        startIndex = boiString.indexOf("target_ns");
        endIndex = boiString.indexOf(';', startIndex);
    
        if (endIndex == -1){
          endIndex = boiString.length();
        }
        // Adding 10 skips "target_ns=".
        result = boiString.substring(startIndex+10,endIndex); // get from BOI String
    }
    
    return result;
  }

  private boolean wrapperListContainsName(String theList, String theName)
  {
    // The wrapper list "(A,B)*" yields the tokens A and B; ',' and '|' separate names, and the
    // other characters are cardinality marks.
    StringTokenizer st = new StringTokenizer(theList, "(,|*?+ )");
    int count=0;

    while (st.hasMoreTokens()){
      String token = st.nextToken();
      if (theName.equals(token)) {
        // Only a match on the first listed name sets this; endElement clears it.
        if (count == 0) _isFirstElementinWrapper = true;
        return true;
      }
      count++;
    }
    return false;
  }
    
  public boolean isRecursive(CxObjectAttr attrDesc, String elementName) throws Exception
  {
    if (attrDesc.isObjectType()) {
    // If the object type is different at least by name
    // check if it is recursive
        try {
           BusinessObjectInterface childBoi = JavaConnectorUtil.createBusinessObject(attrDesc.getTypeName());
          // if we have a child container with an attribute with the same name
          // as this tag, it's a double-up.
          int iEndAttr = childBoi.getAttrCount();
          for (int kk = 0; kk < iEndAttr; kk++)
          {
           // A child type that has an attribute with this element name means the element belongs
           // one level down, so the caller reports no match on this level.
           if ((getFirstDelimitedValue(childBoi.getAttrDesc(kk).getAppText())).equals(elementName))
           {
             return true;
           }
          }
          return false;
        } catch (Exception e) {
           throw new SAXException(e);
        }
   } 
   else {
     return false;
   }
  }
  
  private int getElementIndex(String elementName, String elementNamespace, BusinessObjectInterface theBO, boolean checkForRecursive)
  {
    JavaConnectorUtil.traceWrite( 5, "Entering getElementIndex( " + elementName + " )" +
                                    ". search starts at position " + _nextIndex );
    try {
      isWrapper = 0;
      if ((theBO.getParentBusinessObject() != null) &&(elementName.equals(theBO.getParentBusinessObject().getAppText())) && (checkForRecursive))
      {
        // doing a recursive call of a parent Container
        // return -1 to indicate no such element on this level
        return -1;
      }
      // The loop stops before the last attribute, so that attribute is never matched. The search
      // starts at _nextIndex, so earlier positions are skipped; this is what lets a repeated
      // element name reach the next attribute with the same name.
      for (int i = _nextIndex; i < (theBO.getAttrCount()-1); i++) 
      {
        CxObjectAttr attrDesc = theBO.getAttrDesc(i);
        if (checkForRecursive && attrDesc.isObjectType()) {
         if (isRecursive(attrDesc, elementName)) {
          return -1;
         } 
        }
        String appString = attrDesc.getAppText();
        String firstDelimitedValue = getFirstDelimitedValue(appString);
        String NS = getFirstNSValue(appString,theBO.getAppText());

        boolean isWrapperAtt = firstDelimitedValue.startsWith("(");
      
        if ((isWrapperAtt) && (wrapperListContainsName(firstDelimitedValue, elementName)))
        {
            JavaConnectorUtil.traceWrite( 5, "Found a wrapper in position " + i + " for element <" + 
                                          elementName + ">.");
            // check if the list contains the comma so we can process it properly
            String elementsList = attrDesc.getAppText();
            // Set for each wrapper found, so an earlier wrapper's list does not carry over.
            _isChoiceList = (elementsList.indexOf(',') != -1);
            isWrapper = 1;
            return i;
        } 
        else if ((elementName.equals(firstDelimitedValue)) && compareNS(elementNamespace, NS) && (!isWrapperAtt))
        { 
          return i;
        }
      }
      return -1;
    }
    catch(Exception e) {
      // Any failure, including in isRecursive, is reported as no match, so the caller treats the
      // element as undefined.
      return -1;
    }
  }

  private int getElementIndexByName(String elementName, BusinessObjectInterface theBO, boolean checkForRecursive)
  {
    JavaConnectorUtil.traceWrite( 5, "Entering getElementIndex( " + elementName + " )" +
                                    ". search starts at position " + _nextIndex );
    try {
      isWrapper = 0;
      if ((theBO.getParentBusinessObject() != null) &&(elementName.equals(theBO.getParentBusinessObject().getAppText())) && (checkForRecursive))
      {
        // doing a recursive call of a parent Container
        // return -1 to indicate no such element on this level
        return -1;
      }
      for (int i = _nextIndex; i < (theBO.getAttrCount()-1); i++) 
      {
        CxObjectAttr attrDesc = theBO.getAttrDesc(i);
        if (checkForRecursive && attrDesc.isObjectType()) {
         if (isRecursive(attrDesc, elementName)) {
          return -1;
         } 
        }
        String appString = attrDesc.getAppText();
        String firstDelimitedValue = getFirstDelimitedValue(appString);
      
        boolean isWrapperAtt = firstDelimitedValue.startsWith("(");
      
        if ((isWrapperAtt) && (wrapperListContainsName(firstDelimitedValue, elementName)))
        {
            JavaConnectorUtil.traceWrite( 5, "Found a wrapper in position " + i + " for element <" + 
                                          elementName + ">.");
            // check if the list contains the comma so we can process it properly
            String elementsList = attrDesc.getAppText();
            if (elementsList.indexOf(',') != -1){
                _isChoiceList = true;
            }
            isWrapper = 1;
            return i;
        } 
        else if ((elementName.equals(firstDelimitedValue)) && (!isWrapperAtt))
        { 
          return i;
        }
      }
      return -1;
    }
    catch(Exception e) {
      return -1;
    }
  }
  
  private boolean compareNS(String appTextNS, String boiTextNS) 
  {
    // An element with no namespace, or a schema side of "noNamespace", matches anything; otherwise
    // the names must be equal, ignoring case.
    if (appTextNS.equalsIgnoreCase("") || boiTextNS.equalsIgnoreCase("noNamespace")){
       return true;
    } else if (appTextNS.equalsIgnoreCase(boiTextNS)){
       return true;
    } else {
       return false;
    }
  }

  /**
  * Sets the value for a high-level element in the containing BO
  */
  protected void setValueInBO(BusinessObjectInterface currentBO, int childIndex) throws Exception
  {
    JavaConnectorUtil.traceWrite( 4, 
           "Entering setValueInBO( " + currentBO.getName() + ", " + _nextIndex + ")");

    // getElementIndexByName searches from _nextIndex, so it is set to 0 to scan the whole BO, then
    // restored to childIndex, the position where currentBO is attached.
    _nextIndex = 0;
    // We come here only if we've finished processing a
    // high-level element in the schema. Find the data attribute.
    int newIndex;
    // The namespace is ignored here; the data attribute is found by the MIXED element's name
    // alone.
    newIndex = getElementIndexByName(mixedElementName, currentBO, false);
    if (newIndex == -1) {
        throw new Exception("No data attribute for " + mixedElementName + " in  " + currentBO.getName());
    }
    String theData = new String(dataSegment);
    JavaConnectorUtil.traceWrite (5,"Setting data attribute of " + 
                   currentBO.getName() + " with '" + theData + "'.");
    currentBO.setAttrValue(newIndex, theData);
    _nextIndex = childIndex;
    
     CxObjectContainerInterface container = (CxObjectContainerInterface) _curBO.getAttrValue(_nextIndex);
    // An empty attribute takes currentBO directly; an existing container receives it as an extra
    // object.
    if (container == null) {
      _curBO.setAttrValue(_nextIndex, currentBO);
    } else {
      container.insertBusinessObject( currentBO );
    }

    dataSegment.setLength(0); // reset the data segment
  }
 
  /*
   * Receive notification of the start of an element.
   */
  public void startElement( String namespaceURI, String sName, String qName, Attributes attrs )
                            throws SAXException
  {
    try {
      JavaConnectorUtil.traceWrite(4, "Entering startElement <" + sName + "> with " + attrs.getLength() + 
                    " attributes " );
      JavaConnectorUtil.traceWrite( 5, "Current BO name is '" + _curBO.getName() + "'. Current attribute index is " + 
                     _nextIndex);


      zeroDataSegment = false;
      lastStartElem = sName;
      //  IgnoreUndefinedElements has been configured as true and we have turned on 
      //  the 'Ignore' state for an undefined element. skip over all elements until
      //  we reach the end of this undefined element and then restore the state back to false
      if (_ignoreUndefinedElementsState) {
        // While ignoring, every nested start tag is skipped; endElement leaves this state only
        // when a tag with the saved name ends.
        JavaConnectorUtil.traceWrite( 5, "Ignoring undefined element <" + sName + ">");
        return;
      }
    
      int newIndex = -1;

      //  either process the high-level element absent in the BusinessObject or skip it
      newIndex = getElementIndex( sName, namespaceURI, _curBO, false );
      if (newIndex == -1){
        // With IgnoreUndefinedElements off, an unknown tag aborts parsing.
        if (_ignoreUndefinedElementsFlag) {
          JavaConnectorUtil.traceWrite( 5, "Attribute for tag <" + sName + ">" +
                         " not found in the BusinessObject " + _curBO.getName() + ". This element" +
                         " and all proceeding elements will be ignored until the end tag for this element is traversed.");
          _ignoreUndefinedElementsState = true;
          _ignoredElement = sName;
          return;
        } 
        else {
          throw new SAXException("Attribute for tag <" + sName + ">" +
                         " not found in the BusinessObject " + _curBO.getName() );
        } 
      }
     
      _attrSpec = _curBO.getAttrDesc(newIndex);    

      if (mixedElementName == null) dataSegment.setLength(0);

      // The same tag just ended for a single-cardinality attribute, so the search restarts one
      // position past the last match. The second occurrence then fills the next attribute with
      // that element name.
      if (!_attrSpec.isMultipleCard() && (doubleUpName != null && doubleUpName.equals(sName) && (sName.equals(_elementName)))){
       JavaConnectorUtil.traceWrite(5,"Advancing the position for tag <" + sName + ">");
       _nextIndex = newIndex + 1;
       newIndex = getElementIndex( sName, namespaceURI, _curBO, false );
       if (newIndex == -1){
         if (_ignoreUndefinedElementsFlag) {
            JavaConnectorUtil.traceWrite( 5, "Attribute for tag <" + sName + ">" +
                         " not found in the BusinessObject " + _curBO.getName() + ". This element" +
                         " and all proceeding elements will be ignored until the end tag for this element is traversed.");
            _ignoreUndefinedElementsState = true;
            _ignoredElement = sName;
            return;
         } 
         else {
            throw new SAXException("Attribute " + sName + " not found in the BusinessObject " +
                                 _curBO.getName() );
         }
       }
       _attrSpec = _curBO.getAttrDesc(newIndex);
      }

      JavaConnectorUtil.traceWrite( 5, "Attribute for tag <" + sName + ">" +
                                  " is found at position " + newIndex );
      _nextIndex = newIndex; 
    
      if (_attrSpec.isObjectType()) {
        // the attribute is a container. Create new boi
        JavaConnectorUtil.traceWrite(5, "Current element is a container of type " + 		   _attrSpec.getTypeName());

      // A new child BO is created unless the wrapper's list has commas and this element is not the
      // first name in it; in that case the BO already stored at this position is reused.
      if ((isWrapper == 0) || ((isWrapper == 1) && (!_isChoiceList)) || ((isWrapper == 1) && (_isFirstElementinWrapper))){

        BusinessObjectInterface newBO = 
          JavaConnectorUtil.createBusinessObject( _attrSpec.getTypeName() );

        if (_attrSpec.isMultipleCard()) {
          // Text already gathered in a MIXED element is stored in a clone of newBO and attached at
          // this position before newBO itself.
          if ( !(mixedElementName == null || dataSegment.length() == 0) )
            setValueInBO( (BusinessObjectInterface) newBO.clone(), _nextIndex);
            // After the container attribute is set with newBO, its last object is taken as the new
            // current BO.
            _curBO.setAttrValue( _nextIndex, newBO );
            CxObjectContainerInterface container = 
                   (CxObjectContainerInterface)_curBO.getAttrValue( _nextIndex );
            _curBO = container.getBusinessObject( container.getObjectCount() - 1);
        } 
        else {
          // A single-cardinality attribute cannot take the pending MIXED text, so that text is
          // discarded.
          if ( mixedElementName != null && dataSegment.length() > 0){
            JavaConnectorUtil.traceWrite( 4, "Warning! BusinessObject Spec error." +
                    " The attribute " + _attrSpec.getName() +" in the " +
                     "MIXED element must be of Cardinality N." + " Possible data loss!!!");
            dataSegment.setLength(0);
          }
          _curBO.setAttrValue( _nextIndex, newBO );
          _curBO = (BusinessObjectInterface)_curBO.getAttrValue( _nextIndex );
        }

        JavaConnectorUtil.traceWrite(4, "Current BO name is changed to  " + _curBO.getName() );

        // The parent position is saved so endElement can restore _nextIndex; the child's search
        // starts at 0.
        indexStack.push(Integer.valueOf(_nextIndex));
        _nextIndex = 0;
     }
        else
        {  // Processing wrappers: descend into the already existing child BO
           if (_curBO.getAttrDesc(_nextIndex).getCardinality().equalsIgnoreCase("n")) {
             CxObjectContainerInterface container = 
                    (CxObjectContainerInterface)_curBO.getAttrValue( _nextIndex );
             _curBO = container.getBusinessObject( container.getObjectCount() - 1);
           } else {
             _curBO = (BusinessObjectInterface)_curBO.getAttrValue( _nextIndex );
           }
           indexStack.push(Integer.valueOf(_nextIndex));
           _nextIndex = 0; 
        } 

      }      // end of attrSpec.isObjectType() 

      else { // the attribute is an att 
        dataAttribute = 1 ;
      }     // end of attrSpec.isAtt() != false 

      // For a wrapper, _curBO is now the wrapper BO, so the same tag is looked up again inside it.
      // If that is a container too, the recursive call descends a second level, and doubleUpName
      // tells endElement to climb twice. An earlier doubleUpName for another tag is saved on
      // _stackDoubleUp and restored after that climb.
      if (isWrapper == 1) { // we're processing a wrapper
       newIndex = getElementIndex(sName, namespaceURI, _curBO, false);
       _attrSpec = _curBO.getAttrDesc(newIndex);
       if ((_attrSpec.isObjectType()))
        { 
         startElement( namespaceURI, sName, qName, attrs ); 
         if ((doubleUpName != null) && (!(doubleUpName.equals(sName)))){
           _stackDoubleUp.push(doubleUpName);
         }
         doubleUpName = sName;
         return;
        }
      }
      _elementName = sName;
      // now process attributes
      int attrCount=0;
     
      int iEndAttr = attrs.getLength();
      for (int ii = 0; ii < iEndAttr; ii++)
      {
        String name = attrs.getLocalName(ii);
        String nsname = attrs.getURI(ii);
        String value = attrs.getValue(ii);
        JavaConnectorUtil.traceWrite(4, "Processing attribute " + name + " = " + value);

        if (setattributeinBO(_curBO, name, nsname, value))
          attrCount++;
      }
      
      // The XML attributes stored in the BO (an ignored one is not counted) are taken to fill the
      // first attrCount positions, so the child element search begins after them. With none
      // stored, _nextIndex keeps its value: 0 after descending into a container, or the matched
      // index for a leaf.
      if (attrCount!=0) _nextIndex = attrCount;
   
      if (mixedElementName == null){
         // Text collection for a MIXED BO starts at this element and continues until it ends.
         if (_curBO.getAppText().indexOf("type=MIXED") != -1){
           mixedElementName = sName;
         } else {
           mixedElementName = null;
         }
      }
    } catch (Exception e)
      {
       throw new SAXException(e);
      } 
 }

  private boolean setattributeinBO(BusinessObjectInterface theBO, String attrName, String attrNS, String attrValue) throws SAXException
  {
    try {
    
      int newIndex = 0;
    
      while (newIndex < (theBO.getAttrCount()-1)){
         String appText = theBO.getAttrDesc(newIndex).getAppText();
         String boiName = getAttributeNamefromASI(appText);
         String boiNS = getAttributeNSValue(appText, theBO.getAppText());

        if ((attrName.equals(boiName)) && compareNS(attrNS, boiNS))
         break;
      else
         newIndex++;
      }
      if (newIndex == (theBO.getAttrCount()-1)) {
       // With no match by name and namespace, setting by name is tried. A
       // CxObjectNoSuchAttributeException then either aborts or only logs, depending on
       // IgnoreUndefinedAttributes.
       theBO.setAttrValue(attrName, attrValue);
      
      }
      else
      theBO.setAttrValue(newIndex, attrValue);
      return true;
      } catch (CxObjectNoSuchAttributeException e) {
         if ( _ignoreUndefinedAttributesFlag == false ) {
            throw new SAXException( "No such Attribute: " + attrName + " found in Business Object: " + theBO.getName() );
         } else {
            JavaConnectorUtil.traceWrite(3, "WARNING: attribute " + attrName + " is not found " +
                       "in BO " + theBO.getName() + ". The attribute will be ignored ");
         }
      } catch(Exception e)
     {
       throw new SAXException(e);
      }
      return false;
  }
  private String getAttributeNamefromASI(String appText)
   {
     String result; 
     int startIndex = 0;
    
     int i = appText.indexOf("attr_name");
     if (i != -1)
        startIndex = i+10;
     int j = appText.indexOf(';');
     if (j != -1){
        result = appText.substring(startIndex,j);
     }
     else if (startIndex != 0){  
       result = appText.substring(startIndex);
     }
     else {  //if there's only a single string with no delimiters
       result = appText;
     }
    
     return result;
  }
   
   private String getAttributeNSValue(String appText, String boiString)
   {
     String result = "noNamespace";
    
     if (appText.indexOf("type=xsischemalocation") != -1) {
        // xsi:schemaLocation attributes are reported in the XML Schema instance namespace, so they
        // match the URI the parser supplies.
        result = "http://www.w3.org/2001/XMLSchema-instance";
        return result;
     }
     if (appText.indexOf("type=xmlns") != -1) {
        return result;
     }

    int startIndex = appText.indexOf("attr_ns");
    int endIndex = appText.indexOf(';', startIndex);

    if (endIndex == -1){
      endIndex = appText.length();
    }
    if (startIndex != -1) {
        // Adding 8 skips "attr_ns="; the BO's target_ns is the fallback.
        result = appText.substring(startIndex+8,endIndex); // get from ASI String
    }    
    else if (boiString.indexOf("target_ns") != -1){
        startIndex = boiString.indexOf("target_ns");
        endIndex = boiString.indexOf(';', startIndex);
    
        if (endIndex == -1){
          endIndex = boiString.length();
        }
        result = boiString.substring(startIndex+10,endIndex); // get from BOI String
    }

   return result;
  }
  private String getAttributeName(String attrName)
  {
   int startIndex = 0;
   String result = "";

  if ( attrName.indexOf( "xmlns:" ) != -1 )
      {
        startIndex = attrName.indexOf( "xmlns:" ) + 6;
      }
    else if ( attrName.indexOf( "xsi:schemaLocation" ) != -1 )
      {
        result = "schemaLocation";
        return result;
      }
    else if ( attrName.indexOf( "xsi:noNamespaceSchemaLocation" ) != -1 )
      {
        result = "noNamespaceSchemaLocation";
        return result;
      }
 
    return attrName.substring(startIndex);
  }

  /*
   * Receive notification of character data inside an element.
   */
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
    // zeroDataSegment is true from an endElement until the next startElement, so text between an
    // end tag and the next start tag (such as indentation) empties the buffer instead of adding to
    // it. Text inside one element may arrive in several calls, hence the append.
    if (zeroDataSegment){
     dataSegment.setLength(0);
    }
    else { 
     dataSegment.append( new String( ch, start, length ) );
    }
  }

  private boolean isCurrentObjectCDATA() {
    // return if currently processed object has CDATA appText
    return _curBO.getAppText().indexOf( "type=cdata" ) >= 0;
  }

  /*
   * Receive notification of the end of an element.
   */
  public void endElement( String namespaceURI, String sName, String qName ) throws SAXException
  {
    JavaConnectorUtil.traceWrite(4, "Entering endElement( " + sName + " ) ");
   
    try {
      zeroDataSegment = true;
    
      // -  if the state is IgnoreUndefinedElements and the element being ignored 
      //    is ending, reset the state back to normal
      if (_ignoreUndefinedElementsState)
      {
        if (_ignoredElement.equals(sName))
        {
          _ignoreUndefinedElementsState = false;
          _ignoredElement = "";
        }
        return;
      }

      int newIndex;
      // -  if dataSegment length is greater than 0 then we're not processing a container.
      //    set the value for the Attribute in the at the index
    
      // -  if they are the same (dataSegment.length of 0 and lastStartElem and it's the same as
      //    sName then we know we need to nerge an empty tag the first time with the parent tag
      if (dataSegment.length() > 0 || (lastStartElem.equals(sName) && (dataSegment.length() == 0))) {
      //  -  Get the index of an attribute in the Containing Business Object
      //     If the Attribute is not found then we've got the container
      //     Set the value for an Attribute
        newIndex = getElementIndex(sName, namespaceURI, _curBO, true);
        // checkForRecursive is true here, so -1 also results when the name belongs to a parent or
        // to a child container's attribute; such data falls through to the CDATA check or is
        // dropped.
        boolean found = (newIndex != -1);

        if (found) { 
            // the attribute is found in the containing business object
            // check that data attribute is the expected Cardinality
            CxObjectAttr attrDesc = _curBO.getAttrDesc( newIndex );
            if (attrDesc.isMultipleCard()) {
                if ( mixedElementName == null) {
                    throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
                     _curBO.getName() + "." + attrDesc.getName() + " is a Container.");
                } else {
                    // Assume this is a ListOf and Object containing boi needs to be created
                    String childTypeName = attrDesc.getTypeName();
                    BusinessObjectInterface childBoi = JavaConnectorUtil.createBusinessObject(childTypeName);
                    setValueInBO(childBoi, newIndex);
                }
            } 
            else if (attrDesc.isObjectType()) {
            // otherwise, the attribute in the business object should be of type Leaf
            throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
                                    _curBO.getName() + "." + attrDesc.getName() + " is a Container.");
            }
            else {
                String data = dataSegment.toString();
                JavaConnectorUtil.traceWrite(5,"Setting attribute " + sName + " with '"
                       + data + "'.");
                // if it's an empty tag, set the BO attribute to the blank value
                if (lastStartElem.equals(sName) && (dataSegment.length() == 0)){
                   // An element with no character data whose start tag was the last one seen, like
                   // <a/> or <a></a>, is stored as the blank value rather than as an empty string.
                   _curBO.setAttrValue( newIndex, JavaConnectorUtil.getBlankValue());
                } else {
                    _curBO.setAttrValue( newIndex, data );
                }
            }}
          else if(isCurrentObjectCDATA()) { // now check if the element has CDATA AppText
              // hand the collected CDATA content to the data handler
              // to populate the current BO
              StringReader reader = new StringReader( dataSegment.toString() );
              // The gathered text is parsed again by the data handler, and the result fills
              // _curBO.
              dh.getBO( reader, _curBO, null );
              
          }
          else {
            // no matching attribute; the data is dropped
            JavaConnectorUtil.traceWrite(5,"Warning possible loss of Data: '"
                   + new String(dataSegment) + "'.");
          }
        dataSegment.setLength(0); // reset the data segment
      }
      // dataAttribute is 0 when the ending element was a container, so the parent becomes current
      // and its saved position is popped. For a leaf the flag is only reset.
      if (dataAttribute == 0) {
      // set parent BO as current BO and pop this BO index off the stack
        _curBO = _curBO.getParentBusinessObject();
   
        // A double-up element entered two BO levels in startElement, so a second parent step and a
        // second pop keep indexStack the same depth as the BO nesting.
        if ((doubleUpName != null) && (doubleUpName.equals(sName))){
          JavaConnectorUtil.traceWrite(5,"Retrieveing parent BO " + _curBO.getName() + ".");
          _curBO = _curBO.getParentBusinessObject();
          indexStack.pop();
          doubleUpName = null;
          if (!(_stackDoubleUp.isEmpty()))
            doubleUpName = (String) _stackDoubleUp.pop();
        }

       _nextIndex = (Integer)(indexStack.pop());
       _attrSpec = _curBO.getAttrDesc( _nextIndex );
       JavaConnectorUtil.traceWrite(5,"Retrieveing parent BO " + _curBO.getName() + " Index of " + _nextIndex + ".");
    
      }
      else {
        dataAttribute = 0 ;
      }
      // Only the element that opened MIXED mode closes it; nested ends leave it on.
      if (mixedElementName != null && mixedElementName.equals(sName)){
        JavaConnectorUtil.traceWrite( 5, "Leaving MIXED element <" + sName + ">." );
        mixedElementName = null;
      }
      // The name of the element just ended is kept so that startElement can detect a repeated
      // sibling.
      _elementName = sName;
      // An enclosing element that ends next is not empty, even when its child had the same name.
      lastStartElem = "";
      _isFirstElementinWrapper = false;
    } catch(Exception e) {
      throw new SAXException(e);  
    }
  }
  /* (non-Javadoc)
  * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
  */
  public void warning( SAXParseException exception )
  {
   JavaConnectorUtil.traceWrite( 4,
              "[Warning] "+ getLocationString(exception)+": "+exception.getMessage() );
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
   */
  public void error( SAXParseException exception ) throws SAXException
  {
    String message = "[Parser Error] "+ getLocationString(exception)+": "+exception.getMessage();
    // Non-fatal errors stop parsing only when FailOnNonFatalParseError is on; fatal errors always
    // do.
    if ( failOnError )
      throw new SAXException( message );
    else
      JavaConnectorUtil.traceWrite( 1, message );
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
   */
  public void fatalError( SAXParseException exception ) throws SAXException
  {
    String message = "[Fatal Parser Error] "+ getLocationString(exception)+": "+exception.getMessage();
    throw new SAXException( message );
  }
  
  /**
   * Creates a string with location information suitable to be printed in an error message.
   * The string has following format:  {file}line:{line}column:{column}
   * 
   * @param exception
   * @return String to prepend to error message
   */
  private String getLocationString( SAXParseException exception )
  {
   StringBuffer result = new StringBuffer();
    
   String uri = exception.getSystemId();
   if ( uri != null )
   {
     // Only the part after the last '/' is kept: "file:/data/in.xml" at line 3, column 7 gives
     // "in.xmlline:3column:7".
     int index = uri.lastIndexOf( '/' );
     if ( index != -1 )
       uri = uri.substring( index + 1 );
      
     result.append( uri );
   }
    
   result.append( "line:" );
   result.append( exception.getLineNumber() );
   result.append( "column:" );
   result.append( exception.getColumnNumber() );
   return result.toString();  
  }
}
