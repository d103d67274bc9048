/*
 * Token for a run of text. It carries the formatting of Token, an optional name so it can be found
 * as a named token, and a flag for a line break after it. getTokenString returns the same text as
 * getText.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.J;
import com.cyteto.v20.format.Token;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( "T" )
public class Text extends Token implements NamedToken {

    protected String text;
    protected Boolean lineBreak; // means a line break after this token
    
    private String name = null;

    
    public Text() {
    }

    
    public Text( String _text ) {
        this();
        setText( _text );
    }
    

    public Text( String _name, String _text ) {
        this( _text );
        setTokenName( _name );
    }
    

    public Text( String _text, boolean _lineBreak ) {
        this( _text );
        // Stored directly, so even false is kept, unlike the boolean flags in Token.
        lineBreak = _lineBreak;
    }
    
    
    public static Text line( String _text ) {
    	return new Text( _text, true );
    }
    
    
    public String getText() {
        return text == null ? "" : text;
    }

    
    public void setText( String _text ) {
        // Strings that J.isEmpty accepts are stored as null, and getText turns null back into an
        // empty string.
        this.text = J.isEmpty( _text ) ? null : _text;
    }
    
    
    public boolean getLineBreak() {
        return lineBreak == null ? false : lineBreak;
    }
    
    
    public void setLineBreak( boolean _lineBreak ) {
        lineBreak = _lineBreak;
    }
    
    
    public String toString() {
        // Prints the raw field, so text that was never set shows as 'Text (null)'.
        return "Text (" + text + ")";
    }


    @Override
    public String getTokenName() {
        return name;
    }


    @Override
    public void setTokenName( String _name ) {
        name = _name;
    }


    @Override
    public String getTokenString() {
        return getText();
    }

}
