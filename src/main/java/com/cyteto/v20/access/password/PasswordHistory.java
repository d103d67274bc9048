package com.cyteto.v20.access.password;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.List;

/**
 * Password history of a user.
 */
public class PasswordHistory {

  private static final String METHOD_MD5 = "MD5";
  private static final String METHOD_SHA256 = "SHA256";

  private final User user;

  private final Application application;

  private final PasswordManagerConfig config;

  
  private PasswordHistory( Application application, User user, PasswordManagerConfig config ) {
    this.application = application;
    this.user = user;
    this.config = config;
  }


  /**
   * Get a password history manager for this user.
   * @param application Application context. Must not be null.
   * @param user User. Must not be null.
   * @param config Config parameter. Must not be null.
   * @return PasswordHistory. Not null.
   */
  public static PasswordHistory getInstance( Application application, User user, PasswordManagerConfig config ) {
    return new PasswordHistory( application, user, config );
  }

  
  /**
   * Add a SHA256 password hash.
   * The current set password is added first (if it doesn't exist in the history yet)
   * and then the new password.
   * 
   * @param hash Hash. Must not be null.
   * @param salt Salt. Can be null.
   * @return True if the new password was stored.
   */
  boolean addSha256( String hash, String salt ) {
    return add( hash, salt, METHOD_SHA256 );
  }


  // method can be null (=SHA256), values: MD5, SHA256
  private boolean add( String hash, String salt, String method ) {

    if( method == null ) {
      method = METHOD_SHA256;
    }

    // Store old password
    try {
      if( ! containsHashedPassword( user.getPassword(), user.getSalt() ) ) {
        Document current = createPasswordDocument( user.getPassword(), user.getSalt(), method );
        current.setValue( "Created", new Value( user.getPasswordChanged() ) );
        current.save( true, false );
      }
    } catch( DatastoreException | ApplicationException ex ) {
      application.log( ex, "Could not add password to history" );
    }

    // then store new password

    try {
      Document passwordDocument = createPasswordDocument( hash, salt, method );
      boolean isSaved = passwordDocument.save( true, false );
      if( isSaved ) {
        limit( config.getUniquePasswords() );
      }
      
      return true;
    } catch( DatastoreException | ApplicationException ex ) {
      application.log( ex, "Could not add password to history" );
    }
    
    return false;
  }


  private boolean containsHashedPassword( String hash, String salt ) {
    Query query = Query.create( false, "Password" );
    query.setDatastore( "Rights" );
    query.add( "Password", "=", new Value( hash ) );
    query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
    if( salt != null ) {
      query.add( "Salt", "=", new Value( salt ) );
    }
    return application.perform( query ).getDocumentCount() > 0;
  }


  private Document createPasswordDocument( String hash, String salt, String method ) {
    Document passwordDocument = application.createDocument( "Rights", "Password" );
    passwordDocument.set( "User", new Value( user.createDocumentLink() ) );
    passwordDocument.set( "Password", new Value( hash ) );
    if( salt != null ) {
      passwordDocument.set( "Salt", new Value( salt ) );
    }
    passwordDocument.set( "Method", new Value( method ) );
    return passwordDocument;
  }


  /**
   * Limit number of passwords. Oldest are deleted first.
   * 
   * @param limit Limit. Can be 0.
   * @return Number of removed. Can be 0.
   */
  public int limit( int limit ) {

    List<Document> passwords = getPasswordHistoryDocuments();

    if( passwords.size() <= limit ) {
      return 0;
    }

    passwords.sort( (d1, d2) -> {
      if( d1 == null && d2 == null ) {
        return 0;
      }

      if( d1 == null ) {
        return -1;
      }

      if( d2 == null ) {
        return +1;
      }

      DateTime dt1 = d1.dateTimeValue( "Created" );
      DateTime dt2 = d2.dateTimeValue( "Created" );

      return dt1.compare( dt2 );

    } );
    

    int removed = passwords.size() - limit;

    for( int i = 0; i < removed; i++ ) {
      Document document = passwords.get( i );
      try {
        BSM.shredder( document );
      } catch( DataNotFoundException | ApplicationException ex ) {
        application.log( ex, "Could not remove password from history" );
      }
    }

    return removed;
  }


  /**
   *  Check, if password is valid. Ignores {@link PasswordManagerConfig#getBannedPassword()}
   *  and {@link PasswordManagerConfig#getPasswordPolicy()}.
   * 
   * @param password Password. Must not be null.
   * @return True if valid.
   */
  public boolean isValid( String password ) {
    return isValid( password, null );
  }


  /**
   *  Check, if password is valid. Ignores {@link PasswordManagerConfig#getBannedPassword()}
   *  and {@link PasswordManagerConfig#getPasswordPolicy()}.
   * 
   * @param password Password. Must not be null.
   * @param problems List of problems for this password. Can be null.
   * @return True if valid.
   */
  public boolean isValid( String password, List<PasswordQuality> problems ) {

    if( config.getUniquePasswords() <= 0 ) {
      return true;
    }

    boolean isValid = (!contains( password ) && !isCurrentlySet( password ));

    if( ! isValid && problems != null ) {
      problems.add( PasswordQuality.PASSWORD_STORED_IN_HISTORY );
    }

    return isValid;
  }


  private boolean contains( String password ) {
    
    List<Document> passwords = getPasswordHistoryDocuments();
    
    for( Document document : passwords ) {
      
      String savedHash = document.stringValue( "Password" );
      String salt = document.stringValue( "Salt" );
      String method = document.stringValue( "Method" );
      
      String hash = getHash( password, salt, method );
      
      if( J.equal( savedHash, hash ) ) {
        return true;
      }
    }

    return false;
  }


  private boolean isCurrentlySet( String password ) {

    String hashSha256 = getHash( password, user.getSalt(), METHOD_SHA256 );
    String hashMd5 = getHash( password, user.getSalt(), METHOD_MD5 );

    return J.equal( hashSha256, user.getPassword() ) || J.equal( hashMd5, user.getPassword() );
  }


  private String getHash( String password, String salt, String method ) {
    if( method == null ) {
      method = METHOD_SHA256;
    }
    switch( method ) {
      case METHOD_SHA256:
      default:
        return PasswordManager.sha256( password, salt );
      case METHOD_MD5:
        return PasswordManager.md5( password );
    }
  }


  private List<Document> getPasswordHistoryDocuments() {
    Query query = Query.create( false, "Password" );
    query.setDatastore( "Rights" );
    query.add( "User", "=", new Value( user.createDocumentLink() ) );
    return query.perform( application ).toList();
  }

}
