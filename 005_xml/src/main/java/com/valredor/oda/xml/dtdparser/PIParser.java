/*
 * Accepts a tag and only traces its text, so nothing from it reaches symTab.
 */
package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.util.HashMap;

public class PIParser implements TagParser{

    public void parsetag(String tag, HashMap symTab)
        throws DTDParserException {
        XMLAgent.odkUtil.trace(5, 9000, 4, "PIParser:parserTag");
        XMLAgent.odkUtil.trace(5, 3008, 4, tag);
    }
}
