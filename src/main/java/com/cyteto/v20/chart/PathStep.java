/*
 * Represents one hop of a chart path, together with the static registries that hops are resolved
 * from. Default hops are registered per source and target type, by code or from an XML file, and
 * name the link field to follow; special hops are registered SpecialPathStep objects; query hops
 * carry a document type and two field names. The factory methods pick the kind and store its data
 * in a single untyped action field. doStep then turns an input collection into a new collection of
 * linked or queried documents according to that kind.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.SimpleNode;
import com.cyteto.v20.util.XMLUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PathStep {

    /**
     * This step represents a special step (not the default feature of linked
     * object fields). The special pointer contains a SpecialPathStep
     * implementation.
     *
     */
    protected static final int SPECIAL = 0;

    /**
     * Step kind that reads a named link field of each input document; action holds the field name.
     */
    protected static final int FOLLOW = 1;

    /**
     * Step kind that queries another document type; action holds a Vector of type, source field
     * and target field, in that order.
     */
    protected static final int QUERY = 2;

    /**
     * Both map a source type to an inner Hashtable: defaultLinks from target type to field name,
     * specialLinks from step name to SpecialPathStep.
     */
    protected static Hashtable defaultLinks, specialLinks;
    protected static boolean init = false;


    /**
     * Creates the registries once; later calls return at once, so repeated registration never
     * clears earlier entries.
     */
    public static void init() {

        if ( init ) {
            return;
        }

        defaultLinks = new Hashtable();
        specialLinks = new Hashtable();

        init = true;
    }


    /**
     * Registering the same base and target type again replaces the stored field name.
     */
    public static void register( String baseType, String targetType, String linkName ) {

        init();

        Hashtable links = (Hashtable) defaultLinks.get( baseType );

        if ( links == null ) {

            links = new Hashtable();

            defaultLinks.put( baseType, links );
        }

        links.put( targetType, linkName );
    }


    public static void register( String baseType, String name, SpecialPathStep pathPointer ) {

        init();

        Hashtable links = (Hashtable) specialLinks.get( baseType );

        if ( links == null ) {

            links = new Hashtable();

            specialLinks.put( baseType, links );
        }

        links.put( name, pathPointer );
    }


    /**
     * Created on the first load call and kept for later parsers.
     */
    private static DocumentBuilderFactory parserFactory;


    private static boolean loaded = false;


    /**
     * Only the first call reads a file; later calls do nothing, even with another file name. Each
     * child of the root element registers a default link: its name is the base type, its "Target"
     * attribute the target type and its text the field name.
     */
    public static void load( String fileName ) throws IOException, ParserConfigurationException, SAXException {
        if ( !loaded ) {
            if ( parserFactory == null ) {
                parserFactory = XMLUtils.createDocumentBuilderFactory();
                parserFactory.setNamespaceAware( true );
            }

            DocumentBuilder parser = parserFactory.newDocumentBuilder();
            InputSource xmlIn = new InputSource( new FileReader( new File( fileName ) ) );
            SimpleNode base = new SimpleNode( parser.parse( xmlIn ) );

            for ( int i = 0; i < base.size(); i++ ) {
                SimpleNode path = base.get( i );
                register(
                    path.getName(),
                    path.getAttribute( "Target" ),
                    path.getValue() );
            }

            loaded = true;
        }
    }


    /**
     * Reads defaultLinks without calling init, so something must have registered a link or called
     * init first. An unknown source type or target type throws a NullPointerException instead of
     * returning null.
     */
    public static PathStep getDefault( String sourceType, String destinationType ) {

        String fieldName = null;
        Hashtable links = (Hashtable) defaultLinks.get( sourceType );

        if ( links != null ) {
            fieldName = (String) links.get( destinationType );

            if ( fieldName == null ) {
                throw new NullPointerException( "default->fieldName is NULL!!!" );
            }

            return new PathStep( FOLLOW, fieldName );

        } else {
            throw new NullPointerException( "default->targetList is NULL!!!" );
        }

    }


    /**
     * Unlike getDefault, an unknown type or name yields null, which callers in Path pass to the
     * server's exception handler.
     */
    public static PathStep getSpecial( String sourceType, String name ) {

        SpecialPathStep pathStep = null;
        Hashtable links = (Hashtable) specialLinks.get( sourceType );

        if ( links != null ) {
            pathStep = (SpecialPathStep) links.get( name );
        }

        if ( pathStep == null ) {
            return null;
        }

        return new PathStep( SPECIAL, pathStep );
    }


    public static PathStep getQuery( String type, String sourceField, String targetField ) {
        // Order matters: doStep reads the type at index 0, the source field at 1 and the target
        // field at 2.
        Object o = new Vector();
        ( (Vector) o ).addElement( type );
        ( (Vector) o ).addElement( sourceField );
        ( (Vector) o ).addElement( targetField );

        return new PathStep( QUERY, o );
    }


    protected Object action;
    protected int type;


    private PathStep( int type, Object action ) {

        this.type = type;
        this.action = action;
    }


    public CollectionDocument doStep( CollectionDocument input, boolean checkAccess ) {

        if ( input == null ) {
            return null;
        }

        Application server = input.getApplication();

        // special meaning	(only simple steps)
        if ( this.type == SPECIAL ) {
            // Special steps take over the whole input and produce the result themselves.
            return ( (SpecialPathStep) this.action ).doStep( input, checkAccess );
        }

        // query step
        if ( this.type == QUERY ) {
            CollectionDocument outputData = new CollectionDocument( server, "" );

            String type = (String) ( (Vector) action ).elementAt( 0 );

            String sourceField = (String) ( (Vector) action ).elementAt( 1 );
            String targetField = (String) ( (Vector) action ).elementAt( 2 );

            for ( int i = 0; i < input.getDocumentCount(); i++ ) {

                // A fresh query for each input document, so expressions from earlier documents are
                // not carried over.
                Query query = new Query();
                query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                query.setDocumentType( type );
                query.setAccessControl( checkAccess );

                Document doc = null;
                try {

                    // Access and not-found errors are reported; the document then stays null and
                    // is skipped.
                    DocumentLink docLink = input.getDocumentLink( i );
                    docLink.setAccessControl( checkAccess );

                    doc = server.getDocument( docLink );
                } catch ( AccessException ex ) {
                    server.handleException( ex );
                } catch ( DataNotFoundException ex ) {
                    server.handleException( ex );
                }

                if ( doc != null ) {
                    Value v;

                    // A blank or null source field matches on the link to the input document
                    // itself, so the query finds documents whose target field points back at it.
                    if ( sourceField == null || sourceField.trim().length() <= 0 ) {
                        // then take ID

                        v = new Value( new DocumentLink( doc ) );
                    } else {
                        v = doc.getValue( sourceField );
                    }

                    if ( v != null ) {
                        query.addQueryExpression( new QueryExpression( targetField, (byte) 0, v ) );

                        CollectionDocument temp = server.performQuery( query );

                        // Results from all input documents are merged into one collection.
                        outputData.add( temp, false, (byte) 1 );
                    }
                }
            }

            return outputData;
        }

        // real data
        CollectionDocument outputData = new CollectionDocument( server, "" );

        //	follow the link field of each source document
        for ( int i = 0; i < input.getDocumentCount(); i++ ) {
            DocumentLink docLink = input.getDocumentLink( i );
            docLink.setAccessControl( checkAccess );

            // checkDocument is tried first; only when it yields null is the document loaded from
            // the server.
            Document doc = docLink.checkDocument();

            if ( doc == null ) {
                try {
                    doc = server.getDocument( docLink );
                } catch ( AccessException ex ) {
                    //	ignore
                    continue;
                } catch ( DatastoreException ex ) {
                    // Other datastore errors are reported, and that input document is skipped.
                    server.handleException( ex );
                    continue;
                }
            }

            // For this kind of step, action holds the name of the link field to read.
            Value field = doc.getValue( (String) action );

            // a collection field links to several documents
            if ( field.getType() == 7 ) {
                // Each element of the collection is added as a separate link.
                ValueList collection = field.collectionValue();

                for ( int j = 0; j < collection.size(); j++ ) {
                    outputData.addDocumentLink( collection.get( j ).documentLinkValue(), (byte) 1 );
                }
            } else {
                outputData.addDocumentLink( field.documentLinkValue(), (byte) 1 );
            }

        }

        return outputData;
    }




    @Override
    public String toString() {
        return "PathStep " + action + "/" + type;
    }

}
