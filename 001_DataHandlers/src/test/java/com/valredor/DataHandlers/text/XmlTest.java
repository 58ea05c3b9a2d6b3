/*
 * Exercises the xml data handler through the calls a connector makes. getBO either fills a given
 * business object or returns a new one from a Reader, getStringFromBO and getStreamFromBO write
 * one out again, and options arrive as a configuration business object built from name/value
 * pairs. The definition files are set once before every test, so each business object these tests
 * create must be defined there. Round trips compare dump() of the first read with a second read of
 * the written text, so any value the writer drops or alters shows up as a difference.
 */
package com.valredor.DataHandlers.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AppSide_Connector.DataHandlerRunner;
import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The XML data handler driven as a connector drives it: options through a configuration business object. */
class XmlTest {
    /**
     * Holds a complete second document, with its own declaration and DOCTYPE, as CDATA inside
     * Body. Tests use it to check that the inner document becomes child Inner while the outer
     * XMLDeclaration and DocType are kept, and that xsi:schemaLocation lands in attribute
     * schemaLocation.
     */
    static final String ENVELOPE = "<?xml version=\"1.0\"?><!DOCTYPE Env>"
            + "<Env xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:e e.xsd\"><Body>"
            + "<![CDATA[<?xml version=\"1.0\" standalone=\"yes\"?><!DOCTYPE Inner><Inner><V>x</V></Inner>]]></Body></Env>";

    @BeforeAll
    static void definitions() {
        // The platform path separator joins the two files, ':' on Unix and ';' on Windows, so the
        // list parses on either system.
        System.setProperty("bo.definitions", "example/po.def" + File.pathSeparator + "src/test/resources/envelope.def");
    }

