package com.cyteto.v20.ldap;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * One entry found by a search.
 *
 */
public class LdapEntry {

    private final SearchResult searchResult;

    public LdapEntry( SearchResult searchResult ) {
        this.searchResult = searchResult;
    };

    /**
     * The name relative to the search base, e.g. "cn=Smith,ou=Sales".
     */
    public String getName() {
        return searchResult.getName();
    };

    public Attributes getAttributes() {
        return searchResult.getAttributes();
    };

};
