package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;

import java.io.File;
import java.io.IOException;

/**
 * Core of the Flyer module: its settings, the tree of folder documents in the Flyer datastore and
 * the file storage of the folders below the files root. The storage of a folder is the directory
 * named by the folder id, inside "cl_&lt;client id&gt;" for clients other than "0".
 */
public class FlyerOne implements Module {

    private static final long serialVersionUID = 1L;

    /**
     * The file storage of the folders.
     */
    public class Backend {

        /**
         * Files keep their older revisions, so a commit may carry a comment.
         */
        public boolean getSupportsVersioning() {
            return true;
        }

        /**
         * @param folderId id of the folder
         * @param clientId client of the folder document
         * @param createIfNecessary create the directory if it does not exist
         * @return the file system of the folder, or null if it does not exist and was not created
         * @throws BackendProblem if the directory cannot be created
         */
        public FileSystem getFilesystem( String folderId, String clientId, boolean createIfNecessary )
            throws QuotaException, BackendProblem {

            File dir = new File( getConfig().getFilesRoot() );
            if ( clientId != null && !clientId.equals( "0" ) )
                dir = new File( dir, "cl_" + clientId );
            dir = new File( dir, folderId );

            if ( !dir.isDirectory() ) {
                if ( !createIfNecessary )
                    return null;
                if ( !dir.mkdirs() )
                    throw new BackendProblem( new IOException( "Cannot create folder directory " + dir ) );
            }
            return new FileSystem( dir );
        }

    }

    private static final String ROOT_NAME = "root";

    private final FlyerConfig config;

    private final transient Application application;

    private final Backend backend = new Backend();

    protected FlyerOne( DocumentBasedFlyerConfig config, Application application ) {
        this.config = config;
        this.application = application;
    }

    /**
     * @return the Flyer module of the application, or null if the module is not active
     */
    public static FlyerOne getInstance( Application application ) {
        return Flyer.getInstance( application );
    }

    public FlyerConfig getConfig() {
        return config;
    }

    public FlyerConfig getFlyerConfig() {
        return config;
    }

    /**
     * @return the FlyerUtils server component
     */
    public FlyerUtils getUtils() {
        return FlyerUtils.getInstance();
    }

    protected Application getApplication() {
        return application;
    }

    public Backend getBackend() {
        return backend;
    }

    /**
     * The root folder (the folder without parent); created on first request.
     */
    public Folder getRoot() {
        Query query = Query.create( false, "Folder" );
        query.add( Query.exp( "Name", "=", new Value( ROOT_NAME ) ) );
        query.sort( "Id", true );
        CollectionDocument folders = application.perform( query, FlyerTemplates.DATASTORE_NAME );
        for ( Document document : folders ) {
            if ( document.getValue( "Parent" ).isNull() )
                return new Folder( document, this );
        }
        Document root = application.create( FlyerTemplates.DATASTORE_NAME, "Folder" );
        root.setValue( "Name", ROOT_NAME );
        root.setValue( "Description", "root" );
        try {
            root.save( true );
        }
        catch ( Exception ex ) {
            application.handle( ex, "Cannot create the Flyer root folder" );
        }
        return new Folder( root, this );
    }

}
