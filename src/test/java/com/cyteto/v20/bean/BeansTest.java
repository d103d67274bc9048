/*
 * Builds a LdapServerConfig document by hand and copies it into a plain ServerSettings bean with
 * Beans.document2bean. Each bean property is then checked against what the document held. The
 * bean's field initializers are the defaults the copy must leave alone: port 389 for the empty
 * Port value, and "unchanged" for the password that the access control hides. Under JavaBeans
 * naming, getSSL and setSSL form a property named "SSL" rather than a lowercased one, which is why
 * that field gets an explicit mapping.
 */
package com.cyteto.v20.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

/**
 * Config documents read into config beans, as the LDAP and password settings do: field "Host" is
 * property "host", fields named otherwise are mapped, values take the property's type, empty
 * fields keep the bean's default, and access control hides properties.
 */
public class BeansTest
{

    /**
     * This is the target bean. Its initial port and password values let the test see which
     * properties the copy left untouched.
     */
    public static class ServerSettings
    {
        private String host;
        private int port = 389;
        private boolean ssl;
        private Date since;
        private String password = "unchanged";

        public String getHost() { return host; }
        public void setHost( String host ) { this.host = host; }
        public int getPort() { return port; }
        public void setPort( int port ) { this.port = port; }
        public boolean getSSL() { return ssl; }
        public void setSSL( boolean ssl ) { this.ssl = ssl; }
        public Date getSince() { return since; }
        public void setSince( Date since ) { this.since = since; }
        public String getPassword() { return password; }
        public void setPassword( String password ) { this.password = password; }
    }

    /** Hides the property "password". */
    private static final BeanAccessControl NO_PASSWORD = new BeanAccessControl()
    {
        // Reading and writing of "password" are both refused, so document2bean must skip it even
        // though the document holds "old".
        @Override
        public boolean isReadable( String name ) { return !name.equals( "password" ); }

        @Override
        public boolean isWriteable( String name ) { return !name.equals( "password" ); }

        // The test relies on document2bean finishing without an error under this setting, even
        // though "password" is refused.
        @Override
        public boolean raiseProblems() { return false; }
    };

    @Test
    public void configDocumentFillsTheBean() throws Exception
    {
        Document document = settings();
        MappingExceptions exceptions = new MappingExceptions();
        exceptions.map( "SSL", "SSL" );

        ServerSettings bean = new ServerSettings();
        Beans.document2bean( document, bean, NO_PASSWORD, exceptions );

        Assert.assertEquals( "ldap.example.org", bean.getHost() );
        // Port holds an empty INTEGER value, so the bean keeps its default 389 instead of taking
        // 0.
        Assert.assertEquals( 389, bean.getPort() );
        Assert.assertTrue( bean.getSSL() );
        // The document's DateTime must arrive as a java.util.Date equal to midnight on 2021-04-01
        // in the default time zone.
        Assert.assertEquals( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2021-04-01" ), bean.getSince() );
        Assert.assertEquals( "unchanged", bean.getPassword() );
    }

    private static Document settings() throws Exception
    {
        // A document without an application is enough here; the cast selects the Application
        // constructor for the null.
        Document document = new Document( (Application) null );
        document.setType( "LdapServerConfig" );
        document.set( "Host", new Value( "ldap.example.org" ) );
        // The value has a type but no content; this is the empty field whose bean default must
        // survive.
        document.set( "Port", new Value( Type.INTEGER ) );
        document.set( "SSL", new Value( true ) );
        document.set( "Since", new Value( new DateTime( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2021-04-01" ) ) ) );
        document.set( "Password", new Value( "old" ) );
        return document;
    }
}
