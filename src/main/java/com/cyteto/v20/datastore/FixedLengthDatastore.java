package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.text.FixedLengthDatabase;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.io.IOException;
import java.util.Set;

/**
 * A Datastore implementation backed by a fixed length database.
 */
public class FixedLengthDatastore extends AbstractDatastore {

    private static final long serialVersionUID = 1L;

    /**
     * The underlying database.
     */
    protected FixedLengthDatabase database;

    /**
     * The database directory.
     */
    protected String databaseDirectory;

    /**
     * The filename suffix for all database files.
     */
    protected String filenameSuffix;

    /**
     * The filename intermediate for all database files.
     */
    protected String intermediate;

    /**
     * The header string of a record.
     */
    protected String header;

    /**
     * The tail string of a record.
     */
    protected String tail;

    /**
     * The mask for the whole record.
     */
    protected String mask;

    /**
     * Flag, whether the database files use line breaks.
     */
    protected boolean useLines;

    private boolean checkDuplicates = true;


    /**
     * Create a new fixed length datastore.
     *
     * @param name The name of the datastore (not used).
     * @param application The Application object.
     */
    @Deprecated
    public FixedLengthDatastore( String name, Application application, String databaseDirectory,
                                 String filenameSuffix, String header, String tail, String mask, String intermediate,
                                 boolean useLines, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
        // Deprecated path: the name argument is ignored and databaseDirectory is stored exactly as
        // given, without the Fullname resolution the configuration constructor applies.
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
                config, documentPoolConfig, DatastoreEventManager.getInstance(),
                createTranslator( application ), createLocalTime( application ) );
        this.databaseDirectory = databaseDirectory;
        this.filenameSuffix = filenameSuffix;
        this.intermediate = intermediate;
        this.header = header;
        this.tail = tail;
        this.mask = mask;
        this.useLines = useLines;
    }

    /**
     * Create a new fixed length datastore.
     *
     * @param application The Application object.
     */
    public FixedLengthDatastore( Application application, DatastoreConfiguration config,
                                 DocumentPoolConfig documentPoolConfig ) {
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ), config,
                documentPoolConfig, DatastoreEventManager.getInstance(),
                createTranslator( application ), createLocalTime( application ) );
        // The configured path is passed through Fullname before use; all other settings are copied
        // from the configuration unchanged.
        databaseDirectory = Fullname.fullname( config.getPath() );
        filenameSuffix = config.getFilenameSuffix();
        intermediate = config.getIntermediate();
        header = config.getHeader();
        tail = config.getTail();
        mask = config.getMask();
        useLines = config.getUseLines();
    }


    public void init() {
        // Must run before any load, insert, update, delete or getDatabaseDirectory call, since
        // those all go through database, which stays null until here.
        database = new FixedLengthDatabase( application, databaseDirectory, filenameSuffix, this,
                header, tail, mask, intermediate, useLines );
    }


    @Override
    public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
        // The whole result is built first, then each document is handed to the iterator with the
        // query's access control; the full collection is returned whatever the iterator does with
        // it.
        CollectionDocument result = database.query( query );
        for (int i = 0; i < result.getDocumentCount(); i++) {
            iterator.iterate( result.getDocument( i ), query.getAccessControl() );
        }

        return result;
    }


    @Override
    public void loadImpl( Document document ) throws DataNotFoundException {
        database.load( document );

        // setUnchanged comes last so the datastore, change-state and template calls before it do
        // not leave the freshly loaded document flagged as modified.
        document.setDatastore( this );
        document.setChangeState( ChangeState.Saved );
        document.getTemplate();
        document.setUnchanged();
    }

    @Override
    public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
        // Unlike the other overload, this creates the document from the link and attaches it to
        // the link before returning it with the link's access control.
        Document document = database.load( documentLink );
        document.setDatastore( this );
        document.setChangeState( ChangeState.Saved );
        document.getTemplate();
        documentLink.setDocument( document );
        document.setUnchanged();
        return new LoadedDocument( document, documentLink.getAccessControl() );
    }


    @Override
    public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {
        try {
            database.insert( document );
            return true;
        } catch (IOException ex) {
            // IOExceptions are wrapped so callers only see DatastoreException; $0 is filled with
            // the document's string form.
            throw new DatastoreException( ex, new LocalizedString( "Error", "Error inserting document '$0'", document.toString() ) );
        }
    }


    /**
     * Insert without checks for duplicate documents. The caller himself is
     * responsible for not inserting the same document twice!
     *
     * @param document The document that is to be inserted into the database.
     */
    public synchronized void insertWithoutCheck( Document document ) throws DuplicateKeyException, DatastoreException {
        // The duplicate check setting is switched off for this one insert and the previous setting
        // put back afterwards.
        boolean oldMode = getCheckDuplicates();
        setCheckDuplicates( false );
        insert( document );
        setCheckDuplicates( oldMode );
    }


    @Override
    public boolean updateImpl( Document document, Set<String> updateHints ) throws DataNotFoundException, DatastoreException {
        try {
            database.update( document );

            return true;
        } catch (IOException ex) {
            throw new DatastoreException( ex, new LocalizedString( "Error", "Error updating document '$0'", document.toString() ) );
        }
    }


    @Override
    public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {
        try {
            database.delete( document );
        } catch (IOException ex) {
            throw new DatastoreException( ex, new LocalizedString( "Error", "Error deleting document '$0'", document.toString() ) );
        }
    }


    /**
     * Get the directory of the database.
     */
    public String getDatabaseDirectory() {
        // Reads from the database object rather than the field, so init() must have run first.
        return database.getDatabaseDirectory();
    }


    /**
     * Set whether checking for duplicate documents is needed before
     * inserting.
     */
    public void setCheckDuplicates( boolean checkDuplicates ) {
        this.checkDuplicates = checkDuplicates;
    }


    /**
     * Check whether before inserting documents checking is needed.
     */
    public boolean getCheckDuplicates() {
        return checkDuplicates;
    }


    /**
     * Fixed length files have no structure to check or extend here.
     */
    @Override
    public void checkStructureImpl( boolean addNewFields ) {
    }


    /**
     * Check's whether the database is initialized. In case of the FixedLengthDatastore this method
     * always returns <code>true</code>.
     */
    @Override
    public boolean isInitializedForClient( Client client, boolean forLogin ) {
        return true;
    }


    /**
     * Nothing is set up or removed per client; isInitializedForClient always reports true to
     * match.
     */
    @Override
    public void initialize( Client client, Client template, MemoryLog log ) {
    }


    @Override
    public void deleteClientData( Client client ) {
    }

    @Override
    public Datastore newInstance() {
        // The new instance is built from the configuration, so values given only to the deprecated
        // constructor are not carried over, and it has no database until init() is called on it.
        return new FixedLengthDatastore( application, getConfig(), getDocumentPoolConfig() );
    }
}
