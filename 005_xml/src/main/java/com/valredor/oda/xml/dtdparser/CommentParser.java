/*
 * Accepts a comment tag and only traces its text; symTab is never changed.
 */
package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.util.HashMap;

public class CommentParser implements TagParser{

    public void parsetag(String tag, HashMap symTab)
        throws DTDParserException {
        XMLAgent.odkUtil.trace(5, 9000, 4, "CommentParser:parserTag");
        XMLAgent.odkUtil.trace(5, 3007, 4, tag);
    }
}
