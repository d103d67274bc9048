/*
 * Bean holding the settings for one LDAP server: host, port, SSL flag, base DN, authentication
 * method, principal, credentials and extra JNDI properties. It can be filled from a Document,
 * copied from another instance, or set through its accessors. LdapUtils reads it to build the
 * connection environment, decrypts the credentials before use, and derives the global catalog port
 * from the SSL flag.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.bean.BeanHelper;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.bean.MappingExceptions;
import com.cyteto.v20.config.ConfigBean;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

import java.util.Collection;

/**
 * Server configuration.
 *
 */
public class LdapServerConfig
    extends ConfigBean {

    private String name;
    private boolean ssl;
    private String server;
    private int port;
    private String baseDN;
    private String authentication;
    private String principal;
    private String credentials;
    /**
     * LdapUtils.connect parses each element as a name/value definition and adds it to the
     * connection environment. At runtime the elements may be Value objects as well as Strings.
     */
    private Collection<String> extraProperties;

    /**
     * Passed to document2bean for every Document conversion. Its single mapping pairs the property
     * SSL with the name SSL.
     */
    private static MappingExceptions mappingExceptions;
    static {
        mappingExceptions = new MappingExceptions();
        mappingExceptions.map( "SSL", "SSL" );
    }


    /**
     * No-argument constructor that leaves every field at its default: port 0, ssl false,
     * references null.
     */
    public LdapServerConfig() {
    };

    public LdapServerConfig( Document document ) {
        // When the document has no template, a global Config template for its type is attached
        // first, so document2bean has one to read. This changes the passed document.
        if( document.getTemplate() == null ) {
            document.setTemplate(
                Templates.getGlobalTemplate( "Config", document.getType() ) );
        }
        Beans.document2bean( document, this, null, mappingExceptions );
    };

    public LdapServerConfig( LdapServerConfig ldapServerConfig ) {

        try {
            BeanHelper beanHelper = new BeanHelper();
            // Null properties of the source are not copied, so they stay at this new object's
            // defaults.
            beanHelper.setCopyNullValues( false );
            beanHelper.copyProperties( this, ldapServerConfig );
        }
        catch( Exception ex ) {
            // Any failure while copying is rethrown unchecked, so callers such as
            // establishGlobalCatalogConnection need no handler for it.
            throw new RuntimeException( ex );
        }

    };

    public String getName() {
        return name;
    };

    public void setName( String value ) {
        this.name = value;
    };

    public boolean getSSL() {
        return ssl;
    };

    public void setSSL( boolean ssl ) {
        this.ssl = ssl;
    };

    public String getServer() {
        return server;
    };

    public void setServer( String value ) {
        this.server = value;
    };

    public int getPort() {
        return port;
    };

    public void setPort( int value ) {
        this.port = value;
    };

    /**
     * Package-private and used to build the fallback connection. Example: ssl true gives 3269,
     * otherwise 3268, whatever port is configured.
     */
    int getGlobalCatalogPort() {
        if( getSSL() ) {
            return 3269;
        }
        else {
            return 3268;
        }
    };

    public String getBaseDN() {
        return baseDN;
    };

    public void setBaseDN( String value ) {
        this.baseDN = value;
    };

    public String getAuthentication() {
        return authentication;
    };

    public void setAuthentication( String value ) {
        this.authentication = value;
    };

    public String getPrincipal() {
        return principal;
    };

    public void setPrincipal( String value ) {
        this.principal = value;
    };

    public String getCredentials() {
        return credentials;
    };

    public void setCredentials( String value ) {
        this.credentials = value;
    };

    public Collection<String> getExtraProperties() {
        return extraProperties;
    };

    public void setExtraProperties( Collection<String> value ) {
        this.extraProperties = value;
    };

};
