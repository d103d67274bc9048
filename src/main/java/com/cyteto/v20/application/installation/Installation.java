/*
 * Decides whether the server may start, and caches the answer in a static field until reload
 * clears it. checkInstallation tests in order that the application path is set, that the
 * installation properties in the working directory exist and are valid, and that their version
 * matches the running software. It then refuses a lock file written by another process, unless a
 * system property allows it. Once these pass, it writes a fresh lock file. The first failing test
 * ends the check with its status code.
 */
package com.cyteto.v20.application.installation;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.io.IOException;

public class Installation {


  /**
   * Null means "not yet checked"; getStatus fills it and reload resets it.
   */
  private static InstallationStatus status = null;

  
  
  
  /**
   * The checks run whenever status is still null; after a result is stored, calls return it
   * without touching the file system.
   */
  public static InstallationStatus getStatus() {
    if ( status == null ) {
      synchronized ( Installation.class ) {
        status = checkInstallation();
      }
    }
    return status;
  }
  
  
  
  private static InstallationStatus checkInstallation() {
    
    
    if ( ApplicationPath.getApplicationPath() == null ) 
      return new InstallationStatus( StatusCode.APPLICATION_PATH_UNDEFINED, null );
    
    
    // The properties file and the lock file are both looked up in the directory that Fullname
    // resolves for ".".
    File workingDir = new File( Fullname.fullname( "." ) );
    InstallationProperties installationProperties = new InstallationProperties( workingDir );
    if ( !installationProperties.exists() )
      return new InstallationStatus( StatusCode.INSTALLATION_PROPERTIES_MISSING, null );
    if ( !installationProperties.isValid() )
      return new InstallationStatus( StatusCode.INSTALLATION_PROPERTIES_INVALID, null );
    // A mismatch message reads "Expected <running version> but found <installed version>".
    if ( !J.equal( BsmVersion.getName(), installationProperties.getBsmVersion() ) ) 
      return new InstallationStatus( 
          StatusCode.WRONG_SOFTWARE_VERSION, 
          "Expected " 
            + BsmVersion.getName() 
            + " but found " + installationProperties.getBsmVersion() );


    LockFile lockFile = new LockFile( workingDir );

    try {
      
      // A lock file whose pid equals this process's pid is not treated as foreign, for example
      // when the check runs again after reload.
      if ( lockFile.exists() && !lockFile.isMyProcess() ) {

        InstallationStatus lockFileExistsStatus = new InstallationStatus( 
            StatusCode.LOCKFILE_EXISTS, 
            "Lockfile: " + lockFile.getFile().getAbsolutePath() 
              + ", System-Property bsm.lockfile.preventSystemStart=true prevents a start of the system in this state.\n"
              + "Please check if the process with the process id found in the lockfile is still running.\n"
              + "If you are sure, that the Projectile server is not running, you can delete the lockfile and start again."
            );
        // The property defaults to "true", so a foreign lock file blocks start; only when it is
        // set to false is the status logged at fatal level, and startup continues.
        if ( Value.toBoolean( System.getProperty( "bsm.lockfile.preventSystemStart", "true" ) ) ) 
          return lockFileExistsStatus;
        BsmLogger.logger.fatal( lockFileExistsStatus.toString() );
        BsmLogger.logger.fatal( "Will ignore lockfile because bsm.lockfile.preventSystemStart=false is set." );
        
      }
    } catch ( Exception ex ) {
      // Any failure while reading the lock file, such as an unreadable file, is printed, and the
      // check goes on as if no foreign lock existed.
      ex.printStackTrace( System.err );
    }
    
    try { 
      // Reached when no lock file exists, when it is this process's own, or when a foreign one is
      // ignored; in each case the file is rewritten with this process's id.
      lockFile.create();
    } catch ( IOException ex ) {
      ex.printStackTrace( System.err );
      return new InstallationStatus( StatusCode.LOCKFILE_CANNOT_BE_CREATED, ex.getMessage() );
    }
    
    return new InstallationStatus( StatusCode.OK, null );
    
  }



  /**
   * Clearing both the cache and the path makes the next getStatus repeat every check, including
   * rewriting the lock file.
   */
  public static void reload() {
    status = null;
    ApplicationPath.setPathFromContext( null );
  }
  
  
}
