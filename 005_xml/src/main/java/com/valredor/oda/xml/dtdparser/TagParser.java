/*
 * Handles one DTD declaration's body text, given the parameter-entity map in use.
 */
package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.exceptions.DTDParserException;

import java.util.HashMap;

public interface TagParser {

void parsetag(String data, HashMap entities) throws DTDParserException
;
}
