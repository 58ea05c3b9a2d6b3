/*
 * Reads DTD text with a StreamTokenizer and sends each '<'-delimited declaration to the TagParser
 * registered in tagProcessors under the word that follows '<'. Declaration bodies go through
 * replaceEntities before dispatch. A word outside any declaration is expanded and fed back through
 * parse recursively, with relativePath kept on the shared static pathStack meanwhile. Comments are
 * gathered until they end in "--" and handed to the processor keyed "!--". tagProcessors must be
 * filled before parse is called, or every declaration except !NOTATION throws.
 */
package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

public class Parser {
		/**
		 * Maps the word right after '<' (for example "!--") to the TagParser for that declaration;
		 * a tag with no entry makes parse throw with message 3010.
		 */
		public HashMap tagProcessors = new HashMap();
		public static String path = null;
		public static String relativePath = "";
		/**
		 * Static, so every Parser and every recursive parse call share it.
		 */
		public static Stack pathStack = new Stack();

		public void parse(Reader dtdR, HashMap entities) throws DTDParserException {
			
			String Tag = null;
			StreamTokenizer tz = new StreamTokenizer(dtdR);
			
			// ttype starts as TT_NOTHING, so the loop runs at least once and ends only when
			// nextToken reports EOF.
			while(tz.ttype != StreamTokenizer.TT_EOF) {
				try {
				
				// resetSyntax makes every character ordinary, so whitespace between declarations
				// comes back as single-character tokens that match neither branch below and are
				// skipped.
				tz.resetSyntax();	

							
				tz.wordChars('%','%');	
				tz.wordChars('?','?');
				tz.wordChars(';',';');
				tz.wordChars('-','-');
				tz.wordChars('!','!');
				tz.wordChars('_','_');
				tz.wordChars('!','!');
				tz.wordChars('A','Z');
				tz.wordChars('a','z');
				tz.wordChars('0','9');
				tz.wordChars('.','.');
				tz.ordinaryChar('<');
				tz.ordinaryChar('>');
				
				tz.nextToken();
				
				if(tz.ttype == '<') {
					tz.nextToken();
	
					Tag = tz.sval;
					String data = null;
					// "<!--abc-->" arrives as the single word "!--abc--", since '-' and letters
					// are word characters, so data becomes "abc--" and nothing more is read; "<!--
					// hi -->" yields the bare word "!--", so the body " hi --" is read up to '>'.
					if(Tag.startsWith("!--")) {
						// collect the comment text up to the closing "--"
						if(Tag.equals("!--")){
								data="";
								tz.resetSyntax();
								tz.wordChars(0,173);
								tz.ordinaryChar('>');
								tz.nextToken();
								data = data +tz.sval;												
							}else {
								data = Tag.substring(3);
							    if(Tag.equals("!---") || !(Tag.substring(Tag.length()-2,Tag.length())).equals("--")){
									tz.resetSyntax();
									tz.wordChars(0,173);
									tz.ordinaryChar('>');
									tz.nextToken();
									data = data +tz.sval;
								}
							}
						data = data.trim();	
						// Keeps reading until the collected text ends in "--" or the input ends. A
						// '>' inside a comment is kept as text rather than ending it.
						while(!(data.substring(data.length()-2,data.length())).equals("--") && tz.ttype != StreamTokenizer.TT_EOF){
							tz.nextToken();
							if(tz.ttype == StreamTokenizer.TT_WORD)							
								data = data + tz.sval;
							else if(tz.ttype == '>')
								data = data + '>';
						}
						// Every comment form is looked up under this one key.
						Tag  = "!--";
					}else {
					// With all of 0..173 made word characters except '>', the whole body, spaces
					// included, comes back as one word; the closing '>' is left for the next loop
					// pass to consume.
					tz.resetSyntax();
					tz.wordChars(0,173);
					tz.ordinaryChar('>');
					tz.nextToken();
					data = replaceEntities(tz.sval, entities);
					}
					
						TagParser tagObject = (TagParser)tagProcessors.get(Tag);
												
						
						if (Tag.equals("!NOTATION")) {
							// notations are skipped
						} else if (tagObject != null) {
							tagObject.parsetag(data, entities);
						} else
							throw new DTDParserException(XMLAgent.odkUtil.getMsg(3010, 6,Tag));
					
				} else if(tz.ttype == StreamTokenizer.TT_WORD) {
					
					// A word outside any declaration, such as a %name; reference, lands here.
					if(Parser.relativePath != "") {
						Parser.pathStack.push(Parser.relativePath);
						
					}
					// The expansion is parsed as DTD text in its own right, so a parameter entity
					// may carry whole declarations.
					Reader r = new StringReader(replaceEntities(tz.sval, entities));	
					parse(r, entities);
					
					if(!Parser.pathStack.empty())
						Parser.pathStack.pop();
					
				}
				
			} catch (IOException ex) {
				// Tokenizer read failures surface to callers only as DTDParserException with the
				// same message.
				throw new DTDParserException(ex.getMessage());
			}
		}
	}


	/**
	 * Expands the rightmost %name; reference, then recurses on the text before and after it; the
	 * inserted value is not rescanned. With entities {"%x" -> "Y"}, "a %x; b" gives "a Y b", and
	 * an unknown name becomes empty text.
	 */
	public static String replaceEntities(String data, HashMap entities) {
		boolean foundEntity = false;

		while (!foundEntity) {
			int entityBegin = data.lastIndexOf("%");
			// a '%' with no ';' after it is no reference; take the one before
			while (entityBegin > 0 && data.indexOf(";", entityBegin) == -1)
				entityBegin = data.lastIndexOf("%", entityBegin - 1);
			// For "%a; 50%", the trailing '%' has no ';' after it, so the search falls back to
			// index 0 and entityEnd is 2.
			int entityEnd = data.indexOf(";", entityBegin);
			if ((entityBegin != -1) && (entityEnd != -1) && (entityBegin < entityEnd)) {
				
				// expand the last %name; reference and recurse on the text around it
				
				String keyName = data.substring(entityBegin, entityEnd);
				String value = (String) entities.get(keyName);
				
				if (value == null) {
					value = "";
				}
				XMLAgent.odkUtil.trace(5, 3009, 4, keyName, value);
				String resString = replaceEntities(data.substring(0, entityBegin), entities);
				resString = resString + value;
				resString = resString + replaceEntities(data.substring(entityEnd + 1), entities);
				data = resString;
				return data;
			}
			foundEntity = true;
		}
		
		return data;
	}
	    
}
