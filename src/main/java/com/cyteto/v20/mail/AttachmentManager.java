/*
 * Stores mail attachments as files in one directory per mail id under a root taken from
 * MailerConfig, with a parallel temp area under root/temp. The add methods write into the temp
 * directory and mark the files for deletion at JVM exit, and permanent later moves them into the
 * mail's permanent directory. getAll, remove, delete and copy each work on both areas. A shared
 * instance is built when the class loads, and reload recomputes both roots.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.mail.mail2.MailId;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class AttachmentManager implements FileFilter, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Created eagerly, so MailerConfig is read as soon as this class is initialized.
   */
  private static AttachmentManager instance = new AttachmentManager();


  /**
   * Set only by reload; the configured attachments root is resolved through Fullname.fullname.
   */
  private File rootDir;
  private File tempRoot;


  public AttachmentManager() {
    reload();
  }


  public void copy( MailId oldMail, MailId newMail )
    throws IOException {

    File oldDir = getDir( oldMail, false );
    if( oldDir.exists() ) {
      File newDir = getDir(newMail, true);
      // The target is emptied first so that files already there don't mix with the copied ones.
      FileUtils.deleteAll( newDir );
      FileUtils.copyAll( oldDir, newDir );
    }

    // Copy temp attachments
    File oldTempDir = getTempDir( oldMail, false );
    if( oldTempDir.exists() ) {
      File[] oldTempFiles = oldTempDir.listFiles();
      for( int i=0; i<oldTempFiles.length; i++ ) {
        // Temp files are re-added through add, so they land in the new mail's temp directory and
        // are marked for deletion at exit.
        add( newMail, oldTempFiles[i] );
      }
    }

  }


  public void delete( MailId mail ) {
    // Removes both the permanent and the temp directory of the mail.
    File dir = getDir( mail, false );
    FileUtils.rmdir( dir );

    dir = getTempDir( mail, false );
    FileUtils.rmdir( dir );
  }


  /**
   * Returns permanent files first, then temp files, keeping only regular files through accept. A
   * name present in both areas appears twice.
   */
  public List<File> getAll( MailId mail ) {
    List<File> all = new ArrayList<File>();
    File dir = getDir( mail, false );
    File[] files = null;
    if( dir.exists() ) {
      files = dir.listFiles( this );
      // A null listing is logged, not thrown, so the result can be partial.
      if( files != null ) CollectionUtils.addAll( all, files );
      else BsmLogger.logger.fatal( "could not read files from '" + dir + '\'' );
    }

    dir = getTempDir( mail, false );
    if( dir.exists() ) {
      files = dir.listFiles( this );
      if( files != null ) CollectionUtils.addAll( all, files );
      else BsmLogger.logger.fatal( "could not read files from '" + dir + '\'' );
    }

    return all;
  }

  public void add( MailId mail, File file )
    throws IOException {

    File dir = getTempDir( mail, true );
    FileUtils.copy( file, dir );

    // The copy at dir/name is registered for deletion when the JVM exits.
    new File( dir, file.getName() )
      .deleteOnExit();
  }

  public void add( MailId mail, String fileName, InputStream data )
    throws IOException {

    File dir = getTempDir( mail, true );
    File file = new File( dir, fileName );
    // Rejects names whose canonical path leaves dir, such as "../x", and names that resolve to dir
    // itself, such as "" or ".".
    if( !isWithin( dir, file ) ) {
      throw new IOException( "invalid attachment name '" + fileName + '\'' );
    }

    FileOutputStream out = new FileOutputStream( file );
    FileUtils.pipe( data, out );
    // The caller's stream is closed here as well.
    data.close();
    out.close();

    file.deleteOnExit();
  }

  public void add( MailId mail, String fileName, Reader data )
    throws IOException {

    File dir = getTempDir( mail, true );
    File file = new File( dir, fileName );
    if( !isWithin( dir, file ) ) {
      throw new IOException( "invalid attachment name '" + fileName + '\'' );
    }

    // FileWriter writes with the platform's default charset.
    FileWriter out = new FileWriter( file );
    FileUtils.pipe( data, out );
    data.close();
    out.close();

    file.deleteOnExit();
  }

  public void permanent( MailId mail )
    throws IOException {

    // Does nothing when the mail has no temp directory; otherwise the attachments afterwards live
    // only in the permanent directory.
    File tempDir = getTempDir( mail, false );
    if( tempDir.exists() ) {
      // Copy all files from temp dir to permanent dir

      File permDir = getDir( mail, true );

      FileUtils.copyAll(tempDir, permDir );
      FileUtils.rmdir( tempDir );
    }

  }


  @Override
  public boolean accept( File pathname ) {
    return pathname.isFile();
  }


  public File getDir(MailId mail) {
    return new File( rootDir, mail.getMailId() );
  }


  private File getTempDir(MailId mail) {
    return new File( tempRoot, mail.getMailId() );
  }

  private File getDir(MailId mail, boolean create) {
    File dir = getDir( mail );

    // Existing directories are left as they are; mkdirs also creates missing parents.
    if( create ) dir.mkdirs();

    return dir;
  }

  private File getTempDir(MailId mail, boolean create) {
    File dir = getTempDir( mail );

    if( create ) {
      dir.mkdirs();
      // At exit the JVM deletes registered paths in reverse order of registration, so files added
      // later go before this directory, which is only removed if it is empty by then.
      dir.deleteOnExit();
    }

    return dir;
  }


  public void remove(MailId mail, String name) {

    // Deletes the named file from either area and silently ignores names that resolve outside the
    // mail's directory.
    File dir = getDir( mail, false );

    if( dir.exists() ) {
      File file = new File( dir, name );
      if( isWithin( dir, file ) ) file.delete();
    }

    File tempDir = getTempDir( mail, false );

    if( tempDir.exists() ) {
      File file = new File( tempDir, name );
      if( isWithin( tempDir, file ) ) file.delete();
    }

  }

  private static boolean isWithin( File dir, File file ) {
    try {
      // Canonical paths resolve ".." and symbolic links before the prefix test. Example: with dir
      // /r/temp/m1 and name "../m2/f", the target is /r/temp/m2/f, which doesn't start with the
      // base, so the result is false.
      Path base = dir.getCanonicalFile().toPath();
      Path target = file.getCanonicalFile().toPath();
      return target.startsWith( base ) && !target.equals( base );
    } catch( IOException ex ) {
      // A path that can't be resolved counts as outside.
      return false;
    }
  }

  public void reload() {
    MailerConfig mailerConfig = MailerConfig.getInstance();
    rootDir = new File( Fullname.fullname( mailerConfig.getAttachmentsRoot() ) );
    tempRoot = new File(rootDir, "temp");
  }


  public static AttachmentManager getInstance() {
    return instance;
  }

}
