package com.cyteto.v20.flyer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.View;

/**
 * The Flyer module: file folders attached to documents. The folder of a document lives directly
 * below the root folder, named by the document's link and linking the document.
 */
public class Flyer extends FlyerOne {

    private static final long serialVersionUID = 1L;

    /**
     * Module in the server container, without session.
     */
    public Flyer( DocumentBasedFlyerConfig config ) {
        this( config, null );
    }

    /**
     * Module of a session.
     */
    public Flyer( DocumentBasedFlyerConfig config, Application application ) {
        super( config, application );
    }

    /**
     * @return the Flyer module of the application, or null if the module is not active
     */
    public static Flyer getInstance( Application application ) {
        return (Flyer) application.getModule( "Flyer" );
    }

    public String getFilesRoot() {
        return getConfig().getFilesRoot();
    }

    /**
     * @return the folder of the given id; id 0 gives the root folder; null if there is no such
     *   folder or it cannot be read
     */
    public Folder getFolder( int id ) {
        if ( id == 0 )
            return getRoot();
        Application application = getApplication();
        try {
            return new Folder( application.load( new DocumentLink( FlyerTemplates.DATASTORE_NAME, "Folder", new Value( id ) ) ), this );
        }
        catch ( Exception ex ) {
            return null;
        }
    }

    /**
     * The folder of the document, created if necessary.
     *
     * @return null for a document that is not saved
     * @throws QuotaException if creating the folder exceeds the quota
     * @throws AccessException if the user may not read the folder
     */
    public Folder getFolder( Document document ) throws ApplicationException, DatastoreException, QuotaException, AccessException {
        if ( document == null || !document.isPersistent() )
            return null;
        Folder root = getRoot();
        root.setHost( document );
        Folder folder = root.getFolder( new DocumentLink( document ).toString(), true );
        if ( getAccess( folder.getDocument() ) < 1 )
            throw new AccessException( folder.getDocument() );
        folder.setHost( document );
        return folder;
    }

    public Folder getFolder( Document document, boolean createIfNecessary ) {
        return getFolder( document, createIfNecessary, true );
    }

    /**
     * @param accessControl whether a folder the user may not read counts as missing
     * @return the folder of the document, or null if it does not exist and was not created
     */
    public Folder getFolder( Document document, boolean createIfNecessary, boolean accessControl ) {
        if ( document == null || !document.isPersistent() )
            return null;
        Folder root = getRoot();
        root.setHost( document );
        try {
            Folder folder = root.getFolder( new DocumentLink( document ).toString(), createIfNecessary );
            if ( folder == null )
                return null;
            if ( accessControl && getAccess( folder.getDocument() ) < 1 )
                return null;
            folder.setHost( document );
            return folder;
        }
        catch ( QuotaException ex ) {
            document.getApplication().log( ex );
            return null;
        }
    }

    /**
     * The sub folder of the document's folder that the path names.
     */
    public Folder getFolder( Path path, Document document, boolean createIfNecessary ) throws QuotaException {
        Folder folder = path.isRelative() ? getFolder( document, createIfNecessary ) : getRoot();
        for ( int i = 0; folder != null && i < path.size(); i++ ) {
            String component = path.getComponent( i );
            if ( component.equals( ".." ) )
                folder = folder.getParent();
            else if ( !component.equals( "." ) )
                folder = folder.getFolder( component, createIfNecessary );
        }
        return folder;
    }

    /**
     * @return the view of the document's folder
     */
    public View getFolderView( Document document ) {
        return FolderViewCreator.create( document.getApplication(), getFolder( document, true ) );
    }

    /**
     * The access of the user to a folder: that to the document the folder belongs to, or to the
     * folder document itself if it belongs to none.
     */
    public byte getAccess( Document folderDocument ) {
        Document host = folderDocument.followLinkSilent( "Document" );
        return host != null ? host.getAccess() : folderDocument.getAccess();
    }

}
