/*
 * Gathers wiki pages and runs searches for the wiki. getAllPages merges the Wiki documents from a
 * datastore query with the page files found in the wiki directory, creating a document through
 * WikiView for each file that has none. Each search method returns a new collection captioned
 * Search result. One asks the SearchEngine for a pattern across all or chosen document types. The
 * other loads whole datastore types and keeps documents whose named fields contain the expression,
 * ignoring case, whitespace and chosen characters.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utils for the wiki.
 *
 */
public class WikiUtils {


    /**
     * Return list of existing wiki pages. This will include
     * pages from the wiki directory which have no document yet.
     */
    public static CollectionDocument getAllPages( Application application ) {

        Query query = Query.create( false, "Wiki" );
        CollectionDocument result = application.perform( query );

        // Collects the WikiPage value of every queried document, so a file whose page already has
        // a document is not added a second time.
        Set<String> pagesWithDocuments = new HashSet<String>();

        for ( Document page : result ) {
            pagesWithDocuments.add( page.stringValue( "WikiPage" ) );
        }

        File dir = new File( Fullname.fullname( "data/wiki" ) );
        // File.list returns null when the directory is missing or cannot be read; then only the
        // queried documents are returned.
        String[] names = dir.list();
        if ( names != null ) {
            for ( String name : names ) {
                if ( name.endsWith( ".wiki" ) ) {
                    // Drops the five characters of .wiki, so help.wiki becomes help.
                    name = name.substring( 0, name.length() - 5 );
                    // Set.add returns true only for a name not seen yet, which is exactly a page
                    // file without a document.
                    if ( pagesWithDocuments.add( name ) ) {
                        // this wiki page has no document, have to create new document
                        Document document = WikiView.createDocument( name, application );
                        // A null from createDocument is skipped, leaving that page out of the
                        // list.
                        if ( document != null ) {
                            result.addDocument( document );
                        }
                    }
                }
            }
        }

        return result;
    }

    
    
    /**
     * Search for expression in all document types. This will build an OR list of all search results.
     * When documentTypes is null, all document types will be included in the result.
     * @param expression
     * @param documentTypes
     * @param application
     * @return search result
     */
    public static CollectionDocument search(String expression, String[] documentTypes, Application application ) {
        
        CollectionDocument result = new CollectionDocument(
                application,
                Loc.name( "Search result" ).toString( application ) );
        
        // A null expression returns the empty, captioned collection without searching.
        if ( expression != null ) {
            
            SearchEngine engine = new SearchEngine( application );
               
            // Without types, one request covers all document types and its collection is merged in
            // one step; with types, one request runs per type and each result is added to the
            // underlying collection.
            if ( documentTypes == null ) {
                
                SearchRequest request = new SearchRequest();
                request.setPattern( expression );
                CollectionDocument collection = engine.search( request ).getCollectionDocument();
                if ( collection != null ) {
                    result.add( collection, false );
                }
                
            } else {
        
                for ( String documentType : documentTypes ) {
                    SearchRequest request = new SearchRequest();
                    request.setPattern( expression );
                    request.setDocumentType( documentType );

                    CollectionDocument collection = engine.search( request ).getCollectionDocument();
                    if ( collection != null ) {
                        result.getCollection().add( collection.getCollection(), false, (byte) 1 );
                    }
                }
            }
        }
        
        return result;
    }
    
    
    
    public static CollectionDocument search( String expression, String ignore, Map<String,List<String>> fields, Application application ) {
        
        CollectionDocument result = new CollectionDocument(
                application,
                Loc.name( "Search result" ).toString( application ) );
        
        if ( expression != null ) {
            
            // The expression is lowercased and stripped of all whitespace, so "Max Meier" becomes
            // "maxmeier", matching how each field value is normalized below.
            expression = expression.toLowerCase();
            expression = expression.replaceAll( "\\s", "" );
            
            for ( String type : fields.keySet() ) {
                
                List<String> names = fields.get( type );

                // Keys have the form datastore.type: the part before the first dot names the
                // datastore and the second part the document type; a key without a dot throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = type.split( "\\." );

                Query query = Query.create( parts[ 1 ] );
                query.setDatastore( parts[ 0 ] );
                
                SQLDatastore.loadAll( query );

                CollectionDocument list = application.perform( query );

                for ( Document document : list ) {
                                        
                    for ( String name : names ) {
                        
                        String value = document.stringValue( name );
                        if ( value != null ) {
                            
                            // Ignored characters become spaces first so the whitespace removal
                            // then deletes them: with ignore "-", the value "AB-12 C" becomes
                            // "ab12c" and matches the expression "b12".
                            if ( ignore != null ) {
                                for ( char c : ignore.toCharArray() ) {
                                    value = value.replace( c, ' ' );
                                }
                            }
                            
                            value = value.replaceAll( "\\s", "" );
                            value = value.toLowerCase();
                        
                            // addDocument is called once for each named field of the document that
                            // contains the expression.
                            if ( value.indexOf( expression ) != -1 ) {
                                result.addDocument( document, (byte) 1 );
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }

}
