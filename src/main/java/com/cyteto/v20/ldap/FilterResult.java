package com.cyteto.v20.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Entries found by a search, in the order the server sent them.
 *
 */
public class FilterResult {

    private final List<LdapEntry> entries = new ArrayList<LdapEntry>();

    public FilterResult() {
    };

    /**
     * Reads the whole enumeration, so the result stays usable after the connection is gone.
     */
    public FilterResult( NamingEnumeration<SearchResult> results ) throws NamingException {
        try {
            while( results != null && results.hasMore() ) {
                entries.add( new LdapEntry( results.next() ) );
            }
        }
        finally {
            if( results != null ) {
                results.close();
            }
        }
    };

    public void add( LdapEntry entry ) {
        entries.add( entry );
    };

    public int size() {
        return entries.size();
    };

    public LdapEntry get( int index ) {
        return entries.get( index );
    };

    public Iterator<LdapEntry> getEntries() {
        return entries.iterator();
    };

};
