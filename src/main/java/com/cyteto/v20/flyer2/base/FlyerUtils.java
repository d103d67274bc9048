package com.cyteto.v20.flyer2.base;

import com.cyteto.bsmcommons.Strings;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.rest.RestUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlyerUtils
implements ServerComponent
{


    private static final String LETTES_AND_DIGITS
        = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


    private static boolean restPropertiesChecked;


    private AccessManager accessManager;
    private DirectoryService directoryService;


    /**
     *
     * @param accessManager
     * @param directoryService
     */
    public FlyerUtils(
        AccessManager   accessManager,
        DirectoryService directoryService
    ) {
        this.accessManager = accessManager;
        this.directoryService = directoryService;
    }


    /**
     *
     * @param lock
     * @return
     */
    public LocalizeableObject createMessage(
        Lock lock
    ) {

        LocalizedString username
            = getUserName( lock.getClientId(), lock.getUser() );

        String time = "" + lock.getTime();
        try {
            time = new DateTime( lock.getTime() ).getDateTimeString();
        }
        catch ( Throwable t ) {
            // no-op
        }

String comment
    = lock.getComment() == null ? "" : lock.getComment();

        return new LocalizedString(
            "Flyer",
            "File '$0' is locked by $1 at $2. Comment was '$3'",
            lock.getLockedFile().toString(),
            username,
            time,
            comment
        );

    }


    /**
     *
     * @param clientId
     * @param userIdString
     * @return
     */
    public LocalizedString getUserName(
        String  clientId,
        String  userIdString
    ) {

LocalizedString username
    = new LocalizedString( "System", "unknown" );


        try {
            Integer userId = NumberUtils
                .parseInt( userIdString )
                .intValue();
            User user = accessManager
                .getUserById( clientId, userId );
            username = new LocalizedString(
                null,
                directoryService.getProperty(
                    clientId,
                    user,
                    "DisplayName"
                )
            );
        }
        catch ( Throwable t ) {
            // no-op
        }

        return username;

    }


    @Override
    public void reload() {
        // no-op
    }


    /**
     *
     * @param fileHistory
     * @param lockingUser
     * @param comment
     * @param time
     * @param force
     * @throws LockException
     * @throws BackendProblem
     */
    public static void lock(
        FileHistory fileHistory,
        User        lockingUser,
        String      comment,
        Date        time,
        boolean     force
    )
    throws LockException,
           BackendProblem {
        String userId = NumberUtils.formatInt( lockingUser.getId() );
        fileHistory.lock(
            lockingUser.getClientId(),
            userId,
            comment,
            time,
            force
        );
    }


    /**
     *
     * @param fileHistory
     * @param lockingUser
     * @param force
     * @throws LockException
     * @throws BackendProblem
     */
    public static void unlock(
        FileHistory fileHistory,
        User        lockingUser,
        boolean     force
    )
    throws LockException,
           BackendProblem {
        String userId = NumberUtils.formatInt( lockingUser.getId() );
        fileHistory.unlock(
            lockingUser.getClientId(),
            userId,
            force
        );
    }


    /**
     *
     * @param fileHistory
     * @param user
     * @throws LockException
     * @throws BackendProblem
     */
    public static void delete(
        FileHistory         fileHistory,
        User                user
    )
    throws LockException,
           BackendProblem {
        String userId = NumberUtils.formatInt( user.getId() );
        fileHistory.delete(
            user.getClientId(),
            userId
        );
    }


    /**
     * Returns the FlyerUtils server component.
     * @return
     */
    public static FlyerUtils getInstance() {
        return Server
            .getServer()
            .getComponentOfType( FlyerUtils.class );
    }


    /**
     * Fills in the given folder's file list.
     * Also updates cross folder related documents.
     * @param folderView
     */
    public static void updateFilesListInFolder(
        View folderView
    ) {

        Document folderDocument = folderView.getDocument();
        Gui5Application application
            = (Gui5Application)folderDocument.getApplication();

        FlyerUtils flyerUtils = FlyerUtils.getInstance();

        ValueList files = folderDocument.collectionValue( "Files" );
        ValueList relatedFiles = folderDocument.collectionValue( "RelatedFiles" );
        files.clear();

        Folder folder = new Folder( folderDocument );

        Document host = null;
        try {
            host = folderDocument.followLink(
                "Document",
                false
            );
        }
        catch ( Exception dennoch ) {
            // no-op
        }

        folder.recalculateQuota();

        Gui5Ref parent = new Gui5Ref( folderDocument );

        try {
            FileSystem fileSystem = folder.getFileSystem( false );
            if ( fileSystem != null ) {

                for ( FileHistory fh : fileSystem ) {

                    for ( FileRevision fr : fh ) {

                        Document doc = createRowDocument(
                            application,
                            flyerUtils,
                            folder,
                            fh,
                            fr
                        );

                        files.add(
                            new NewDocumentLink(
                                "Files",
                                files.size(),
                                parent,
                                doc
                            )
                        );
 
                    }

                }

            }
        }
        catch ( QuotaException dennoch ) {
            throw new RuntimeException( dennoch );
        }


        //
        // Related files
        //
        if ( host != null ) {

            Flyer flyer = Flyer.getInstance( application );

            RelationManager relationManager
                = RelationManager.getInstance();

            Map<String, Collection<DocumentLink>> allRelatedDocuments
                = RelationManager.getRelatedDocuments( host );

Set<String> relationNames = allRelatedDocuments.keySet();
for ( String relationName : relationNames ) {

    Relation relation = relationManager.get( relationName );

    LocalizeableObject relationTitle = relation.getTitle();

    Collection<DocumentLink> relatedDocuments
        = allRelatedDocuments.get( relationName );

    for ( DocumentLink relatedLink : relatedDocuments ) {

        try {

Document relatedDocument = application.getDocument( relatedLink );

Folder relatedFolder = flyer.getFolder(
    relatedDocument,
    false
);

if ( relatedFolder != null ) {

    folder.recalculateQuota();

        try {
            FileSystem fileSystem = relatedFolder.getFileSystem( false );
            if ( fileSystem != null ) {

                for ( FileHistory fh : fileSystem ) {

                    for ( FileRevision fr : fh ) {

                        Document doc = createRelatedRowDocument(
                            application,
                            flyerUtils,
                            relationTitle,
                            relatedFolder,
                            fh,
                            fr
                        );

                        relatedFiles.add(
                            new NewDocumentLink(
                                "RelatedFiles",
                                relatedFiles.size(),
                                parent,
                                doc
                            )
                        );

                    }

                }

            }
        }
        catch ( QuotaException dennoch ) {
            throw new RuntimeException( dennoch );
        }

    } // end of if folder != null

        }
        catch ( Exception ignore )
        {
            BsmLogger.log( ignore );
        }

    }

}


        } // end of if host != null


        /*
        Clear the commit buffer snapshot of the folder view.
        */
        CommitBuffer buffer = application.getCommitBuffer();
        CommitBufferEntry entry = buffer.get( folderView.getRef() );
        if ( entry != null ) {
            entry.clearSnapshot();
        }


    } // end of updateFilesListInFolder



    private static Document createRowDocument(
        Application application,
        FlyerUtils  flyerUtils,
        Folder       folder,
        FileHistory fh,
        FileRevision fr
    )
    {

        int fVersion = fr.getVersion();

        Document doc
            = Templates
                .getGlobalTemplate(
                    "Temp",
                    "FlyerFolderFileRow"
                )
                    .createQuietly( application, null );

        RelativeFile relativeFile = fh.getRelativeFile();
        String relativeFileName = relativeFile.toString();
        String fileName = HtmlUtils.encodeNonLettersAndDigits(
            relativeFileName
        );

        FileRevision revision = fh.getRevision( fVersion );

        File relative  = relativeFile.getRelativeFile();
        String alias = folder.createDownloadFilename(
            relative
        );

        long id = revision.registerFile( application, alias );

        String url = ( (WebBasedApplication)application )
            .rewrite( "startFile?f=$APPREG_"+id+"_"+fileName );

        doc.set( "URL", url );

        doc.set( "File", relativeFileName );

        String version = "";
        if ( fh.size() > 1 ) {
            if ( fVersion == -1 ) {
                version = "";
            }
            else {
                version = "V " + ( fVersion + 1 );
            }
        }
        doc.set( "Version", version );

        long fSize = fr.getFileSize();

        String size = FileUtils.formatFileSize( fSize );

        doc.set( "Size", size );


        Date fTime = fr.getTime();
        doc.set( "Timestamp", new DateTime( fTime ).getDateTimeString() );

        String comment = null;

        LocalizedString userName = null;

        Lock lock = fr.isCurrent() ? fh.getLock() : null;
        if ( lock == null ) {

            userName = flyerUtils
                .getUserName(
                    fr.getClientId(),
                    fr.getUser()
                );

            comment = fr.getComment();

        }
        else {

            comment =lock.getComment();

            userName = flyerUtils
                .getUserName(
                    lock.getClientId(),
                    lock.getUser()
                );

        }

        doc.set( "User", userName.toString( application ) );

        doc.set( "Comment", comment );

        return doc;

    }


    private static Document createRelatedRowDocument(
        Application         application,
        FlyerUtils          flyerUtils,
        LocalizeableObject  relationTitle,
        Folder              folder,
        FileHistory         fh,
        FileRevision        fr
    )
    {

        int fVersion = fr.getVersion();

        Document doc
            = Templates
                .getGlobalTemplate(
                    "Temp",
                    "FlyerFolderRelatedFileRow"
                )
                    .createQuietly( application, null );

        RelativeFile relativeFile = fh.getRelativeFile();
        String relativeFileName = relativeFile.toString();
        String fileName = HtmlUtils.encodeNonLettersAndDigits(
            relativeFileName
        );

        FileRevision revision = fh.getRevision( fVersion );

        File relative  = relativeFile.getRelativeFile();
        String alias = folder.createDownloadFilename(
            relative
        );

        long id = revision.registerFile( application, alias );

        String url = ( (WebBasedApplication)application )
            .rewrite( "startFile?f=$APPREG_"+id+"_"+fileName );

        doc.set( "URL", url );

        doc.set( "Relation", relationTitle.toString( application ) );
        doc.set( "File", relativeFileName );
        doc.set( "Folder", folder.getName() );        
        doc.set( "FolderDocument", new Value( folder.getDocument() ) );

        long fSize = fr.getFileSize();

        String size = FileUtils.formatFileSize( fSize );

        doc.set( "Size", size );


        Date fTime = fr.getTime();
        doc.set( "Timestamp", new DateTime( fTime ).getDateTimeString() );

        return doc;

    }


    /**
     * Copies the files of the flyer folder of document {@code from} into the
     * flyer folder of document {@code to}, including sub folders.
     * @param from
     * @param to
     * @throws LockException
     * @throws BackendProblem
     * @throws ApplicationException
     * @throws DatastoreException
     * @throws QuotaException
     * @throws AccessException
     * @throws IOException
     */
    public static void copyFiles(
        Document from,
        Document to
    )
    throws  LockException,
            BackendProblem,
            ApplicationException,
            DatastoreException,
            QuotaException,
            AccessException,
            IOException {
        Application application = from.getApplication();
        Flyer flyer = Flyer.getInstance( application );
        if ( flyer != null ) {
            Folder fromFolder = flyer.getFolder( from, false );
            if ( fromFolder != null ) {
                boolean hasFiles = fromFolder.hasFiles( true );
                if ( hasFiles ) {
                    Folder toFolder = flyer.getFolder( to, true );
                    copyFolder( application, fromFolder, toFolder );
                }
            }
        }
    }


    /**
     *
     * @param application
     * @param from
     * @param to
     * @throws QuotaException
     * @throws LockException
     * @throws IOException
     */
    private static void copyFolder( Application application, Folder from, Folder to )
    throws QuotaException,
           LockException,
           IOException {
        FileSystem fileSystem = from.getFileSystem( false );
        if( fileSystem != null && fileSystem.size() > 0 ) {
            if ( to != null ) {
                for ( FileHistory fileHistory : fileSystem ) {
                    InputStream data = fileHistory.getCurrent().getContent();
                    FileRevision currentVersion = fileHistory.getCurrent();
                    String comment = currentVersion.getComment();
                    String committerName = currentVersion.getUser();
                    Integer userId = Value.toInt(committerName);
                    String clientId = currentVersion.getClientId();
                    User committer = null;
                    try {
                         committer = application.getAccessManager().getUserById(clientId, userId);
                    } catch (Exception e) {
                    }
                    if ( committer == null ) {
                        committer = application.getUser();
                    }
                    to.addFile(
                        fileHistory.getRelativeFile().getRelativeFile().getName(),
                        data,
                        committer,
                        comment
                    );
                   
                }
            }
        }
        Folder[] folders = from.getFolders( false, false );
        for ( Folder subfolder : folders ) {
            try {
                Folder createdSubFolder = 
                    to.getFolder(
                        subfolder.getInternalName(),
                        true
                    );
                copyFolder(
                    application,
                    subfolder,
                    createdSubFolder
                );                
            } catch (Exception e) {
                // Ignore for now.
            }
        }
    }


    /**
     * Moves the specified file history \fileHistory from the \from Folder into
     * the \to Folder and deletes the originial.
     * @param fileHistory
     * @param from
     * @param to
     * @throws QuotaException
     * @throws BackendProblem
     * @throws LockException
     * @throws IOException
     */
    public static void moveFile(
        FileHistory fileHistory,
        Folder from,
        Folder to,
        Application application
    )
    throws  QuotaException,
            BackendProblem,
            LockException,
            IOException {
        FileSystem fileSystem = from.getFileSystem( false );
        if( fileSystem != null && fileSystem.size() > 0 ) {
            fileSystem = to.getFileSystem( true );
            if ( fileSystem != null ) {
                for ( FileRevision fileRevision : fileHistory ) {
                    Integer userId = Value.toInt(
                        fileRevision.getUser()
                    );
                    User user
                        = application
                            .getAccessManager()
                                .getUserById(
                                    fileRevision.getClientId(),
                                    userId
                                );
                    to.addFile(
                        fileRevision.getFileName(),
                        fileRevision.getContent(),
                        user,
                        fileRevision.getComment()
                    );
                }
                delete( fileHistory, application.getUser() );
            }
        }
    }


    /**
     * Writes the content of the specified file of the current version into a temporary file.
     * @param folder        A Folder object (the type of folder, e.g. archive or normmanager, is not relevant).
     * @param fileName      The relative file name, e.g. "ITopHrDismissMail.txt"
     * @param targetFile    Target File object. Will be overwritten if it already exists.
     * @throws Exception
     */
    public static void writeFileContentToTemporaryFile(
        Folder  folder,
        String  fileName,
        File    targetFile
    ) throws Exception {
        if ( folder != null ) {
            FileSystem fileSystem = folder.getFileSystem( false );
            if ( fileSystem != null ) {
                FileHistory fileHistory = fileSystem.getFileHistory(
                    new RelativeFile( new File( fileName ) ),
                    false
                );
                if ( fileHistory != null && fileHistory.getCurrent() != null && targetFile != null ) {
                    InputStream in = fileHistory.getCurrent().getContent();
                    OutputStream out = new FileOutputStream( targetFile );
                    FileUtils.pipe( in, out );
                    in.close();
                    out.close();
                }
            }
        }
    }


    /**
     * Creates a temporary file to store the content from inside Flyer in.
     * @param application   Application
     * @param folderRevisionFileName    String containing folder id, revision number
     *                                  (or CURRENT) and relative file name separated
     *                                  by \\-
     * @return
     */
    public static File getFileFromFolderRevisionFileNameString(
        Application application,
        String folderRevisionFileName
    ) {
        String folderId = Strings.beforeFirst(
            folderRevisionFileName,
            '-'
        );
        int revision = -1;
        String revisionOrCurrent = Strings.afterFirst(
            folderRevisionFileName,
            '-'
        );
        revisionOrCurrent = Strings.beforeFirst(
            revisionOrCurrent,
            '-'
        );
        if ( "CURRENT".equals( revisionOrCurrent ) == false ) {
            try {
                revision = Integer.parseInt( revisionOrCurrent );
            }
            catch ( Exception e ) {
                application.log( e );
            }
        }
        String fileName = Strings.afterFirst(
            folderRevisionFileName,
            '-'
        );
        fileName = Strings.afterFirst(
            fileName,
            '-'
        );
        FlyerReply reply = getFolder(
            application,
            folderId,
            (byte) 2
        );
        Folder folder = reply.getFolder();
        File requestedFile = null;
        if ( folder != null ) {
            requestedFile = getFile(
                application,
                folder,
                revision,
                fileName
            );
        }
        return requestedFile;
    }


    /**
     * Returns the requested file in the requested revision.
     * @param application
     * @param folder        Folder object to look in, containing the requested file.
     * @param revision      Revision number of the requested file. -1 means current file.
     * @param fileName      File name, e.g. "invoice3434.txt"
     * @return              The requested file or null if no such file exists.
     */
    public static File getFile(
        Application application,
        Folder      folder,
        int         revision,
        String      fileName
    ) {
        File requestedFile = null;
        FlyerReply reply = getFileHistory(
            application,
            folder,
            fileName
        );
        FileHistory fileHistory = reply.getFileHistory();
        if ( fileHistory != null ) {
            FileRevision fileRevision = fileHistory.getRevision( revision );
            if ( fileRevision != null ) {
                requestedFile = fileRevision.getLocation().getAbsoluteLocation();
            }
        }
        return requestedFile;
    }


    /**
     * Creates a temporary file and writes the content of the specified file of the current version into it.
     * @param folder    A Folder object (the type of folder, e.g. archive or normmanager, is not relevant).     
     * @param fileName  The relative file name, e.g. "ITopHrDismissMail.txt"
     * @return          A File object containing the file's content.
     */
    public static File writeFileContentToTemporaryFile(
        Folder  folder,
        String  fileName
    ) throws Exception  {
        File tempDir = FileUtils.createTempDir( "flyer_folder_file-", "" );
        tempDir.deleteOnExit();
        File tempFile = new File( tempDir, fileName );
        String tempDirPath = tempDir.getCanonicalPath() + File.separator;
        if ( tempFile.getCanonicalPath().startsWith( tempDirPath ) == false ) {
            throw new IllegalArgumentException(
                fileName + " is not a valid file name."
            );
        }
        tempFile.deleteOnExit();
        writeFileContentToTemporaryFile(
            folder,
            fileName,
            tempFile
        );
        return tempFile;
    }


    /**
     * Returns an InputStream for the requested file.
     * @param folder
     * @param fileName
     * @return
     */
    public static InputStream getFileInputStream(
        Folder  folder,
        String  fileName
    ) {
        return folder.getCurrentVersion( fileName ).getContent();
    }


    /**
     * Returns the flyer folder of the specified document.
     * @param document  The document the folder belongs to.
     * @param create    If no folder exists yet, one is created if this is set to true.
     * @return
     */
    public static Folder getFolder(
        Document    document,
        boolean     create
    ) {

        Application application = document.getApplication();

        try {
            String id = getFolderId( application, document, create );
            FlyerReply reply = getFolder(
                application,
                id,
                (byte) 2
            );
            return reply.getFolder();
        }
        catch ( Exception e ) {
            application.log( e );
            return null;
        }

    }


    /**
     * Returns the folder of the specified folder id.
     * @param application   Application object.
     * @param folderId          The folders id for the requested folder.
     * @param demendedAccess    Minimum access level demanded for the returned folder.
     * @return                  FlyerReply containing accessdenied or notfound if requested, folder otherwise.
     */
    public static FlyerReply getFolder(
        Application application,
        String      folderId,
        byte        demendedAccess
    ) {
        FlyerReply reply = new FlyerReply();

        Flyer flyer = Flyer.getInstance( application );
        Folder folder = null;
        if ( !Strings.isEmpty( folderId ) ) {
            folder = flyer.getFolder(
                Value.toInt( folderId )
            );
        }

        if ( folder == null ) {
            reply.setNotFound( true );
        }
        else {
            reply.setFolder( folder );
            if ( hasAccess( application, flyer, folder, demendedAccess ) == false ) {
                reply.setAccessDenied( true );
            }
        }
        return reply;
    }


    /**
     * Returns if the application has the demanded access level or not.
     * @param application
     * @param flyer
     * @param folder
     * @param demendedAccess
     * @return
     */
    public static boolean hasAccess(
        Application     application,
        Flyer           flyer,
        Folder          folder,
        byte            demendedAccess
    ) {
        boolean access = true;
        if ( flyer.getAccess( folder.getDocument() ) < demendedAccess ) {
            Credential flyerAdmin = new Credential(
                "FlyerAdmin",
                new LocalizedString( "Flyer", "FlyerAdmin" )
            );
            access = application.getAcl().enabled( flyerAdmin, false );
        }
        return access;
    }


    /**
     * Returns the fileHistory of the specified file name.
     * @param application       Application object.
     * @param folder        Folder object.
     * @param file          String containing the relative file name, e.g. "folder1/subfolder1/filename.txt"
     * @return                  notfound if requested, fileSystem, fileHistory otherwise.
     */
    public static FlyerReply getFileHistory(
        Application application,
        Folder      folder,
        String      file
    ) {
        FlyerReply reply = new FlyerReply();
        if ( file == null ) {
            reply.setNotFound( true );
        }
        else {
            try {
                FileSystem fileSystem = folder.getFileSystem( false );
                if ( fileSystem != null ) {
                    reply.setFileSystem( fileSystem );
                    FileHistory fileHistory = fileSystem.getFileHistory(
                        new RelativeFile( new File( file ) ),
                        false
                    );

                    if ( fileHistory == null ) {
                        reply.setNotFound( true );
                    }
                    else {
                        reply.setFileHistory( fileHistory );
                    }
                }
                else {
                    reply.setNotFound( true );
                }
            } catch ( QuotaException quotaException ) {
                reply.setErrorMessage( quotaException.getLocalizedMessage( application ) );
            }
            catch ( BackendProblem backendProblem ) {
                reply.setErrorMessage( backendProblem.getMessage() );
            }
        }
        return reply;
    }

    
    /**
     * Make sure that REST properties are good - once per application life cycle.
     */
    public static void ensureRestability() {
        if ( restPropertiesChecked == false ) {
            restPropertiesChecked = true;
            RestUtils.ensureRestability( "Flyer" );
        }
    }


    /**
     * Update flyer links.
     * @param ref
     * @param application
     */
    public static void updateFlyerInfo(
 Gui5Ref ref,
        Gui5Application application
    ) {
        String id = StringUtils.after( ref.toString(), "app!flyer?list=");
        if ( id != null ) {
            FlyerReply reply = FlyerUtils.getFolder(
                application,
                id,
                (byte) 3
            );
            Folder folder = reply.getFolder();
            if ( folder != null ) {
                if ( reply.isAccessDenied() == false ) {
                    Document document = folder.getDocument();
                    DocumentLink hostLink
                        = document.documentLinkValue( "Document" );
                    if ( hostLink != null ) {
                        Set<View> hostDocViews = application
                            .getViewManager()
                                .getViewsForDocument( hostLink );
                        Iterator<View> iter = hostDocViews.iterator();
                        while ( iter.hasNext() ) {
                            View view = iter.next();
                            view.createActions(
                                application,
                                view.getRef(),
                                application.getCurrentTransaction()
                            );
                            try {
                                FieldFlyerUtils.setFlyerFolderInfo( view );
                            }
                            catch ( Exception e )  {
                                application.log( e );
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Stores the given image file in the document's flyer folder and sets its rest path as content
     * of the specified field. The fileName is the name the image file shall get inside the files section.
     * @param application   Application object.
     * @param document      Document containing the field.
     * @param field         field name.
     * @param image         File containing the new image.
     * @param fileName      File name the image file shall get inside the files section.
     * @throws UnsupportedEncodingException
     * @throws ApplicationException
     * @throws DatastoreException
     * @throws QuotaException
     * @throws AccessException
     */
    public static void setFieldImage(
        Application application,
        Document    document,
        String      field,
        File        image,
        String      fileName
    ) throws UnsupportedEncodingException,
             ApplicationException,
             DatastoreException,
             QuotaException,
             AccessException {
        if ( image != null ) {
            fileName = new String( fileName.getBytes(), "UTF-8" );

            Flyer flyer = Flyer.getInstance( application );
            Folder folder = flyer.getFolder( document, true );
            if ( folder != null ) {
                if ( hasAccess( application, flyer, folder, (byte) 3 ) == false ) {
                    throw new AccessException( folder.getDocument() );
                }

                //
                //  Remove the previous image
                //
                String restEntityId = document.stringValue( field );
                if ( restEntityId != null ) {
                    String internalRelativeFileName = decodeFileName(
                        StringUtils.afterLast( restEntityId, "-CURRENT-" )
                    );
                    FileHistory fileHistory = getFileHistory(
                        application,
                        folder,
                        internalRelativeFileName
                    ).getFileHistory();
                    if ( fileHistory != null ) {
                        fileHistory.delete(
                            application.getClientId(),
                            application.getUserId() + ""
                        );
                    }
                }

                try {
                    folder.addFile( fileName, new FileInputStream( image ), application.getUser(), null );
                    document.getProperty( field, "ImagePath" );
                    restEntityId
                        = "/projectile/restapps/flyer/api/binary/"
                            + document.getClientId()
                            + "/filerevisions/"
                            + folder.getId()
                            + "-"
                            + "CURRENT"
                            + "-"
                            + FlyerUtils.encodeFileName( fileName );
                    document.set( field, restEntityId );
                    document.save( true, false );
                }
                catch ( Exception dennoch ) {

                }

                Server.getServer().getFileManager().deleteFiles( document, field );
            }
        }
    }


    /**
     * Returns and creates (if it does not already exist) the folder of the specified document.
     * @param application
     * @param document
     * @return
     */
    public static String getFolderId(
        Application application,
        Document    document
    ) throws ApplicationException, QuotaException, AccessException, DatastoreException {
        return getFolderId( application, document, true );
    }


    /**
     * Returns and creates (if specified) the folder of the specified document.
     * @param application
     * @param document
     * @param create
     * @return
     */

    public static String getFolderId(
        Application application,
        Document    document,
        boolean     create
    ) throws ApplicationException, QuotaException, AccessException, DatastoreException {
        String result = null;
        Flyer flyer = Flyer.getInstance( application );
        Folder folder = flyer.getFolder( document, create );
        if ( folder != null ) {
            result = folder.getId();
        }
        return result;
    }

    public static String addFile(
        Application application,
        Document    document,
        File        inFile,
        String      newFileName
    ) throws ApplicationException, QuotaException, AccessException, DatastoreException {
        Flyer flyer = Flyer.getInstance( application );
        Folder folder = flyer.getFolder( document, true );
        try ( InputStream is = new FileInputStream( inFile ) ) {
            User user = application.getUser();
            FlyerReply reply = folder.addFile( newFileName, is, user, null );
            return createRestEntityId( reply );
        }
        catch( IOException ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the rest entity id for the file revision of the specified reply.
     * @param reply         FlyerReply
     */
    public static String createRestEntityId( FlyerReply reply ) {

        Folder folder = reply.getFolder();
        FileRevision fileRevision = reply.getFileRevision();
        FileHistory fileHistory = reply.getFileHistory();
        return createRestEntityId( folder, fileRevision, fileHistory );

    }

    /**
     * Returns the entity id for the specified file revision - as used by the flyer api.
     * @param folder
     * @param fileRevision
     * @param fileHistory
     * @return
     */
    public static String createRestEntityId(
        Folder folder,
        FileRevision fileRevision,
        FileHistory fileHistory
    ) {
        if ( folder != null && fileRevision != null && fileHistory != null ) {
            String folderId = folder.getId();
            String version = "CURRENT";
            if ( fileRevision.getVersion() != -1 ) {
                version = fileRevision.getVersion() + "";
            }
            File file = fileHistory.getRelativeFile().getRelativeFile();
            String downloadFilename = folder.createDownloadFilename( file );
            String filename = encodeFileName( downloadFilename );
            return folderId + "-" + version + "-" + filename;
        }
        else {
            return null;
        }
    }

    // 123-CURRENT-file-name
    // 123-8-file-name
    private static final Pattern REST_ENTITY_PATTERN
        = Pattern.compile( "\\d+-(CURRENT|\\d+)-(.+)" );

    /**
     * Exports a file into a temporary file from inside Flyer.
     * @param application
     * @param entity    The entity from the rest api, containing folderId, version or current
     *                  and relative file name.
     * @return
     * @throws Exception
     *
     * @see FlyerUtils.getFileFromFolderRevisionFileNameString()
     */
    public static File getFileFromRestEntityId(
        Application application,
        String entity
    ) throws Exception {
        Matcher m = REST_ENTITY_PATTERN.matcher( entity );
        if ( m.matches() == false ) {
            throw new IllegalArgumentException(
                entity + " is not a valid flyer entity id."
            );
        }
        String folderId = StringUtils.beforeFirst( entity, "-" );
        String filename = m.group( 2 );
        FlyerReply flyerReply = getFolder(
            application,
            folderId,
            (byte) 4
        );
        File temporaryFile = writeFileContentToTemporaryFile(
            flyerReply.getFolder(),
            filename
        );
        return temporaryFile;
    }

    /**
     * Removes the field image from inside of the Flyer folder.
     * @param application   Application object.
     * @param document      Document containing the field.
     * @param field         field name.
     * @throws ApplicationException
     * @throws DatastoreException
     * @throws QuotaException
     * @throws AccessException
     */
    public static void removeFieldImage(
        Application application,
        Document    document,
        String      field
    ) throws ApplicationException,
             DatastoreException,
             QuotaException,
             AccessException {
        Flyer flyer = Flyer.getInstance( application );
        Folder folder = flyer.getFolder( document );
        if ( folder != null ) {
            if ( hasAccess( application, flyer, folder, (byte) 3 ) == false ) {
                throw new AccessException( folder.getDocument() );
            }
            try {
                String restEntityId = document.stringValue( field );
                if ( restEntityId != null ) {
                    String internalRelativeFileName = decodeFileName(
                        StringUtils.afterLast( restEntityId, "-CURRENT-" )
                    );
                    FileHistory fileHistory = getFileHistory(
                        application,
                        folder,
                        internalRelativeFileName
                    ).getFileHistory();
                    if ( fileHistory != null ) {
                        fileHistory.delete(
                            application.getClientId(),
                            application.getUserId() + ""
                        );
                    }
                    document.setValue( field, new Value( (byte) 0 ) );

                    document.save( true, false );
                }
            }
            catch ( Exception dennoch ) {

            }
        }
    }

    public static String encodeFileName( String fileName ) {
        return StringUtils.encodeQP(
            fileName,
            null,
            LETTES_AND_DIGITS,
            '_');
    }

    public static String decodeFileName( String fileName ) {
        return StringUtils.decodeQP( fileName, '_' );
    }


    /**
     * Deletes flyer folders physically in the files root of Flyer,
     * if the following criteria are met:
     * <ul>
     *  <li>The system property bsm.flyer.deleteFolderWithoutDocument is not false.</li>
     *  <li>At least one Folder document exists in the Flyer datastore.</li>
     *  <li>The files root directory exists.</li>
     *  <li>The folder document or the document owning it does not exist anymore.</li>
     * </ul>
     * @return false if nothing was checked, true otherwise.
     */
    public static boolean deleteFlyerFolderWithoutFolderDocument( Application application )
    throws Exception {

        boolean active = Value.toBoolean(
            System.getProperty(
                "bsm.flyer.deleteFolderWithoutDocument",
                "true"
            )
        );
        if ( active == false ) {
            return false;
        }

        Query foldersQuery = Query.create( false, "Folder" );
        foldersQuery.setSpecialProperty("MaxResultSize", new Value(1));
        foldersQuery.setClientAccess(AllClients.ALL_CLIENTS);
        foldersQuery.setDatastore("Flyer");

        int documentCount = application
            .perform( foldersQuery )
                .getDocumentCount();
        if ( documentCount == 0 ) {
            return false;
        }

        Flyer flyer = Flyer.getInstance( application );
        String path = flyer.getFilesRoot();
        File dir = new File( path );
        if ( dir.exists() == false ) {
            return false;
        }

        for ( File folderDir : getFlyerFolders( dir ) ) {

            String client = "0";
            File parent = folderDir.getParentFile();
            if ( parent != null && parent.getName().startsWith( "cl_" ) ) {
                client = StringUtils.after( parent.getName(), "cl_" );
            }

            Document folder = null;
            try {
                DocumentLink folderLink = new DocumentLink(
                    "Flyer",
                    "Folder",
                    new Value( folderDir.getName() )
                );
                folder = application.load(
                    client,
                    folderLink
                );
            }
            catch( DataNotFoundException e ) {
                FileUtils.rmdir( folderDir );
            }
            if ( folder != null ) {
                try {
                    DocumentLink ownerLink = folder.documentLinkValue( "Document" );
                    if ( ownerLink != null ) {
                        application.load(
                            client,
                            ownerLink
                        );
                    }
                }
                catch ( DataNotFoundException e ) {
                    // Owner does not exist. Delete the folder:
                    folder.delete(
                        true,
                        true,
                        ArchiveManagerContainer.DEFAULT
                    );
                    // Delete the physical folder:
                    FileUtils.rmdir( folderDir );
                }
            }

        }

        return true;

    }


    /**
     * Recursively get a list of flyer folders inside a
     * clientId folder. Subfolders do not overlap, i.e.
     * once a folder has been found by this method, it
     * is not recursed into.
     * @param clientDir Client id folder, containing
     *                  physical flyer folders.
     * @return          List of flyer folders inside this client.
     */
    private static List<File> getFlyerFolders( File clientDir ) {
        List<File> result = new ArrayList<>();
        for ( File folder : clientDir.listFiles() ) {
            if ( folder.isDirectory() ) {
                String folderName = folder.getName();
                if ( folderName.matches( "\\d+" ) ) {
                    result.add( folder );
                }
                else if ( folderName.startsWith( "cl_" ) ) {
                    result.addAll(
                        getFlyerFolders( folder )
                    );
                }
            }
        }
        return result;
    }


}
