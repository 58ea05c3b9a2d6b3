/*
 * Builds business object definitions from a map of Element objects keyed by element name.
 * generateBO is the entry point: it gathers verbs through getVerbs, shortens the top-level name
 * with setTopLevel, builds one top-level definition holding an XML declaration, an optional
 * doctype and a ROOT containment attribute, and calls createBO for the root or for each other
 * global object. createBO turns an Element's XML attributes and child entries into BusObjAttr
 * entries, hands children to processData, processPCDATA or processCDATA, and recurses into child
 * types unless boSelection is set. Every definition is collected in XMLBoSpecs in creation order
 * and gets the one shared verbs list; names pass through getCWLDAttrName and checkDup.
 */
package com.valredor.oda.xml;

import AppSide_Connector.CwBiDiEngine;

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

public class XMLBOSpecBuilder {
    /**
     * Used for tracing and for asking for business-object-specific properties such as the verbs
     * and the anyAttribute names.
     */
    ODKUtility odkUtil;

    /**
     * Element lookup by name; createBO, generateBO and the child-flattening test all read it, and
     * nothing here writes to it.
     */
    HashMap boRepository;

    /**
     * Embedded in every generated definition name; setTopLevel may shorten it and generateBO may
     * bidi-transform it before any name is built.
     */
    String toplevel;

    /**
     * Key of the root Element in boRepository; createBO and processData compare names against it
     * to choose the root naming scheme.
     */
    String root;

    /**
     * Output list of BusObjDef objects in creation order; generateBO copies it into the returned
     * array.
     */
    Vector XMLBoSpecs;

    /**
     * Copied from XMLAgent.m_Prefix once, in the constructor; when non-empty it is joined with "_"
     * in front of every generated name.
     */
    String prefix;

    /**
     * When true, createBO builds only the definition asked for and does not recurse into child
     * types, and generateBO skips building the root definition.
     */
    boolean boSelection;

    /**
     * Filled by getVerbs and passed unchanged to setVerbList on every definition; getVerbs appends
     * on each call.
     */
    Vector verbs;

    /**
     * Makes sure only the first global object matching the top-level name becomes the top-level
     * definition; later matches go to createBO.
     */
    boolean processedTopBO;

    /**
     * Upper bound applied by getCWLDAttrName after its "a" or "a_" prefix has been added.
     */
    private static final int MAX_NAME_LENGTH = 80;

    /**
     * Names longer than this are shortened with a hash by getRootName and setTopLevel.
     */
    private static final int MAXALLOWEDLENGTH = 70;

    private static final String bidiDefaultStyle = "ILYNN";

    private String bidiStyle = bidiDefaultStyle;

    /**
     * Must be called before generateBO for the style to affect the names; the style must be
     * non-empty, since its first character is read.
     */
    public void setBidiStyle(String style) {
        bidiStyle = style;
    }

    /**
     * The prefix is read here only, so a later change to XMLAgent.m_Prefix has no effect on this
     * builder.
     */
    public XMLBOSpecBuilder(ODKUtility odkUtil, HashMap boRepository,
            String toplevel, String root, boolean boSelection) {
        this.odkUtil = odkUtil;
        this.boRepository = boRepository;
        this.toplevel = toplevel;
        this.root = root;
        XMLBoSpecs = new Vector();
        this.prefix = XMLAgent.m_Prefix;
        this.boSelection = boSelection;
        this.verbs = new Vector();
        this.processedTopBO = false;
    }

