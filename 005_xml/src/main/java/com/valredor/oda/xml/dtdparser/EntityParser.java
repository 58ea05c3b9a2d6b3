package com.valredor.oda.xml.dtdparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.exceptions.DTDParserException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;

public class EntityParser implements TagParser{

    public void parsetag(String tag, HashMap symTab)
        throws DTDParserException {
        XMLAgent.odkUtil.trace(5, 9000, 4, "EntityParser:parserTag");
        StringReader strrdr = new StringReader( tag );
        StreamTokenizer strTok = new StreamTokenizer( strrdr );
        strTok.wordChars( '\u0000', '\u00AD');
        strTok.wordChars( '\u0030', '\u0039');
        strTok.ordinaryChar( '\r');
        strTok.ordinaryChar( '\n' );
        strTok.whitespaceChars( ' ', ' ' );
        strTok.whitespaceChars( '\t', '\t' );
        strTok.quoteChar( '"' );
        String entityKey;
        String entityValue;
        try {
            strTok.eolIsSignificant( true );
            strTok.nextToken();
            if (strTok.sval.equals("%")) {
                strTok.nextToken();
                if( strTok.ttype == StreamTokenizer.TT_EOF )
                    return;
                
                entityKey = strTok.sval;
                strTok.nextToken();
                while( strTok.ttype == '\n' || strTok.ttype == '\r' )
                    strTok.nextToken();
                
                String firstToken = strTok.sval;
                
                if(firstToken.equals("PUBLIC")){
                    strTok.resetSyntax();
                    strTok.wordChars( '\u0000', '\u00AD');
                    strTok.quoteChar( '"' );
                    strTok.ordinaryChar( ' ' );
                    strTok.eolIsSignificant( false );
                    strTok.nextToken();
                    String nameURI = "";
                    while( strTok.ttype != StreamTokenizer.TT_EOF )	{
                        if( strTok.ttype == '"' )
                            nameURI = strTok.sval ; // should only be one but we will not check for this
                        strTok.nextToken();
                    }
                    
                    readExternalEntity( symTab, entityKey, nameURI );
                }
                // check for SYSTEM
                else if(!(firstToken.equals("SYSTEM"))){
                    strTok.nextToken();
                    entityValue = firstToken;
                    while( strTok.ttype != StreamTokenizer.TT_EOF )
                    {
                        if( strTok.ttype < 0)
                            // handle identifier string
                            entityValue += " " + strTok.sval;
                        else if( strTok.ttype == '\n' )
                            // handle end of line
                            entityValue += "\r\n";
                        strTok.nextToken();
                    }
                        
                    XMLAgent.odkUtil.trace(5, 3006, 4, entityKey, entityValue);
                    symTab.put( "%" + entityKey, entityValue);
                } 
                
				// parse external DTDs
                else if(firstToken.equals("SYSTEM")){
                    String nameURI = "";
                    strTok.resetSyntax();
                    strTok.wordChars( '\u0000', '\u00AD');
                    strTok.quoteChar( '"' );
                    strTok.ordinaryChar( ' ' );
                    strTok.eolIsSignificant( false );
                    strTok.nextToken();
                    while( strTok.ttype != StreamTokenizer.TT_EOF ) {
                        if( strTok.ttype == '"' ) {
                            String tempName = strTok.sval;
                            nameURI = nameURI + tempName;
                        }
                        strTok.nextToken();
                    }
                    readExternalEntity( symTab, entityKey, nameURI );
                }
            }
        }
        catch(IOException e1){
        	throw new DTDParserException(e1.getMessage()); 
        }
        XMLAgent.odkUtil.trace(5, 9001, 4, "EntityParser:parserTag");
        }
    
    // helper method used to read External DTD files
    private void readExternalEntity(HashMap symTab, String entityKey,
                String tempName)
    throws DTDParserException{
        // the relative path is the entity's folder below Parser.path
        Parser.relativePath = Parser.pathStack.empty() ? "" : (String) Parser.pathStack.peek();
        int slash = tempName.lastIndexOf("\\");
        if( slash != -1 ) {
            String temp = tempName.substring( 0, slash+1 );
            Parser.relativePath=Parser.relativePath+temp;
        }
        slash = tempName.lastIndexOf("/");
        if( slash != -1 ) {
            String temp = tempName.substring( 0, slash+1 );
            Parser.relativePath=Parser.relativePath+temp;
        }
        try{
            String tempPath = Parser.path;
            // make sure that the directory stack is not empty
            // before doing any peeking
            if( !Parser.pathStack.empty() ) {
            	tempPath += (String) Parser.pathStack.peek() ;
            }
            tempPath = tempPath + tempName;
            FileReader exFile = new FileReader(tempPath);
            int x = 0;
            String entityValue = "";
            try {
                while( x != -1 ) {
                    x = exFile.read();
                    if( x != -1 )
                        entityValue += (char)x;
                }
            }
            finally {
                exFile.close();
            }
            XMLAgent.odkUtil.trace(5, 3006, 4, entityKey, entityValue );
            symTab.put( "%" + entityKey, entityValue);
        }
        catch(FileNotFoundException e2){
        	throw new DTDParserException(e2.getMessage());    
        }
        catch(IOException e3){
        	throw new DTDParserException(e3.getMessage());    
        }	
    }
}
