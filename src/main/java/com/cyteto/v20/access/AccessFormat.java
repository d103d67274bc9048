/*
 * Holds access rights in public fields and reads them from, or writes them to, text of the form
 * owner:relatives:friends:rights, where rights is one digit from 0 to 5 for each of owner,
 * relatives, friends and others. parse checks the colon layout and the length before it assigns
 * anything, then fills the fields. toString writes them back in the four-digit form.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.document.Value;

import java.text.ParseException;

/**
 * 
 * Format of access rights as a serialized string
 * <p>
 * <em>This is an internal class.</em>
 * 
 *
 */
@Deprecated
public class AccessFormat implements Access {
    
    
    /**
     * The no-argument constructor leaves all these fields 0 until parse or direct assignment sets
     * them.
     */
    public int            owner;
    public int            relatives;
    public int            friends;
    public byte           ownerAccess;
    public byte           relativesAccess;
    public byte           friendsAccess;
    public byte           othersAccess;
    
    
    public AccessFormat() {
    }
    
    
    public AccessFormat( 
        int owner, int relatives, int friends, byte ownerAccess, byte relativesAccess, byte friendsAccess,
        byte othersAccess
    ) {
        
        this.owner = owner;
        this.relatives = relatives;
        this.friends = friends;
        this.ownerAccess = ownerAccess;
        this.relativesAccess = relativesAccess;
        this.friendsAccess = friendsAccess;
        this.othersAccess = othersAccess;
    }
    
    
    public AccessFormat( String accessString ) throws ParseException {
        
        parse( accessString );
    }
    
    
    public void parse( String accessString ) throws ParseException {
        
        boolean
                parsingOk = true;
        
        if ( accessString == null ) {
            throw new ParseException( "\"" + accessString + "\" is no valid access format", 0 );
        }
        
        int
                col1 = accessString.indexOf( ":" );
        
        // A leading colon means an empty owner part; when a colon is missing, the later indexOf
        // calls still run and the exception is thrown only after all checks.
        if ( col1 == -1 || col1 == 0 ) {
            parsingOk = false;
        }
        
        int
                col2 = accessString.indexOf( ":", col1 + 1 );
        
        if ( col2 == -1 || col2 == col1 ) {
            parsingOk = false;
        }
        
        int
                col3 = accessString.indexOf( ":", col2 + 1 );
        
        if ( col3 == -1 || col3 == col2 ) {
            parsingOk = false;
        }
        
        /*
         * go for the owner, which has as access rights 5 by default,
         * if an accessRights-char is missing
         */
        if ( ( accessString.length() - col3 != 4 ) && ( accessString.length() - col3 != 5 ) ) {
            // Three or four characters must follow the third colon; length minus col3 counts the
            // colon itself, so "1:2:3:541" gives 4 and "1:2:3:5410" gives 5.
            parsingOk = false;
        }
        
        if ( !parsingOk ) {
            throw new ParseException( "\"" + accessString + "\" is no valid access format", 0 );
        }
        
        // e.g. "12:34:56:5410" gives owner 12, relatives 34, friends 56, ownerAccess 5,
        // relativesAccess 4, friendsAccess 1 and othersAccess 0.
        owner = Value.toInt( accessString.substring( 0, col1 ) );
        relatives = Value.toInt( accessString.substring( col1 + 1, col2 ) );
        friends = Value.toInt( accessString.substring( col2 + 1, col3 ) );
        
        if ( accessString.length() - col3 == 4 ) {
            /* owner gets 5 as access rights, if accessRights-char is missing */
            ownerAccess = 5;
            /* rest of access rights can be set as usual way */
            relativesAccess = toByte( accessString.charAt( col3 + 1 ) );
            friendsAccess = toByte( accessString.charAt( col3 + 2 ) );
            othersAccess = toByte( accessString.charAt( col3 + 3 ) );
        } else {
            ownerAccess = toByte( accessString.charAt( col3 + 1 ) );
            relativesAccess = toByte( accessString.charAt( col3 + 2 ) );
            friendsAccess = toByte( accessString.charAt( col3 + 3 ) );
            othersAccess = toByte( accessString.charAt( col3 + 4 ) );
        }
        
        // The fields are assigned before this check, so a failed parse on an existing object
        // leaves its integers and any valid rights already overwritten.
        if ( ownerAccess == -1 || relativesAccess == -1 || friendsAccess == -1
                || othersAccess == -1 ) {
            
            throw new ParseException( "\"" + accessString
                    + "\" is no valid access format: one of the access rights '"
                    + accessString.substring( col3 + 1 ) + "' is out of range (0-5)", 0 );
        }
    }
    
    @Override
    public String toString() {
        // Concatenation onto a string renders each byte as its digit, so the rights always come
        // out as four characters, and text parsed in the three-digit form is written back with the
        // default 5 made explicit.
        return owner + ":" + relatives + ":" + friends + ":" + ownerAccess + relativesAccess
                + friendsAccess + othersAccess;
    }
    
    
    
    private byte toByte( char right ) {
        
        // Any character other than '0' to '5', including other digits, maps to -1, which parse
        // turns into a ParseException.
        if ( right == '0' ) {
            return 0;
        }
        if ( right == '1' ) {
            return 1;
        }
        if ( right == '2' ) {
            return 2;
        }
        if ( right == '3' ) {
            return 3;
        }
        if ( right == '4' ) {
            return 4;
        }
        if ( right == '5' ) {
            return 5;
        }
        
        return -1;
    }
}
