package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A JDBC-Object holds information about a SQL database.<br/>
 * <br/>
 * This object covers JDBC information, because the BSM uses a JDBC-based access
 * to SQL servers.
 */
public class JDBC implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All values live in this backing data; nothing is cached in this class, so every getter reads
     * it afresh.
     */
    private NamedDataSupport data;


    public JDBC( NamedDataSupport data ) {
        this.data = data;
    }


    public JDBC( Document document ) {
        // Wraps an existing JDBC document so its fields become this object's values.
        this( new DocumentNamedDataSupport( null, document ) );
    }


    public JDBC() {
        // Starts with an empty in-memory value set.
        this( new SimpleNamedDataSupport() );
    }


    /**
     * Get the name of this object.
     */
    public String getName() {
        return data.stringValue( "Name" );
    }


    /**
     * Set the name of this object.
     */
    public void setName( String value ) {
        data.setValue( "Name", value );
    }


    /**
     * Get the name of the JDBC driver.
     */
    public String getDriver() {
        return data.stringValue( "Driver" );
    }


    public void setDriver( String value ) {
        data.setValue( "Driver", value );
    }


    /**
     * Get the JDBC database URL.
     */
    public String getURL() {
        return data.stringValue( "URL" );
    }


    public void setURL( String value ) {
        data.setValue( "URL", value );
    }


    /**
     * Get the user for connecting to the database.
     */
    public String getUser() {
        return data.stringValue( "User" );
    }


    public void setUser( String value ) {
        data.setValue( "User", value );
    }


    /**
     * Get the password for connecting to the database.
     */
    public String getPassword() {
        return data.stringValue( "Password" );
    }


    public void setPassword( String value ) {
        data.setValue( "Password", value );
    }


    /**
     * Get the SQL database management system type.
     */
    public String getDBMS() {
        return data.stringValue( "DBMS" );
    }


    public void setDBMS( String value ) {
        data.setValue( "DBMS", value );
    }


    public boolean getTableNamesLowerCase() {
        return data.booleanValue( "TableNamesLowerCase" );
    }


    public void setTableNamesLowerCase( boolean value ) {
        data.setValue( "TableNamesLowerCase", value );
    }


    public String getId() {
        // The name doubles as the id; setId and setName write the same field.
        return getName();
    }


    public void setId( String value ) {
        setName( value );
    }


    /**
     * Save configuration data of this JDBC.
     *
     * @param dir The directory for storing the file.
     */
    public void save( File dir ) throws IOException {
        // The cast selects the Application constructor among Document's overloads; the document
        // gets no application.
        Document doc = new Document( (Application) null );
        doc.setType( "JDBC" );
        doc.addValue( "Name", getName(), true );
        doc.addValue( "DBMS", getDBMS() );
        doc.addValue( "Driver", getDriver() );
        doc.addValue( "URL", getURL() );
        doc.addValue( "User", getUser() );
        doc.addValue( "Password", getPassword() );
        doc.addValue( "TableNamesLowerCase", new Value( getTableNamesLowerCase() ) );

        // The file is placed in dir under the name SaxXMLDatabase.createFilename gives this
        // document, with .xml appended.
        File file = new File( dir, SaxXMLDatabase.createFilename( doc ) + ".xml" );
        XmlWriter xw = new XmlWriter( doc );
        xw.write( file, true );
    }


    /**
     * Returns the backing data itself, so changes made through it affect this object.
     */
    public NamedDataSupport getData() {
        return data;
    }


}
