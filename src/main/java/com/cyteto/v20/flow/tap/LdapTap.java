/*
 * Streams entries from an LDAP directory that match a filter expression as flow data items. read
 * opens a connection from the server config and runs the filter over the whole subtree, optionally
 * paged, keeping the result's entry iterator. hasMore and next walk that iterator, wrapping each
 * entry in an LdapItem, and close drops the iterator so that hasMore turns false.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.item.LdapItem;
import com.cyteto.v20.ldap.FilterResult;
import com.cyteto.v20.ldap.LdapConnection;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapServerConfig;
import com.cyteto.v20.ldap.LdapUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

public class LdapTap extends AbstractStorageBasedTap {

    private LdapServerConfig ldapServerConfig;
    private String filterExpression;
    private Iterator entries;

    /**
     * Paging defaults to off with a page size of 800; only the second constructor can set either
     * value.
     */
    private boolean paged = false;
    private int pageSize = 800;


    public LdapTap( Target target,
                    Actor onSuccessActor, Actor onFailureActor,
                    LdapServerConfig ldapServerConfig, String filterExpression ) {

        super( target, onSuccessActor, onFailureActor );
        this.ldapServerConfig = ldapServerConfig;
        this.filterExpression = filterExpression;
    }


    public LdapTap( Target target,
                    Actor onSuccessActor, Actor onFailureActor,
                    LdapServerConfig ldapServerConfig, String filterExpression, boolean paged, int pageSize ) {

        super( target, onSuccessActor, onFailureActor );
        this.ldapServerConfig = ldapServerConfig;
        this.filterExpression = filterExpression;
        this.paged = paged;
        this.pageSize = pageSize;
    }



    protected void read( FlowContext context ) {

        try {
            LdapConnection ldapConnection = LdapConnection.of( ldapServerConfig );
            FilterResult filterResult = ldapConnection.filter( filterExpression, SearchControls.SUBTREE_SCOPE,
                    paged, pageSize );
            // On a NamingException this assignment is skipped, so entries stays as it was (null on
            // a first read) and hasMore reports nothing to read.
            entries = filterResult.getEntries();
        } catch ( NamingException ex ) {
            context.getLog().log( new LogMessage(
                LogLevel.ERROR,
                new LocalizedString( "Ldap", "Error while connecting to server '$0': $1",
                    LdapUtils.createUrl(ldapServerConfig), ex.getMessage() ),
                ex ));
        }

    }
    

    protected void close( FlowContext context ) {

        entries = null;
    }





    protected boolean hasMore( FlowContext context ) {
        return entries != null && entries.hasNext();
    }

    protected DataItem next( FlowContext context ) {

        // The entry is consumed before the try, so when building the LdapItem fails, the error is
        // logged and null is returned in place of an item, and the next call moves on to the
        // following entry.
        LdapEntry ldapEntry = (LdapEntry) entries.next();
        try {
            return new LdapItem( ldapEntry, context );
        } catch ( NamingException ex ) {
            context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString("Flow", "Error while loading entry $0"), ex ));
            return null;
        }
    }

}
