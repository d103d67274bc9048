package com.cyteto.v20.sql.query;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out table aliases that are unique within one statement: a seed made of letters and digits
 * followed by a running number, e.g. "contact1", "contact2". An empty seed gives "t1".
 */
public class Aliases {


    private int next;
    private Set<String> used = new HashSet<>();


    public Aliases( int start ) {
        this.next = start;
    }


    public String createAlias( String seed ) {
        String base = seed == null ? "" : seed.replaceAll( "[^A-Za-z0-9]", "" ).toLowerCase();
        if ( base.isEmpty() || ! Character.isLetter( base.charAt( 0 ) ) ) {
            base = "t" + base;
        }
        String alias;
        do {
            alias = base + next++;
        } while ( ! used.add( alias ) );
        return alias;
    }


}
