package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Folder implements Definitions {

  private Application application;
  private FlyerOne flyer;
  private Document document, host;
  private Quota quota;
  private String currentDir;

  public Folder (
      Document document,
      FlyerOne flyer ) {

    this.document = document;
    this.flyer = flyer;

    this.application = document.getApplication();
  }

  public Folder ( Document document ) {
    this( document, FlyerOne.getInstance( document.getApplication() ) );
  }

  public Folder getParent() {

	  if ( isRoot() )
		  return null;

    DocumentLink parentLink = document.documentLinkValue( "Parent" );

    // Access control is switched off for this link so the parent can be loaded even when access
    // checks would refuse it; a missing parent record is logged and surfaces as a
    // NullPointerException.
    parentLink.setAccessControl( false );

		try {
			return new Folder( application.getDocument( parentLink ), flyer );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			application.log( ex );
			throw new NullPointerException( Loc.error( "Datastore access problem" ).toString( application ) );
		}
  }

  public Folder getRoot() {
	  return getFlyer().getRoot();
  }

  public boolean isRoot() {
    return document.getValue( "Parent" ).isNull();
  }

  public boolean isHomes() {

  	Folder parent = getParent();
  	if ( parent == null )
  		return false;
    return parent.isRoot() && document.stringValue( "Name" ).equals( "home" );
  }

  public boolean isHome() {

  	Folder parent = getParent();
  	if ( parent == null )
  		return false;
    // The folder's Name holds the owning user's id, compared numerically here.
    return parent.isHomes() && document.intValue( "Name" ) == application.getUserId();
  }

  public Folder cd( Path path ) {

  	Folder current = this;
  	// An absolute path always starts from the root; any step that leaves the tree or names a
  	// missing folder makes the whole result null.
  	if ( !path.isRelative() )
  		current = getRoot();

  	for ( int i = 0; i < path.size(); ++i ) {

		  String component = path.getComponent( i );
		  if ( component.equals( "." ) ) {
			  // This moves "nowhere". Just ignore it
		  }
		  else
		  if ( component.equals( ".." ) ) {
	  		current = current.getParent();
		  }
		  else {
	  		current = current.getFolder( component );
		  }

		  if ( current == null )
		  	return null;
		}

  	return current;
  }

  /**
   * Get the subfolder with the given internal name.
   * The subfolder is not created automatically if it doesn't exist.
   * 
   * @param name Internal name of subfolder
   * @return Subfolder or null, if it doesn't exists
   */
  public Folder getFolder( String name ) {
  	try {
  		return getFolder( name, false );
  	} catch( QuotaException ex ) {
  		return null;
  	}
  }

  /**
   * Returns the subfolder with the given internal name.
   * The subfolder will be created automatically if it doesn't exist
   * and the {@code createIfNecessary} parameter is true.
   * 
   * @param name Internal name of subfolder
   * @param createIfNecessary Whether the folder should be created automatically
   *   if it doesn't exist
   *    
   * @return Subfolder or null, if it doesn't exist and was not created
   * @throws QuotaException If creating a new folder caused a quota excess
   */
  public Folder getFolder( String name, boolean createIfNecessary ) throws QuotaException {
  	return getFolder(name, createIfNecessary, false );
  }

  public Folder getFolder( String name, boolean createIfNecessary, boolean asArchive ) throws QuotaException {

    CollectionDocument result = getFoldersOfName( name );

    Document folderDoc = null;
    // getFoldersOfName sorts by Id ascending, so without the emergency flag the folder with the
    // highest Id wins among duplicates, and with it the lowest.
    for ( Document doc : result ) {
      folderDoc = doc;
      if ( EmergencyFlags.useFirstFolderOfMultipleWithSameName )
        break;
    }

    if ( folderDoc == null && createIfNecessary ) {
      // The name is also used as the description of the created folder.
      return newFolder( name, name, asArchive );
    }

    Folder folder = null;
    if ( folderDoc != null ) {
      folder = new Folder( folderDoc, flyer );
      folder.setHost( getHost() );
    }
    return folder;
  }

  public boolean hasFolder( String name ) {
  	try {
  		return getFolder( name, false ) != null;
  	}
  	catch ( QuotaException ex ) {
  		return false;
  	}
  }

  public Folder newFolder( String name, String description, boolean isArchive ) {

    // An existing folder of the same name is only logged; a second folder with that name is still
    // created.
    if ( hasFolder( name ) )
      application.log( new DuplicateKeyException( new LocalizedString( "Flyer", "Folder '$0' already exists in '$1'Folder", name, this.toString() ) ) );

    Document newDoc = application.create( "Flyer", "Folder" );
    newDoc.setValue( "Parent", new Value( document ) );

    Folder newFolder = new Folder( newDoc, flyer );
    // The current user becomes owner before the Name and other values are set and before the first
    // save.
    application.getAccessManager().setOwner( newFolder.document, application.getUser() );

    newFolder.document.setValue( "Name", name );
    newFolder.document.setValue( "Description", description);
    newFolder.document.setValue( "Document", new Value( getHost() ) );
    newFolder.document.setValue( "Archive", isArchive );

    try {
      newFolder.document.save( true );
      newFolder.recalculateQuota();
    } catch (ApplicationException ex) {
      application.handle(ex, "Assertion failed: cannot create folder " + name);
    } catch (DatastoreException ex) {
      // Only a primary-key collision, recognised by both message fragments in the root cause, is
      // retried once with a freshly numbered Id; any other datastore error, or a failed retry,
      // goes to handle() with the original exception.
      if (ex.getRootCause().getMessage().indexOf("Duplicate entry") > -1 &&
          ex.getRootCause().getMessage().indexOf("for key 'PRIMARY'") > -1) {
        try {
          // Primary key collision: assign a new Id and save again
          newFolder.document.autoNumber("Id");
          newFolder.document.save(true);
          newFolder.recalculateQuota();
        } catch (Exception ex1) {
          application.handle(ex, "Assertion failed: cannot create folder " + name);
        }
      } else {
        application.handle(ex, "Assertion failed: cannot create folder " + name);
      }
    }
    newFolder.setHost( getHost() );
    // The folder is returned even when saving failed and the error was only handled, so callers
    // cannot rely on it being persisted.
    return newFolder;
  }
  
  public boolean delete() throws AccessException, ApplicationException {
    
    // File storage is purged before the folder document is removed; backend, quota and datastore
    // failures are logged and reported as false, while access and application errors propagate.
    try {
      FileSystem fs = getFileSystem(false);
      if (fs != null) {
        fs.purge();
      }
      try {
        return document.delete( true, true, ArchiveManagerContainer.DEFAULT );
      } catch (DatastoreException ex) {
        application.log(ex, "Cannot delete folder " + this);
        return false;
      }
    } catch (BackendProblem ex) {
      application.log(ex, "Cannot delete folder " + this);
      return false;
    } catch (QuotaException ex) {
      application.log(ex, "Cannot delete folder " + this);
      return false;
    }
  }
  
  public int countFiles() {
    return getFiles().length;
  }
  
  public int countFolders(boolean canRead) {
  	return getFolders( canRead ).length;
  }

  public Folder[] getFolders( boolean canRead ) {
  	return getFolders( false, canRead );
	}

  public Folder[] getFolders( boolean deep, boolean canRead ) {

    Query query = Query.create( canRead, "Folder" );
    query.add( Query.exp( "Parent", "=", new Value( document ) ) );
    CollectionDocument subFolders = application.perform( query, "Flyer" );

    List<Folder> result = new ArrayList<Folder>();
    for ( Document subFolderDoc : subFolders ) {
      Folder subFolder = new Folder( subFolderDoc, flyer );
      subFolder.setHost( getHost() );
      result.add( subFolder );

      // Descendants are inserted directly after their own subfolder, giving a depth-first,
      // parent-before-children order.
      if ( deep )
        for ( Folder subSubFolder : subFolder.getFolders( deep, canRead ) )
        	result.add( subSubFolder );

    }

    Folder[] folders = new Folder[ result.size() ];
    return result.toArray( folders );
  }

  public CollectionDocument getFoldersOfName( String folderName ) {
    Query query = Query.create( false, "Folder" );
    query.add( Query.exp( "Name", "=", new Value( folderName ) ) );
    // Matching on the parent link built from this folder's Id keeps the lookup to direct children
    // only.
    query.add( Query.exp( "Parent", "=", new Value( new DocumentLink( "Flyer", "Folder", new Value( getId() ) ) ) ) );
    query.sort( "Id", true );
    return application.perform( query, "Flyer" );
  }

  public FlyerOne getFlyer() {
	  return flyer;
  }

  public void setCurrentDir( String currentDir ) throws FileNotFoundException {
    this.currentDir = currentDir;
  }

  public String getCurrentDir() {
    return currentDir;
  }

  /**
   * Returns the folder quota, that is the sum of all current head versions
   * of all files in this folder.
   * 
   * @return Sum of all current head versions
   */
  public Quota getQuota() {

    // The quota is computed once and cached until recalculateQuota(); if the filesystem cannot be
    // obtained, a zero quota is cached.
    if ( quota == null ) {

      quota = new Quota( 0, 0.0 );

      FileSystem fs = null;
      try {
        fs = getFileSystem( false );
      } catch ( Exception ex ) {
        // Bounce
      }

      if ( fs != null ) {

        for ( FileHistory history : fs ) {
          quota.add( history.getCurrent() );
        }
      }
    }

    return quota;
  }

  public void recalculateQuota() {
    quota = null;
  }

  public Document getDocument() {
    return document;
  }

  /**
   * Move files from a list of new files into this folder.
   * 
   * @param newFiles List of new files (one or more elements)

   * @return Number of files that were successfully loaded up
   */
  public int upload(
      List<File> newFiles,
      List<String> prefixes,
      MemoryLog log,
      String folder,
      User uploader,
      String message ) {

    int result = 0;

    // newFiles and prefixes are parallel lists read at the same index, so prefixes must hold at
    // least as many entries as newFiles.
    for ( int i = 0; i < newFiles.size(); ++i ) {

      File tmpFile = newFiles.get( i );
      String prefix = prefixes.get( i );

      try {

        String filename = createUploadFilename( tmpFile, prefix );
        if ( folder != null )
          filename = folder + "/" + filename;

        addFile(
            filename,
            new FileInputStream( tmpFile ),
            uploader,
            message );

        // Any difference from the temporary name counts as a rename, including one caused only by
        // the folder path prepended above.
        if ( tmpFile.getName().equals( filename ) )
          log.log( LogLevel.INFO, new LocalizedString( "Flyer", "File '$0' was successfully loaded up", tmpFile.getName() ) );
        else
          log.log( LogLevel.INFO, new LocalizedString( "Flyer", "File '$0' was successfully loaded up and renamed to '$1'", tmpFile.getName(), filename ) );

        ++result;

      } catch ( IOException ex ) {

        log.log( LogLevel.ERROR, new LocalizedString( "Flyer", "Error copying file" ), new BsmException( ex ) );

      } catch ( QuotaException ex ) {

        log.log( LogLevel.ERROR, new LocalizedString( "Flyer", "Error copying file" ), ex );

      } catch ( LockException ex ) {

        log.log( LogLevel.ERROR, new LocalizedString( "Flyer", "Error copying file" ), ex );

      } finally {

        // The temporary file is removed whether or not the upload succeeded, including when an
        // uncaught runtime exception propagates.
        tmpFile.delete();
      }
    }

    // The offline index is rescheduled once per batch, not per file.
    OfflineIndex.sheduleRegenerate();

    return result;
  }

  /**
   * Calculate a target filename, taking a source filename (a temporary file in
   * filesystem) and an optional prefix in which the file was sent over.
   * The target folder may have a special action handling the upload
   * filename.
   * 
   * @param src Source file in filesystem
   * @param prefix Prefix (optional)
   * 
   * @return Target filename
   */
  private String createUploadFilename( File src, String prefix ) {

    String result = src.getName();

    try {

      Document doc =
          document.followLink( "Document", false );

      Value action = null;
      if ( doc != null )
          action = doc.getProperty( "UploadFilenameAction" );
      if ( action != null ) {

        Map<String,Object> hints = new HashMap<String,Object>();

        hints.put( "document", doc );
        hints.put( "file", src );
        hints.put( "prefix", prefix );

        application.performAction( action.stringValue(), hints );

        // The action must put its filename under "result" in the hints; if it does not, the upload
        // filename becomes null.
        result = (String) hints.get( "result" );
      }
      else {

        // No action, just prepend the prefix (if any)
        if ( prefix != null ) {
          // For example, prefix "a" and file "x.txt" give "a_x.txt".
          result = prefix + "_" + result;
        }
      }

    } catch ( DataNotFoundException ex ) {

      // Target folder not linked.
      // This is okay here, we just do not call the trigger

    } catch ( Exception ex ) {

      // Should not happen

      application.log( ex );
    }

    return result;
  }

  /**
   * Calculate a download filename for a file of this folder.
   * The linked host document may have a special action handling the download
   * filename.
   * 
   * @param src Source file in filesystem (in archive folder)
   * 
   * @return Target filename
   */
  public String createDownloadFilename( File src ) {

    // Unlike the upload name, the default here is the full path of src, and no prefix is added.
    String result = src.getPath();

    try {

      Document doc =
          document.followLink( "Document", false );

      Value action = null;
      if ( doc != null )
        action = doc.getProperty( "DownloadFilenameAction" );
      if ( action != null ) {

        Map<String,Object> hints = new HashMap<String,Object>();

        hints.put( "document", doc );
        hints.put( "file", src );

        application.performAction( action.stringValue(), hints );

        result = (String) hints.get( "result" );
      }

    } catch ( DataNotFoundException ex ) {

      // Target folder not linked.
      // This is okay here, we just do not call the trigger

    } catch ( Exception ex ) {

      // Should not happen

      application.log( ex );
    }

    return result;
  }

  @Override
  public String toString() {
    return document.stringValue( "Name" );
  }

  public Document getHost() {
    return host;
  }

  public void setHost( Document host ) {
    this.host = host;
  }

  /**
   * Return the host document of this folder. If no host has been set,
   * the linked document is loaded; without a link, the host set on the
   * parent folder is used.
   * 
   * @return Host document or null, if no host could be found.
   */
  public Document findHost() {

    if ( host != null )
      return host;

    Document result = null;

    // The result is not cached in host; each call without a set host resolves it again.
    DocumentLink link = document.documentLinkValue( "Document" );
    if ( link == null || link.isNull() ) {

      Folder parent = getParent();
      // Uses the parent's host field rather than its findHost(), so inheritance reaches one level
      // only, and only if that parent has a host set.
      if ( parent != null && parent.getDocument() != null )
        result = parent.getHost();

    } else {

      try {

        result = application.load( link );

      } catch (Exception ex) {

        // Bounce
      }
    }

    return result;
  }

  private void filesChangedEvent() {

    // Only the host field is consulted, not findHost(), so no event fires for a folder whose host
    // was never set; action failures are logged and never thrown.
    Value action =
        host == null ? null : host.getProperty( "FlyerFilesChanged" );

    if ( action != null ) {

      try {

        application.performDocumentAction(
            host,
            action.stringValue() );

      } catch ( Exception ex ) {

        application.log( ex );
      }
    }
  }

  /**
   * Check whether this folder has a file with the given name.
   * 
   * @param relativeFile File in folder, relative to folder
   */
  public boolean hasFile( RelativeFile relativeFile ) {

    try {

      FileSystem fs = getFileSystem( false );
      if ( fs == null )
        return false;

      FileHistory history = fs.getFileHistory( relativeFile, false );
      if ( history == null )
        return false;

      // A history that exists but holds no revisions counts as absent.
      return history.size() > 0;

    } catch ( QuotaException ex ) {
      return false;
    }
  }

  /**
   * Return a list of files in this folder, specifically a list of
   * relative files, that is without name-spacing prefix.
   * 
   * @return Array of files (zero-length array if there's no file)
   */
  public File[] getFiles() {

    List<File> files = new ArrayList<File>();

    try {

      FileSystem fs = getFileSystem( false );
      if ( fs != null ) {
        for ( FileHistory fh : fs )
          files.add( fh.getRelativeFile().getRelativeFile() );
      }

    } catch ( QuotaException ex ) {
      // Bounce
    }

    return files.toArray( new File[ 0 ] );
  }

	/**
	 * 
	 Get a List<File> (and not Vector<File>)
  	 containing all files contained in this folder and all subfolders.
	 Folders themselves are taken out of this list.
	*/
	public List<File> getAbsoluteFilesRecursively() {
		
  	ArrayDeque<Folder> stack = new ArrayDeque<Folder>();
  	stack.push( this );
  	
  	ArrayList<File> result = new ArrayList<File>();
  	
  	while ( !stack.isEmpty() ) {
  		
  		Folder f = stack.pop();

  		for ( File file : f.getAbsoluteFiles() )
  			if ( file.isFile() )
  				result.add( file );

  		Folder[] folders = f.getFolders( false, true );
  		for ( Folder sub : folders )
  			stack.push(  sub );
  	}
  	
  	return result;
	}
	
  /**
   * Return a list of all files directly in this folder.
   * 
   * @return List of files
   */
  public List<File> getAbsoluteFiles() {

    // Without a filesystem an immutable empty list is returned; otherwise the list is a new
    // ArrayList.
    List<File> files = Collections.emptyList();

    try {

      FileSystem fs = getFileSystem( false );
      if ( fs != null ) {
        files = new ArrayList<File>();
        for ( FileHistory fh : fs ) {
          File file = fh.getCurrent().getLocation().getAbsoluteLocation();
          files.add( file );
        }
      }

    } catch ( QuotaException ex ) {
      // Bounce
    }

    return files;
  }

  /**
   * Add a new file to this folder or create a new revision, if it already
   * exists.
   * 
   * @param name Basename of file
   * @param content InputStream (will be copied)
   * @param committer New owner (or null / if unknown)
   * @param comment Revision comment
   * @return Reply of flyer
   * @throws IOException An I/O error has occurred
   * @throws QuotaException Quota problem
   * @throws LockException File is locked
   */
  public FlyerReply addFile(
      String name,
      InputStream content,
      User committer,
      String comment )

      throws IOException, QuotaException, LockException {

    FlyerReply reply = new FlyerReply();
    reply.setFolder( this );

    FileSystem fs = getFileSystem( true );
    reply.setFileSystem( fs );

    // Look if a file with this name already exists
    String filename = name;
    // The current directory is prepended only here; deleteFile uses the filename as given.
    if ( getCurrentDir() != null ) {
      filename = getCurrentDir() + "/" + filename;
    }

    // Passing true creates the history when the file is new, so the commit below becomes its first
    // revision.
    FileHistory history =
        fs.getFileHistory( new RelativeFile( new File( filename ) ), true );

    reply.setFileHistory( history );

    String userId = null;
    String clientId = null;
    if ( committer != null ) {
      // Without a committer both ids stay null and the revision is recorded without an author.
      userId = NumberUtils.formatInt( committer.getId() );
      clientId = committer.getClientId();
    }

    FileRevision revision =
        history.commit(
            content,
            application.now().getTime(),
            comment,
            clientId,
            userId );

    reply.setFileRevision( revision );

    // The quota is reset before the event fires so listeners see the new file counted.
    recalculateQuota();

    filesChangedEvent();

    return reply;
  }

  /**
   * Get the filesystem of this folder, creating it, if requested.
   * 
   * @return Filesystem
   */
  public FileSystem getFileSystem( boolean createIfNecessary ) throws QuotaException, BackendProblem {

    // A filesystem is identified by the folder Id together with the document's client id.
    return flyer.getBackend().getFilesystem(
        getId(),
        document.getClientId(),
        createIfNecessary );
  }

  /**
   * Delete the given file.
   * 
   * @param filename File name relative to folder
   * @param userId Deleting user or null
   * @throws IOException An I/O error has occurred
   * @throws BackendProblem BackendProblem
   * @throws LockException Cannot delete file, it is locked 
   */
  public void deleteFile( String filename, String clientId, String userId )
      throws IOException, BackendProblem, LockException {

    try {

      FileSystem fs = getFileSystem( false );
      if ( fs != null ) {

        FileHistory history =
            fs.getFileHistory( new RelativeFile( new File( filename ) ), false );

        // A missing filesystem or file is a no-op rather than an error.
        if ( history != null )
          history.delete( clientId, userId );
      }

    } catch ( QuotaException ex ) {
      // Bounce
    }

    // The index regeneration is scheduled even when no file was deleted.
    OfflineIndex.sheduleRegenerate();
  }

  /**
   * Does nothing.
   * 
   * @param id Id of folder
   */
  public static void deleteFiles( int id ) {
  }

  /**
   * Get folder name (actually display name: if Name holds a document link,
   * the caption of the linked document is returned).
   * 
   * @return Folder name
   */
  @Deprecated
  public String getName() {

	  String name = document.stringValue( "Name" );

	  try {
			// If Name parses as a document link, the caption of the linked document replaces it;
			// otherwise the raw name is returned.
			DocumentLink link = new DocumentLink( name );
			name = application.getCaption( link );
		}
		catch ( MalformedDocumentLinkException ex ) {
			// Bounce
		}

	  return name;
  }

  /**
   * Get description.
   * 
   * @return Description
   */
  public String getDescription() {
    return document.stringValue( "Description" );
  }

  public String getId() {
    return document.stringValue( "Id" );
  }

  /**
   * This folder is a system folder only for archive files.
   */
  public boolean isArchive() {
    return document.booleanValue( "Archive" );
  }

  public void deleteIfEmpty( boolean deep ) throws ApplicationException, DatastoreException {

  	// Children are processed first so that a folder whose subfolders were all removed can itself
  	// be purged in the same pass.
  	if ( deep )
  		for ( Folder child : getFolders( false ) )
  			child.deleteIfEmpty( deep );

  	if ( ObjectUtils.isNull( getFolders( false ) ) && ObjectUtils.isNull( getFiles() ) )
  		purge();

  }

  public void purge() throws DatastoreException, ApplicationException {
  	BSM.shredder( document );
  }

  /**
   * Return whether this folder contains at least one file.
   * 
   * @return Whether this folder contains at least one file
   */
  public boolean hasFiles() {
  	return hasFiles( false );
  }

  /**
   * Return whether this folder (or any subfolder, if deep is true) contains at least one file.
   * 
   * @return <code>true</code> iff this folder (or any subfolder, if deep is true) contains at least one file
   */
  public boolean hasFiles( boolean deep ) {

  	boolean ret = false;

  	if ( countFiles() > 0 )
  		ret = true;

  	else if ( deep ) {

	    Folder subFolders[] = getFolders( false );

	    for ( int i = 0; i < subFolders.length; i++ ) {
	      Folder subFolder = subFolders[ i ];
	      // Searching stops at the first subfolder found to contain a file.
	      if ( subFolder.hasFiles( true ) ) {
	        ret = true;
	        break;
	      }
	    }
  	}

		return ret;
  }

  public String getFileUrl( String fileName ) {

    String url = null;

    try {

      FileSystem filesystem = getFileSystem( false );
      if ( filesystem != null ) {

        // Matches by base name only, ignoring subdirectories; the loop does not stop, so the last
        // matching file determines the URL, and every match is registered.
        for ( FileHistory history : filesystem ) {

          File relativeFile = history.getRelativeFile().getRelativeFile();
          if ( relativeFile.getName().equals( fileName ) ) {

            String name = createDownloadFilename( relativeFile );
            String normName =
                HtmlUtils.fixSpecialCharsInUrl( name );

            long fileRegistered =
                history.getCurrent().registerFile( application, name );

            url =
                ((WebBasedApplication) application).
                    rewrite( "startFile?f=$APPREG_" + fileRegistered + "_" + normName );
          }
        }
      }

    } catch ( Exception ex ) {
      // Checked failures, and a ClassCastException when the application is not web based, are
      // rethrown unchecked.
      throw new RuntimeException( ex );
    }

    return url;
  }
  
  public FileRevision getCurrentVersion( String fileName ) {

    FileRevision revision = null;
    
    try {

      FileSystem filesystem = getFileSystem( false );
      if ( filesystem != null ) {
      
        for ( FileHistory history : filesystem ) {
          File relativeFile = history.getRelativeFile().getRelativeFile();
          // Unlike getFileUrl, the first file with a matching base name is returned.
          if ( relativeFile.getName().equals( fileName ) )
            return history.getCurrent();
        }
      }
    
    } catch ( Exception ex ) {
      throw new RuntimeException( ex );
    }
    
    return revision;
  }
  
  public List<FileRevision> getCurrentVersions() {

    List<FileRevision> files = new ArrayList<FileRevision>();
    
    try {

      FileSystem filesystem = getFileSystem( false );
      if ( filesystem != null ) {
      
        for ( FileHistory history : filesystem )
          files.add( history.getCurrent() );
      }
    
    } catch ( Exception ex ) {
      // Bounce
    }
    
    return files;
  }

  /**
   * Get internal name.
   * 
   * @see #getName() getName
   * @return Internal name
   */
  public String getInternalName() {
      
      return document.stringValue( "Name" );
  }

	public void setName(String name) {
		document.setValue("Name", name);
	}
  
	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}

	public void setParent( String parent ) {
		// The new parent link always points into this folder's own datastore.
		document.setValue(
			"Parent",
			new DocumentLink(
				document.getDatastoreName(),
				"Folder",
				new Value( parent ) ) );
	}

	public static void copy(Application application, Folder src, Folder dst) {

  	if (application == null || src == null || dst == null)
  		return;

  	src.getFiles();

  	// Each file is added under its base name with the current user as committer; a failure on one
  	// file is logged and copying continues with the next.
  	for (File srcFile : src.getAbsoluteFiles())
  		try (InputStream is = new FileInputStream(srcFile)) {
  			dst.addFile(srcFile.getName(), is, application.getUser(), null);
  		} catch (QuotaException | IOException ex) {
  			application.log(ex);
  		}
  }

	public static void overwrite( Application application, Folder src, Folder dst ) throws IOException {

  	if ( dst == null )
  		return;

  	// Delete all files in dst
  	for ( File dstFile : dst.getAbsoluteFiles() )
  		if ( !dstFile.delete() )
  			throw new IOException( "Could not remove file " + dstFile + "." );

  	// Add those files of src
  	copy( application, src, dst );
	}
}
