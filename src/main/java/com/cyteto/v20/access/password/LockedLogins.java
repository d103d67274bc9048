/*
 * Counts failed logins per client and login in memory, and once the configured maximum is reached
 * it stores a LockedLogin document in the Rights datastore, holding the collected failure log.
 * isLocked reports a login as locked while that document exists. When the user's configured lock
 * duration has passed, isLocked deletes the document and clears the counter. The waitingLocks map
 * is shared between failed and loginSuccessful, and an entry is dropped either on success or once
 * its lock document has been saved.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

public class LockedLogins
    implements ServerComponent {

  /**
   * Pending failures for one client/login pair; log holds one line per failure, newest first.
   */
  static class LoginInfo {
    int count;
    String log;
  }


  private final Application application;


  private final Map<SimpleCompoundKey, LoginInfo> waitingLocks = new HashMap<>();


  private final LocalTime localTime;

  /**
   * The waitingLocks counts are kept across reloads.
   */
  @Override
  public void reload() {
    // Intentionally left empty
  }


  /**
   * Creates its own application; the two-argument constructor lets a caller supply one instead.
   */
  public LockedLogins( LocalTime localTime ) {
    this.localTime = localTime;


    application = new ComponentApplication( "0" );
  }


  public LockedLogins( LocalTime localTime, Application application ) {
    this.localTime = localTime;
    this.application = application;
  }


  public static LockedLogins getInstance() {
    return Server.getServer().getComponentOfType( LockedLogins.class );
  }


  public boolean isLocked( String clientId, String login ) {

    DocumentLink link = new DocumentLink( "Rights", "LockedLogin", new Value( login ) );

    Document document = null;

    try {
      document = application.load( clientId, link );
    } catch( DataNotFoundException e ) {
      // Nothing to do
    }

    // A missing document, including one not found by load, means the login is not locked.
    if( document == null ) {
      return false;
    }

    AccessManager manager = AccessManager.getInstance();
    
    User user = manager.getUserByLogin( clientId, login );
    
    Float lockedDuration = null;
    
    if( user != null ) {
      PasswordManagerConfig config = PasswordManagerConfig.getInstance( user );
      lockedDuration = config.getLockedDuration();
    }

    // With no user, or with no or a non-positive duration, the lock never expires here and true is
    // returned until the document is removed elsewhere.
    if( lockedDuration != null && lockedDuration > 0 && isLockDurationExceeded( document, lockedDuration ) ) {
      try {
        // The counter is cleared before shredding, and the method still returns false if shredding
        // throws.
        loginSuccessful( clientId, login );

        BSM.shredder( document );
      } catch( Exception ex ) {
        application.log( ex, "Could not remove lock document of login: " + login + "." );
      }

      return false;
    }

    return true;
  }
  

  /**
   * Duration is in hours and both times are cut to whole minutes: for 1.5 hours, created 10:00:40
   * becomes 10:00, and now 11:30:10 becomes 11:30 minus 90 minutes, which is 10:00, so the lock is
   * exceeded. The int cast drops fractional minutes, so 0.01 hours gives 0 and expires at once.
   */
  private boolean isLockDurationExceeded( Document lock, float duration ) {

    Calendar created = Calendar.getInstance();
    created.setTime( lock.dateTimeValue( "Created" ).getTime() );
    created = DateUtils.truncate( created, Calendar.MINUTE );

    Calendar compare = DateUtils.truncate( Calendar.getInstance(), Calendar.MINUTE );

    int minutesLocked = (int)( duration * 60 );

    compare.add( Calendar.MINUTE, -minutesLocked );

    if( compare.compareTo( created ) >= 0 ) {
      return true;
    }

    return false;
  }
  
  
  public void failed( String clientId, String login, String remoteAddress ) {
    SimpleCompoundKey key = new SimpleCompoundKey( clientId, login );
    LoginInfo lock = waitingLocks.get( key );
    if( lock == null ) {
      lock = new LoginInfo();
      waitingLocks.put( key, lock );
      lock.count = 1;
      lock.log = createLogEntry( clientId, login, remoteAddress );
    } else {
      lock.count++;
      
      lock.log = createLogEntry( clientId, login, remoteAddress ) + "\n" + lock.log;
    }

    // The limit comes from the config fetched with null, not from the user's config as in
    // isLocked.
    PasswordManagerConfig config = PasswordManager.getInstance().getConfig( null );
    Integer attempts = config.getMaxLoginAttempts();
    // With a maximum of 3, the third failure creates the lock. A null maximum never locks.
    if( attempts != null && lock.count >= attempts ) {
      Document document = application.create( "Rights", "LockedLogin" );
      document.setClientId( clientId );
      document.set( "Login", login );
      document.set( "Log", lock.log );
      try {
        document.save( true );
        // The entry is removed only after a successful save, so a failed save is retried on the
        // next failure with a higher count.
        waitingLocks.remove( key );
      } catch( Exception ex ) {
        application.log( ex, "Error while storing a login lock." );
      }
    }
  }


  public void loginSuccessful( String clientId, String login ) {
    waitingLocks.remove( new SimpleCompoundKey( clientId, login ) );
  }


  private String createLogEntry( String clientId, String login, String remoteAddress ) {
    return "Login '" + login
      + "' (" + clientId + ") failed at " + localTime.now()
      + " from " + remoteAddress;
  }


  protected String createLockedLogEntry( String clientId, String login,
      String remoteAddress ) {
    return "locked client/login '" + clientId + "/" + login
        + "' tried to log in at " + localTime.now() + " from "
        + remoteAddress;
  }
}
