package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.xml.CWEntityResolver;
import com.valredor.DataHandlers.xml.XMLResolver;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *	This class extends the DataHandler class. Refer to the DataHandler class for more information
 *
 * 	<p>This class reads XML document and builds a BusinessObject from the result out of the XML doc.</p>
 * 
 * <br>
 */ 
public class xml extends DataHandler {


    //By default we use the XML parser from apache to perform XML parsing.
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";


    // Default size for buffer
    private static final int DEFAULTBUFFERSIZE = 2 * 1024 * 1024; // 2 MB


    /**
     * Character capacity of the output buffer, taken from InitialBufferSize or the 2 MB default on
     * each getStringFromBO or getStreamFromBO call.
     */
    private int _bufferSize;
    /**
     * Read by the AttributeAppInfo constructor. getStringFromBO and getStreamFromBO set it before
     * building the document, so attribute app info parsed during that call picks up the configured
     * default.
     */
    private boolean default_escape_behavior = true;

    // By default we use our own CWEntityResolver
    private static final String DEFAULT_ENTITY_RESOLVER_NAME = "com.valredor.DataHandlers.xml.DefaultEntityResolver";


    //Following are escape characters defined by XML spec
    private static final String AMPERSAND_ESCAPE_STRING = "&amp;";
    /**
     * Shared by addEscapeChars and addAttributeEscapeChars.
     */
    private static final String RIGHTANGLE_ESCAPE_STRING = "&gt;";
    private static final String LEFTANGLE_ESCAPE_STRING = "&lt;";
    private static final String SINGLEQUOTE_ESCAPE_STRING = "&apos;";
    private static final String DOUBLEQUOTE_ESCAPE_STRING = "&quot;";


    //Default version of XML specification. This is used when no XML declaration is given.
    private static final String DEFAULT_XML_VERSION = "\"1.0\"";


    //app info table
    private HashMap appInfo;
    // XMLDeclaration
    private String xmlDecl = null;
    // DOCTYPE
    private String docType = null;
    // DOCTYPE tag include "[". If BO name is specified in DOCTYPE, we should be
    // able to read BOName till space without parsing DTD inside "[]".
    private String docTypeTag = null;
    // keep track of name space prefix
    private HashMap nsHash;
    // used to create new prefix
    private int count = 0;

    /**
     * appInfo caches BOAppInfo by BO name, and nsHash maps namespace URI to generated prefix. Both
     * last as long as the handler.
     */
    public xml() {
        appInfo = new HashMap(17, 0.6f);
        nsHash = new HashMap();
    }

    /**
     * Gets namespace prefix associated with the given namespace. If internal
     * table does not have the prefix, then creates new prefix 'nsNumber'.
     *
     * @param ns namespace
     * @return namespace prefix
     */
    private String getNSPrefix(String ns) {
        // The xml namespace keeps its fixed prefix "xml" and never takes a numbered one.
        if (ns.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace")) {
            return "xml";
        }
        // Example: the first new namespace gets "ns0" and the next "ns1". The table lives as long
        // as this handler, so prefixes stay stable across documents.
        String prefix = (String) nsHash.get(ns);
        if (prefix == null) {
            prefix = "ns" + count;
            count++;
            nsHash.put(ns, prefix);
        }
        return prefix;
    }

    /**
     * Gets namespace associated with the given prefix.
     * @param prefix prefix
     * @return namespace
     */
    private String getNS(String prefix) {
        String ns = null;
        Iterator it = nsHash.keySet().iterator();
        while (it.hasNext()) {
            ns = (String) it.next();
            if (((String) nsHash.get(ns)).equals(prefix)) {
                break;
            }
            ns = null;
        }
        return ns;
    }


    /**
     * This method populates a BusinessObject using data in the reader)
     *
     * @param reader - contains the byte stream to parse
     * @param boi - a business object buffer to populate from parsing
     * @param config - an optional business object whose attributes set the options
     * of the data handler. It can be set to null.
     *
     * @throws Exception - Parser error or I/O exception
     */
    public void getBO(Reader reader, BusinessObjectInterface boi, Object config) throws Exception {
        if (config instanceof BusinessObjectInterface) {
            setupOptions((BusinessObjectInterface) config);
        }

        // parseProlog leaves the reader at its mark, so parseData parses from the start of the
        // document.
        parseProlog(reader);
        parseData(reader, boi);
        // Runs after parseData, so its values replace whatever parsing left in DocType and
        // XMLDeclaration.
        setProlog(boi);
        if (boi != null) {
            if (this.getLocale() != null) {
                boi.setLocale(this.getLocale());
            }
        }
    }


    /**
     * This method creates a BusinessObject using data in the reader)
     *
     * @param reader - contains the byte stream to parse
     * @param config - an optional business object whose attributes set the options
     * of the data handler. It can be set to null.
     *
     * @return BusinessObjectInterface
     * @throws Exception - Parser error or I/O exception
     */
    public BusinessObjectInterface getBO(Reader reader, Object config) throws Exception {

        traceWrite("Entering getBO()",4);

        if (config instanceof BusinessObjectInterface) {
            setupOptions((BusinessObjectInterface) config);
        }

        // Must come before getBOName, which falls back to the DOCTYPE name that parseProlog stores
        // in docType.
        parseProlog(reader);

        String boName = getBOName(reader);

        if (boName == null || boName.length() == 0) {
            throw new MalformedDataException("Error! Unable to determine the Name of the BusinessObject.");
        }

        traceWrite("Current BO name is '" + boName + "'",4);

        BusinessObjectInterface boi = JavaConnectorUtil.createBusinessObject(boName);
        parseData(reader, boi);
        setProlog(boi);

        if (this.getLocale() != null) {
            if (boi != null) {
                boi.setLocale(this.getLocale());
            }
        }

        return boi;
    }

    /**
     * This Method is called to set the prolog in XML business object
     *
     * @param boi -BusinessObjectInterface object
     * @throws Exception
     */

    protected void setProlog(BusinessObjectInterface boi) throws Exception {
        try {
            // The literal "" set by parseProlog is interned, so this reference test is false only
            // for that "not found" marker. The "DOCTYPE " prefix stores the declaration without
            // "<!" and ">", which is what a doctype attribute writes back.
            if (docTypeTag != "") {
                boi.setAttrValue("DocType", "DOCTYPE " + docTypeTag);
            }
            // XMLDeclaration holds the text between "<?" and "?>". A pi attribute writes it back
            // inside those markers.
            if (xmlDecl != "") {
                boi.setAttrValue("XMLDeclaration", xmlDecl);
            }
        }
        catch (CxObjectNoSuchAttributeException e) {
            // A BO without these attributes is still returned; the incomplete prolog is only
            // traced.
            traceWrite("Warning! Prolog population was not complete. Check for the existence of the " +
                     "XmlDeclaration and the DocType attributes. " + e.getMessage(), 5);
        }
        catch (CxObjectInvalidAttrException e) {
            traceWrite("Warning! Prolog population was not complete. Check for the existence of the " +
                     "XmlDeclaration and the DocType attributes. " + e.getMessage(), 5);
        }
    }

    /**
     * This Method is called to parse the provided XML document to generate a BusinessObject
     *
     * @param reader - Reader object
     * @param boi - BusinessObjectInterface object
     *
     * @throws Exception - Parsing exception
     */

    protected void parseData(Reader reader, BusinessObjectInterface boi) throws Exception {



        // Factory class allows the caller to configure the parser
        // without modifying Xerces.
        String parserName = null;

        traceWrite("Entering parseData()",4);

        parserName = getOption("Parser");

        // An empty Parser option selects the Xerces SAX parser named above.
        if (parserName.length() == 0) {
            parserName = DEFAULT_PARSER_NAME;
        }

        traceWrite("Using '" + parserName + "' to parse the data.",4);

        // XMLReaderFactory loads the class by name. A class that cannot be loaded or is not an
        // XMLReader gives a SAXException here, before any parsing.
        XMLReader parser = XMLReaderFactory.createXMLReader(parserName);

        // External general and parameter entities are not resolved; a DOCTYPE is still accepted.
        disableParserFeature(parser, "http://xml.org/sax/features/external-general-entities");
        disableParserFeature(parser, "http://xml.org/sax/features/external-parameter-entities");

        //If the Validation option is set, turn on DTD and schema validation.
        if ((getOption("Validation").equalsIgnoreCase("true")) && (parser instanceof XMLReader)) {

            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);

        }

        //Get the XMLResolver instance which will process XML document, read data from it and populate the BusinessObject.
        XMLResolver resolver = new XMLResolver(boi, this);

        //Register the xmlresolver
        parser.setContentHandler(resolver);
        // The resolver is content, DTD and error handler at once, so parse errors and warnings are
        // reported to it.
        parser.setDTDHandler(resolver);
        parser.setErrorHandler(resolver);

