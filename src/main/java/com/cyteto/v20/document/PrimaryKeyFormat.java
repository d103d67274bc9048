/*
 * Turns a document's primary key values into one string and back: each key is encoded and the keys
 * are joined with '|', and parse splits such a string and decodes each part. Keys are added only
 * during construction or parse, so the formatted string, cached on the first format call, never
 * goes stale. Storage switches from nothing to a single String to a list as keys are added, and
 * size, get and iterator read all three forms.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PrimaryKeyFormat implements Iterable<String> {
    
    
    /**
     * Cache for format(); null until it is first called, and it stays null when there are no keys.
     */
    private String formatted;
    
    /**
     * null - no key
     * String - single key
     * List<String> multiple keys
     */
    private Object keys;
    
    
    /**
     * Used only by parse, which fills in the keys itself.
     */
    private PrimaryKeyFormat( ) {
        
    }
    
    public PrimaryKeyFormat( Document document ) {
        this( new DocumentLink( document ) );
    }
    
    public PrimaryKeyFormat( DocumentLink documentLink ) {
        int keyCount = documentLink.getKeyCount( );
        for ( int i = 0; i < keyCount; i++ ) {
            // keys are stored plain; format( ) encodes them
            add( documentLink.getKey( i ) );
        }
    }
    
    
    private void add( String key ) {
        // A null key is stored as an empty string, so it formats as an empty segment.
        if ( key == null ) {
            key = "";
        }
        if ( keys == null ) {
            keys = key;
        }
        else if ( keys instanceof List ) {
            ( ( List<String> ) keys ).add( key );
        }
        else {
            // The second key turns the single String into a list holding both, e.g. "A" then "B"
            // gives ["A", "B"].
            List<String> list = new ArrayList<String>( );
            list.add( ( String ) keys );
            list.add( key );
            keys = list;
        }
    }
    
    
    public String format( ) {
        if ( formatted == null && keys != null ) {
            if ( keys instanceof String ) {
                formatted = encode( ( String ) keys );
            }
            else {
                // Encoded keys are joined with '|', e.g. ["A", "B"] gives "A|B" when neither key
                // needs encoding.
                StringList result = new StringList( "|" );
                for ( String key: ( List<String> ) keys ) {
                    result.add( encode( key ) );
                }
                formatted = result.toString( );
            }
        }
        return formatted;
    }

    
    public String toString( ) {
        return format( );
    }
    
    
    public static PrimaryKeyFormat parse( String formatted ) {
        PrimaryKeyFormat result = new PrimaryKeyFormat( );
        for ( String key: J.tokenize( formatted, "|", true ) ) {
            result.add( decode( key ) );
        }
        // A trailing '|' adds an empty last key, matching what format makes of a list that ends in
        // an empty key, e.g. ["A", ""] gives "A|".
        if ( formatted.endsWith( "|" ) ) {
            result.add( "" );
        }
        return result;
    }
    
    
    private String encode( String key ) {
        // Gets the '|' separator and the '=' marker; decode passes the same '=' so that parse can
        // reverse it.
        return StringUtils.encodeQP( key, "|", '=' );
    }
    
    
    private static String decode( String key ) {
        return StringUtils.decodeQP( key, '=' );
    }


    public Iterator<String> iterator( ) {
        if ( keys == null ) {
            List<String> list = Collections.emptyList( );
            return list.iterator( );
        }
        else if ( keys instanceof List ) {
            return ( ( List<String> ) keys ).iterator( );
        }
        else {
            return Collections.singleton( ( String ) keys ).iterator( );
        }
    }
    
    
    public int size( ) {
        if ( keys == null ) {
            return 0;
        }
        else if ( keys instanceof List ) {
            return ( ( List<String> ) keys ).size( );
        }
        else {
            return 1;
        }
    }
    
    
    public String get( int index ) {
        if ( index == 0 ) {
            if ( keys == null ) {
                throw new ArrayIndexOutOfBoundsException( );
            }
            else if ( keys instanceof List ) {
                return ( ( List<String> ) keys ).get( 0 );
            }
            else {
                return ( String ) keys;
            }
        }
        else {
            // Positions above 0 exist only in the list form.
            return ( ( List<String> ) keys ).get( index );
        }
        
    }

    
}
