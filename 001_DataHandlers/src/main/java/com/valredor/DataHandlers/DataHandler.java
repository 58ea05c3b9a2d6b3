package com.valredor.DataHandlers;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Base class of the data handlers. It keeps the handler's options, which a configuration business
 * object sets: each attribute name is an option name (setupOptions). The options Locale (a language
 * tag) and Encoding give the handler's locale and encoding.
 */
public abstract class DataHandler {

    private Hashtable options = new Hashtable();

    /**
     * @return the option's value, "" when the option is not set
     */
    public String getOption(String name) {
        String value = (String) options.get(name);
        return value == null ? "" : value;
    }

    /**
     * Sets an option from each text attribute of the configuration business object but the last
     * (ObjectEventId): its value, else its default. Unset attributes leave their options as they are.
     */
    protected void setupOptions(BusinessObjectInterface config) {
        for (int i = 0; i < config.getAttrCount() - 1; i++) {
            try {
                if (!config.getAttrDesc(i).isObjectType()) {
                    Object value = config.getAttrValue(i);
                    if (value == null)
                        value = config.getDefaultAttrValue(i);
                    if (value != null)
                        options.put(config.getAttrName(i), value.toString());
                }
            }
            catch (CxObjectNoSuchAttributeException e) {
                traceWrite("Warning! Option attribute " + i + " of " + config.getName() + " cannot be read: " + e.getMessage(), 1);
            }
        }
    }

    public void traceWrite(String msg, int level) {
        JavaConnectorUtil.traceWrite(level, msg);
    }

    /**
     * @return the locale of the option Locale, null when not set
     */
    public Locale getLocale() {
        String tag = getOption("Locale");
        return tag.length() == 0 ? null : Locale.forLanguageTag(tag);
    }

    /**
     * @return the option Encoding, null when not set
     */
    public String getEncoding() {
        String encoding = getOption("Encoding");
        return encoding.length() == 0 ? null : encoding;
    }

    /**
     * Subclasses that can tell the business object name from the data override this.
     *
     * @throws NotImplementedException always, the base class has no way to tell the name
     */
    public String getBOName(Reader reader) throws MalformedDataException, NotImplementedException {
        throw new NotImplementedException("The base data handler does not determine business object names.");
    }

    /**
     * Fills the given business object from the data in the reader.
     *
     * @param config an optional configuration business object, or null
     */
    public abstract void getBO(Reader reader, BusinessObjectInterface boi, Object config) throws Exception;
}
