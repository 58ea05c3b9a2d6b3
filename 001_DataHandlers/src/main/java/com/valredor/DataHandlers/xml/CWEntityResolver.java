package com.valredor.DataHandlers.xml;

import com.valredor.DataHandlers.DataHandler;

import org.xml.sax.EntityResolver;

/**
 * Base of the entity resolvers that the XML data handler sets on its parser (option
 * EntityResolver). The handler gives itself to the resolver, for options and tracing.
 */
public abstract class CWEntityResolver implements EntityResolver {

    protected DataHandler dh;

    public void setDataHandler(DataHandler dh) {
        this.dh = dh;
    }
}
