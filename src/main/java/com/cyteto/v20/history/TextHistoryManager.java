package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a history of edited values. The size of a field's history is
 * controlled by the TextHistory field property in the template.
 */
public class TextHistoryManager implements ApplicationComponent {


  /**
   * Returns null when no application is given, otherwise the component registered under this type.
   */
  public static TextHistoryManager getInstance( Application application ) {
    if ( application != null ) {
      return application.getComponentOfType( TextHistoryManager.class );
    } else {
      return null;
    }
  }


  /**
   * Removes text history entries which exceed the current size limit.
   * The limit is counted per history id and user. It is taken from the
   * TextHistory property of the field named by the history id, which is
   * made of the document type and the field name separated by a dot.
   * Histories whose id does not name a known field are left untouched.
   */
  public static void cleanup( Application application ) {

    // All clients are scanned. Sorting by id ascending, then timestamp descending, makes each id's
    // entries arrive newest first. Counting per id and user can then keep the newest entries and
    // delete the rest.
    Query query = Query.create( false, "TextHistory" );
    query.setDatastore( "History" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    query.sort( "TextHistoryId", true );
    query.sort( "Timestamp", false );

    SQLDatastore.loadAll( query );

    application.getDatastore( "History" ).query( query, new QueryIterator() {

      // sizes caches the limit per history id, with -1 for ids not naming a known field. histories
      // counts the entries kept so far per id and user.
      private Map< String, Integer > sizes = new HashMap<>();
      private Map< SimpleCompoundKey, Integer > histories = new HashMap<>();

      @Override
      public boolean iterate( Document text, boolean addToResult ) {

        String id = text.stringValue( "TextHistoryId" );

        // how many histories have we already seen with that id?
        // note, the histories are coming in order, latest history first,
        // so we can simply check if the size is exceeded and then remove
        // the document
        Integer size = sizes.get( id );
        if ( size == null ) {

          if ( id.indexOf( '.' ) != -1 ) {
            String type = StringUtils.beforeFirst( id, "." );
            String name = StringUtils.afterFirst( id, "." );

            DocumentTemplate template = Templates.getGlobalTemplate( "Default", type );
            if ( template != null ) {
              DocumentField field = template.getField( name );
              if ( field != null ) {
                // A field without a TextHistory property gets limit 0, so every entry of that
                // history is deleted.
                size = field.getProperty( "TextHistory", new Value( 0 ) ).intValue();
              }
            }
          }

          // -1 covers ids without a dot, unknown types and unknown fields. Their entries are
          // skipped below and never deleted.
          if ( size == null ) {
             size = -1;
          }

          sizes.put( id, size );
        }

        if ( size > -1 ) {
          // also make key a function of the user id in order to make history
          // work per user
          SimpleCompoundKey key = new SimpleCompoundKey( id, text.stringValue( "User" ) );
          Integer count = histories.get( key );
          if ( count == null ) {
            count = 0;
          }
          // The count only grows for kept entries. Example with limit 2 and entries t3, t2, t1 for
          // one user: t3 and t2 are kept, and t1 is deleted because 2 + 1 > 2.
          if ( count + 1 > size ) {
            // delete the surplus entry
            try {
              // A failed delete is logged and the scan goes on with the next entry.
              text.delete( "Shredder" );
            } catch ( Exception ex ) {
              text.getApplication().log( ex );
            }
          } else {
            // put back
            histories.put( key, count + 1 );
          }
        }

        return true;
      }
    } );

  }


  /**
   * One cached history per id. A null user means the history is shared by all users. When
   * collection is set, values come from the collection manager, and add never stores anything.
   * Otherwise documents, order and values stay aligned, latest first.
   */
  private class TextHistory {

    public String id;

    // null means no user, i.e. history for all users
    public String user;

    public int size = 0;
    public String collection; // name of domain collection for values
    public DocumentList documents; // db documents for values
    public List< Value > order; // latest value first
    public ValueList values;


    /**
     * The size comes from the TextHistory property and stays 0 if it is missing. The history is
     * bound to the current user unless TextHistoryForAllUsers is true.
     */
    public TextHistory( String id, DocumentField field,
        Application application ) {

      this.id = id;

      Value property = field.getProperty( "TextHistory" );
      if ( property != null ) {
        size = property.intValue();
      }

      property = field.getProperty( "TextHistoryForAllUsers" );
      if ( property == null || property.booleanValue() == false ) {
        // bind to a specific user
        user = "" + application.getUserId();
      }

      property = field.getProperty( "TextHistoryCollection" );
      if ( property != null ) {
        collection = property.stringValue();
      }

    }


    public TextHistory( String id, int size, boolean allUsers, String collection, Application application ) {
      this.id = id;
      this.size = size;

      if ( !allUsers ) {
        user = "" + application.getUserId();
      }
      this.collection = collection;
    }


    /**
     * Only a positive size loads anything. Otherwise the lists are not created, so getValues
     * returns null and add has no lists to work on.
     */
    public void load( Application application, Document document ) {

      if ( size > 0 ) {

        // Fresh lists on each load, so a reload replaces the previous contents instead of
        // appending to them.
        values = new ValueList();
        documents = new DocumentList();
        order = new ArrayList<>();

        if ( collection == null ) {

          Query query = Query.create( false, "TextHistory" );
          query.setDatastore( "History" );
          query.add( Query.exp( "TextHistoryId", Comparator.Type.Equal, new Value( id ) ) );
          if ( user != null ) {
            // if not TextHistoryForAllUsers
            query.add( Query.exp( "User", Comparator.Type.Equal, new Value( user ) ) );
          }
          // Newest first, so the loop keeps the latest size rows. The same index in documents,
          // order and values refers to the same entry.
          query.sort( "Timestamp", false );
          SQLDatastore.loadAll( query );
          CollectionDocument result = application.perform( query );

          for ( int i = 0; i < result.getDocumentCount() && i < size; i++ ) {
            Document row = result.getDocument( i );
            documents.add( row );
            Value text = new Value( row.getValue( "Text" ) );
            order.add( text );
            values.add( text );
          }
        } else {
          // For collection histories, documents and order stay empty, and only values is filled
          // from the collection for the given document.
          values = application.getCollectionManager().get( collection, document );
        }
      }

    }


    /**
     * Text already in the history is not added again. Below the limit a new entry is stored. At
     * the limit the oldest entry is overwritten, so a size 3 history never holds more than 3 rows.
     */
    public void add( Value text, Application application ) {

      if ( collection == null && !values.contains( text ) ) {
        if ( values.size() < size ) {
          addTextHistory( text, application );
        } else {
          updateTextHistory( text, application );
        }
      }
    }


    /**
     * The lists are changed only after save returned, so a failing create or save leaves them as
     * they were.
     */
    private void addTextHistory( Value text, Application application ) {

      try {
        Document history = application.create( "History", "TextHistory" );
        history.setValue( "TextHistoryId", id );
        history.setValue( "Timestamp", new DateTime() );
        history.setValue( "Text", text );
        if ( user != null ) {
          history.setValue( "User", user );
        }
        history.save( false );
        // Insertion at index 0 keeps all three lists latest first.
        documents.add( 0, history );

        // keep a copy of the value
        text = new Value( text );
        values.add( 0, text );
        order.add( 0, text );
      } catch ( Exception e ) {
      }
    }


    /**
     * The oldest database row is reused with a new timestamp and text, so the number of stored
     * rows stays at the limit.
     */
    private void updateTextHistory( Value text, Application application ) {

      try {
        // remove oldest history
        int last = order.size() - 1;
        // The last index of order is the oldest entry. Its value object is looked up in values and
        // removed there, along with the document at the same index.
        values.remove( order.remove( last ) );

        // reuse database document
        Document history = documents.remove( last );
        history.setValue( "Timestamp", new DateTime() );
        history.setValue( "Text", text );
        history.save( false );

        documents.add( 0, history );

        // keep a copy of the value
        text = new Value( text );
        values.add( 0, text );
        order.add( 0, text );
      } catch ( Exception e ) {
      }
    }


    public ValueList getValues() {
      return values;
    }


    @Override
    public String toString() {
      return id;
    }
  }


  /**
   * Keyed by history id only. Size, user and collection are taken from whichever call first
   * creates the history for an id.
   */
  private Map< String, TextHistory > cache = new HashMap<>();


  /**
   * Gets a list of last recent values for a multiline text field.
   * 
   * @param document
   * @param field
   */
  public ValueList getHistory( Document document, String field ) {

    TextHistory history = getTextHistory( document, field );

    return history.getValues();
  }


  /**
   * Adds a text value to the history of a multiline text field.
   * 
   * @param document
   * @param field
   * @param text
   */
  public void addHistory( Document document, String field, Value text ) {

    TextHistory history = getTextHistory( document, field );

    history.add( text, document.getApplication() );
  }


  /**
   * Gets a list of last recent values for history identified by id.
   * History is maintained under a crosscutting "History:TextHistory" database.
   * You can restrict a history to the current user with allUsers=false.
   * 
   * @param id history id, must start with document type and field
   * @param size history size limit
   */
  public ValueList getHistory( String id, int size, boolean allUsers, Application application, String collection,
      Document context ) {

    TextHistory history = getTextHistory( id, size, allUsers, application, collection, context );

    return history.getValues();
  }


  /**
   * Adds a text value to the history identified by id.
   * History is maintained under a crosscutting "History:TextHistory" database.
   * You can restrict a history to the current user with allUsers=false.
   * 
   * @param id history id, must start with document type and field
   * @param size history size limit
   */
  public void addHistory( String id, int size, boolean allUsers, Value text, Application application, String collection,
      Document context ) {

    TextHistory history = getTextHistory( id, size, allUsers, application, collection, context );

    history.add( text, application );

  }


  private TextHistory getTextHistory( String id, int size, boolean allUsers, Application application, String collection,
      Document context ) {
    TextHistory history = cache.get( id );
    if ( history == null ) {
      history = new TextHistory( id, size, allUsers, collection, application );
      history.load( application, context );
      cache.put( id, history );
    } else {
      // Collection histories are reloaded on each access because their values depend on the
      // context document. Others are loaded once and then kept up to date by add.
      if ( history.collection != null ) {
        history.load( application, context );
      }
    }
    return history;
  }


  private TextHistory getTextHistory( Document document, String field ) {
    Application application = document.getApplication();
    DocumentField f = document.getField( field );
    // The default id is type.field, the form cleanup splits at the first dot. A TextHistoryId
    // field property replaces it.
    String id = document.getType() + "." + field;

    // is there a TextHistoryId property?
    Value property = f.getProperty( "TextHistoryId" );
    if ( property != null ) {
      id = property.stringValue();
    }

    TextHistory history = cache.get( id );
    if ( history == null ) {
      history = new TextHistory( id, f, application );
      history.load( application, document );
      cache.put( id, history );
    } else {
      if ( history.collection != null ) {
        history.load( application, document );
      }
    }
    return history;
  }

}