    /**
     * Defines one "Verbs" property offering Create, Retrieve, Delete and Update with all four as
     * the default, has odkUtil fill it in, then reads back the chosen values and adds one
     * BusObjVerb with empty text per non-null value.
     */
    private void getVerbs() throws ODKException {
        odkUtil.trace(1, 9000, 4, "getVerbs");
        AgentProperty propArray[] = null;
        int proparraySize = 0;
        AgentProperty agentProperty = null;
        propArray = new AgentProperty[1];
        Object openChoice[] = new Object[4];
        openChoice[0] = new String("Create");
        openChoice[1] = new String("Retrieve");
        openChoice[2] = new String("Delete");
        openChoice[3] = new String("Update");
        Object defaultValue[] = new Object[4];
        defaultValue[0] = new String("Create");
        defaultValue[1] = new String("Retrieve");
        defaultValue[2] = new String("Delete");
        defaultValue[3] = new String("Update");
        propArray[0] = new AgentProperty("Verbs", 5,
                XMLAgent.xmlOdaLabels.getString("Verbs"), false, true, "N",
                openChoice, defaultValue);
        odkUtil.getBOSpecificProps(propArray, XMLAgent.odkUtil.getMsg(
                4020, 5));

        // When no property comes back, proparraySize stays 0 and no verbs are added.
        agentProperty = odkUtil.getBOSpecificProperty(propArray[0].propName);
        if (agentProperty != null)
            proparraySize = agentProperty.allValues.length;
        for (int i = 0; i < proparraySize; i++) {
            if (agentProperty.allValues[i] != null) {
                BusObjVerb bObjVerb = new BusObjVerb(
                        agentProperty.allValues[i].toString(), "");
                verbs.add(bObjVerb);
            }
        }
        odkUtil.trace(1, 9001, 4, "getVerbs");
    }

