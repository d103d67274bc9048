/*
 * Stores named preferences for one user in the "UserPref" datastore, in two forms. Plain
 * preferences go through a PreferenceDocument built from the datastore, the user, the name and the
 * query cache, and one name can hold several indexed values. Document-bound preferences are single
 * string values kept as "DocUserPref" documents, located by a five-part key built in
 * loadDocumentUserPreference. Every operation first reaches the datastore through getDatastore,
 * which resolves it lazily unless setDatastore injected one. The bulk removals query with access
 * control off and then delete each hit through the single-item remove methods.
 */
package com.cyteto.v20.userpref;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.standard.StandardQueryCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.userpref.impl.PreferenceDocument;

public class UserPreferences implements ApplicationComponent {


    public static boolean DISABLED = false;


    private User user;


    private Datastore datastore;


    private DatastoreContainer datastoreContainer;


    /**
     * Passed to each PreferenceDocument this instance builds, so all calls on one instance share
     * the same cache.
     */
    private QueryCache cache = new StandardQueryCache();


    public UserPreferences( DatastoreContainer _datastoreContainer, User _user ) {

        datastoreContainer = _datastoreContainer;
        user = _user;

    }


    /**
     * A collection value (type 7) is rejected. If exactly one value is stored and it equals the
     * new one, nothing is saved. Otherwise all stored values are cleared before the new one is
     * added, so stored [a, b] followed by set(c) leaves [c].
     */
    public void set( String _name, Value _value ) {

        // type 7 is a collection value
        if ( _value.getType() == 7 ) {
            throw new RuntimeException( "Collection values not allowed as user preferences: use indexed values" );
        }

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        if ( prefDoc.load() ) {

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
     * Set a user preference to a document
     * 
     * @param _documentLink
     * @param _name
     * @param _value
     */
    public void set( DocumentLink _documentLink, String _name, String _value ) {

        // A null result means either no such preference or a failed load, and both lead to
        // creating a new document below.
        Document docUserPref = loadDocumentUserPreference( _documentLink, user, _name );
        if ( docUserPref != null ) {
            if ( docUserPref.stringValue( "Value" ).equals( _value ) ) {
                // already exists
                return;
            }
            else {
                // update
                docUserPref.setValue( "Value", _value );
            }
        }
        else {
            // new
            docUserPref = Templates
                    .getGlobalTemplate( getDatastore().getName(), "DocUserPref" )
                    .createNew( getDatastore().getApplication(), getDatastore() );
            // These five fields are the same values, in the same order, that
            // loadDocumentUserPreference uses as the key. They must stay in step, or later lookups
            // will not find this document.
            docUserPref.setValue( "Datastore", _documentLink.getDatastore() );
            docUserPref.setValue( "DocumentType", _documentLink.getDocumentType() );
            docUserPref.setValue( "DocumentId", _documentLink.getId().toString() );
            docUserPref.setValue( "UserId", user.getId().intValue() );
            docUserPref.setValue( "Name", _name );
            docUserPref.setValue( "Value", _value );
        }

        // A failed save is swallowed, so the caller gets no signal that the value was not stored.
        try {
            docUserPref.save( true );
        }
        catch ( Exception ex ) {
            // ignore
        }

    }


    public void add( String _name, Value _value ) {

        // type 7 is a collection value
        if ( _value.getType() == 7 ) {
            throw new RuntimeException( "Collection values not allowed as user preferences: use indexed values" );
        }

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        // The result of load is ignored, so the value is appended whether or not earlier values
        // were found.
        prefDoc.load();

        prefDoc.add( _value );
        prefDoc.save();

    }


    public boolean has( String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        // The outcome of load is the answer: true when a stored preference with this name was
        // found.
        return prefDoc.load();

    }


    public int count( String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        // Nothing is checked after load, so the count is whatever size the document reports after
        // loading.
        prefDoc.load();
        return prefDoc.size();

    }


    /**
     * Retrieve a user preference. If there are multiple values, only the first one
     * is returned.
     * @param _name
     * @return Value of user preference
     */
    public Value get( String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        // Only the first value (index 0) is returned, and only when load found something.
        if ( prefDoc.load() ) {
            return prefDoc.get( 0 );
        }
        else {
            return null;
        }

    }


    /**
     * Retrieve a user preference to a document.
     * 
     * @param _documentLink
     * @param _name
     * @return Value of user preference
     */
    public String get( DocumentLink _documentLink, String _name ) {

        Document docUserPref = loadDocumentUserPreference( _documentLink, user, _name );
        // Returns null when no document preference exists or the lookup failed.
        return docUserPref != null ? docUserPref.stringValue( "Value" ) : null;

    }


    /**
     * Get a user preference.
     * @param _name
     * @param _index
     * @return Value of user preference
     */
    public Value get( String _name, int _index ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        // The load result is not checked before indexing.
        prefDoc.load();

        return prefDoc.get( _index );

    }


    /**
     * Remove all user preferences by name
     * @param _name
     */
    public void remove( String _name ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        prefDoc.load();
        // Loading first gives clear the stored values to drop, and saving then persists the empty
        // state.
        prefDoc.clear();
        prefDoc.save();

    }


    /**
     * Remove a user preference forever.
     * 
     * @param _documentLink
     * @param _name
     */
    public void remove( DocumentLink _documentLink, String _name ) {

        // Uses the user this instance was built for.
        remove( _documentLink, user, _name );
        
    }
    
    
    /**
     * Remove a user preference forever.
     * 
     * @param _documentLink
     * @param _user
     * @param _name
     */
    private void remove( DocumentLink _documentLink, User _user, String _name ) {
        
        // Does nothing when the preference cannot be loaded, and any exception thrown by the
        // removal is swallowed.
        Document docUserPref = loadDocumentUserPreference( _documentLink, _user, _name );
        if ( docUserPref != null ) {
            try {
                docUserPref.remove( false, true, "Shredder" );
            }
            catch ( Exception ex ) {
                // ignore
            }
        }
        
    }


    /**
     * Remove a user preference by name and index.
     * @param _name
     * @param _index
     */
    public void remove( String _name, int _index ) {

        PreferenceDocument prefDoc = new PreferenceDocument( getDatastore(), user, _name, cache );
        prefDoc.load();
        // Later values may shift index after the removal, depending on PreferenceDocument.
        prefDoc.remove( _index );
        prefDoc.save();

    }


    /**
     * Returns all user preferences for a user.
     * @return User preferences of the current user
     */
    public CollectionDocument getAll() {

        return getAll( user.getId() );

    }


    /**
     * Returns all user preferences for user.
     * @param _userId
     * @return User preferences of the given user
     */
    public CollectionDocument getAll( Integer _userId ) {

        Application application = getDatastore().getApplication();

        Query query = new Query();
        query.setDatastore( "UserPref" );
        query.setDocumentType( "UserPref" );
        // Access control is switched off, so the result is filtered only by the UserId condition
        // below.
        query.setAccessControl( false );

        query.add( Query.exp( "UserId", "=", new Value( _userId.intValue() ) ) );

        return application.perform( query );

    }


    /**
     * Removes all user preferences.
     */
    public void removeAll() {

        Application application = getDatastore().getApplication();

        CollectionDocument userPrefs = getAll();
        for ( Document userPref : userPrefs ) {
            // Each row's name is removed through remove(String), which clears every value under
            // that name for this instance's user. A name that appears in several rows is simply
            // cleared again.
            remove( userPref.stringValue( "Name" ) );
        }

        // Second phase: the document-bound preferences of the same user.
        Query queryDocumentUserPrefs = new Query();
        queryDocumentUserPrefs.setDatastore( "UserPref" );
        queryDocumentUserPrefs.setDocumentType( "DocUserPref" );
        queryDocumentUserPrefs.setAccessControl( false );
        queryDocumentUserPrefs.add( Query.exp( "UserId", "=", new Value( user.getId().intValue() ) ) );

        CollectionDocument docUserPrefs = application.perform( queryDocumentUserPrefs );
        for ( Document docUserPref : docUserPrefs ) {
            
            // Rebuilds the target link from the stored fields, so remove can derive the same
            // composite key the preference was saved under.
            DocumentLink documentLink = new DocumentLink(
                    docUserPref.stringValue( "Datastore" ),
                    docUserPref.stringValue( "DocumentType" ),
                    docUserPref.getValue( "DocumentId" ) );
            
            remove( documentLink, docUserPref.stringValue( "Name" ) );
            
        }

    }


    /**
     * Removes all user preferences for given document.
     * @param _documentLink
     */
    public void removeAll( DocumentLink _documentLink ) {
        
        Application application = getDatastore().getApplication();
        
        // simply ALL of them
        Query query = new Query();
        query.setDatastore( "UserPref" );
        query.setDocumentType( "DocUserPref" );
        query.setAccessControl( false );
        query.add( Query.exp( "Datastore", "=", new Value( _documentLink.getDatastore() ) ) );
        query.add( Query.exp( "DocumentType", "=", new Value( _documentLink.getDocumentType() ) ) );
        // DocumentId is compared as a string because set stores it with toString.
        query.add( Query.exp( "DocumentId", "=", new Value( _documentLink.getId().toString() ) ) );
        
        CollectionDocument userPrefs = application.perform( query );
        for ( Document userPref : userPrefs ) {
            // remove for the correct user
            int userId = userPref.intValue( "UserId" );
            // Looks up the owning user of each row, because the composite key and the load's
            // client id depend on that user, not on this instance's user. The local variable hides
            // the field.
            User user = application.getAccessManager().getUserById( application.getClientId(), userId );
            remove( _documentLink, user, userPref.stringValue( "Name" ) );
        }
        
    }


    /**
     * On the first call the "UserPref" datastore is fetched and checkStructure(false, true) runs
     * once, and later calls reuse it. A datastore supplied through setDatastore beforehand skips
     * both steps.
     */
    private Datastore getDatastore() {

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


    private Document loadDocumentUserPreference( DocumentLink _documentLink, User _user, String _name ) {

        // The key order is source datastore, document type, document id as a string, user id as an
        // int, and preference name. A link to document 42 for user 7 and name "zoom" gives the key
        // ["ds", "type", "42", 7, "zoom"].
        DocumentLink documentPrefLink = new DocumentLink(
                getDatastore().getName(),
                "DocUserPref",
                new Value[] {
                        new Value( _documentLink.getDatastore() ),
                        new Value( _documentLink.getDocumentType() ),
                        new Value( _documentLink.getId().toString() ),
                        new Value( _user.getId().intValue() ),
                        new Value( _name ) } );

        Document docUserPref = null;

        try {
            // Loads under the user's client id. Any exception leaves the result null, so a missing
            // preference and a failed load look the same to callers.
            docUserPref = getDatastore().load( _user.getClientId(), documentPrefLink ).getDocument();
        }
        catch ( Exception ex ) {
            // ignore
        }

        return docUserPref;

    }


    /**
     * Returns the UserPreferences component registered with the application.
     */
    public static UserPreferences getInstance( Application _application ) {

        return _application.getComponentOfType( UserPreferences.class );

    }


}
