/*
 * Holds the ordered list of stored values for one named preference, keyed either by a user or by a
 * document, and moves them between a query cache and the datastore. A caller runs load first,
 * since the working collection stays null until then. Clear, add and remove then edit that
 * collection, with removed rows kept in a separate delete list. Save deletes those rows, saves the
 * rest and writes the result back to the cache. On the way in, split cuts each value string into
 * eleven column slots, and on the way out join puts it back together.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

/**
 * This class allows you to manage all values of a particular user
 * preference, completely independent of the underlying datastore
 * implementation.
 *
 */
public class PreferenceDocument implements PreferenceDocumentFields {

    private Datastore datastore;
    /**
     * Null when the instance was built for a document; add checks this to choose the template and
     * the identifying field.
     */
    private User user;
    /**
     * Set only by the document constructor; it stays null for user preferences.
     */
    private DocumentLink documentLink;
    private String name;
    private CollectionDocument documents;
    /**
     * Rows to delete at the next save; this stays null until clear or remove first fills it.
     */
    private CollectionDocument deletables;
    private QueryCache queryCache;
    private QueryCacheRequest cachingKey;

    /**
     * Static, so every instance draws its Index values from one shared generator.
     */
    private static SimpleIdGenerator idGenerator = new SimpleIdGenerator();


    public PreferenceDocument( Datastore datastore, User user, String name, QueryCache queryCache ){
        this.datastore = datastore;
        this.user = user;
        this.name = name;
        this.queryCache = queryCache;

        // Each instance is bound to one cache entry for this user and name, which load reads and
        // save replaces.
        cachingKey = new UserPreferenceRequest( user, name );
    }


    public PreferenceDocument( Datastore datastore, Document document, String name, QueryCache queryCache ){
        this.datastore = datastore;
        // The link returned by unlink is used both in the cache key and in the Document field of
        // every row that add creates.
        this.documentLink = document.createDocumentLink().unlink();
        this.name = name;
        this.queryCache = queryCache;

        cachingKey = new DocumentPreferenceRequest( document.getClientId(), documentLink, name );
    }


    public boolean load(){
        // The collection returned by the cache becomes the working list; the method returns false
        // when it holds no rows.
        documents = queryCache.get( cachingKey, datastore );
        return documents.getDocumentCount() > 0;
    }


    public void clear(){
        // The current rows become the delete list before the working list is emptied, so the next
        // save removes them from the datastore; any rows queued earlier by remove are replaced by
        // this new list.
        deletables = new CollectionDocument( documents );
        documents.clear();
    }


    public void add( Value value ){
        // uses the global template of the datastore
        String type = DOCUMENT_TYPE;
        // Document preferences use the DocumentPref template, and user preferences use UserPref.
        if( user == null ){
            type = DOCUMENT_PREF_TEMPLATE;
        }

        Document document = Templates.getGlobalTemplate( datastore.getName(), type ).createNew( datastore.getApplication(), datastore );
        if( user != null ){
            document.setValue( USERID_FIELD, user.getId().intValue() );
        } else {
            document.setValue( DOCUMENT_FIELD, documentLink );
        }
        document.setValue( NAME_FIELD, name );
        document.setValue( TYPE_FIELD, value.getType() );
        // The slots are written to the eleven value columns in order; slots that split left null
        // are written as null.
        String[] values = split( value.stringValue() );
        document.setValue( VALUE_FIELD, values[0] );
        document.setValue( VALUE_EXT1_FIELD, values[1] );
        document.setValue( VALUE_EXT2_FIELD, values[2] );
        document.setValue( VALUE_EXT3_FIELD, values[3] );
        document.setValue( VALUE_EXT4_FIELD, values[4] );
        document.setValue( VALUE_EXT5_FIELD, values[5] );
        document.setValue( VALUE_EXT6_FIELD, values[6] );
        document.setValue( VALUE_EXT7_FIELD, values[7] );
        document.setValue( VALUE_EXT8_FIELD, values[8] );
        document.setValue( VALUE_EXT9_FIELD, values[9] );
        document.setValue( VALUE_EXT10_FIELD, values[10] );

        // the index keeps the order of the values
        document.setValue( INDEX_FIELD, idGenerator.newId() );

        // The row is added only to the working list; nothing reaches the datastore until save.
        documents.addDocument( document );
    }


