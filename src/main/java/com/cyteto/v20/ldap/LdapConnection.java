/*
 * Wraps one InitialLdapContext together with the LdapServerConfig it came from, and runs searches
 * through LdapUtils. Connecting (of) falls back to a global catalog connection built from the same
 * config when the first attempt throws, and so does filtering. The fallback in filter overwrites
 * the held context, so later searches on the same object go to the global catalog. The
 * four-argument filter supplies the config's base DN to the five-argument form.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.application.BsmLogger;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP connection to an LDAP server.
 *
 */
public class LdapConnection {

    private LdapServerConfig config;
    private InitialLdapContext context;

    /**
     * Instances are made only through of.
     */
    private LdapConnection( LdapServerConfig config, InitialLdapContext context ) {
        this.config = config;
        this.context = context;
    };

    /**
     * Tries a direct connection first. On NamingException it logs a warning and connects on the
     * global catalog port instead. A NamingException from that second attempt propagates to the
     * caller, so a returned object holds a context.
     */
    public static LdapConnection of( LdapServerConfig config ) throws NamingException {
        InitialLdapContext context;
        try {
            context = LdapUtils.connect( config );
        }
        catch( NamingException ex ) {
            String message =
                    "LDAP: NamingException occured during connection attempt. ";
            message +=
                    "Attempting to connect via global catalog port ...";
            BsmLogger.logger.warn( message, ex );
            context = LdapUtils.establishGlobalCatalogConnection( config );
        }
        return new LdapConnection( config, context );
    };

    /**
     * Filter the LDAP tree.
     */
    public FilterResult filter(
                String name,
                String expression,
                int scope,
                boolean paged,
                int pageSize ) throws NamingException {

        // A null filter fails here with a clear message instead of somewhere inside the search.
        if( expression == null ) {
            throw new IllegalArgumentException( "Expression may not be null." );
        }

        // Stays null if the retry below fails with IOException, so callers can receive null.
        FilterResult result = null;

        try {
            result =
                    LdapUtils.simpleFilter(
                            context,
                            name,
                            expression,
                            scope,
                            paged,
                            pageSize );
        }
        catch( NamingException ex ) {
            String message =
                    "LDAP: NamingException occured during search. ";
            message +=
                    "Attempting to filter via global catalog port ...";
            BsmLogger.logger.warn( message, ex );
            // Overwrites the field, so the switch to the global catalog outlasts this call. A
            // NamingException from reconnecting or from the second search is not caught here and
            // leaves the method.
            context = LdapUtils.establishGlobalCatalogConnection( config );
            try {
                result =
                        LdapUtils.simpleFilter(
                                context,
                                name,
                                expression,
                                scope,
                                paged,
                                pageSize );
            }
            catch( IOException ex1 ) {
                BsmLogger.logger.warn(
                    "Filtering via global catalog failed.", ex );
            }
        }
        catch( IOException ex ) {
            // An IOException, which the paged search can raise, gets the same fallback as a
            // NamingException: reconnect via the global catalog and search once more.
            String message =
                    "LDAP: NamingException occured during search. ";
            message +=
                    "Attempting to filter via global catalog port ...";
            BsmLogger.logger.warn( message, ex );
            context = LdapUtils.establishGlobalCatalogConnection( config );
            try {
                result =
                        LdapUtils.simpleFilter(
                                context,
                                name,
                                expression,
                                scope,
                                paged,
                                pageSize );
            }
            catch( IOException ex1 ) {
                BsmLogger.logger.warn(
                    "Filtering via global catalog failed.", ex );
            }
        }

        return result;

    };

    /**
     * Filter the LDAP tree.
     */
    public FilterResult filter(
                String expression,
                int scope,
                boolean paged,
                int pageSize ) throws NamingException {

        // Searches from the base DN of the held config.
        return filter(
                config.getBaseDN(),
                expression,
                scope,
                paged,
                pageSize );

    };

    /**
     * Returns true if this connection uses the global catalog port.
     */
    public boolean isGlobalCatalogConnection() {
        // Reads the port from the config held by this object, not from the context. 3268 and 3269
        // are the two values getGlobalCatalogPort produces, without and with SSL.
        int port = config.getPort();
        return
            port == 3268 ||
            port == 3269;
    };

};
