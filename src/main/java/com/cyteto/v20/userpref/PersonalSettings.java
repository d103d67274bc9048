package com.cyteto.v20.userpref;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValidityException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Personal settings, such as personal appearance, or disabled UI areas.
 *
 */
public class PersonalSettings {


    /**
     * Loads the personal settings for current user
     * @param _a Application
     * @param _createIfNone
     * @return Personal settings document, or null, if none
     * @throws DatastoreException 
     * @throws ApplicationException 
     * @throws ValidityException 
     */
    public static Document load( Application _a, boolean _createIfNone ) throws DatastoreException, ApplicationException, ValidityException {

        // At most one settings document per user is expected. The query matches on a link to the
        // current user's id in the "Rights" datastore's "User" type.
        Query query = Query.create( false, "PersonalSettings" );
        query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        query.setDatastore( "UserPref" );
        query.add( 
                Query.exp( "User",
                        Comparator.Type.Equal,
                        new Value( new DocumentLink( "Rights", "User", new Value( _a.getUserId() ) ) ) ) );

        CollectionDocument docs = _a.perform( query );
        if ( docs.getDocumentCount() == 0 ) {
            if ( _createIfNone ) {
                return createNew( _a );
            }
            else {
                return null;
            }
        }
        else {
            // Duplicates are only logged. The first document of the result is used, so the choice
            // follows the query's result order.
            if ( docs.getDocumentCount() > 1 ) {
                _a.log( "More than one personal settings document found for user " + _a.getUser() + ". Please clean up.;" );
            }
            return docs.getDocument( 0 );
        }

    }


    private static Document createNew( Application _a ) throws DatastoreException, ApplicationException, ValidityException {

        // No values are set here. A failed save is reported as a ValidityException carrying the
        // document.
        Document d = _a.create( "UserPref", "PersonalSettings" );
        if ( !d.save( false ) ) {
            throw new ValidityException( d );
        }

        return d;

    }


    /**
     * Checks if a certain area is disabled for the user.
     * @param _a Application
     * @param _area Area string (see {@link Document} areas)
     * @return True if disabled, false otherwise
     */
    public static boolean isAreaDisabled( Application _a, String _area ) {

        try {
            Document settings = load( _a, false );
            if ( settings == null ) {
                return false;
            }

            ValueList disabled = settings.collectionValue( "DisabledAreas" );
            // Strips any number of leading "Area." prefixes. For example, "Area.Area.Mail" and
            // "Mail" both test for "Mail".
            String area = _area.replaceAll( "^(Area\\.)+", "" );
            return disabled.contains( new Value( area ) );
        }
        catch ( ApplicationException | ValidityException | DatastoreException ex ) {
            _a.log( "Could not fetch disabled areas due to following exception:" );
            _a.log( ex );
            return false;
        }

    }


    /**
     * Adds an area to the disabled areas list.
     * 
     * @param _a
     * @param _area
     * @return True if the area was added and saved, false otherwise
     */
    public static boolean addDisabledArea( Application _a, String _area ) {
        
        try {
            // Never creates a settings document. Without one the area is not added and false is
            // returned.
            Document settings = load( _a, false );
            if ( settings == null ) {
                return false;
            }
            
            ValueList areas = settings.collectionValue( "DisabledAreas" );
            // The area is stored exactly as given, with no prefix stripping.
            Value value = new Value( _area );
            if ( !areas.contains( value ) ) {
                areas.add( value );
                // False also covers an area that is already listed and any failure. Validity
                // failures are not logged.
                return settings.save( true, false );
            }
            else {
                return false;
            }
        }
        catch ( DatastoreException | ApplicationException ex ) {
            _a.log( "Could not disable area (" + _area + ") due to following exception:" );
            _a.log( ex );
            return false;
        }
        catch ( ValidityException e ) {
            return false;
        }

    }


    /**
     * Get the theme that the current user has configured, or null, if none
     * @param _a
     * @return Theme name configured by user, or null, if none
     */
    public static String getGui5Theme( Application _a ) {

        try {
            Document settings = load( _a, false );
            if ( settings == null || !settings.hasValue( "Gui5Theme" ) ) {
                return null;
            }
            return settings.stringValue( "Gui5Theme" );
        }
        catch ( Exception ex ) {
            // Every exception is reported the same way as "no theme configured".
            return null;
        }

    }


}
