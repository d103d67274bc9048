package com.cyteto.v20.userpref;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.standard.StandardQueryCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.userpref.impl.PreferenceDocument;

/**
 * Preferences attached to documents.
 * Preferences of the same name are not restricted to single
 * values but can hold multiple values.
 *
 */
public class DocumentPreferences implements ApplicationComponent {


    private Datastore datastore;


    private DatastoreContainer datastoreContainer;


    /**
     * Static, so every DocumentPreferences instance shares this one query cache, while
     * UserPreferences keeps one per instance.
     */
    private static QueryCache cache = new StandardQueryCache();


    public DocumentPreferences( DatastoreContainer _datastoreContainer ) {

        datastoreContainer = _datastoreContainer;

    }


    /**
     * Set a document preference, removing any previous values.
     * @param _document
     * @param _name
     * @param _value
     */
    public void set( Document _document, String _name, Value _value ) {

        // type 7 is a collection value
        if ( _value.getType() == 7 ) {
            // Several values for one name are stored as separate entries through add(), never as
            // one collection value.
            throw new RuntimeException( "Collection values not allowed as user preferences: use indexed values" );
        }

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        if ( prefDoc.load() ) {

            // The write is skipped only when exactly one value is stored and it equals the new
            // one. With two or more stored values the set is always cleared and rewritten, even if
            // one of them matches.
            if ( prefDoc.size() == 1 ) {
                Value oldValue = prefDoc.get( 0 );
                if ( oldValue != null && oldValue.equals( _value ) ) {
                    // nothing to do
                    return;
                }
            }

            // remove any previous value
            prefDoc.clear();
        }

        prefDoc.add( _value );
        prefDoc.save();

    }


    /**
     * Add a document preference.
     * @param _document
     * @param _name
     * @param _value
     */
    public void add( Document _document, String _name, Value _value ) {

        // type 7 is a collection value
        if ( _value.getType() == 7 ) {
            throw new RuntimeException( "Collection values not allowed as document preferences: use indexed values" );
        }

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        // The load result is ignored, so the value is appended whether or not earlier values were
        // found.
        prefDoc.load();

        prefDoc.add( _value );
        prefDoc.save();

    }


    /**
     * Returns true if a document preference with given name exists, false otherwise
     * @param _document
     * @param _name
     * @return True if a document preference with given name exists, false otherwise
     */
    public boolean has( Document _document, String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        // has() is exactly the result of load().
        return prefDoc.load();

    }


    /**
     * Returns the number of existing preferences (with same name)
     * @param _document
     * @param _name
     * @return Number of existing preferences
     */
    public int count( Document _document, String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        prefDoc.load();
        // The size is reported whether or not load() found anything.
        return prefDoc.size();

    }


    /**
     * Retrieve a document preference. If there are multiple values, only the first one
     * is returned.
     * @param _document
     * @param _name
     * @return Value of document preference
     */
    public Value get( Document _document, String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        if ( prefDoc.load() ) {
            // Only index 0 is read here. Further values of the same name are reached through get()
            // with an index.
            return prefDoc.get( 0 );
        }
        else {
            return null;
        }

    }


    /**
     * Get a document preference.
     * @param _document
     * @param _name
     * @param _index
     * @return Value of document preference
     */
    public Value get( Document _document, String _name, int _index ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        prefDoc.load();

        // No bounds check here; the index is passed straight to PreferenceDocument.
        return prefDoc.get( _index );

    }


    /**
     * Remove all document preferences by name.
     * @param _document
     * @param _name
     */
    public void remove( Document _document, String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        prefDoc.load();
        // This is the same load, clear, save sequence that set() uses to drop old values.
        prefDoc.clear();
        prefDoc.save();

    }


    /**
     * Remove a document preference by name and index.
     * @param _document
     * @param _name
     * @param _index
     */
    public void remove( Document _document, String _name, int _index ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), _document, _name, cache );
        prefDoc.load();
        prefDoc.remove( _index );
        prefDoc.save();

    }


    /**
     * Returns all document preferences for given document.
     * @param _document
     * @return Document preferences of the given document
     */
    public CollectionDocument getAll( Document _document ) {

        Application application = getDatastore().getApplication();

        Query query = Query.create( false, "DocumentPref" );
        query.setDatastore( "UserPref" );
        query.setClientId( _document.getClientId() );
        query.add( "Document", "=", new Value( _document ) );

        return application.perform( query );

    }


    /**
     * Removes all document preferences of given document.
     * @param _document
     */
    public void removeAll( Document _document ) {

        CollectionDocument documentPrefs = getAll( _document );
        // Each remove() call clears every value of that name, so a name repeated among the results
        // is cleared again on each repeat.
        for ( Document documentPref : documentPrefs ) {
            remove( _document, documentPref.stringValue( "Name" ) );
        }

    }


    private Datastore getDatastore() {

        // The "UserPref" datastore is resolved and its structure checked on first use only. A
        // datastore injected through setDatastore() before that skips both steps.
        if ( datastore == null ) {
            datastore = datastoreContainer.get( "UserPref" );
            datastore.checkStructure( false, true );
        }

        return datastore;

    }


    /**
     * Set the datastore wrapper.
     * @param _datastore
     */
    public void setDatastore( Datastore _datastore ) {
        datastore = _datastore;
    }


    public static DocumentPreferences getInstance( Application _application ) {

        // Looks up the component registered with the application.
        return _application.getComponentOfType( DocumentPreferences.class );

    }


}
