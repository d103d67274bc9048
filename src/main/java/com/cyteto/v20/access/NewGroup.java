/*
 * A group that has not been stored yet. It takes a negative temporary id from a static counter
 * that all instances share (-1000, then -1001, and so on) and keeps a null primary key until
 * assignId is called.
 */
package com.cyteto.v20.access;

public class NewGroup extends Group {

  private final static long serialVersionUID = 1L;
  private static int tempId = -1000;
  
  

  public NewGroup( String clientId ) {
    super( tempId--, clientId, null );
  }

  
  public void assignId( int id, Long primaryKey ) {
    this.id = id;
    this.primaryKey = primaryKey;
  }




  private boolean saved = false;


  public boolean getSaved() {
    return saved;
  }




  public void setSaved( boolean saved ) {
    this.saved = saved;
  }







  
}
