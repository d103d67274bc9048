/*
 * Fixed set of authentication method names, written as a typesafe enumeration of static instances
 * that each carry an ordinal. forName turns a stored name into its constant, compareTo orders
 * constants by ordinal, and readResolve maps a deserialized copy back to the matching constant
 * through VALS. The public constructor builds a provider instance that registers every method name
 * in a server collection named AuthenticationMethod.
 */
package com.cyteto.v20.access.authentication;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AuthenticationMethod
    implements Comparable, Serializable, ProgrammingConstants
{

  
  /**
   * Fills the collection with the names of all seven constants; this instance itself has no name.
   */
  public AuthenticationMethod( ServerCollectionManager serverCollectionManager ) {
    
    name = null;
    
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    
    for ( Iterator i=getAll().iterator(); i.hasNext(); ) { 
      AuthenticationMethod t = (AuthenticationMethod) i.next();
      collection.add( Value.create( t.getName() ) );
    }
    
  }
  
  
  
  @Override
  public String getCollectionName() {
    
    return COLLECTION_NAME;
    
  }

  
  
  /**
   * Declared before the constants so it is already zero when they are created, because static
   * fields initialize in text order; this gives LOGIN_PASSWORD 0 through SAML 6.
   */
  private static int nextOrdinal = 0;
  
  
  private final int ordinal = nextOrdinal++;
  
  
  
  public static final String COLLECTION_NAME = "AuthenticationMethod";

  
  private final String name;

  
  
  private AuthenticationMethod( String name ) {
    this.name = name;
  }

  

  @Override
  public String getName() {
    return name;
  }
  
  
  
  @Override
  public String toString() {
    return getName();
  }

  
  
  @Override
  public int compareTo( Object object ) {
    // Difference of ordinals, e.g. NETWEAVER (2) against SAML (6) gives -4; a
    // non-AuthenticationMethod argument throws ClassCastException.
    return ordinal - ( (AuthenticationMethod) object ).ordinal;
  }

  
  
  public static final AuthenticationMethod LOGIN_PASSWORD = new AuthenticationMethod( "LoginPassword" );
  
  public static final AuthenticationMethod SAVE_LOGIN = new AuthenticationMethod( "SaveLogin" );
  
  public static final AuthenticationMethod NETWEAVER = new AuthenticationMethod( "Netweaver" );
  
  public static final AuthenticationMethod STANDARD_LDAP = new AuthenticationMethod( "StandardLdap" );
  
  public static final AuthenticationMethod TICKET = new AuthenticationMethod( "Ticket" );
  
  public static final AuthenticationMethod SPNEGO = new AuthenticationMethod( "Spnego" );
  
  public static final AuthenticationMethod SAML = new AuthenticationMethod( "SAML" );
  
  /**
   * Alias of LOGIN_PASSWORD, not a new instance, so it takes no ordinal.
   */
  public static final AuthenticationMethod DEFAULT = LOGIN_PASSWORD;
  
  
  
  /**
   * Order must match declaration order, because readResolve indexes this array by ordinal.
   */
  private static final AuthenticationMethod[] VALS = {
      LOGIN_PASSWORD,
      SAVE_LOGIN,
      NETWEAVER,
      STANDARD_LDAP,
      TICKET,
      SPNEGO,
      SAML
  };
  
  
  
  /**
   * Returns the shared constant in place of the deserialized copy, so identity comparisons keep
   * working after serialization.
   */
  private Object readResolve( ) throws ObjectStreamException {
    return VALS[ ordinal ];
  }
  
  
  
  public static AuthenticationMethod forName( String name )
      throws ClassNotFoundException {
    
    for ( int i=0; i<VALS.length; i++ ) {
      // Exact, case-sensitive match, so "Saml" finds nothing; a null name also matches nothing and
      // ends in the exception.
      if ( VALS[i].name.equals( name ) ) {
        return VALS[i];
      }
    }
    
    throw new ClassNotFoundException( "Invalid AuthenticationMethod name: '" + name + "'" );
    
  }

  
  
  public AuthenticationMethod create( String name ) throws ClassNotFoundException {
    return forName( name );
  }
  
  
  
  public void reload() {
  }

  
  
  public List getAll() {
    return Arrays.asList( VALS );
  }

  
  
  /**
   * Returns the array itself, not a copy.
   */
  public static AuthenticationMethod[] all() {
    return VALS;
  }

  
  
  @Override
  public ProgrammingConstants getDefault() {
    return DEFAULT;
  }

  
  
  public void start() {
  }

  
  
  public void stop() {
  }

  
  
  public int getOrder() {
    return Integer.MIN_VALUE;
  }

  
}
