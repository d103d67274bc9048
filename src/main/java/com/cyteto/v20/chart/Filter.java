/*
 * Builds per-type document collections from the links in the user data's "Inputdata" field and
 * narrows them with filter elements registered per document type through addFilter. filter first
 * loads and groups the linked documents by type. For each type with registered elements, it
 * resolves those elements against the user data and the type's template. It then keeps only the
 * documents that pass every element, or runs a datastore query when no linked document of that
 * type exists. Types without filters pass through unchanged.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fetches documents, based on a filter definition
 */
public class Filter {

   
  protected Application application;
  
  
  
  public Filter( Application application ) {
    this.application = application;
  }
  
  
  
  /**
   * Registered elements per document type; filter() treats a type as filtered only if addFilter
   * has put it here.
   */
  protected Map<String,List<FilterElement>> filter = new HashMap<String,List<FilterElement>>();
 
  
  
  
  /**
   * Fills the filtersheet with the filtered data
   */
  public Map<String,CollectionDocument> filter( Document userData,
                                        boolean useAccessControl ) {
    
    Map<String,CollectionDocument> unfiltered = getSourceFromParameters( userData, useAccessControl );
    Iterator<String> ws = filter.keySet().iterator();
    Map<String,CollectionDocument> filtered = new HashMap<String,CollectionDocument>();
    Map<String,String> fields = new HashMap<String,String>();
    while ( ws.hasNext() ) {
      String type = ws.next();
      CollectionDocument value = getFiltered( unfiltered, userData, type, useAccessControl );
     
      // A null result, such as a query that is skipped, leaves the type out of the returned map.
      if ( value != null ) {
        filtered.put( type, value );
      } else {
        filtered.remove( type );
      }
      // Marks the type as handled, so the second loop does not copy its unfiltered collection
      // back. With linked types A and B and filters on A and C, A is filtered, C is queried, and B
      // is copied unchanged.
      fields.put( type, "1" );
    }
    
    // also use others not affected by the filter
    ws = unfiltered.keySet().iterator();
    while ( ws.hasNext() ) {
      String type = ws.next();
      if ( fields.get( type ) == null ) {
        filtered.put( type, unfiltered.get( type ) );
      }
    }
    
    return filtered;
  }
  
 
  
  
  /**
   * Denormalizes the parameters. We expect, that the parameters are stored as LinksCollection
   * in the field with the name "Inputdata". Arrange them according to documenttype.
   */
  protected Map<String,CollectionDocument> getSourceFromParameters(
                                             Document userData,
                                             boolean useAccessControl ) {
    CollectionDocument all = new CollectionDocument( application, "", userData.collectionValue( "Inputdata" ), false );
    Map<String,CollectionDocument> documents = new HashMap<>();
    if ( all != null ) {
      for ( int i = 0; i < all.getDocumentCount(); i++ ) {
        DocumentLink link = all.getDocumentLink( i );
        if ( link != null ) {
          
          // Each link carries the caller's access-control choice before its document is fetched.
          link.setAccessControl( useAccessControl );
         
          Document temp = null;
          
          try {
            temp = application.getDocument( link );
          } catch ( DatastoreException e ) {
            // A datastore failure goes to the application's handler and the link is skipped.
            application.handleException( e );
            continue;
          } catch ( AccessException e ) {
            // Documents the user may not access are skipped without logging.
            continue;
          }
         
          // Documents are grouped by their own type, and an unnamed collection is created the
          // first time a type is seen.
          CollectionDocument typeCollection = documents.get( temp.getType() );
          if ( typeCollection == null ) {
            typeCollection = new CollectionDocument( application, "", false);
            documents.put( temp.getType(), typeCollection );
          }
          typeCollection.addDocument( temp, (byte) 1 );
          
        }
      }
    }
    return documents;
  }
  
  
  
  protected void addFilter( String documentType, FilterElement filter ) {
    List<FilterElement> current = this.filter.get( documentType );
    if ( current == null ) {
      current = new ArrayList<FilterElement>();
      this.filter.put( documentType, current );
    }
    current.add( filter );
  }
  
  
  
  protected CollectionDocument getFiltered( Map<String,CollectionDocument> unfiltered,
                                 Document userData,
                                 String type,
                                 boolean useAccessControl ) {
   
    CollectionDocument raw = unfiltered.get( type );
    // With no elements registered for the type, the raw collection is returned as is, possibly
    // null.
    if ( filter.get( type ) == null ) {
      return raw; // no filter defined
    }
    
    List<FilterElement> filter = getFilter( userData, this.filter.get( type ), unfiltered, type );
    // A query runs only when no linked document of this type was loaded; otherwise the linked
    // documents are filtered in memory.
    if ( raw == null ) {
      // nothing found, determine from query
      return query( type, filter, useAccessControl );
    } else {
      CollectionDocument filtered = new CollectionDocument( application, "filtered", false );
      for ( int i = 0; i < raw.getDocumentCount(); i++ ) {
        Document doc = raw.getDocument( i );
        if ( isAllowed( doc, filter ) ) {
          filtered.addDocument( doc, (byte) 1 );
        }
      }
      
      return filtered;
    }
  }
  
  
  
  protected List<FilterElement> getFilter( Document userData, List<FilterElement> filterBase,
                                           Map<String,CollectionDocument> unfiltered,
                                           String documentType ) {
    
    // Without a template the list is empty. isAllowed then accepts every document, and query finds
    // no non-empty element and returns null.
    DocumentTemplate template = application.getTemplate( documentType );
    if ( template == null ) return new ArrayList<FilterElement>();
    
    List<FilterElement> newFilter = new ArrayList<FilterElement>();
    
    for ( FilterElement element : filterBase ) {
      // Each registered element builds a concrete filter from the user data, the unfiltered
      // collections and the template.
      FilterElement af = element.createFilter( userData, unfiltered, template );
      newFilter.add( af );
    }
    
    
    return newFilter;
  }
  
  
  
  protected boolean isAllowed( Document raw, List<FilterElement> filter ) {
    // A document passes only if every element accepts it; an empty list accepts all documents.
    for ( FilterElement f : filter ) {
      if ( !f.compare( raw ) ) {
        return false;
      }
    }
    return true;
  }
  
  
  
  protected CollectionDocument query( String type, List<FilterElement> filter,
                          boolean useAccessControl ) {
    
    // no filter?
    boolean noFilter = true;
    // If every element is empty, or there are none, null is returned instead of loading every
    // document of the type.
    for ( FilterElement element : filter ) {
      if ( !element.isEmptyFilter() ) {
        noFilter = false;
      }
    }
    
    if ( noFilter ) {
      return null; // no load all!
    }
    
    Query q = new Query();
    q.setDocumentType( type );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    q.setAccessControl( useAccessControl );
    
    for ( FilterElement element : filter ) {
      QueryExpression expr = element.getQueryExpression();
      // Elements without a query expression add no condition but still count as non-empty in the
      // check above.
      if ( expr != null ) {
        q.addQueryExpression( expr );
      }
    }
    
    CollectionDocument result = application.performQuery( q );
    
    return result;
  }
  
  
}
