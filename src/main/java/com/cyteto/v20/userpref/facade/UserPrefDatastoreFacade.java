/*
 * Serves one document per type from the preferences of the current user instead of from a
 * database. Reading creates a document from the type's template and copies into it each field
 * whose preference exists, named by preferenceName; writing stores every field back, and deleting
 * removes the field preferences. Queries and loads go through read(String); insert and update both
 * go through write, so both overwrite the same stored fields.
 */
package com.cyteto.v20.userpref.facade;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.userpref.UserPreferences;

import java.util.Set;

/**
 * Datastore in front of the user preferences: each document type holds one document per user
 * (e.g. the personal clipboard). Every field of the document is kept as the user preference
 * "UserPrefFacade.Type.Field"; a collection field keeps its values as indexed values of that
 * preference. The templates come from the directory of {@link UserPrefDatastoreFacadeConfig}.
 *
 */
public class UserPrefDatastoreFacade extends MemoryDatastore implements ApplicationComponent {

    private static final long serialVersionUID = 1L;


    public UserPrefDatastoreFacade( Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
        super( application, config, documentPoolConfig );
    }


    /**
     * Fetched anew for every operation; the datastore keeps no preferences object of its own.
     */
    private UserPreferences getPreferences() {
        return UserPreferences.getInstance( application );
    }


    /**
     * Example: field "Items" of a "Clipboard" document gives "UserPrefFacade.Clipboard.Items".
     * Read, write and deleteImpl all build names here, so a change makes previously stored values
     * unreachable.
     */
    private static String preferenceName( Document document, String field ) {
        return UserPrefDatastoreFacadeConfig.NAME + "." + document.getType() + "." + field;
    }


    /**
     * Reads the stored fields into the document; false if no field of it is stored.
     */
    private boolean read( Document document ) {
        UserPreferences preferences = getPreferences();
        boolean found = false;
        // Fields without a stored preference keep the value the template gave them; a single
        // stored field is enough for the document to count as found.
        for ( int i = 0; i < document.size(); i++ ) {
            String field = document.getField( i ).getName();
            String name = preferenceName( document, field );
            if ( !preferences.has( name ) ) {
                continue;
            }
            found = true;
            // For a value of type 7 the field's list is cleared and refilled from indexed entries
            // 0 to count minus one, so the template's entries are replaced rather than extended.
            if ( document.getValue( field ).getType() == 7 ) {
                ValueList values = document.collectionValue( field );
                values.clear();
                for ( int index = 0; index < preferences.count( name ); index++ ) {
                    values.add( preferences.get( name, index ) );
                }
            } else {
                document.setValue( field, preferences.get( name ) );
            }
        }
        // A document with no stored field keeps the change state the template gave it.
        if ( found ) {
            document.setChangeState( ChangeState.Saved );
        }
        return found;
    }


    private void write( Document document ) {
        UserPreferences preferences = getPreferences();
        // Every field is written, changed or not.
        for ( int i = 0; i < document.size(); i++ ) {
            String field = document.getField( i ).getName();
            String name = preferenceName( document, field );
            Value value = document.getValue( field );
            if ( value.getType() == 7 ) {
                // a collection is stored as indexed values of one preference
                preferences.remove( name );
                for ( Value entry : document.collectionValue( field ) ) {
                    preferences.add( name, entry );
                }
            } else {
                preferences.set( name, value );
            }
        }
        document.setChangeState( ChangeState.Saved );
    }


    /**
     * The user's document of the type, or null if none is stored.
     */
    private Document read( String documentType ) {
        // The template is looked up by this datastore's name and the type; an unknown type gives
        // null, which queries treat as no match and loads as not found.
        DocumentTemplate template = Templates.getTemplate( application, getName(), documentType );
        if ( template == null ) {
            return null;
        }
        Document document = template.createNew( application, this );
        return read( document ) ? document : null;
    }


    @Override
    public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
        // A query sees at most one document: the user's document of the type, passed to the
        // iterator only if it meets the query's conditions.
        Document document = read( query.getDocumentType() );
        if ( document != null && query.evaluateDocument( document ) ) {
            iterator.iterate( document, query.getAccessControl() );
        }
        // Only a collecting iterator has data to return; any other iterator already received the
        // document through iterate, and null is returned.
        if ( iterator instanceof CollectedQueryResult ) {
            return ( (CollectedQueryResult) iterator ).getData();
        }
        return null;
    }


    @Override
    public void loadImpl( Document document ) throws DataNotFoundException {
        // Throws when not one field of the document has a stored preference.
        if ( !read( document ) ) {
            throw new DataNotFoundException( document );
        }
    }


    @Override
    public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
        // The link's document type alone picks the document; clientId and the rest of the link are
        // not used here.
        Document document = read( documentLink.getDocumentType() );
        if ( document == null ) {
            throw new DataNotFoundException( documentLink );
        }
        return new LoadedDocument( document );
    }


    /**
     * Each user has one document of a type, so saving a new one replaces the stored one.
     */
    @Override
    public boolean insertImpl( Document document ) throws DatastoreException {
        write( document );
        return true;
    }


    @Override
    public boolean updateImpl( Document document, Set<String> updateHints ) throws DatastoreException {
        // The update hints are ignored: all fields are written, as on insert.
        write( document );
        return true;
    }


    @Override
    public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {
        UserPreferences preferences = getPreferences();
        boolean found = false;
        // Removes each field's preference; it fails only if none existed, so a partly stored
        // document is deleted without error. The archive name is not used.
        for ( int i = 0; i < document.size(); i++ ) {
            String name = preferenceName( document, document.getField( i ).getName() );
            if ( preferences.has( name ) ) {
                preferences.remove( name );
                found = true;
            }
        }
        if ( !found ) {
            throw new DataNotFoundException( document );
        }
    }


    @Override
    public Datastore newInstance() {
        // The copy shares the application and both configurations of this instance.
        return new UserPrefDatastoreFacade( application, getConfig(), getDocumentPoolConfig() );
    }

}