    /**
     * Returns a new array holding every definition built so far; globalLevelObjs must be non-null.
     * ODK property and definition exceptions are wrapped in ODKException, the verb, attribute and
     * definition ones after a trace.
     */
    public BusObjDef[] generateBO(String globalLevelObjs[],
            boolean isLocalConfig, boolean withDocType) throws ODKException {
        odkUtil.trace(1, 9000, 4, "generateBO");
        BusObjDef boArray[] = null;
        try {
            getVerbs();
            String topBOName = null;
            // topBOName is built from toplevel before setTopLevel and the bidi transform below
            // change it, so the match in the loop uses the unshortened name; for example prefix
            // "X" and toplevel "Order" give "X_Order".
            if (prefix.length() > 0)
                topBOName = prefix + "_" + toplevel;
            else
                topBOName = toplevel;
            // Must run before every name below is built, since all of them embed toplevel.
            setTopLevel();
            // The style is the default until setBidiStyle is called. Only the first character
            // is compared with the default "ILYNN". The bidi
            // transform runs only when that first character differs, and every later bidi check in
            // this class follows the same rule.
            if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                toplevel = CwBiDiEngine.BiDiStringTransformation(toplevel,
                        bidiStyle, bidiDefaultStyle);

            String globalName = null, temp = null;
            for (int i = 0; i < globalLevelObjs.length; i++) {
                temp = globalLevelObjs[i];
                // Drops any namespace qualifier, so "ns:Order" is matched as "Order"; a name
                // without ':' is used whole.
                int pos = temp.lastIndexOf(":");
                if (pos != -1)
                    globalName = temp.substring(pos + 1);
                else
                    globalName = temp;
                if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                    globalName = CwBiDiEngine.BiDiStringTransformation(
                            globalName, bidiStyle, bidiDefaultStyle);
                // Only the first match builds the top-level definition; the flag sends any later
                // match to the else branch.
                if (globalName.equals(topBOName) && !processedTopBO) {
                    processedTopBO = true;
                    String topBONamePrefix;
                    if (prefix.length() > 0)
                        topBONamePrefix = prefix + "_" + toplevel;
                    else
                        topBONamePrefix = toplevel;
                    odkUtil.trace(5, 4018, 4, topBONamePrefix);
                    BusObjDef bodA = new BusObjDef(
                            getCWLDAttrName(topBONamePrefix));
                    if (isLocalConfig) {
                        // "target_ns=targetns;elem_fd=unqualified;attr_fd=qualified"
                        Schema schema = XMLAgent.getRootSchema();
                        String schemaInfo = "";
                        // target_ns is left out when the schema has no target namespace, so the
                        // text can start directly with elem_fd.
                        if (schema.getTargetNamespace() != null)
                            schemaInfo = "target_ns="
                                    + schema.getTargetNamespace() + ";";
                        bodA.setAppInfo(schemaInfo + "elem_fd="
                                + schema.m_elementFormDefault + ";attr_fd="
                                + schema.m_attributeFormDefault);
                    }
                    // The XML declaration is always the first attribute of the top-level
                    // definition, ahead of DocType and ROOT.
                    BusObjAttr declaration = new BusObjAttr("XMLDeclaration", 5);
                    declaration.setAppText("type=pi");
                    bodA.insertAttribute(declaration);
                    // A doctype attribute is added only without local config and only when
                    // requested.
                    if (!isLocalConfig && withDocType) { // doctype use requested
                        BusObjAttr docType = new BusObjAttr("DocType", 5);
                        docType.setAppText("type=doctype");
                        bodA.insertAttribute(docType);
                    }
                    BusObjAttr rootAttr = null;
                    String attDef = "";
                    // rootBOName follows the same formula createBO uses for the root element, so
                    // the ROOT attribute's type names the definition createBO builds for it.
                    String rootName = getRootName(root);
                    String rootBOName = null;
                    if (prefix.length() > 0)
                        rootBOName = prefix + "_" + rootName + "_" + toplevel;
                    else
                        rootBOName = rootName + "_" + toplevel;
                    rootAttr = new BusObjAttr("ROOT", 0,
                            getCWLDAttrName(rootBOName));
                    rootAttr.setBOVersion("1.0.0");
                    rootAttr.setRelationType("containment");
                    Element rootElement = (Element) boRepository.get(root);
                    String sourceName;
                    if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                        sourceName = CwBiDiEngine.BiDiStringTransformation(rootElement
                                .getSourceName(), bidiStyle, bidiDefaultStyle);
                    else
                        sourceName = rootElement.getSourceName();
                    // Gives, for example, "elem_name=Order" or, with a namespace,
                    // "elem_name=Order;elem_ns=urn:x".
                    attDef = "elem_name=" + sourceName;
                    if (rootElement.getNS() != null)
                        attDef += ";elem_ns=" + rootElement.getNS();
                    rootAttr.setAppText(attDef);
                    bodA.insertAttribute(rootAttr);
                    bodA.setVerbList(verbs);
                    // Added before createBO runs, so the top-level definition is first in the
                    // returned array.
                    XMLBoSpecs.add(bodA);
                    // With boSelection set, the root definition is not built here.
                    if (!boSelection)
                        createBO(root);
                } else {
                    odkUtil.trace(5, 4019, 4, globalName);
                    createBO(globalName);
                }
            }
            // Copies the vector in order.
            boArray = new BusObjDef[XMLBoSpecs.size()];
            for (int i = 0; i < XMLBoSpecs.size(); i++) {
                boArray[i] = (BusObjDef) XMLBoSpecs.elementAt(i);
            }
        } catch (ODKInvalidPropException oipe) {
            throw new ODKException(oipe.getMsg());
        } catch (BusObjInvalidVerbException bviv) {
            odkUtil.trace(0, 4010, 6, bviv.getMsg());
            throw new ODKException(bviv.getMsg());
        } catch (BusObjInvalidAttrException bvia) {
            odkUtil.trace(0, 4011, 6, bvia.getMsg());
            throw new ODKException(bvia.getMsg());
        } catch (BusObjInvalidDefException bvid) {
            odkUtil.trace(0, 4012, 6, bvid.getMsg());
            throw new ODKException(bvid.getMsg());
        }
        odkUtil.trace(1, 9001, 4, "generateBO");
        return boArray;
    }

