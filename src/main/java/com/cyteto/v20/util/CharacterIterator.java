/*
 * Enumerates every string of a given length built from a contiguous character range. It recurses
 * one character at a time and hands each finished string to iterate. The flags choose between
 * permutations and ascending combinations, with or without repeated characters, and the static
 * counter, reset by start, numbers the printed output.
 */
package com.cyteto.v20.util;

public class CharacterIterator {
    
    
    private char    baseChar;           // the first char (e.g. 'a')
    private char    topChar;            // the last char (e.g. 'z')
    private int     stringLength;       // how many chars in total
    private boolean orderMatters;       // false: chars must be ascending alphabetically
    private boolean allowDuplicates;    // true: chars may appear multiple times    
    
    
    
    /**
     * Static, so it is shared by all instances and restarted by each start call.
     */
    private static int count = 0;
    
    
    
    // usage: 
    // call start method, then the iterate method is called
    // for each combination.


    public void start( char baseChar, char topChar, int stringLength, boolean orderMatters, boolean allowDuplicates ) {
    
        this.baseChar = baseChar;
        this.topChar = topChar;
        this.stringLength = stringLength;
        this.orderMatters = orderMatters;
        this.allowDuplicates = allowDuplicates;
    
        count = 0;
        
        recursion( null );

    }

    

    private void recursion( String result ) {
        
        if ( result == null ) {
            
            result = "";
            
        }
        
        // A length of 0 yields one call with the empty string.
        if ( result.length() == stringLength ) {
            
            iterate( result );
            
        } else {
            
            char lastChar;
            
            if ( result.length() == 0 ) {
                lastChar = baseChar;
            } else {
                lastChar = result.charAt( result.length()-1 );
            }
            
            char startChar;
            if ( orderMatters ) {
                startChar = baseChar;
            } else {
                // Without ordering, each next char starts at the previous one, so strings never
                // descend. E.g. range a..c, length 2, no duplicates gives ab, ac, bc, while
                // ordering gives ab, ac, ba, bc, ca, cb.
                startChar = lastChar;
            }
            
            for ( char current = startChar; current <= topChar; current++ ) {
                
                // Duplicates are found by searching the partial string, so with no duplicates and
                // no ordering the result is strictly ascending.
                if ( allowDuplicates || (!allowDuplicates && result.indexOf( current ) == -1)) {
                    recursion( result + current );
                }
                
            }
            
        }
        
    }
    
    
    
    /**
     * Called for every combination.
     * 
     * @param combination the combination being iterated
     */
    public void iterate( String combination ) {
        
        count++;
        System.out.println( count + ": " + combination );
        
    }
    
    
    
    public static void main( String [] args ) {

        try {

            // Any missing argument or bad number falls into the catch and prints the usage text.
            new CharacterIterator().start(
                    args[0].charAt( 0 ),
                    args[1].charAt( 0 ),
                    Integer.parseInt( args[2] ),
                    args[3].toLowerCase().equals( "true" ),
                    args[4].toLowerCase().equals( "true" )
            );

        } catch (Exception ex) {
            System.err.println( "Error: " + ex +
                    "\nUsage: java CharacterIterator baseChar topChar stringLength orderMatters allowDuplicates\n" +
                    "For example: java CharacterIterator a e 5 true false"
            );
        }

    }



    /**
     * Keeps the first char and appends each char that differs from the last kept one, collapsing
     * runs: "aabbba" becomes "aba".
     */
    private static String removeDuplicates(String my_str)
    {
        if( my_str == null )
        {
            return my_str;
        }

        if( my_str.length() == 0 )
        {
            return my_str;
        }

        String output = my_str.substring(0,1);
        for( int i = 0; i < my_str.length(); i++)
        {
            if( output.charAt(output.length()-1) != my_str.charAt(i))
            {
                output += my_str.charAt(i);
            }
        }
        return output;
    }



}
