/*
 * Keeps named integer counters in one of three scopes and increments them: server-wide data on the
 * Server, data held by this application, or the application's current transaction. nextCounter
 * reads the value through getCounter, adds one and writes it back through setCounter, so
 * nextServerCounter, nextApplicationCounter and nextTransactionCounter differ only in the scope
 * they pass. A counter that was never set reads as -1.
 */
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Counters;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.Constants.SessionContext;
import com.cyteto.v20.datastore.Transaction;

public class ApplicationCounters implements Counters, ApplicationComponent {


  private Application application;
  
  public ApplicationCounters( Application application ) {
    this.application = application;
  }
  
  
  
  @Override
  public int nextServerCounter(String counterName) {
    return nextCounter( SessionContext.SERVER, counterName );
  }

  @Override
  public int nextApplicationCounter(String counterName) {
    return nextCounter( SessionContext.SESSION, counterName );
  }

  @Override
  public int nextTransactionCounter(String counterName) {
    return nextCounter( SessionContext.TRANSACTION, counterName );
  }

  @Override
  public int nextCounter(SessionContext context, String counterName) {
    int id = getCounter( context, counterName );
    id++;
    setCounter( context, counterName, id );
    return id;
  }
  
  @Override
  public int getCounter( SessionContext context, String counterName ) {
    Integer counter = null;
    if( context == SessionContext.SERVER ) {
      // The cast requires that anything stored under this name is an Integer; any other type would
      // throw ClassCastException.
      counter = (Integer)Server.getServer().getData( counterName );
    } else if( context == SessionContext.SESSION ) {
      counter = (Integer)application.getData( counterName );
    } else {
      // Every context other than SERVER and SESSION, TRANSACTION included, lands here and uses the
      // application's current transaction.
      Transaction transaction = application.currentTransaction();
      counter = (Integer)transaction.get( application, counterName ); 
    }
    if( counter == null ) {
      return -1;
    } else {
      return counter;
    }
  }

  @Override
  public void setCounter( SessionContext context, String counterName, int value ) {
    // The branches mirror getCounter, so a value written here for a context is read back from the
    // same store.
    if( context == SessionContext.SERVER ) {
      Server.getServer().putData( counterName, value );
    } else if( context == SessionContext.SESSION ) {
      application.putData( counterName, value );
    } else {
      Transaction transaction = application.currentTransaction();
      transaction.put( application, counterName, Integer.valueOf( value ) );
    }
  }
  
  
  
}
