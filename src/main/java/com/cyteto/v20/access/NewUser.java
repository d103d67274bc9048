/*
 * A user that has not been stored yet, with a negative temporary id from a static counter (-1000,
 * -1001, and so on) and a null primary key until assignId is called.
 */
package com.cyteto.v20.access;

import java.io.Serializable;

public class NewUser extends User implements Serializable {

  private final static long serialVersionUID = 1L;
  private static int tempId = -1000;
  
  

  public NewUser( String clientId ) {
    super( tempId--, clientId, null );
  }

  
  public void assignId( int id, Long primaryKey ) {
    this.id = id;
    this.primaryKey = primaryKey;
    // The superuser flag follows the new id and is true only when that id equals SUPERUSER.
    superuser = id == SUPERUSER;
  }




  private boolean saved = false;


  public boolean getSaved() {
    return saved;
  }




  public void setSaved( boolean saved ) {
    this.saved = saved;
  }







  
}