    /**
     * Builds the definition for one element, adds it to XMLBoSpecs, then recurses into the child
     * types processData recorded. Throws ODKException when the name is not in boRepository.
     */
    public void createBO(String elementName) throws ODKException {
        int boHasKey = 0;
        odkUtil.trace(4, 9000, 4, "createBO");
        try {
            Element element = (Element) boRepository.get(elementName);
            if (element == null) {
                odkUtil.trace(0, 4002, 6, elementName);
                throw new ODKException(XMLAgent.odkUtil.getMsg(
                        4002, 6, elementName));
            }
            // An element already marked printed produces no definition.
            if (element.printed()) {
                odkUtil.trace(4, 9001, 4, "createBO");
                return;
            }

            Vector recursiveSearch = new Vector();
            BusObjAttr boAttr = null;
            BusObjDef bodB = null;
            String boName = null;

            // The root is named prefix_rootName_toplevel, others prefix_toplevel_element; for
            // example prefix "X", toplevel "Order" and element "Line" give "X_Order_Line".
            if (elementName.equals(root)) {
                String rootName = getRootName(root);
                if (prefix.length() > 0)
                    boName = prefix + "_" + rootName + "_" + toplevel;
                else
                    boName = rootName + "_" + toplevel;
            } else {
                // The bidi transform applies only here, after the lookup above has used the
                // untransformed name.
                if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                    elementName = CwBiDiEngine.BiDiStringTransformation(
                            elementName, bidiStyle, bidiDefaultStyle);
                if (prefix.length() > 0)
                    boName = prefix + "_" + toplevel + "_" + elementName;
                else
                    boName = toplevel + "_" + elementName;
            }
            odkUtil.trace(5, 4001, 4, boName, elementName);
            bodB = new BusObjDef(getCWLDAttrName(boName));
            String attDef = "";
            if (element == null) {
                odkUtil.trace(0, 4002, 6, elementName);
                throw new ODKException(odkUtil.getMsg(4002, 6, elementName));
            }
            // Builds app info such as "target_ns=urn:x;elem_fd=<EFD>;attr_fd=<AFD>", with
            // ";type=MIXED" appended when the element's app spec carries it.
            if (element.getNS() != null)
                attDef = "target_ns=" + element.getNS() + ";";
            attDef += "elem_fd=" + element.getEFD() + ";attr_fd="
                    + element.getAFD();
            if (element.getAppSpec().indexOf("type=MIXED") != -1)
                attDef += ";type=MIXED";
            bodB.setAppInfo(attDef);
            // XML attributes come first in the definition, before the child entries from the
            // second loop.
            for (int i = 0; i < element.numxmlAttribs(); i++) {

                Attribute attr = element.xmlattribute(i);
                // An anyAttribute entry is replaced by attributes named in the "AttributeNames"
                // property; for example "lang;id" yields two string attributes with app text
                // "attr_name=lang;type=attribute" and "attr_name=id;type=attribute".
                if (attr.Name().equals("anyAttribute")) {
                    AgentProperty propArray[] = null;
                    AgentProperty agentProperty = null;
                    propArray = new AgentProperty[1];
                    propArray[0] = new AgentProperty("AttributeNames", 5,
                            XMLAgent.xmlOdaLabels.getString("AttributeNames"),
                            false, false, "1", null, null);
                    odkUtil.getBOSpecificProps(propArray, XMLAgent.odkUtil
                            .getMsg(4021, 5));

                    agentProperty = odkUtil
                            .getBOSpecificProperty(propArray[0].propName);
                    // Only the first value of the property is used; a missing property adds
                    // nothing.
                    Object attrs = (agentProperty != null) ? agentProperty.allValues[0] : null;
                    if (attrs != null) {
                        String attributes = attrs.toString();
                        String token = null;
                        StringTokenizer toks = new StringTokenizer(attributes,
                                ";");
                        while (toks.hasMoreTokens()) {
                            token = toks.nextToken();
                            odkUtil.trace(5, 4003, 4, token);
                            // The token is sanitized for the attribute name, but the raw token
                            // goes into attr_name.
                            boAttr = new BusObjAttr(getCWLDAttrName(token), 5);
                            boAttr.setCardinality("1");
                            boAttr.setIsRequiredKey(false);
                            attDef = "attr_name=" + token + ";type=attribute";
                            if (attr.getNS() != null)
                                attDef += ";attr_ns=" + attr.getNS();
                            if (attr.form)
                                attDef += ";attr_fd=" + attr.getFD();
                            boAttr.setAppText(attDef);
                            bodB.insertAttribute(boAttr);
                        }
                    }
                } else {
                    odkUtil.trace(5, 4003, 4, attr.Name());
                    String attrName = null;
                    if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                        attrName = CwBiDiEngine.BiDiStringTransformation(attr
                                .Name(), bidiStyle, bidiDefaultStyle);
                    else
                        attrName = attr.Name();
                    // The attribute name comes from Name, while attr_name in the app text comes
                    // from SourceName.
                    boAttr = new BusObjAttr(getCWLDAttrName(attrName), 5);
                    boAttr.setCardinality(attr.Cardinality());
                    boAttr.setIsForeignKey(attr.isFKey());
                    // Any key among the XML attributes stops the first attribute from being made
                    // the key at the end.
                    if (attr.isKey())
                        boHasKey = 1;
                    boAttr.setIsKey(attr.isKey());
                    boAttr.setIsRequiredKey(attr.isRequired());
                    attDef = "";
                    String sourceName;
                    if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                        sourceName = CwBiDiEngine.BiDiStringTransformation(attr
                                .SourceName(), bidiStyle, bidiDefaultStyle);
                    else
                        sourceName = attr.SourceName();
                    // Either branch yields "attr_name=<source>;<app-specific>", followed by
                    // attr_ns and attr_fd when present.
                    if (attr.AppSpecific().indexOf(";notag") != -1)
                        attDef = "attr_name=" + sourceName + ";"
                                + attr.AppSpecific();
                    else
                        attDef = "attr_name=" + sourceName + ";"
                                + attr.AppSpecific();
                    if (attr.getNS() != null)
                        attDef += ";attr_ns=" + attr.getNS();
                    if (attr.form)
                        attDef += ";attr_fd=" + attr.getFD();
                    boAttr.setAppText(attDef);
                    odkUtil.trace(5, 4004, 4, attDef);
                    bodB.insertAttribute(boAttr);
                }
            }

            // Each entry here is a child element; its Name is used to look up the child's own
            // Element.
            for (int i = 0; i < element.numAttribs(); i++) {
                int ispcdata = 0;
                int iscdata = 0;
                Attribute attribute = element.attribute(i);
                if (attribute.isKey())
                    boHasKey = 1;
                odkUtil.trace(5, 4005, 4, attribute.Name());
                Element childElement = (Element) boRepository.get(attribute
                        .Name());
                // A child with exactly one entry and no XML attributes is a candidate for
                // flattening into a simple attribute instead of a child definition.
                if (childElement != null && childElement.numAttribs() == 1
                        && childElement.numxmlAttribs() == 0) {
                    // Flattening also needs cardinality "1" and the single entry's app text to be
                    // exactly "type=pcdata;notag" or "type=cdata;notag".
                    if (attribute.Cardinality().equals("1")
                            && childElement.attribute(0).AppSpecific().equals(
                                    "type=pcdata;notag"))
                        ispcdata = 1;
                    else if (attribute.Cardinality().equals("1")
                            && childElement.attribute(0).AppSpecific().equals(
                                    "type=cdata;notag"))
                        iscdata = 1;
                }
                if (ispcdata == 1)
                    boAttr = processPCDATA(attribute, element, bodB);
                else if (iscdata == 1)
                    boAttr = processCDATA(attribute, element, bodB);
                else
                    boAttr = processData(attribute, element, recursiveSearch,
                            bodB);
                // processData may have added the child's type to recursiveSearch; the flattening
                // branches never do.
                bodB.insertAttribute(boAttr);
            }
            bodB.setVerbList(verbs);
            // Added before the recursion below, so a parent always precedes the children it
            // triggers in XMLBoSpecs.
            XMLBoSpecs.add(bodB);
            odkUtil.trace(1, 4009, 4, bodB.getName());
            odkUtil.trace(5, 4, bodB);
            odkUtil.trace(5, 4008, 4, boName);
            if (!boSelection) {
                for (int j = 0; j < recursiveSearch.size(); j++) {
                    String bo = (String) recursiveSearch.elementAt(j);
                    createBO(bo);
                }
            }

            // without a declared key the first attribute becomes the key
            if (boHasKey == 0) {
                // Runs after the recursion, but bodB is already in XMLBoSpecs, so the change still
                // reaches the output.
                if (bodB.getAttribute(0) != null)
                    bodB.getAttribute(0).setIsKey(true);
            }
        } catch (BusObjInvalidVerbException bviv) {
            odkUtil.trace(0, 4010, 6, bviv.getMsg());
            throw new ODKException(bviv.getMsg());
        } catch (BusObjInvalidAttrException bvia) {
            odkUtil.trace(0, 4011, 6, bvia.getMsg());
            throw new ODKException(bvia.getMsg());
        } catch (BusObjInvalidDefException bvid) {
            odkUtil.trace(0, 4012, 6, bvid.getMsg());
            throw new ODKException(bvid.getMsg());
        }
        odkUtil.trace(4, 9001, 4, "createBO");
    }

