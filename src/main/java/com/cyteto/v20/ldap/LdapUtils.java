/*
 * Static helpers that turn an LdapServerConfig into a JNDI InitialLdapContext and run searches on
 * such a context, collecting hits into a FilterResult. connect builds the environment from the
 * URL, the decrypted credentials and any extra properties, and establishGlobalCatalogConnection
 * reuses it on a copy with the port changed. simpleFilter chooses between a single search and
 * simpleFilterPaged, which repeats the search with the paged results control until the server
 * returns no cookie. createValue converts a multi-valued LDAP attribute into the document Value
 * type.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.util.NameValuePair;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Utility class for accessing LDAP.
 *
 */
public class LdapUtils {

    /**
     * The pattern has no grouping separator, so a port prints as plain digits, e.g. 3268 rather
     * than 3,268.
     */
    private static NumberFormat portNumberFormat =
            new DecimalFormat( "####" );

    public static String createUrl( LdapServerConfig ldapServerConfig ) {

        return
            (ldapServerConfig.getSSL() ? "ldaps://" : "ldap://") +
            ldapServerConfig.getServer() +
            ":" + portNumberFormat.format( ldapServerConfig.getPort() ) + "/";

    };

    public static InitialLdapContext connect(
                LdapServerConfig ldapServerConfig ) throws NamingException {

        // 11 is only the initial capacity of the raw Hashtable that InitialLdapContext takes.
        Hashtable env = new Hashtable( 11 );

        put(env, Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        put(env, Context.PROVIDER_URL, createUrl( ldapServerConfig ));

        // The EncryptionManager component is looked up again on every connect.
        EncryptionManager encryptionManager =
                Server.getServer().getComponentOfType( EncryptionManager.class );

        String credentials;

        try {
            credentials =
                encryptionManager.decrypt( ldapServerConfig.getCredentials() );
        }
        catch( EncryptionException ex ) {
            // If decryption fails, the stored string is passed on unchanged and the connection
            // attempt continues after logging.
            BsmLogger.logger.fatal( "Error while decrypting LDAP credentials", ex );
            credentials = ldapServerConfig.getCredentials();
        }

        // put skips nulls, so a missing authentication, principal or credential is left out of the
        // environment rather than stored.
        put(env, Context.SECURITY_AUTHENTICATION,
                ldapServerConfig.getAuthentication());
        put(env, Context.SECURITY_PRINCIPAL,
                ldapServerConfig.getPrincipal());
        put(env, Context.SECURITY_CREDENTIALS,
                credentials);

        if( ldapServerConfig.getExtraProperties() != null ) {
            for( Iterator i = ldapServerConfig.getExtraProperties().iterator();
                 i.hasNext(); ) {

                String definition = null;
                // Elements may be Values or Strings; anything else leaves definition null.
                Object value = i.next();
                if( value instanceof Value ) {
                    definition = ((Value) value).stringValue();
                }
                else if( value instanceof String ) {
                    definition = (String) value;
                }

                NameValuePair nameValue = NameValuePair.parse( definition );
                // Invalid definitions are dropped. Valid ones are put after the standard keys, so
                // an extra property can replace any of them.
                if( nameValue.isValid() ) {
                    put( env, nameValue.getName(), nameValue.getValue() );
                }

            }
        }

        // The context constructor connects at once, so a failure surfaces here as NamingException.
        return new InitialLdapContext( env, null );

    };

    static InitialLdapContext establishGlobalCatalogConnection(
                LdapServerConfig config ) throws NamingException {

        // Works on a copy so the caller's config keeps its original port.
        LdapServerConfig copy =
                new LdapServerConfig( config );
        copy.setPort( config.getGlobalCatalogPort() );
        return connect( copy );

    };

    private static void put(
                Hashtable table, String key, String value ) {
        // Hashtable throws NullPointerException on null keys or values, hence the guard.
        if( key != null && value != null ) {
            table.put( key, value );
        }
    };

    /**
     * Applies a given LDAP expression onto an LDAP connection.
     *
     * @param dirContext
     *      LDAP connection
     * @param baseDN
     *      Search base.
     * @param filterExpression
     *      Search expression.
     * @param scope
     *      Scope for search. See {@link SearchControls} for scope in Javadoc.
     * @param paged
     *      true to use a paged search
     * @param pageSize
     *      page size for a paged search
     */
    public static FilterResult simpleFilter(
                InitialLdapContext dirContext,
                String baseDN,
                String filterExpression,
                int scope,
                boolean paged,
                int pageSize ) throws NamingException, IOException {

        if( paged ) {
            return simpleFilterPaged(
                    dirContext,
                    baseDN,
                    filterExpression,
                    scope,
                    pageSize );
        }
        else {
            // Count limit 0 and time limit 0 mean no limit. Null attributes returns all
            // attributes, and neither objects nor links are returned or followed.
            SearchControls searchControls =
                    new SearchControls(
                            scope, 0, 0, null, false, false );
            // FilterResult is built from the enumeration the search returns.
            return new FilterResult(
                    dirContext.search( baseDN, filterExpression, searchControls ) );
        }

    };

    /**
     * Searches page by page, using the paged results control.
     *
     * @param dirContext The LDAP context to search.
     * @param baseDN The name of the context to search, relative to dirContext.
     * @param filterExpression The filter expression to use for the search.
     * @param scope Scope for search.
     * @param pageSize The size of one page.
     * @return the collection of search results.
     * @throws NamingException if a naming exception is encountered
     */
    public static FilterResult simpleFilterPaged(
                InitialLdapContext dirContext,
                String baseDN,
                String filterExpression,
                int scope,
                int pageSize ) throws NamingException, IOException {

        FilterResult filterResult = new FilterResult();
        byte[] cookie = null;
        // The first page is requested without a cookie and with the control marked non-critical.
        dirContext.setRequestControls(
                new Control[] {
                        new PagedResultsControl(pageSize, false) } );
        do {
            NamingEnumeration results =
                    dirContext.search(
                        baseDN, filterExpression,
                        new SearchControls( scope, 0, 0, null, false, false ) );
            while ((results != null) && (results.hasMore())) {
                // Each hit is wrapped as an LdapEntry and added to the one result collecting all
                // pages.
                LdapEntry entry = new LdapEntry( (SearchResult) results.next() );
                filterResult.add( entry );
            }
            // Logs one line for each page fetched.
            Server.getServer().log( "Page" );
            // Examine the paged results control response
            Control[] controls = dirContext.getResponseControls();
            // Without response controls there is no cookie to continue with, so the method aborts
            // with an unchecked exception instead of returning the pages read so far.
            if (controls == null) {
                throw new RuntimeException(
                    "No controls were sent from server. " +
                        "Maybe server does not support paged query results?");
            }
            // The server marks the last page with a null cookie, which ends the loop.
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc =
                        (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
            // Re-activate paged results
            dirContext.setRequestControls(
                new Control[]{
                    new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });

        }
        while( cookie != null );

        // The paged request control stays set on the context after return, so later searches
        // through the same context still carry it.
        return filterResult;

    };

    public static Value createValue( Attribute attribute )
                throws NamingException, UnsupportedValueTypeException {

        // Collects every value of the attribute, each converted by ValueUtils.fromObject.
        List<Value> result = new ArrayList<Value>();
        NamingEnumeration i = attribute.getAll();

        while( i.hasMore() ) {
            Value value = ValueUtils.fromObject( i.next() );
            result.add( value );
        }

        // No values give a byte Value of 0, and one value is returned directly. Two or more are
        // wrapped in a ValueList, e.g. values a and b become one list Value.
        if( result.size() == 0 ) {
            return new Value( (byte) 0 );
        }
        else if( result.size() == 1 ) {
            return result.get( 0 );
        }
        else {
            return new Value( new ValueList( result ) );
        }

    };

};