    /**
     * Pairs alternate name and value, e.g. options("BOPrefix", "PO", "Encoding", "UTF-16") sets
     * two options. An odd count fails at pairs[i + 1] with ArrayIndexOutOfBoundsException.
     */
    static BusinessObjectInterface options(String... pairs) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2)
            p.setProperty(pairs[i], pairs[i + 1]);
        return DataHandlerRunner.configObject(p);
    }

    static String example() throws Exception {
        // The path is relative to the working directory. Tests edit this text with replace, which
        // silently changes nothing if the target is absent, so the file must keep "<!DOCTYPE
        // Order>", "<Customer>", the first declaration exactly as written and status="open">.
        return new String(Files.readAllBytes(Paths.get("example/po.xml")), StandardCharsets.UTF_8);
    }

    static BusinessObjectInterface child(BusinessObjectInterface bo, String name) throws Exception {
        // Only for single child objects; a container-valued attribute would throw
        // ClassCastException, so tests cast those to CxObjectContainerInterface themselves.
        return (BusinessObjectInterface) bo.getAttrValue(name);
    }

    @Test
    void xmlIntoNewBusinessObject() throws Exception {
        BusinessObjectInterface bo = new xml().getBO(new StringReader(example()), options("BOPrefix", "PO"));
        // BOPrefix "PO" and the root element Order give the name PO_Order.
        assertEquals("PO_Order", bo.getName());
        // The declaration and DOCTYPE are stored without their angle brackets and marks, and the
        // root element's object goes to attribute ROOT.
        assertEquals("xml version=\"1.0\"", bo.getAttrValue("XMLDeclaration"));
        assertEquals("DOCTYPE Order", bo.getAttrValue("DocType"));
        BusinessObjectInterface order = child(bo, "ROOT");
        assertEquals("open", order.getAttrValue("status"));
        // Entity references in the text are decoded back to & < and >.
        assertEquals("Bolt & Nut <Works>", order.getAttrValue("Customer"));
        assertEquals("Kiel", child(order, "ShipTo").getAttrValue("city"));
        // Both Item elements go into one container in document order, so index 1 is the second
        // Item.
        CxObjectContainerInterface items = (CxObjectContainerInterface) order.getAttrValue("Item");
        assertEquals(2, items.getObjectCount());
        assertEquals("en", items.getBusinessObject(0).getAttrValue("lang"));
        assertEquals("5%", items.getBusinessObject(1).getAttrValue("discount"));
    }

    @Test
    void xmlIntoGivenBusinessObject() throws Exception {
        BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject("PO_Order");
        // With a given business object and a null configuration the object is filled in place, and
        // no BOPrefix is needed.
        new xml().getBO(new StringReader(example()), bo, null);
        assertEquals("o-1001", child(bo, "ROOT").getAttrValue("id"));
        assertEquals("DOCTYPE Order", bo.getAttrValue("DocType"));
    }

    @Test
    void longDocumentWithoutDoctypeFromBufferedReader() throws Exception {
        // The DOCTYPE becomes a comment of over 9000 characters, putting the root element far into
        // the text. Unlike refusedInput this passes, because the business object is given and its
        // name need not come from the data.
        String text = example().replace("<!DOCTYPE Order>", "<!--" + " ".repeat(9000) + "-->");
        BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject("PO_Order");
        new xml().getBO(new BufferedReader(new StringReader(text)), bo, null);
        assertEquals("o-1001", child(bo, "ROOT").getAttrValue("id"));
    }

    @Test
    void businessObjectIntoXmlReadsBackEqual() throws Exception {
        xml handler = new xml();
        BusinessObjectInterface bo = handler.getBO(new StringReader(example()), options("BOPrefix", "PO"));
        String text = handler.getStringFromBO(bo, null);
        // Text content must be written with &, < and > escaped, or the output would not read back.
        assertTrue(text.contains("<Customer>Bolt &amp; Nut &lt;Works&gt;</Customer>"), text);
        // A fresh handler reads the output, so nothing learned by the first handler can help the
        // read-back.
        assertEquals(bo.dump(), new xml().getBO(new StringReader(text), options("BOPrefix", "PO")).dump());
    }

    @Test
    void businessObjectIntoStreamInConfiguredEncoding() throws Exception {
        xml handler = new xml();
        // The configuration sets Encoding to UTF-16 although the input declares UTF-8. The output
        // must declare UTF-16 and use it, since the stream is decoded as UTF-16 here and any other
        // encoding would garble the read-back.
        BusinessObjectInterface config = options("BOPrefix", "PO", "Encoding", "UTF-16");
        String utf8 = example().replace("<?xml version=\"1.0\"?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        BusinessObjectInterface bo = handler.getBO(new StringReader(utf8), config);
        BufferedReader stream = new BufferedReader(new InputStreamReader(handler.getStreamFromBO(bo, config), StandardCharsets.UTF_16));
        BusinessObjectInterface back = new xml().getBO(stream, options("BOPrefix", "PO"));
        assertTrue(((String) back.getAttrValue("XMLDeclaration")).startsWith("xml version=\"1.0\" encoding=\"UTF-16\""));
        // Only ROOT is compared because XMLDeclaration differs on purpose.
        assertEquals(child(bo, "ROOT").dump(), child(back, "ROOT").dump());
    }

    @Test
    void namespacesWrittenAreDeclaredInTheirScopeOnce() throws Exception {
        String xsi = "http://www.w3.org/2001/XMLSchema-instance";
        xml handler = new xml();
        BusinessObjectInterface bo = handler.getBO(new StringReader("<?xml version=\"1.0\"?><!DOCTYPE R><R xmlns:xsi=\"" + xsi
                + "\" xsi:schemaLocation=\"urn:x x.xsd\" xsi:noNamespaceSchemaLocation=\"n.xsd\"><A xmlns:p=\"urn:x\" p:a=\"1\"/>"
                + "<B xmlns=\"urn:x\">t</B></R>"), options("BOPrefix", "T"));
        // A's attribute xsi is set to the xsi namespace URI after reading, so the writer sees that
        // namespace both on R and on a child.
        child(child(bo, "ROOT"), "A").setAttrValue("xsi", xsi);
        // the same handler writes twice
        for (int i = 0; i < 2; i++) {
            String text = handler.getStringFromBO(bo, null);
            // Each output must read back with B still "t". A prefix declared twice on one element,
            // or used outside its declaration, would make the text fail to read.
            assertEquals("t", child(new xml().getBO(new StringReader(text), options("BOPrefix", "T")), "ROOT").getAttrValue("B"), text);
        }
    }

    @Test
    void wrappersAndSameNamedChildrenFillTheirAttributes() throws Exception {
        String text = "<?xml version=\"1.0\"?><!DOCTYPE W><W><x>1</x><y>2</y><Note>a <b>c</b></Note><X><X>d</X></X>"
                + "<Name><x>J</x><Name>Doe</Name></Name></W>";
        BusinessObjectInterface w = child(new xml().getBO(new StringReader(text), options("BOPrefix", "T")), "ROOT");
        // x and y fill attributes of child P rather than attributes of W itself.
        assertEquals("2", child(w, "P").getAttrValue("y"));
        BusinessObjectInterface note = ((CxObjectContainerInterface) w.getAttrValue("Note")).getBusinessObject(0);
        // Note's mixed content "a <b>c</b>" becomes a container, and its second entry holds b.
        assertEquals("c", ((CxObjectContainerInterface) note.getAttrValue("Note")).getBusinessObject(1).getAttrValue("b"));
        // The inner X ends up under Wrap, and X's attribute Z stays unset.
        assertNull(child(child(w, "Wrap"), "X").getAttrValue("Z"));
        // The inner Name element fills attribute Name of child Name instead of opening another
        // child.
        assertEquals("Doe", child(w, "Name").getAttrValue("Name"));
    }

    @Test
    void ignoredAttributeLeavesChildElementsFound() throws Exception {
        // shelf is an XML attribute that the business object does not define. Elements after it
        // must still be read.
        String shelf = example().replace("status=\"open\">", "status=\"open\" shelf=\"B7\">");
        BusinessObjectInterface order = child(new xml().getBO(new StringReader(shelf), options("BOPrefix", "PO")), "ROOT");
        assertEquals("Bolt & Nut <Works>", order.getAttrValue("Customer"));
        assertEquals("Kiel", child(order, "ShipTo").getAttrValue("city"));
    }

    @Test
    void refusedInput() throws Exception {
        String noDoctype = example().replace("<!DOCTYPE Order>", "");
        // Without a DOCTYPE a new business object is refused with MalformedDataException.
        assertThrows(MalformedDataException.class, () -> new xml().getBO(new StringReader(noDoctype), options("BOPrefix", "PO")));
        // A null business object is refused with CW_BOFormatException.
        assertThrows(CW_BOFormatException.class, () -> new xml().getStringFromBO(null, null));
    }

    @Test
    void undefinedElementFailsUnlessIgnored() throws Exception {
        String extra = example().replace("<Customer>", "<Fax><Line>0431</Line></Fax><Customer>");
        Exception e = assertThrows(Exception.class, () -> new xml().getBO(new StringReader(extra), options("BOPrefix", "PO")));
        // The error message must name the undefined element, here "<Fax>".
        assertTrue(e.getMessage().contains("<Fax>"), e.getMessage());
        // IgnoreUndefinedElements "true" skips Fax and its child Line, and reading carries on to
        // Customer.
        BusinessObjectInterface bo = new xml().getBO(new StringReader(extra), options("BOPrefix", "PO", "IgnoreUndefinedElements", "true"));
        assertEquals("Bolt & Nut <Works>", child(bo, "ROOT").getAttrValue("Customer"));
    }

    @Test
    void attributeSetByNameLeavesObjectEventId() throws Exception {
        BusinessObjectInterface env = child(new xml().getBO(new StringReader(ENVELOPE), options("BOPrefix", "T")), "ROOT");
        // The attribute is matched without its xsi prefix.
        assertEquals("urn:e e.xsd", env.getAttrValue("schemaLocation"));
        // ObjectEventId must stay unset even though it takes part in name matching.
        assertNull(env.getAttrValue("ObjectEventId"));
    }

    @Test
    void cdataChildKeepsOuterProlog() throws Exception {
        BusinessObjectInterface bo = new xml().getBO(new StringReader(ENVELOPE), options("BOPrefix", "T"));
        assertEquals("x", child(child(child(bo, "ROOT"), "Body"), "Inner").getAttrValue("V"));
        // The prolog of the CDATA document must not replace the outer XMLDeclaration or DocType.
        assertEquals("xml version=\"1.0\"", bo.getAttrValue("XMLDeclaration"));
        assertEquals("DOCTYPE Env", bo.getAttrValue("DocType"));
    }

    @Test
    void entityResolverReadsLocalFilesNeverTheNetwork() throws Exception {
        String local = example().replace("<!DOCTYPE Order>", "<!DOCTYPE Order SYSTEM \"example/po.dtd\">");
        // With Validation on, the SYSTEM id example/po.dtd is resolved as a local file.
        BusinessObjectInterface bo = new xml().getBO(new StringReader(local), options("BOPrefix", "PO", "Validation", "true"));
        assertEquals("o-1001", child(bo, "ROOT").getAttrValue("id"));
        // The .invalid top-level domain is reserved and never resolves. The read still succeeds
        // because such an id is read as an empty entity rather than fetched.
        String remote = example().replace("<!DOCTYPE Order>", "<!DOCTYPE Order SYSTEM \"http://po.invalid/po.dtd\">");
        assertEquals("open", child(new xml().getBO(new StringReader(remote), options("BOPrefix", "PO")), "ROOT").getAttrValue("status"));
    }
}