        // User defined entityResolver can be set, otherwise default one is used
        CWEntityResolver er = null;
        String erName = super.getOption("EntityResolver");
        // A user class that cannot be loaded, created or cast to CWEntityResolver is traced and
        // dropped, and the default class is tried instead.
        if (erName != null && erName.length() > 0) {
            try {
                er = (CWEntityResolver) (Class.forName(erName).newInstance());
                er.setDataHandler(this);
            }
            catch (Exception e) {
                traceWrite("Warning! EntityResolver class '" + erName + "' cannot be used: " + e + ". The default one is used instead.", 1);
            }
        }
        if (er == null) {
            erName = DEFAULT_ENTITY_RESOLVER_NAME;
            try {
                er = (CWEntityResolver) (Class.forName(erName).newInstance());
                er.setDataHandler(this);
            }
            catch (Exception e) {
                traceWrite("Warning! Error on '" + erName + "' newInstance. Error message : " + 
                    e.getMessage() + " Default EntitResolver will be used", 5);
            }
        }
        // If the default class also fails, no entity resolver is set. The parser then resolves
        // entities itself, within the features turned off above.
        if (er != null) {
            traceWrite("EntityResolver class is set to '" + erName + "'", 5);
            parser.setEntityResolver(er);
        }

        // A CDATA child is parsed by this handler during this parse; the outer prolog is kept.
        String outerDecl = xmlDecl, outerDocTypeTag = docTypeTag, outerDocType = docType;
        //Start parsing
        try {
            InputSource is = new InputSource(reader);
            traceWrite("Starting the parser.",4);
            parser.parse(is);
        }
        catch (SAXException e) {
            // A SAXException that wraps another exception is unwrapped, so callers see the
            // original exception type.
            Exception cause = e.getException();
            traceWrite("Error: SAXException thrown during parse.",1);
            if (cause != null) {
                throw cause;
            }
            else {
                String msg = e.getMessage();
                if (msg != null) {
                    throw new Exception(msg);
                }
            }
        }
        finally {
            xmlDecl = outerDecl;
            docTypeTag = outerDocTypeTag;
            docType = outerDocType;
        }

    }

    /**
     * Turns off the given feature of the parser if the parser knows it.
     *
     * @param parser - the XMLReader to configure
     * @param feature - the feature URI
     */
    private void disableParserFeature(XMLReader parser, String feature) {
        // A parser that does not know or allow the feature still parses. The feature stays at the
        // parser's default, and only a trace warning records it.
        try {
            parser.setFeature(feature, false);
        }
        catch (SAXNotRecognizedException e) {
            traceWrite("Warning! Parser does not recognize feature '" + feature + "'.", 5);
        }
        catch (SAXNotSupportedException e) {
            traceWrite("Warning! Parser does not support feature '" + feature + "'.", 5);
        }
    }

    /**
     * This methods determines the complete name of the BusinessObject
     * Name of the BusinessObject even if BOPrefix option are set
     *
     * @param reader - Reader object
     * @return java.lang.String - returns the name of BusinessObject
     * @throws MalformedDataException - when we encounter errors determining the name of BusinessObject
     * @throws NotImplementedException
     */

    public String getBOName(Reader reader) throws MalformedDataException, NotImplementedException {

        String rName = null;



        traceWrite("Entering getBOName()",4);

        String prefix = getOption("BOPrefix");

        traceWrite("BOPrefix option is set to '" + prefix + "'",5);

        if (prefix == null || prefix.length() == 0) {
            prefix = null;
            traceWrite("Warning: no BOPrefix is specified. Possible configuration error!",1);
        }

        //Before we try to parse the XML Document for the actual DOCTYPE, lets see if the super
        // class can figure out the BO name

        try {

            String superRet = null;

            try {
                // A name found by the super class is returned as is, without BOPrefix.
                superRet = super.getBOName(reader);
            }
            catch (MalformedDataException mde) {
                throw mde;
            }
            catch (Exception e) {
                //Other errors of the super class are ignored.
            }


            if (superRet != null && superRet.length() != 0) {
                traceWrite("Name resolution was done by the super class",4);
                return superRet;
            }

            traceWrite("Name resolution was done by parsing the DOCTYPE of the incoming xml stream",4);


            // docType is "" when no DOCTYPE was found, which leads to the exception below.
            if (docType != "" && docType != null)
                rName = docType;

            if (rName != null && rName.length() != 0) {

                // Example: BOPrefix "X" and DOCTYPE "Order" give "X_Order". An empty BOPrefix
                // leaves the name unchanged.
                if (prefix != null)
                    rName = prefix + "_" + rName;

            }
            else {
                throw new MalformedDataException("Error: BusinessObject Name cannot be determined " +
                        "from the DOCTYPE in the data sream.");
            }

            traceWrite("getBOName return value = '" + rName + "'.",5);

            return rName;
        }
        catch (Exception e) {
            // Every failure here leaves as a new MalformedDataException that keeps only the
            // message. This includes one from the super class and the missing-name case.
            throw new MalformedDataException(e.getMessage());
        }

    }

    /**
     * This functions parses out prolog line and DOCTYPE. Even if the format
     * is invalid, it does not fail. The reader position is reset before
     * ending the method.
     * @param reader a reader to get info.
     * @exception IOException IO exception
     */

    protected void parseProlog(Reader reader) throws IOException {
        boolean result = false;

        StringBuffer inputBuffer = new StringBuffer(1000);
        char[] readBuffer = new char[1000];

        // Note that at least it works even if XmlDeclaration or DOCTYPE is 
        // not found.

        // Parse XmlDeclaration.
        reader.mark(1000);
        // The mark set just above lets the prolog scan be undone. A Reader without mark support
        // throws IOException from mark. The limit is 1000 characters, so each scan reads no
        // further than that.
        int readCount = 0;
        while (result == false && readCount < readBuffer.length) {
            int n = reader.read(readBuffer, 0, readBuffer.length - readCount);
            if (n == -1)
                break;
            readCount += n;
            // Each chunk is added to inputBuffer and the whole buffer is searched again, so a
            // declaration split across two reads is still found.
            inputBuffer.append(readBuffer, 0, n);
            result = searchXMLDecl(inputBuffer);
        }
        // In case XmlDeclaration is not found
        if (result == false) {
            // The empty literal means "not found". setProlog compares against this exact literal
            // by reference and then skips the XMLDeclaration attribute.
            xmlDecl = "";
            traceWrite("Warning!  Invalid XML document. No XmlDeclaration found.", 5);
        }

        // Parse DOCTYPE
        result = false;
        // Back to the mark before the DOCTYPE scan. inputBuffer is not cleared, so the text from
        // the first pass is searched together with the new reads.
        reader.reset();
        readCount = 0;
        while (result == false && readCount < readBuffer.length) {
            int n = reader.read(readBuffer, 0, readBuffer.length - readCount);
            if (n == -1)
                break;
            readCount += n;
            inputBuffer.append(readBuffer, 0, n);
            result = searchEndDoctype(inputBuffer);
        }
        // In case DOCTYPE is not found
        if (result == false) {
            // Same "not found" literal as for the declaration. setProlog and the name extraction
            // below test for it by reference.
            docTypeTag = "";
            traceWrite("Warning!  No DOCTYPE tag found.", 5);
        }
        // Take the BO name from DOCTYPE; it ends at the first blank, '[' or '>'.
        reader.reset();
        // Example: docTypeTag 'Order SYSTEM "order.dtd"' gives k = 5 and docType "Order". A tag
        // with no blank, '[' or '>' becomes docType whole.
        if (docTypeTag != "") {
            int k = getLowestEndIndex(docTypeTag, 0);
            if (k != -1)
                docType = docTypeTag.substring(0, k);
            else
                docType = "";
        }
        else
            docType = "";
        return;
    }

    /** Search for XmlDeclaration tag
     * @param doc Document to search
     * @return true if XmlDeclaration is found
     */
    public boolean searchXMLDecl(StringBuffer doc) {
        int begin, end;
        String docStr = doc.toString();
        // Example: '<?xml version="1.0"?>' stores 'xml version="1.0"' without the markers. The
        // first "<?" and the first "?>" in the buffer are used, whatever instruction they belong
        // to.
        begin = docStr.indexOf("<?");
        end = docStr.indexOf("?>");
        if (begin == -1 || end == -1)
            return false;
        if (begin != -1 && end != -1) {
            xmlDecl = docStr.substring(begin + 2, end);
            return true;
        }
        else
            return false;
    }

    /** Search for '>' from <!DOCTYPE
     *  If no '[' is found before '>', return = string between '!DOCTYPE ' and '>'.
     *  If '[' is found before '>', search for ']>'. 
     * @param doc  document to search
     * @return true if '>' is found
     */
    public boolean searchEndDoctype(StringBuffer doc) {
        final String docStart = "<!DOCTYPE";
        int begin, end;
        String docStr = doc.toString();
        int len = docStr.length();
        begin = docStr.indexOf(docStart);
        if (begin == -1)
            return false;
        // Check '>' (the blank after DOCTYPE is skipped)
        end = docStr.indexOf('>', begin + docStart.length() + 1);
        if (end == -1)
            return false;
        // Check '['
        int begin2 = docStr.indexOf('[', begin + docStart.length() + 1);
        // With no '[' before the first '>', the tag ends at the first '>'. With an internal subset, it runs to the
        // first '>' after the first ']', and the subset text stays in docTypeTag.
        if (begin2 == -1 || begin2 > end) {
            docTypeTag = docStr.substring(begin + docStart.length() + 1, end);
            return true;
        }
        else {
            // search ']' 
            int end2 = docStr.indexOf(']', begin2); // find the first ']'
            if (end2 == -1)
                return false;
            //search '>'
            int end3 = docStr.indexOf('>', end2);
            if (end3 == -1)
                return false;
            docTypeTag = docStr.substring(begin + docStart.length() + 1, end3);
            return true;
        }
    }

    /**
     * Find a lowest index of white space, '[' or '>'.
     * This is for finding the end of BO name in DOCTYPE
     * @param str string to search
     * @param index index for starting point for search
     * @return lowest index of three characters
     */
    private int getLowestEndIndex(String str, int index) {
        // Returns str.length(), not -1, when none of the three characters occurs, so the whole
        // string is taken as the name. Example: "Order [ ... ]" gives 5.
        int[] k = new int[3];
        int lowest = str.length();
        k[0] = str.indexOf('>', index);
        k[1] = str.indexOf(' ', index);
        k[2] = str.indexOf('[', index);
        if (k[0] != -1 && k[0] < lowest)
            lowest = k[0];
        if (k[1] != -1 && k[1] < lowest)
            lowest = k[1];
        if (k[2] != -1 && k[2] < lowest)
            lowest = k[2];
        return lowest;
    }

    /**
     *	This method builds the XML data from the business object.
     *
     *	<p>This method takes business object as input and builds out a data buffer of XML
     *
     *	@param boi - a business object to convert.
     *	@param config - an optional business object whose attributes set the options
     *	 of the data handler. It can be set to null.
     *
     *	@return String -returns the XML document
     *
     * @throws Exception - Parser or I/O errors
     */

    public String getStringFromBO(BusinessObjectInterface boi, Object config) throws Exception {

        boolean useNewLine;
        if (boi == null) {
            throw new CW_BOFormatException("The top level BusinessObject is NULL!");
        }

        traceWrite("Entering getStringFromBO method for business object " +
                 boi.getName(), 4);


        if (config instanceof BusinessObjectInterface) {
            traceWrite("Using config object to set properties for class " + "com.valredor.DataHandlers.text.xml.",5);
            setupOptions((BusinessObjectInterface) config);
        }


        // Only "true", in any case, turns newlines on. A missing, empty or other value writes one
        // continuous line.
        String optionStr = super.getOption("UseNewLine");
        if (optionStr == null || optionStr.equals(""))
            useNewLine = false;
        else {
            if (optionStr.equalsIgnoreCase("true"))
                useNewLine = true;
            else
                useNewLine = false;
        }

        // Initial buffer size
        String sizeStr = super.getOption("InitialBufferSize");
        // 2 * 1024 * 1024 = 2097152 characters are preallocated. A non-numeric InitialBufferSize
        // keeps this default without a trace; CharArrayWriter throws IllegalArgumentException for
        // a negative size.
        _bufferSize = DEFAULTBUFFERSIZE;
        try {
            if (sizeStr != null && sizeStr.length() > 0) {
                _bufferSize = Integer.parseInt(sizeStr);
            }
        }
        catch (NumberFormatException nfe) {}

        // Buffered to minimize i/o
        // Characters are collected in a writer. A string is made from the writer
        CharArrayWriter writer = new CharArrayWriter(_bufferSize);

        // Trace
        traceWrite("Property UseNewLine set to: " + useNewLine, 4);
        traceWrite("Property InitialBufferSize set to: " + _bufferSize, 4);

        // Default escape behavior
        sizeStr = getOption("DefaultEscapeBehavior");
        // Set before buildDocument because each AttributeAppInfo copies this flag when it is first
        // built.
        if (sizeStr.equalsIgnoreCase("true")) {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        }
        else if (sizeStr.equalsIgnoreCase("false")) {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        }
        else {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use default value: true.", 4);
        }

        try {
            // Build the document
            buildDocument(boi, writer, useNewLine);
        }
        catch (Exception e) {
            throw e;
        }

        traceWrite("Exiting getStringFromBO method with string:\n" + writer.toString(), 4);

        return writer.toString();

    }

    /**
     *	This method builds the XML data from the business object.
     *
     *	<p>This method takes business object as input and builds out a data buffer of XML
     *
     *	@param boi - a business object to convert.
     *	@param config - an optional business object whose attributes set the options
     *	 of the data handler. It can be set to null.
     *
     *	@return InputStream -returns an InputStream
     *
     * @throws Exception - Parser or I/O errors
     */

    public InputStream getStreamFromBO(BusinessObjectInterface boi, Object config) throws Exception {

        boolean useNewLine;
        if (boi == null) {
            throw new CW_BOFormatException("The top level BusinessObject is NULL!");
        }

        traceWrite("Entering getStreamFromBO method for business object " +
                 boi.getName(), 4);


        if (config instanceof BusinessObjectInterface) {
            traceWrite("Using config object to set properties for class " +
                     "Xworlds.DataHandlers.text.xml.", 5);
            setupOptions((BusinessObjectInterface) config);
        }


        String optionStr = super.getOption("UseNewLine");
        if (optionStr == null || optionStr.equals(""))
            useNewLine = false;
        else {
            if (optionStr.equalsIgnoreCase("true"))
                useNewLine = true;
            else
                useNewLine = false;
        }

        // Initial buffer size
        String sizeStr = super.getOption("InitialBufferSize");
        // Same option handling as in getStringFromBO. The buffer size and escape default are reset
        // on every call.
        _bufferSize = DEFAULTBUFFERSIZE;
        try {
            if (sizeStr != null && sizeStr.length() > 0) {
                _bufferSize = Integer.parseInt(sizeStr);
            }
        }
        catch (NumberFormatException nfe) {}

        // Buffered to minimize i/o
        // Characters are collected in a writer. A string is made from the writer
        CharArrayWriter writer = new CharArrayWriter(_bufferSize);

        // Trace
        traceWrite("Property UseNewLine set to: " + useNewLine, 4);
        traceWrite("Property InitialBufferSize set to: " + _bufferSize, 4);

        // Default escape behavior
        sizeStr = getOption("DefaultEscapeBehavior");
        if (sizeStr.equalsIgnoreCase("true")) {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        }
        else if (sizeStr.equalsIgnoreCase("false")) {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        }
        else {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use default value: true.", 4);
        }

        try {
            // Build the document
            buildDocument(boi, writer, useNewLine);
        }
        catch (Exception e) {
            throw e;
        }

        traceWrite("Exiting getStringFromBO method with string:\n" + writer.toString(), 4);
        // The bytes use the handler's encoding when set, else the platform default charset. A
        // leading XML declaration is made to name the handler's encoding.
        String doc = writer.toString();
        if (getEncoding() != null && doc.startsWith("<?xml") && doc.indexOf("?>") > 0)
            doc = "<?" + setEncodingInfo(doc.substring(2, doc.indexOf("?>")), getEncoding()) + doc.substring(doc.indexOf("?>"));
        if (getEncoding() != null)
            return new ByteArrayInputStream
                (doc.getBytes(getEncoding()));
        else
            return new ByteArrayInputStream
                (writer.toString().getBytes());

    }


    /**
     * This method is used to determine if the BusinessObject attribute
     * at index i is a child BusinessObject that is not ignored
     */

    private static boolean attributeIsPopulatedObject(BusinessObjectInterface boi, int i)
        throws CxObjectNoSuchAttributeException {
        if (boi.isIgnore(i) || !boi.getAttrDesc(i).isObjectType())
            return false;
        return true;
    }

    /**
     * This method is used to determine if the BusinessObject attribute
     * at index i is a primitive attribute that is not ignored
     */

    private static boolean attributeIsPopulatedPrimitive(BusinessObjectInterface boi, int i) throws CxObjectNoSuchAttributeException {
        if (boi.isIgnore(i) || boi.getAttrDesc(i).isObjectType())
            return false;
        return true;
    }

    /**
     * This helper method is used to detect meta business object to the BusinessObject
     * @param bai - the app info of the current BusinessObject
     * @param attrName - the name of the BusinessObjectAttribute being checked in the BusinessObject
     * @return boolean - returns true if the attribute represents a meta business object attribute
     * or false otherwise
     */

    public static boolean attributeRepresentsMetaObject(BOAppInfo bai, String attrName) {
        // True only when the BO app text listed attrName as the value of a cw_mo key.
        if (bai.isCWMO(attrName))
            return true;
        else
            return false;
    }


    // ********************************************************************************
    //
    // This inner class represents a helper class used to generate the XML document
    // from the attribute data of a BusinessObject.
    //
    // ********************************************************************************
    /**
     * A helper classe used to build an XML document from a BusinessObject
     */

    public static class XmlDocumentWriter {

        /**
         * Writes XML as a stream of events. After openElement the begin tag is left open, so
         * attributes can still be appended until text, a child element or closeElement follows.
         */
        private Writer _out;
        private boolean _useNewLineFlag = false;
        private Stack _elementStack = new Stack();
        private Stack _elementNSStack = new Stack();
        // Size of _elementNSStack when each open element was opened
        private Stack _elementNSSizeStack = new Stack();
        private boolean _beginTagOpen = false;
        private String lineSeparator = System.getProperty("line.separator");

        public XmlDocumentWriter(Writer out, boolean useNewLineFlag) {
            _out = out;
            _useNewLineFlag = useNewLineFlag;
        }

        public XmlDocumentWriter openElement(String elementName, String ns_prefix, String ns_uri) throws IOException {

            // The parent's begin tag must get its '>' before the child's '<' is written. After
            // this, no more attributes can go on the parent.
            closeBeginTag();

            //maintain element on the stack
            _elementStack.push(elementName);
            _elementNSSizeStack.push(Integer.valueOf(_elementNSStack.size()));

            openBeginTag();

            // declare the namespace prefix if it is not yet in scope
            try {
                // A prefix pushed by any element still on the stack counts as in scope. Nested
                // elements in the same namespace therefore declare xmlns only once, on the
                // outermost one.
                if (!_elementNSStack.contains(ns_prefix)) {
                    // The empty prefix is recognised by reference, so callers pass the literal ""
                    // for an unqualified element. No xmlns attribute is written for it.
                    if (ns_prefix != "") {
                        addElementAttribute("xmlns:" + ns_prefix, ns_uri, "", "");
                    }
                    _elementNSStack.push(ns_prefix);
                }
                else {
                    _elementNSStack.push(ns_prefix);
                }
            }
            catch (ElementAttributeOutOfOrderException eaooe) {}


            return this;
        }

        private static void writeIndent(Writer out, int indent) throws IOException {
            for (int i = 0; i < indent; i++) {
                out.write('\t');
            }
        }

        private void openBeginTag() throws IOException {
            _out.write('<');
            _out.write((String) _elementStack.peek());
            _beginTagOpen = true;
        }

        private void closeBeginTag() throws IOException {
            if (!_beginTagOpen)
                return;
            if (_useNewLineFlag) {
                _out.write('>');
                _out.write(lineSeparator);
            }
            else {
                _out.write('>');
            }
            _beginTagOpen = false;

        }

        public XmlDocumentWriter closeElement() throws IOException {
            // Nothing was written since the element was opened, so it is closed in the short form,
            // e.g. "<Item/>" rather than "<Item></Item>".
            if (_beginTagOpen) {
                if (_useNewLineFlag) {
                    _out.write("/>" + lineSeparator);
                }
                else {
                    _out.write("/>");
                }
                _beginTagOpen = false;
            }
            else {
                if (_useNewLineFlag) {
                    _out.write("</" + _elementStack.peek() + ">" + lineSeparator);
                }
                else
                    _out.write("</" + _elementStack.peek() + ">");
            }

            //pop the current element
            _elementStack.pop();
            //pop the namespaces of the current element and of its attributes
            _elementNSStack.setSize(((Integer) _elementNSSizeStack.pop()).intValue());

            return this;
        }

        public XmlDocumentWriter addElementAttribute(String name, String value, String ns_prefix, String ns_uri)
                throws ElementAttributeOutOfOrderException, IOException {
            // Attributes belong in the begin tag. Once text or a child element has closed it, this
            // exception is thrown; processSimpleAttribute turns it into a message about attribute
            // order in the BO.
            if (!_beginTagOpen) {
                throw new ElementAttributeOutOfOrderException(name);
            }

            if (ns_prefix != "") {
                if (!(_elementNSStack.contains(ns_prefix))) {
                    // The xml namespace is bound by XML itself, so no xmlns:xml attribute is
                    // written for it.
                    if (!(ns_uri.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace"))) {
                        // The recursive call writes the declaration first, so the output reads '
                        // xmlns:ns0="uri" ns0:name="value"'.
                        addElementAttribute("xmlns:" + ns_prefix, ns_uri, "", "");
                        _elementNSStack.push(ns_prefix);
                    }


                    // Name and value are written as given. Callers escape the value with
                    // addAttributeEscapeChars first.
                    _out.write(" " + name + "=\"" + value + "\"");
                }
                else {
                    _out.write(" " + name + "=\"" + value + "\"");
                }
            }
            else {
                _out.write(" " + name + "=\"" + value + "\"");
            }

            return this;
        }

        public XmlDocumentWriter addText(String text) throws IOException {

            // Text ends the begin tag, so any attribute added after this for the same element
            // fails.
            closeBeginTag();
            // Written raw, so markup such as "<![CDATA[" passes through. Escaping is left to the
            // caller.
            _out.write(text);

            if (_useNewLineFlag) {
                _out.write(lineSeparator);
            }
            return this;
        }
    }


    /**
     *	This class is used by the XmlDocumentWriter to detect attributes out of order.
     *
     *	<p>The attribute must be written before any characters are written since it is part
     *	 of the begin tag.  The XmlDocumentWriter keeps track of when the begin tag must be closed
     *
     */
    private static class ElementAttributeOutOfOrderException extends Exception {
        /**
         * Thrown by XmlDocumentWriter when an attribute arrives after the begin tag has been
         * closed. The message is the attribute name.
         */
        public ElementAttributeOutOfOrderException() {}


        public ElementAttributeOutOfOrderException(String attrName) {
            super(attrName);
        }
    }

    // ********************************************************************************
    //
    // This inner class represents a helper class used to store application specific
    // information
    //
    // ********************************************************************************

    /** This is a helper class used to speed up app. text parsing.
    */
    private class BOAppInfo {
        /**
         * Holds the parsed BO-level app text plus per-attribute entries filled on first use,
         * cached in appInfo under the BO name.
         */
        public char[] tagName = new char[0];
        public String tagNS;
        public AttributeAppInfo[] appInfos;
        public int attributeCount;

        // Hash table of attribute names which represent meta objects.
        public HashMap cwmoAttributes;

        //element form default
        boolean elemFD;
        //attribute form default
        boolean attrFD;

        /**
         * Empty app text leaves tagNS null and elemFD and attrFD false, meaning unqualified with
         * no target namespace.
         */
        public BOAppInfo(BusinessObjectInterface boi, String boName, int attrCount) throws CW_BOFormatException {
            attributeCount = attrCount;
            appInfos = new AttributeAppInfo[attrCount];
            cwmoAttributes = new HashMap(7, 0.6f);
            char[] boAppText = boi.getAppText().toCharArray();
            if (boAppText.length > 0)
                parseBOAppInfo(boAppText, boName);
        }


        public boolean isCWMO(String attrName) {
            return cwmoAttributes.containsKey(attrName);
        }

        public AttributeAppInfo addAttributeAppInfo(int index, char[] text) throws CW_BOFormatException {
            AttributeAppInfo result = new AttributeAppInfo(text);
            appInfos[index] = result;
            return result;
        }

        public AttributeAppInfo getAttributeAppInfo(int index) {
            return appInfos[index];
        }

        /**
         * Tokens are separated by ';', each a bare element name or key=value. Example:
         * "Order;target_ns=urn:o;elem_fd=qualified" gives tagName "Order", tagNS "urn:o" and
         * elemFD true. Unknown keys are ignored here, unlike in attribute app text.
         */
        private void parseBOAppInfo(char[] text, String boName) throws CW_BOFormatException {
            int i = 0;
            int textLen = text.length;
            while (i < textLen) {
                int j = i;
                while (j < textLen && text[j] != ';') {
                    j++;
                }
                // An empty token, from a leading ';' or ";;", is rejected. A single trailing ';'
                // is accepted because the loop then ends at the text length.
                if (j == i) {
                    throw new CW_BOFormatException("Invalid BO app info in BO '" + boName + "', empty token.");
                }
                int k = i;
                while (k < j && text[k] != '=') {
                    k++;
                }
                if (k == j) {
                    tagName = new char[j - i];
                    System.arraycopy(text, i, tagName, 0, tagName.length);
                }
                else {
                    int tagLen = k - i;
                    int tagLo = k + 1;
                    int tagHi = j;
                    int valLen = tagHi - tagLo;
                    // Any key starting with cw_mo counts, and its value names a BO attribute that
                    // buildDocument skips. Example: "cw_mo_conn=MOAttr" marks MOAttr.
                    if (text[i] == 'c' && text[i + 1] == 'w' && text[i + 2] == '_' && text[i + 3] == 'm' && text[i + 4] == 'o') {
                        cwmoAttributes.put(new String(text, k + 1, j - k - 1), null);
                    }
                    // target_ns
                    else if (tagLen == 9 && text[i] == 't' && text[i + 1] == 'a' && text[i + 2] == 'r' &&
                             text[i + 3] == 'g' && text[i + 4] == 'e' && text[i + 5] == 't' && text[i + 6] == '_' &&
                             text[i + 7] == 'n' && text[i + 8] == 's') {
                        char[] value = new char[valLen];
                        System.arraycopy(text, tagLo, value, 0, value.length);
                        tagNS = new String(value);
                    }
                    // elem_fd 
                    else if (tagLen == 7 && text[i] == 'e' && text[i + 1] == 'l' && text[i + 2] == 'e' && text[i + 3] == 'm' &&
                             text[i + 4] == '_' && text[i + 5] == 'f' && text[i + 6] == 'd') {
                        // qualified
                        if (valLen == 9 && text[k + 1] == 'q' && text[k + 2] == 'u' && text[k + 3] == 'a' &&
                            text[k + 4] == 'l' && text[k + 5] == 'i' && text[k + 6] == 'f' && text[k + 7] == 'i' &&
                            text[k + 8] == 'e' && text[k + 9] == 'd') {
                            elemFD = true;
                        }
                        // unqualified
                        else if (valLen == 11 && text[k + 1] == 'u' && text[k + 2] == 'n' && text[k + 3] == 'q' &&
                                 text[k + 4] == 'u' && text[k + 5] == 'a' && text[k + 6] == 'l' && text[k + 7] == 'i' &&
                                 text[k + 8] == 'f' && text[k + 9] == 'i' && text[k + 10] == 'e' && text[k + 11] == 'd') {
                            elemFD = false;
                        }
                        // default unqualified
                        else {
                            // Only the exact lower-case "qualified" turns qualification on.
                            elemFD = false;
                        }
                    }
                    // attr_fd
                    else if (tagLen == 7 && text[i] == 'a' && text[i + 1] == 't' && text[i + 2] == 't' && text[i + 3] == 'r' &&
                             text[i + 4] == '_' && text[i + 5] == 'f' && text[i + 6] == 'd') {
                        // qualified
                        if (valLen == 9 && text[k + 1] == 'q' && text[k + 2] == 'u' && text[k + 3] == 'a' &&
                            text[k + 4] == 'l' && text[k + 5] == 'i' && text[k + 6] == 'f' && text[k + 7] == 'i' &&
                            text[k + 8] == 'e' && text[k + 9] == 'd') {
                            attrFD = true;
                        }
                        // unqualified
                        else if (valLen == 11 && text[k + 1] == 'u' && text[k + 2] == 'n' && text[k + 3] == 'q' &&
                                 text[k + 4] == 'u' && text[k + 5] == 'a' && text[k + 6] == 'l' && text[k + 7] == 'i' &&
                                 text[k + 8] == 'f' && text[k + 9] == 'i' && text[k + 10] == 'e' && text[k + 11] == 'd') {
                            attrFD = false;
                        }
                        // default unqualified
                        else {
                            attrFD = false;
                        }
                    }
                }
                i = j + 1;
            }
        }
    }

    /** This method is used to get the BOAppInfo for the current bo if it's been processed before,
     *  otherwise generate it
     * @param  boi     the current BusinessObject
     * @param  boName  the name of the BusinessObject
     * @param  attrCount the business objects attribute count
     * @return BOAppInfo the app info structure for the current bo
     * @throws CW_BOFormatException
     */
    private BOAppInfo getBOAppInfoValue(BusinessObjectInterface boi, String boName, int attrCount) throws CW_BOFormatException {
        // Keyed by BO name only and never removed. The app text and attribute count of the first
        // BO seen under a name are used for every later BO with that name on this handler.
        BOAppInfo result = (BOAppInfo) appInfo.get(boName);
        if (result == null) {
            result = new BOAppInfo(boi, boName, attrCount);
            appInfo.put(boName, result);
        }
        return result;
    }

    // ********************************************************************************
    //
    // This inner class represents a helper class used to speed up app. text parsing.
    //
    // ********************************************************************************
    /** This is a helper class used to speed up app. text parsing.
    */
    private class AttributeAppInfo {
        public static final int PCDATA_TYPE = 0;
        public static final int CDATA_TYPE = 1;
        public static final int PI_TYPE = 2;
        public static final int COMMENT_TYPE = 3;
        public static final int DOCTYPE_TYPE = 4;
        public static final int ATTRIBUTE_TYPE = 5;
        public static final int XMLNS_TYPE = 6;
        public static final int DEFAULTNS_TYPE = 7;
        public static final int SCHEMALOCATION_TYPE = 8;
        public static final int NONSLOCATION_TYPE = 9;

        public int attributeIndex;
        public int type;
        public boolean escape;
        public char[] tagName;
        public boolean isElement;
        // fd attribute
        public boolean fd;
        // target namespace
        public String tagNS;

        /**
         * Defaults are pcdata and an empty name. The isElement field stays false unless a name
         * token or elem_name is parsed.
         */
        public AttributeAppInfo(char[] text) throws CW_BOFormatException {
            // The escape default is copied when this object is built. These objects are cached per
            // BO name and attribute index, so a later change of DefaultEscapeBehavior does not
            // reach attributes this handler has already parsed.
            escape = default_escape_behavior;
            tagName = new char[0];
            type = PCDATA_TYPE;
            parseAppInfo(text);
        }

        public boolean isElement() {
            if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o' && tagName[2] == 't' && tagName[3] == 'a' &&
                tagName[4] == 'g') {
                return false;
            }
            return true;
        }


        /**
         * Unknown keys or type values throw CW_BOFormatException. Example:
         * "notag;type=pcdata;escape=false" writes the value unescaped straight into the enclosing
         * element.
         */
        private void parseAppInfo(char[] text) throws CW_BOFormatException {
            int i = 0;
            int textLen = text.length;
            while (i < textLen) {
                int j = i;
                while (j < textLen && text[j] != ';')
                    j++;
                if (j == i) {
                    throw new CW_BOFormatException("Invalid attribute text, empty token.");
                }
                int k = i;
                while (k < j && text[k] != '=') {
                    k++;
                }
                if (k == j) {
                    // "notag" must be the whole token; "notags", for example, becomes an element
                    // name.
                    if ((k - i) == 5 && text[i] == 'n' && text[i + 1] == 'o' && text[i + 2] == 't' && text[i + 3] == 'a' &&
                        text[i + 4] == 'g') {
                        isElement = false;
                    }
                    else {
                        tagName = new char[j - i];
                        System.arraycopy(text, i, tagName, 0, tagName.length);
                        isElement = true;
                    }
                }
                else {
                    int tagLen = k - i;
                    int tagLo = k + 1;
                    int tagHi = j;
                    int valLen = tagHi - tagLo;
                    // type
                    if (tagLen == 4 && text[i] == 't' && text[i + 1] == 'y' && text[i + 2] == 'p' && text[i + 3] == 'e') {
                        // pcdata
                        if (valLen == 6 && text[k + 1] == 'p' && text[k + 2] == 'c' && text[k + 3] == 'd' &&
                            text[k + 4] == 'a' && text[k + 5] == 't' && text[k + 6] == 'a') {
                            type = PCDATA_TYPE;
                        }
                        // attribute
                        else if (valLen == 9 && text[k + 1] == 'a' && text[k + 2] == 't' && text[k + 3] == 't' &&
                                 text[k + 4] == 'r' && text[k + 5] == 'i' && text[k + 6] == 'b' && text[k + 7] == 'u' &&
                                 text[k + 8] == 't' && text[k + 9] == 'e') {
                            type = ATTRIBUTE_TYPE;
                        }
                        // comment
                        else if (valLen == 7 && text[k + 1] == 'c' && text[k + 2] == 'o' && text[k + 3] == 'm' &&
                                 text[k + 4] == 'm' && text[k + 5] == 'e' && text[k + 6] == 'n' && text[k + 7] == 't') {
                            type = COMMENT_TYPE;
                        }
                        // pi
                        else if (valLen == 2 && text[k + 1] == 'p' && text[k + 2] == 'i') {
                            type = PI_TYPE;
                        }
                        // doctype
                        else if (valLen == 7 && text[k + 1] == 'd' && text[k + 2] == 'o' && text[k + 3] == 'c' &&
                                 text[k + 4] == 't' && text[k + 5] == 'y' && text[k + 6] == 'p' && text[k + 7] == 'e') {
                            type = DOCTYPE_TYPE;
                        }
                        // cdata
                        else if (valLen == 5 && text[k + 1] == 'c' && text[k + 2] == 'd' && text[k + 3] == 'a' &&
                                 text[k + 4] == 't' && text[k + 5] == 'a') {
                            type = CDATA_TYPE;
                        }
                        // xmlns
                        else if (valLen == 5 && text[k + 1] == 'x' && text[k + 2] == 'm' &&
                                 text[k + 3] == 'l' && text[k + 4] == 'n' && text[k + 5] == 's') {
                            type = XMLNS_TYPE;
                        }
                        // defaultNS
                        else if (valLen == 9 && text[k + 1] == 'd' && text[k + 2] == 'e' && text[k + 3] == 'f' &&
                                 text[k + 4] == 'a' && text[k + 5] == 'u' && text[k + 6] == 'l' && text[k + 7] == 't' &&
                                 text[k + 8] == 'N' && text[k + 9] == 'S') {
                            type = DEFAULTNS_TYPE;
                        }
                        // xsischemalocation
                        else if (valLen == 17 && text[k + 1] == 'x' && text[k + 2] == 's' &&
                                 text[k + 3] == 'i' && text[k + 4] == 's' && text[k + 5] == 'c' && text[k + 6] == 'h' &&
                                 text[k + 7] == 'e' && text[k + 8] == 'm' && text[k + 9] == 'a' && text[k + 10] == 'l' &&
                                 text[k + 11] == 'o' && text[k + 12] == 'c' && text[k + 13] == 'a' &&
                                 text[k + 14] == 't' && text[k + 15] == 'i' && text[k + 16] == 'o' && text[k + 17] == 'n') {
                            type = SCHEMALOCATION_TYPE;
                        }
                        // xsinoNSlocation
                        else if (valLen == 15 && text[k + 1] == 'x' && text[k + 2] == 's' &&
                                 text[k + 3] == 'i' && text[k + 4] == 'n' && text[k + 5] == 'o' && text[k + 6] == 'N' &&
                                 text[k + 7] == 'S' && text[k + 8] == 'l' && text[k + 9] == 'o' && text[k + 10] == 'c' &&
                                 text[k + 11] == 'a' && text[k + 12] == 't' && text[k + 13] == 'i' &&
                                 text[k + 14] == 'o' && text[k + 15] == 'n') {
                            type = NONSLOCATION_TYPE;
                        }
                        else {
                            throw new CW_BOFormatException("Invalid value of type in Attribute App-Specific text: " +
                                                         new String(text));
                        }
                    }
                    // escape
                    else if (tagLen == 6 && text[i] == 'e' && text[i + 1] == 's' &&
                             text[i + 2] == 'c' && text[i + 3] == 'a' && text[i + 4] == 'p' && text[i + 5] == 'e') {
                        // true
                        if (valLen == 4 && text[k + 1] == 't' && text[k + 2] == 'r' && text[k + 3] == 'u' && text[k + 4] == 'e') {
                            escape = true;
                        }
                        // false
                        else if (valLen == 5 && text[k + 1] == 'f' && text[k + 2] == 'a' && text[k + 3] == 'l' &&
                                 text[k + 4] == 's' && text[k + 5] == 'e') {
                            escape = false;
                        }
                        else {
                            // DefaultEscapeBehavior is set at init getStringFromBO function.
                            escape = default_escape_behavior;
                        }
                    }
                    // elem_name
                    else if (tagLen == 9 && text[i] == 'e' && text[i + 1] == 'l' && text[i + 2] == 'e' && text[i + 3] == 'm' &&
                             text[i + 4] == '_' && text[i + 5] == 'n' && text[i + 6] == 'a' && text[i + 7] == 'm' && text[i + 8] == 'e') {
                        tagName = new char[valLen];
                        System.arraycopy(text, k + 1, tagName, 0, tagName.length);
                        isElement = true;
                    }
                    // elem_ns
                    else if (tagLen == 7 && text[i] == 'e' && text[i + 1] == 'l' && text[i + 2] == 'e' && text[i + 3] == 'm' &&
                             text[i + 4] == '_' && text[i + 5] == 'n' && text[i + 6] == 's') {
                        // elem_ns and attr_ns share tagNS, and elem_fd and attr_fd share fd, so
                        // whichever comes last in the text wins.
                        char[] value = new char[valLen];
                        System.arraycopy(text, k + 1, value, 0, value.length);
                        tagNS = new String(value);
                    }
                    // elem_fd 
                    else if (tagLen == 7 && text[i] == 'e' && text[i + 1] == 'l' && text[i + 2] == 'e' && text[i + 3] == 'm' &&
                             text[i + 4] == '_' && text[i + 5] == 'f' && text[i + 6] == 'd') {
                        // qualified
                        if (valLen == 9 && text[k + 1] == 'q' && text[k + 2] == 'u' && text[k + 3] == 'a' &&
                            text[k + 4] == 'l' && text[k + 5] == 'i' && text[k + 6] == 'f' && text[k + 7] == 'i' &&
                            text[k + 8] == 'e' && text[k + 9] == 'd') {
                            fd = true;
                        }
                        // unqualified
                        else if (valLen == 11 && text[k + 1] == 'u' && text[k + 2] == 'n' && text[k + 3] == 'q' &&
                                 text[k + 4] == 'u' && text[k + 5] == 'a' && text[k + 6] == 'l' && text[k + 7] == 'i' &&
                                 text[k + 8] == 'f' && text[k + 9] == 'i' && text[k + 10] == 'e' && text[k + 11] == 'd') {
                            fd = false;
                        }
                        // default unqualified
                        else {
                            fd = false;
                        }
                    }
                    // attr_name
                    else if (tagLen == 9 && text[i] == 'a' && text[i + 1] == 't' && text[i + 2] == 't' && text[i + 3] == 'r' &&
                             text[i + 4] == '_' && text[i + 5] == 'n' && text[i + 6] == 'a' && text[i + 7] == 'm' &&
                             text[i + 8] == 'e') {
                        tagName = new char[valLen];
                        System.arraycopy(text, k + 1, tagName, 0, tagName.length);
                    }
                    // attr_ns
                    else if (tagLen == 7 && text[i] == 'a' && text[i + 1] == 't' && text[i + 2] == 't' && text[i + 3] == 'r' &&
                             text[i + 4] == '_' && text[i + 5] == 'n' && text[i + 6] == 's') {
                        char[] value = new char[valLen];
                        System.arraycopy(text, k + 1, value, 0, value.length);
                        tagNS = new String(value);
                    }
                    // attr_fd 
                    else if (tagLen == 7 && text[i] == 'a' && text[i + 1] == 't' && text[i + 2] == 't' && text[i + 3] == 'r' &&
                             text[i + 4] == '_' && text[i + 5] == 'f' && text[i + 6] == 'd') {
                        // qualified
                        if (valLen == 9 && text[k + 1] == 'q' && text[k + 2] == 'u' && text[k + 3] == 'a' &&
                            text[k + 4] == 'l' && text[k + 5] == 'i' && text[k + 6] == 'f' && text[k + 7] == 'i' &&
                            text[k + 8] == 'e' && text[k + 9] == 'd') {
                            fd = true;
                        }
                        // unqualified
                        else if (valLen == 11 && text[k + 1] == 'u' && text[k + 2] == 'n' && text[k + 3] == 'q' &&
                                 text[k + 4] == 'u' && text[k + 5] == 'a' && text[k + 6] == 'l' && text[k + 7] == 'i' &&
                                 text[k + 8] == 'f' && text[k + 9] == 'i' && text[k + 10] == 'e' && text[k + 11] == 'd') {
                            fd = false;
                        }
                        // default unqualified
                        else {
                            fd = false;
                        }
                    }
                    else {
                        throw new CW_BOFormatException("Invalid attribute App-Specific text, unrecognized token.");
                    }
                }
                i = j + 1;
            }
        }
    }

    // Attribute App Specific Info
    /** This method is used to get the AttributeAppInfo( app specific info from bo spec
     * 
     * @param  boName  the name of the BusinessObject
     * @param  attrCount the business objects attribute count
     * @param  attrIndex  attribute index
     * @param  attr       CxObjectAttr
     * @return AttributeAppInfo
     * @throws CW_BOFormatException 
     */
    private AttributeAppInfo getAttributeAppInfoValue(String boName, int attrCount, int attrIndex, CxObjectAttr attr)
        throws CW_BOFormatException {

        // Relies on getBOAppInfoValue having cached this BO first. Each attribute's text is parsed
        // once per handler.
        BOAppInfo bai = (BOAppInfo) appInfo.get(boName);
        if (bai == null)
            throw new CW_BOFormatException("ASSERT: Unable to locate BO App Info.");

        AttributeAppInfo result = bai.getAttributeAppInfo(attrIndex);
        if (result == null) {
            result = bai.addAttributeAppInfo(attrIndex, attr.getAppText().toCharArray());
        }
        return result;

    }



    //----------------------------------------------------------------------
    // BO processing methods
    //----------------------------------------------------------------------


    /**
     * This method builds the XML document starting from the root BusinessObject
     *
     * @param boi - BusinessObjectInterface
     * @param writer - the writer that receives the document
     * @param useNewLine - flag to indicate new line is required
     * @throws Exception - error while building document
     */

    private void buildDocument(BusinessObjectInterface boi, Writer writer, boolean useNewLine) throws Exception {
        buildDocument(boi, new XmlDocumentWriter(writer, useNewLine));
    }

    /**
     * This method builds the XML document starting from the root BusinessObject
     *
     * @param boi - BusinessObjectInterface
     * @param writer - an XmlDocumentWriter instance that is used to build the document
     * @exception Exception - error while building document
     */

    private void buildDocument(BusinessObjectInterface boi, XmlDocumentWriter writer) throws Exception {
        traceWrite("Entering buildDocument method for business object " + boi.getName(),4);
        int attrCount = boi.getAttrCount();
        String boName = boi.getName();
        // Must run before any getAttributeAppInfoValue call for this BO, because that method
        // throws when no BOAppInfo is cached under the BO name.
        BOAppInfo boAppInfo = getBOAppInfoValue(boi, boName, attrCount);
        AttributeAppInfo attrAppInfo = null;
        // Attributes are written in BO order. Every attribute-type attribute must therefore come
        // before the first pcdata, cdata or child object of the same element, or
        // addElementAttribute finds the begin tag already closed.
        try {
            String attrName;
            // the last attribute is not written
            for (int i = 0; i < (attrCount - 1); i++) {
                CxObjectAttr objectAttribute = boi.getAttrDesc(i);
                attrName = objectAttribute.getName();
                //
                // Skip meta object attributes or ignored attributes
                // Attributes for MOs are not processed. They are only used as placeholders
                // for populating information from the specified XML document connected to the MO.
                //
                if (!attributeRepresentsMetaObject(boAppInfo, attrName) && !boi.isIgnore(i)) {
                    if (boi.getAttrDesc(i).isObjectType()) {
                        processObjectAttribute(boi, boName, boAppInfo, objectAttribute, attrName, attrCount, i, writer);
                    }
                    else {
                        processSimpleAttribute(boi, boName, boAppInfo, objectAttribute, attrName, attrCount, i, writer);
                    }
                }
            }
        }
        catch (CxObjectNoSuchAttributeException e) {
            // Rewrapped as a plain Exception naming the BO; other exceptions pass through
            // unchanged.
            throw new Exception("Error accessing attribute for business object " + boi.getName() + ": " + e.toString());
        }
        catch (Exception e) {
            throw e;
        }
        traceWrite("Exiting buildDocument method for business object " + boi.getName(), 4);
    }

    /**

    This method processes object attributes that are not meta business objects and add out the nested attribute values as XML in the document.
    @param boi - BusinessObjectInterface
    @param boName -  name of the business object
    @param attrName -  name of the business object attribute
    @param attrCount - attribute count
    @param attrIndex - attribute index
    @param writer - an XmlDocumentWriter instance that is used to build the document
    @throws Exception - non-specific parsing error has occurred
    */

    private void processObjectAttribute(BusinessObjectInterface boi, String boName, BOAppInfo boAppInfo, CxObjectAttr objectAttribute,
                                         String attrName, int attrCount, int attrIndex, XmlDocumentWriter writer) throws Exception {
        AttributeAppInfo aai = getAttributeAppInfoValue(boName, attrCount, attrIndex, objectAttribute);
        String elementNS;
        String prefix;
        String ns_uri;
        String elementName = new String(aai.tagName);
        int elementType = aai.type;
        // The isElement field is true only when the app text gave an element name. With no name
        // token, or with "notag", the child BO is written straight into the current element.
        boolean isElement = aai.isElement;

        // Get element namespace information
        elementNS = aai.tagNS;
        prefix = "";
        ns_uri = "";
        boolean useNS = false;
        // An elem_ns on the attribute wins. Otherwise, when elem_fd is qualified on this BO or on
        // the attribute, the containing BO's target_ns is used; with neither, the name stays
        // unqualified. A namespace always maps to the same generated prefix, e.g. "ns0".
        if (elementNS != null || (boAppInfo.elemFD || aai.fd) == true) {
            useNS = (elementNS != null || boAppInfo.tagNS != null);
            if (elementNS != null) {
                ns_uri = elementNS;
                prefix = getNSPrefix(ns_uri);
            }
            else if (boAppInfo.tagNS != null) {
                ns_uri = boAppInfo.tagNS;
                prefix = getNSPrefix(ns_uri);
            }
        }

        if (objectAttribute.isMultipleCard()) {
            // A multiple-cardinality value is read as a container of BOs.
            CxObjectContainerInterface oc = (CxObjectContainerInterface) boi.getAttrValue(attrIndex);

            traceWrite("BuildDocument found child object with " + oc.getObjectCount() + 
                " instance(s) of BO " + boi.getName() + " attribute " + boi.getAttrDesc(attrIndex).getTypeName(), 5);
            int instanceCount = oc.getObjectCount();

            // A '(' in the element name drops the wrapper element for every instance, so the child
            // BOs' content goes directly into the parent.
            if (elementName.indexOf('(') != -1) {
                isElement = false;
            }

            // Each instance gets its own element of the same name, e.g. three instances give three
            // sibling Item elements.
            for (int i = 0; i < instanceCount; i++) {
                BusinessObjectInterface elementBusinessObject = oc.getBusinessObject(i);
                // do we need element?
                if (isElement == true) {
                    if (useNS == true) {
                        writer.openElement(prefix + ":" + elementName, prefix, ns_uri);
                    }
                    else {
                        writer.openElement(elementName, "", "");
                    }
                }

                // The child BO's whole output, tags included, goes inside one CDATA section.
                if (elementType == AttributeAppInfo.CDATA_TYPE) {
                    writer.addText("<![CDATA[");
                    buildDocument(elementBusinessObject, writer);
                    writer.addText("]]>");
                }
                else {
                    buildDocument(elementBusinessObject, writer);
                }
                if (isElement == true) {
                    writer.closeElement();
                }

            }
        }
        else {
            traceWrite("BuildDocument found child object with  one instance(s) of BO " + boi.getName() + " attribute " + boi.getAttrDesc(attrIndex).getTypeName(),5);
            BusinessObjectInterface elementBusinessObject = (BusinessObjectInterface) boi.getAttrValue(attrIndex);

            // do we need element?
            if (isElement == true) {
                if (useNS == true) {
                    writer.openElement(prefix + ":" + elementName, prefix, ns_uri);
                }
                else {
                    writer.openElement(elementName, "", "");
                }
            }

            if (elementType == AttributeAppInfo.CDATA_TYPE) {
                writer.addText("<![CDATA[");
                buildDocument(elementBusinessObject, writer);
                writer.addText("]]>");
            }
            else {
                buildDocument(elementBusinessObject, writer);
            }
            if (isElement == true) {
                writer.closeElement();
            }
        }

    }


    /**
     * This method processes simple attributes (nonBusinessObject) based on the type of the attribute
     *
     *@param boi - BusinessObjectInterface
     *@param boName -  name of the business object
     *@param attrName -  name of the business object attribute
     *@param attrCount - attribute count
     *@param attrIndex - attribute index
     *@param writer - an XmlDocumentWriter  instance that is used to build the document
     *@throws Exception - non-specific parse or business object processing error has occurred
     */

    private void processSimpleAttribute(BusinessObjectInterface boi, String boName, BOAppInfo boAppInfo, CxObjectAttr objectAttribute,
                                         String attrName, int attrCount, int attrIndex, XmlDocumentWriter writer) throws Exception {
        traceWrite("Entering method processSimpleAttribute method for business object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName(), 4);
        AttributeAppInfo aai = getAttributeAppInfoValue(boName, attrCount, attrIndex, objectAttribute);
        int elementType = aai.type;
        String elementName = new String(aai.tagName);
        boolean doesEscape = aai.escape;
        boolean isElement = aai.isElement;

        String attrValue;
        String NEWLINE = System.getProperty("line.separator");

        // blank values are written as empty strings
        if (boi.isBlank(attrIndex)) {
            traceWrite("Found blank value for attribute: " + boi.getAttrDesc(attrIndex).getTypeName() + " in business object: " + boi.getName(), 5);
            attrValue = "";
        }
        else {
            attrValue = (String) boi.getAttrValue(attrIndex);
        }


        if (elementType == AttributeAppInfo.PCDATA_TYPE) {
            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName() + " found to be pcdata for element " + elementName, 5);
            String elementNS;
            String prefix;
            String ns_uri;
            elementNS = aai.tagNS;
            prefix = "";
            ns_uri = "";

            boolean useNS = false;
            if (elementNS != null || (boAppInfo.elemFD || aai.fd) == true) {
                useNS = (elementNS != null || boAppInfo.tagNS != null);
                if (elementNS != null) {
                    ns_uri = elementNS;
                    prefix = getNSPrefix(ns_uri);
                }
                else if (boAppInfo.tagNS != null) {
                    ns_uri = boAppInfo.tagNS;
                    prefix = getNSPrefix(ns_uri);
                }
            }

            if (isElement == true) {
                if (useNS == true) {
                    writer.openElement(prefix + ":" + elementName, prefix, ns_uri);
                }
                else {
                    writer.openElement(elementName, "", "");
                }
            }

            // Only pcdata honours the escape flag. Attribute, namespace and schema location values
            // are always escaped; comment, cdata, doctype and pi values never are.
            if (doesEscape == true) {
                writer.addText(addEscapeChars(attrValue));
            }
            else {
                writer.addText(attrValue);
            }

            if (isElement == true) {
                writer.closeElement();
            }


        }

        else if (elementType == AttributeAppInfo.ATTRIBUTE_TYPE) {

            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getTypeName() + " found to be attribute for BO element.", 5);
            attrValue = addAttributeEscapeChars(attrValue);
            elementName = "";
            // element namespace
            String elementNS = aai.tagNS;
            String prefix = "";
            String ns_uri = "";


            // use tag name if present
            if (aai.tagName.length != 0) {
                elementName = new String(aai.tagName);
            }
            else {
                elementName = boi.getAttrName(attrIndex);
            }

            boolean useNS = false;
            // Qualification here follows attr_fd, not elem_fd.
            if (elementNS != null || (boAppInfo.attrFD || aai.fd) == true) {
                useNS = (elementNS != null || boAppInfo.tagNS != null);
                if (elementNS != null) {
                    ns_uri = elementNS;
                    prefix = getNSPrefix(ns_uri);
                }
                else if (boAppInfo.tagNS != null) {
                    ns_uri = boAppInfo.tagNS;
                    prefix = getNSPrefix(ns_uri);
                }
            }
            try {
                if (useNS == true) {
                    writer.addElementAttribute(prefix + ":" + elementName, attrValue, prefix, ns_uri);
                }
                else {
                    writer.addElementAttribute(elementName, attrValue, "", "");
                }
            }
            catch (ElementAttributeOutOfOrderException aae) {
                throw new Exception("Element attribute found out of order.  Element attributes must be in the BO before sub-elements or data.  Please check BOSpec for BO: " + boi.getName());
            }

        }
        else if (elementType == AttributeAppInfo.COMMENT_TYPE) {

            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName() + " found to be comment.", 5);
            // Always starts with "\n", whatever UseNewLine says, and the value is not escaped.
            writer.addText("\n" + "<!-- " + attrValue + " -->");
        }

        else if (elementType == AttributeAppInfo.DOCTYPE_TYPE) {

            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName() + " found to be doctype attribute.", 5);
            // With DocType filled by setProlog, e.g. "DOCTYPE Order", this writes "<!DOCTYPE
            // Order>".
            writer.addText("<!" + attrValue.trim() + ">" + NEWLINE);
        }


        else if (elementType == AttributeAppInfo.PI_TYPE) {
            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName() + " found to be processing instruction.", 5);
            // A blank pi value writes nothing, so a document read without a declaration is written
            // without one.
            if (attrValue.trim().length() > 0) {
                writer.addText("<?" + attrValue.trim() + "?>" + NEWLINE);
            }
        }
        else if (elementType == AttributeAppInfo.CDATA_TYPE) {
            traceWrite("Business Object " + boi.getName() + " attribute name: " + boi.getAttrDesc(attrIndex).getName() + " found to be cdata for element " + elementName, 5);
            // A cdata element never gets a namespace prefix, even when elem_ns is set.
            if (isElement == true) {
                writer.openElement(elementName, "", "");
            }

            writer.addText("<![CDATA[" + attrValue + "]]>");

            if (isElement == true) {
                writer.closeElement();
            }


        }

        else if (elementType == AttributeAppInfo.XMLNS_TYPE) {

            attrValue = addAttributeEscapeChars(attrValue);
            // The BO attribute name is the prefix, e.g. an attribute named "xsi" gives xmlns:xsi.
            // An xsi prefix declared so is in scope for schema location attributes until its
            // element closes.
            String ns_attr_name = boi.getAttrName(attrIndex);
            if (ns_attr_name.equals("xsi")) {
                writer._elementNSStack.push("xsi");
            }
            writer.addElementAttribute("xmlns:" + ns_attr_name, attrValue, "", "");

        }

        else if (elementType == AttributeAppInfo.DEFAULTNS_TYPE) {

            attrValue = addAttributeEscapeChars(attrValue);
            // Declares the default namespace; the BO attribute name is not used.
            writer.addElementAttribute("xmlns", attrValue, "", "");

        }

        else if (elementType == AttributeAppInfo.SCHEMALOCATION_TYPE) {
            attrValue = addAttributeEscapeChars(attrValue);
            String attr_name = boi.getAttrName(attrIndex);
            // When the xsi prefix is not in scope, the XML Schema instance namespace is declared
            // on this element first.
            // Example: a BO attribute named schemaLocation gives xsi:schemaLocation="value".
            writer.addElementAttribute("xsi:" + attr_name, attrValue, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
        }

        else if (elementType == AttributeAppInfo.NONSLOCATION_TYPE) {
            attrValue = addAttributeEscapeChars(attrValue);
            String attr_name = boi.getAttrName(attrIndex);
            writer.addElementAttribute("xsi:" + attr_name, attrValue, "xsi", "http://www.w3.org/2001/XMLSchema-instance");

        }


        else {
            throw new Exception("Unknown attribute type: " + elementType + " found in BO " + boi.getName() + " during conversion to XML from business object.");
        }

        traceWrite("Exiting method processSimpleAttribute method.", 4);
    }


    /**
     * This method takes in a string and adds escape characters for any characters
     * that require it.
     * (Note about ' and " these are only required when the text value is used to
     * create an attribute!)
     *
     * @param elementValue String for which the method replaces escape characters
     * @return newValue String after adding escape characters
     */

    private String addEscapeChars(String elementValue) {

        if (elementValue == null)
            return null;

        //Buffer to store output xml string.
        StringBuffer newValue = new StringBuffer();

        //Let's get length of element value and keep traversing through each character
        //appending escaped value of the character if it is needed
        int end = elementValue.length();
        // We want to escape certain xml-sensitive chars.
        for (int i = 0; i < end; i++) {

            // Each character is looked at once, so existing entities are escaped again. Example:
            // "a<b & &amp;" gives "a&lt;b &amp; &amp;amp;". Quotes are escaped in text too, e.g.
            // "it's" gives "it&apos;s".
            char c = elementValue.charAt(i);
            if (c == '&')
                newValue.append(AMPERSAND_ESCAPE_STRING);
            else if (c == '<')
                newValue.append(LEFTANGLE_ESCAPE_STRING);
            else if (c == '>')
                newValue.append(RIGHTANGLE_ESCAPE_STRING);
            else if (c == '\"')
                newValue.append(DOUBLEQUOTE_ESCAPE_STRING);
            else if (c == '\'')
                newValue.append(SINGLEQUOTE_ESCAPE_STRING);
            else
                newValue.append(c);
        }

        //Return the newValue string.
        return newValue.toString();
    }

    /**
     * This method takes in a string and adds escape characters to attribute
     * values for any characters that require it.
     *
     * @param elementValue String for which the method replaces escape characters
     * @return newValue String after adding escape characters
     */

    private String addAttributeEscapeChars(String elementValue) {

        if (elementValue == null)
            return null;

        StringBuffer newValue = new StringBuffer();

        int end = elementValue.length();
        for (int i = 0; i < end; i++) {

            // Same five replacements as addEscapeChars. Quotes matter here because values are
            // written inside double quotes.
            char c = elementValue.charAt(i);
            if (c == '&')
                newValue.append(AMPERSAND_ESCAPE_STRING);
            else if (c == '<')
                newValue.append(LEFTANGLE_ESCAPE_STRING);
            else if (c == '>')
                newValue.append(RIGHTANGLE_ESCAPE_STRING);
            else if (c == '\"')
                newValue.append(DOUBLEQUOTE_ESCAPE_STRING);
            else if (c == '\'')
                newValue.append(SINGLEQUOTE_ESCAPE_STRING);

            else
                newValue.append(c);
        }

        return newValue.toString();
    }



    /**
     * Set encoding information into the given XMLDeclaration line. 
     * 
     * @param xmlDecl existing XMLDeclaration line
     * @param encoding encoding information
     * @return modifed XMLDeclaration
     */
    private String setEncodingInfo(String xmlDecl, String encoding) {
        // If encoding is not set, just return xmlDecl itself.
        if (encoding == null || encoding.trim().length() == 0) {
            return xmlDecl;
        }
        String encodingField = " encoding=\"" + encoding + "\"";
        // If xmlDecl is empty or null, generate default (xml version="1.0" encoding ="xxxx")
        if (xmlDecl == null || xmlDecl.trim().length() == 0) {
            xmlDecl = "xml version=" + DEFAULT_XML_VERSION + encodingField;
        }
        // if xmlDecl is defined
        else {
            // verify Xml Declaration is valid.
            if (xmlDecl.indexOf("xml version") < 0)
                ;
            // check to see if encoding field is present.
            else if (xmlDecl.indexOf("encoding") == -1) {
                // if not, append encoding field  to the end
                xmlDecl += encodingField;
            }
            // if so, replace it with the new one.
            else {
                int begin = -1;
                int end = -1;
                int k = xmlDecl.indexOf("encoding");
                if (k < 0)
                    return xmlDecl;
                begin = xmlDecl.substring(k + 1).indexOf("\"");
                if (begin < 0)
                    return xmlDecl;
                begin += k + 1;
                end = xmlDecl.substring(begin + 1).indexOf("\"");
                if (end < 0)
                    return xmlDecl;
                xmlDecl =
                        xmlDecl.substring(0, k - 1) + encodingField + " " + xmlDecl.substring(begin + end + 1 + 1);
            }
        }
        return xmlDecl;
    }


}
