/*
 * Manages the marker file server-is-running.lock in the working directory and three companion
 * files: pid, dumpstack.sh and dumpstack.bat. create writes the lock file in Properties format,
 * with pid, creation time, version and absolute path, and writes the companion files beside it.
 * isMyProcess loads the lock file back and compares its pid with the current process id. cleanup
 * removes all four files, and ensureExists writes them only when the lock file is absent.
 */
package com.cyteto.v20.application.installation;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.os.OsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class LockFile {


  public static final String FILE_NAME = "server-is-running.lock";
  
  
  private boolean exists;
  private File workingDir;
  private File lockfile;

  /**
   * Holds the cached answer of isMyProcess; it is computed on the first call per instance, so
   * later changes to the file are not seen.
   */
  private Boolean isMyProcess = null;
  
  
  
  public LockFile( File workingDir ) {
    this.workingDir = workingDir;
    this.lockfile = new File( workingDir, FILE_NAME );
    this.exists = lockfile.exists();
  }
  
  
  /**
   * Creates the files only if the lock file is absent; an IOException is logged rather than passed
   * on.
   */
  public static void ensureExists() {
    File workingDir = new File( Fullname.fullname( "." ) );
    LockFile lockFile = new LockFile( workingDir );
    if ( !lockFile.exists() ) {
      try {
        lockFile.create();
      } catch ( IOException ex ) {
        BsmLogger.log( ex );
      }
    }
  }
  
  
  
  public boolean exists() {
    return lockfile.exists();
  }
  
  
  public File getFile() {
    return lockfile;
  }


  /**
   * The key=value lines with # comments can be parsed by Properties.load, which is how isMyProcess
   * reads the pid key back.
   */
  public void create() throws IOException {

    String PID = OsUtils.getProcessId();
    
    PrintWriter writer = new PrintWriter( lockfile );
    writer.println( "# Generated file. Do not change." );
    writer.println( "" );
    writer.println( "# Process id of application server in operating system" );
    writer.println( "pid=" + PID );
    Date date = new Date();
    writer.println( "" );
    writer.println( "# Time when this file was created" );
    writer.println( "timestamp=" + date.getTime() );
    writer.println( "time=" + date );
    writer.println( "" );
    writer.println( "# Software version" );
    writer.println( "version=" + BsmVersion.getName() );
    writer.println( "jars=" + BsmVersion.getJarTimestampText() );
    writer.println( "" );
    writer.println( "# Location of this file" );
    writer.println( "file=" + lockfile.getAbsolutePath() );
    writer.close();
    // deleteOnExit removes only the lock file at normal JVM exit; the pid and script files are not
    // registered and stay behind.
    lockfile.deleteOnExit();
    
    File pidFile = new File( workingDir, "pid" );
    writer = new PrintWriter( pidFile );
    // print rather than println, so the pid file contains only the id, with no line break.
    writer.print( PID );
    writer.close();

    File shellscript = new File( workingDir, "dumpstack.sh" );
    writer = new PrintWriter( shellscript );
    writer.println( "#!/bin/sh" );
    writer.println( "# this file is generated on server start" );
    // kill -3 sends SIGQUIT to this JVM, which makes it print a thread dump.
    writer.println( "kill -3 " + PID );
    writer.close();
    

    shellscript = new File( workingDir, "dumpstack.bat" );
    writer = new PrintWriter( shellscript );
    writer.println( "REM this file is generated on server start" );
    // The Windows counterpart runs a helper under bin, with its path resolved through Fullname.
    writer.println( Fullname.fullname( "bin\\SendSignal.exe " + PID ) );
    writer.close();
    
    
    
  }


  /**
   * Removes all four files; a file that does not exist is simply skipped, since File.delete
   * returns false for it.
   */
  private void deleteAll() {
    delete( lockfile );
    delete( new File( workingDir, "pid" ) );
    delete( new File( workingDir, "dumpstack.sh" ) );
    delete( new File( workingDir, "dumpstack.bat" ) );
  }
  
  
  /**
   * File.delete reports failure by returning false; the catch covers exceptions such as a
   * SecurityException.
   */
  private void delete( File file ) {
    if ( file != null ) {
      try {
        file.delete();
      } catch ( Exception e ) {
        // Ignore
      }
    }
  }


  public static void cleanup() {
    File workingDir = new File( Fullname.fullname( "." ) );
    LockFile lockFile = new LockFile( workingDir );
    lockFile.deleteAll();
  }

  
  
  /**
   * Throws if the lock file cannot be opened, which Installation catches. The comparison is on
   * strings, and a file without a pid key yields null for pidInLockfile.
   */
  public boolean isMyProcess() throws FileNotFoundException, IOException {
    if ( isMyProcess == null ) {
      Properties properties = new Properties();
      properties.load( new FileInputStream( lockfile ) );
      String currentPid = OsUtils.getProcessId();
      String pidInLockfile = properties.getProperty( "pid" );
      isMyProcess = J.equal( currentPid, pidInLockfile );
    }
    return isMyProcess;
  }
  
  
  
}