    public void save(){

        // Deletes run before saves; a BsmException on one row is logged and the loop goes on with
        // the next row.
        for( int i = 0; deletables != null && i < deletables.getDocumentCount(); i ++ ){
            try {
                Document deletable = deletables.getDocument( i, true, false );
                if( deletable != null ){
                    deletable.delete( true, true, "Shredder" );
                }
            }
            catch( BsmException ex ){
                datastore.getApplication().log( ex );
            }
        }

        // Each remaining row is saved in the same way, logging failures without stopping.
        for( int i = 0; i < documents.getDocumentCount(); i ++ ){
            try {
                Document savable = documents.getDocument( i, true, false );
                if( savable != null ){
                    savable.save( true );
                }
            }
            catch( BsmException ex ){
                datastore.getApplication().log( ex );
            }
        }

        // The cache entry is replaced with a collection built from the saved rows, so the next
        // load for this key reads them.
        queryCache.put( cachingKey, new CollectionDocument( documents ) );
    }


    public int size(){
        return documents.getDocumentCount();
    }


    public Value get( int index ){
        // Returns null for an index at or past the end, and also when getDocument yields no row.
        if( index >= documents.getDocumentCount() ){
            return null;
        }

        Document document = documents.getDocument( index, true, false );
        if( document != null ){
            // The stored Type is narrowed to a byte, which is the form Value takes for its type
            // code.
            byte type = (byte)document.intValue( TYPE_FIELD );

            String[] split = new String[11];
            split[0] = document.stringValue( VALUE_FIELD );
            split[1] = document.stringValue( VALUE_EXT1_FIELD );
            split[2] = document.stringValue( VALUE_EXT2_FIELD );
            split[3] = document.stringValue( VALUE_EXT3_FIELD );
            split[4] = document.stringValue( VALUE_EXT4_FIELD );
            split[5] = document.stringValue( VALUE_EXT5_FIELD );
            split[6] = document.stringValue( VALUE_EXT6_FIELD );
            split[7] = document.stringValue( VALUE_EXT7_FIELD );
            split[8] = document.stringValue( VALUE_EXT8_FIELD );
            split[9] = document.stringValue( VALUE_EXT9_FIELD );
            split[10] = document.stringValue( VALUE_EXT10_FIELD );

            // Join skips null slots, so a row with every value column empty comes back as an empty
            // string, not null.
            return new Value( join( split ), type );
        }
        return null;
    }


    public void remove( int index ) {
        if( deletables == null ){
            deletables = new CollectionDocument( datastore.getApplication(), false );
        }
        // The row has to be fetched before removeDocument drops it from the working list, because
        // afterwards this index points at the next row.
        deletables.addDocument( documents.getDocument( index, true, false ) );

        documents.removeDocument( index );
    }


    /**
     * The first 255 characters go to slot 0, and StringUtils.split cuts the rest into pieces for
     * slots 1 to 10. With 4000-character pieces, as the 40255 limit in the log message implies, a
     * 9000-character string gives 255, 4000, 4000 and 745 characters in slots 0 to 3, and the
     * other slots stay null. A null input gives eleven nulls.
     */
    public static String[] split( String stringValue ){
        // we can store preference values up to 40.255 characters long

        String[] split = new String[11];

        if( stringValue != null ){
            int len = stringValue.length();

            if( len <= 255 ){
                split[0] = stringValue;
            } else {
                split[0] = stringValue.substring( 0, 255 );
                String[] largeStrings =
                        StringUtils.split( stringValue.substring( 255 ), 4000 );

                // More than ten pieces are only logged; the loop below keeps the first ten, so the
                // tail of the value is dropped.
                if( largeStrings.length > 10 ){
                    BsmLogger.logger.fatal(
                            "Trying to store oversized user preference. " +
                            "Max length is 40255 . Actual length is " + stringValue.length() +
                            ". Pereference value is : " + stringValue );
                }
                for( int i = 0; i < 10 && i < largeStrings.length; i++ ){
                    split[i + 1] = largeStrings[i];
                }
            }
        }

        return split;
    }


    /**
     * Concatenates the non-null slots in index order, so join(split(s)) gives s back for values
     * within the limit and an empty string for null. The array must have at least eleven elements,
     * because slot 10 is always read.
     */
    public static String join( String[] split ){

        StringBuffer join = new StringBuffer();

        if( split[0] != null ){
            join.append( split[0] );
        }
        if( split[1] != null ){
            join.append( split[1] );
        }
        if( split[2] != null ){
            join.append( split[2] );
        }
        if( split[3] != null ){
            join.append( split[3] );
        }
        if( split[4] != null ){
            join.append( split[4] );
        }
        if( split[5] != null ){
            join.append( split[5] );
        }
        if( split[6] != null ){
            join.append( split[6] );
        }
        if( split[7] != null ){
            join.append( split[7] );
        }
        if( split[8] != null ){
            join.append( split[8] );
        }
        if( split[9] != null ){
            join.append( split[9] );
        }
        if( split[10] != null ){
            join.append( split[10] );
        }

        return join.toString();
    }

}