    /**
     * Builds the attribute for a child that is not flattened. A non-String type becomes a
     * containment attribute referencing another definition and is queued in recursiveSearch; a
     * String type becomes a simple attribute.
     */
    BusObjAttr processData(Attribute attr, Element element,
            Vector recursiveSearch, BusObjDef bodA)
            throws BusObjInvalidAttrException {
        BusObjAttr boAttr = null;
        String attDef = "";
        // Name taken from SourceName and sanitized, e.g. "order-line" becomes "order_line", then
        // made unique within bodA by checkDup.
        String attrName = getCWLDAttrName(attr.SourceName());
        String attrName_fromsource = checkDup(attrName, 0, bodA);
        String attrType = attr.Type();
        if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
            attrName_fromsource = CwBiDiEngine.BiDiStringTransformation(
                    attrName_fromsource, bidiStyle, bidiDefaultStyle);
            attrType = CwBiDiEngine.BiDiStringTransformation(attrType,
                    bidiStyle, bidiDefaultStyle);
            attrName = CwBiDiEngine.BiDiStringTransformation(attrName,
                    bidiStyle, bidiDefaultStyle);
        }
        // The test uses the untransformed type, while the type name below uses the transformed
        // attrType.
        if (!attr.Type().equals("String")) {
            recursiveSearch.add(attr.Type());
            // A child that is the root references "prefix_ROOT_toplevel"; any other references
            // "prefix_toplevel_type", e.g. "X_Order_LineType".
            if (attr.Name().equals(root)) {
                String attrNameForType = null;
                if (prefix.length() > 0)
                    attrNameForType = prefix + "_ROOT" + "_" + toplevel;
                else
                    attrNameForType = "ROOT" + "_" + toplevel;
                boAttr = new BusObjAttr(attrName_fromsource, 0,
                        getCWLDAttrName(attrNameForType));
            } else {
                String attrNameForType = null;
                if (prefix.length() > 0)
                    attrNameForType = prefix + "_" + toplevel + "_" + attrType;
                else
                    attrNameForType = toplevel + "_" + attrType;
                boAttr = new BusObjAttr(attrName_fromsource, 0,
                        getCWLDAttrName(attrNameForType));
            }
            boAttr.setBOVersion("1.0.0");
            boAttr.setRelationType("containment");
            boAttr.setCardinality(attr.Cardinality());
        } else {
            // The String branch names the attribute from Name rather than SourceName, and fixes
            // cardinality at "1".
            String attrName_attr = getCWLDAttrName(attr.Name());
            attrName_attr = checkDup(attrName_attr, 0, bodA);
            if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
                attrName_attr = CwBiDiEngine.BiDiStringTransformation(
                        attrName_attr, bidiStyle, bidiDefaultStyle);
            boAttr = new BusObjAttr(attrName_attr, 5);
            boAttr.setCardinality("1");
        }
        boAttr.setIsForeignKey(attr.isFKey());
        boAttr.setIsKey(attr.isKey());
        boAttr.setIsRequiredKey(attr.isRequired());
        attDef = "";
        String attrAppText;
        // The transformed text is what goes into the app text, while the tests below look at the
        // untransformed text.
        if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
            attrAppText = CwBiDiEngine.BiDiStringTransformation(attr
                    .AppSpecific(), bidiStyle, bidiDefaultStyle);
        else
            attrAppText = attr.AppSpecific();
        // Four cases: ";notag" or "xsiType" give "elem_name=<name>;<text>", a text with "(" is
        // used as is, and otherwise the text itself is the element name, e.g. "Line" gives
        // "elem_name=Line".
        if (attr.AppSpecific().indexOf(";notag") != -1)
            attDef = "elem_name=" + attrName + ";" + attrAppText;
        else if (attr.AppSpecific().indexOf("(") != -1)
            attDef = attrAppText;
        else if (attr.AppSpecific().indexOf("xsiType") != -1)
            attDef = "elem_name=" + attrName + ";" + attrAppText; // element carries an xsi:type
        else
            attDef = "elem_name=" + attrAppText;
        if (attr.getNS() != null)
            attDef += ";elem_ns=" + attr.getNS();
        // elem_fd is added only when the attribute's form flag is set.
        if (attr.form)
            attDef += ";elem_fd=" + attr.getFD();
        boAttr.setAppText(attDef);
        return boAttr;
    }

    /**
     * Prefixes each token between the delimiters ( | , ) with parentName and ':', keeping the
     * delimiters, so parent "P" and "(a|b,c)" give "(P:a|P:b,P:c)".
     */
    private String getWrapperAppSpec(String parentName, String appSpecific) {
        StringTokenizer stok = new StringTokenizer(appSpecific, "(|,)", true);
        StringBuffer newbuffer = new StringBuffer();
        String thisPart = null;
        while (stok.hasMoreTokens()) {
            thisPart = stok.nextToken();
            if (!thisPart.equals("(") && !thisPart.equals(")")
                    && !thisPart.equals(",") && !thisPart.equals("|"))
                thisPart = parentName + ":" + thisPart;
            newbuffer.append(thisPart);
        }
        return newbuffer.toString();
    }

    /**
     * Builds a simple attribute of at most 255 characters for a flattened pcdata child, named from
     * SourceName and made unique by checkDup.
     */
    BusObjAttr processPCDATA(Attribute attr, Element element, BusObjDef bodA)
            throws BusObjInvalidAttrException {
        BusObjAttr boAttr = null;
        String attDef = "";
        String attrName = null;
        String attrName_pcdata = getCWLDAttrName(attr.SourceName());
        attrName_pcdata = checkDup(attrName_pcdata, 0, bodA);
        attrName = attr.SourceName();
        if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
            attrName = CwBiDiEngine.BiDiStringTransformation(attrName,
                    bidiStyle, bidiDefaultStyle);
            attrName_pcdata = CwBiDiEngine.BiDiStringTransformation(
                    attrName_pcdata, bidiStyle, bidiDefaultStyle);
        }
        boAttr = new BusObjAttr(attrName_pcdata, 5);
        boAttr.setCardinality(attr.Cardinality());
        boAttr.setIsForeignKey(attr.isFKey());
        boAttr.setIsKey(attr.isKey());
        boAttr.setIsRequiredKey(attr.isRequired());
        boAttr.setMaxLength(255);
        attDef = "";
        // When the source name equals the element's app spec, the attribute's own app text is
        // kept; otherwise the entry is marked type=pcdata.
        if (attr.SourceName().equals(element.getAppSpec()))
            attDef = "elem_name=" + attrName + ";" + attr.AppSpecific();
        else
            attDef = "elem_name=" + attrName + ";type=pcdata";
        if (attr.getNS() != null)
            attDef += ";elem_ns=" + attr.getNS();
        if (attr.form)
            attDef += ";elem_fd=" + attr.getFD();
        boAttr.setAppText(attDef);
        return boAttr;
    }

    /**
     * Same as processPCDATA but marked type=cdata, and with no elem_ns or elem_fd added.
     */
    BusObjAttr processCDATA(Attribute attr, Element element, BusObjDef bodA)
            throws BusObjInvalidAttrException {
        BusObjAttr boAttr = null;
        String attDef = "";
        String attrName = null;
        String attrName_cdata = getCWLDAttrName(attr.SourceName());
        attrName_cdata = checkDup(attrName_cdata, 0, bodA);

        attrName = attr.SourceName();
        if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
            attrName = CwBiDiEngine.BiDiStringTransformation(attrName,
                    bidiStyle, bidiDefaultStyle);
            attrName_cdata = CwBiDiEngine.BiDiStringTransformation(
                    attrName_cdata, bidiStyle, bidiDefaultStyle);
        }
        boAttr = new BusObjAttr(attrName_cdata, 5);
        boAttr.setCardinality(attr.Cardinality());
        boAttr.setIsForeignKey(attr.isFKey());
        boAttr.setIsKey(attr.isKey());
        boAttr.setIsRequiredKey(attr.isRequired());
        boAttr.setMaxLength(255);
        attDef = "";
        if (attr.SourceName().equals(element.getAppSpec()))
            attDef = "elem_name=" + attrName + ";" + attr.AppSpecific();
        else
            attDef = "elem_name=" + attrName + ";type=cdata";
        boAttr.setAppText(attDef);
        return boAttr;
    }

    /**
     * The source must be non-empty, since its first character is read. For example "1st-name"
     * becomes "1st_name" and then "a_1st_name", and "-x" becomes "_x" and then "a_x".
     */
    private String getCWLDAttrName(String source) {
        // replace all non alpha and numeric characters by "_"
        StringBuffer name = new StringBuffer(source);
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i))) {
                name.setCharAt(i, '_');
            }
        }
        String str = name.toString();
        // The digit and underscore cases exclude each other, since the first character is one or
        // the other.
        if (Character.isDigit(name.charAt(0)))
            str = "a_" + str;
        if (name.charAt(0) == '_')
            str = "a" + str;
        // Truncation is applied after the "a" or "a_" prefix, so the result is at most 80
        // characters.
        if (str.length() > MAX_NAME_LENGTH)
            return str.substring(0, MAX_NAME_LENGTH);
        return str;
    }

    /**
     * Appends repeat counts until the name matches no attribute in bodA. With existing "id" and
     * "id1", "id" matches, so "id1" is checked with repeat 1; that matches too, so "id1" plus 2
     * gives "id12", which is returned.
     */
    private String checkDup(String attrName_attr, int repeat, BusObjDef bodA) {
        int attrCount = bodA.getAttrCount();
        for (int j = 0; j < attrCount; j++) {
            try {
                BusObjAttr bodAtemp = bodA.getAttribute(j);
                if (bodAtemp.getName().equals(attrName_attr)) {
                    repeat++;
                    attrName_attr = checkDup(bodAtemp.getName() + repeat,
                            repeat, bodA);
                }
            } catch (BusObjNoSuchAttrException boPBOException) {
            }
        }
        return attrName_attr;
    }

    /**
     * A root name over 70 characters becomes its first 5 characters, its last 12 characters, then
     * "N" for a negative hash or "P" for a non-negative one, followed by the padded hash digits.
     * The result is then bidi-transformed when the style differs.
     */
    private String getRootName(String root) {
        String temproot = root;
        String roottemp = "";
        if (temproot.length() > MAXALLOWEDLENGTH) {
            int hashvalue = ParserHelper.ihashCode(temproot);
            // The sign letter keeps a negative hash apart from the positive hash of the same
            // magnitude, since only the absolute value is written.
            if (hashvalue < 0) {
                Integer hashval = new Integer(Math.abs(hashvalue));
                roottemp = "N" + ParserHelper.pad(hashval.toString());
            } else {
                Integer hashval = new Integer(hashvalue);
                roottemp = "P" + ParserHelper.pad(hashval.toString());
            }
            StringBuffer appended = new StringBuffer();
            appended.append(temproot.substring(0, 5));
            appended.append(temproot.substring(temproot.length() - 12, temproot
                    .length()));
            appended.append(roottemp);
            temproot = appended.toString();
        }
        if (bidiStyle.charAt(0) != bidiDefaultStyle.charAt(0))
            temproot = CwBiDiEngine.BiDiStringTransformation(temproot,
                    bidiStyle, bidiDefaultStyle);
        return temproot;
    }

    /**
     * Shortens toplevel in place like getRootName, but keeps only the first 5 characters before
     * the sign letter and hash and applies no bidi transform; generateBO does that afterwards.
     */
    private void setTopLevel() {
        String tempLevel = toplevel;
        String hashedtoplevel = "";
        if (tempLevel.length() > MAXALLOWEDLENGTH) {
            int hashvalue = ParserHelper.ihashCode(tempLevel);
            if (hashvalue < 0) {
                Integer hashval = new Integer(Math.abs(hashvalue));
                hashedtoplevel = "N" + ParserHelper.pad(hashval.toString());
            } else {
                Integer hashval = new Integer(hashvalue);
                hashedtoplevel = "P" + ParserHelper.pad(hashval.toString());
            }
            StringBuffer appended = new StringBuffer();
            appended.append(tempLevel.substring(0, 5));
            appended.append(hashedtoplevel);
            tempLevel = appended.toString();
        }
        toplevel = tempLevel;
    }

}
