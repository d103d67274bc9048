/*
 * Reads flyer settings from a backing document and supplies defaults when a value is absent:
 * folder navigation on, archive feature off and no upload prefix collection. Version is the only
 * setting that is written back. Both getVersion and setVersion save the document with datastore
 * actions switched off if they were on, then switch them back on.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

public class DocumentBasedFlyerConfig extends DefaultDocumentBasedModuleConfig implements FlyerConfig {

    private static final boolean DEFAULT_FOLDER_NAVIGATION_ALLOWED = true;

    public DocumentBasedFlyerConfig( Document document ) {
        super( document );
    }


    @Override
    public String getFilesRoot() {
        return Fullname.fullname( document.stringValue( "FilesRoot" ) );
    }


    @Override
    public int getVersion() throws DatastoreException, ApplicationException {

        // On first read the version is set to 1, its Enabled property is set to false, and the
        // document is saved before the value is returned, so later reads find the value. A
        // DuplicateValueException from the add is ignored.
        if ( !document.hasValue( "Version" ) ) {
            try {
                document.addValue( "Version", new Value( 1 ), false );
                document.setProperty( "Version", "Enabled", new Value( false ) );
            }
            catch ( DuplicateValueException ex ) {
                // IGNORE
            }
            // The actions flag is turned off only for the save and turned back on afterwards, and
            // only when it was on to begin with.
            if ( document.getDatastore().actionsActivated() ) {
                document.getDatastore().activateActions( false );
                document.save( true );
                document.getDatastore().activateActions( true );
            }
            else {
                document.save( true );
            }
        }

        return document.intValue("Version");
    }


    @Override
    public void setVersion(int currentVersion) throws DatastoreException, ApplicationException {
        // Saves immediately, using the same actions handling as getVersion.
        document.setValue( "Version", currentVersion );

        if ( document.getDatastore().actionsActivated() ) {
            document.getDatastore().activateActions( false );
            document.save( true );
            document.getDatastore().activateActions( true );
        }
        else {
            document.save( true );
        }
    }


    @Override
    public boolean getFolderNavigation() {
        if ( document.hasValue( "FolderNavigation" ) ) {
            return document.booleanValue( "FolderNavigation" );
        }
        else {
            return DEFAULT_FOLDER_NAVIGATION_ALLOWED;
        }
    }


    @Override
    public String getUploadFilenamePrefixCollection() {
        if ( document.hasValue( "UploadFilenamePrefixCollection" ) ) {
            return document.stringValue("UploadFilenamePrefixCollection");
        }
        else {
            return null;
        }
    }


    @Override
    public boolean getArchiveFeature() {
        if ( document.hasValue( "ArchiveFeature" ) ) {
            return document.booleanValue( "ArchiveFeature" );
        }
        else {
            return false;
        }
    }
}
