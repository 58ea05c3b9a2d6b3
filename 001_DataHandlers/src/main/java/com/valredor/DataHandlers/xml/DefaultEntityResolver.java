package com.valredor.DataHandlers.xml;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * The XML data handler's entity resolver unless the option EntityResolver names another. A system
 * id is resolved to a local file (a file URL or a path) or else to a class path resource of the same
 * file name. Anything else resolves to an empty entity, so nothing is ever fetched from the network.
 */
public class DefaultEntityResolver extends CWEntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId != null) {
            File file = new File(systemId);
            if (systemId.startsWith("file:")) {
                try {
                    file = new File(new URI(systemId));
                }
                catch (Exception e) {
                }
            }
            if (file.isFile()) {
                return new InputSource(file.toURI().toString());
            }
            URL resource = getClass().getClassLoader().getResource(file.getName());
            if (resource != null) {
                return new InputSource(resource.toString());
            }
            if (dh != null) {
                dh.traceWrite("Warning! Entity '" + systemId + "' is neither a local file nor a class path resource; it is read as empty.", 1);
            }
        }
        return new InputSource(new StringReader(""));
    }
}
