package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import java.util.Calendar;

/**
 * Server collection "CurrentYears": the years from ten years before to ten years after the current
 * one. It is filled again on each reload, so it follows the turn of the year.
 */
public class CurrentYears extends SimpleServerCollection implements ServerComponent {

  private static final long serialVersionUID = 1L;

  public static final String COLLECTION_NAME = "CurrentYears";

  private static final int RANGE = 10;


  public CurrentYears( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, COLLECTION_NAME );
    reload();
  }


  @Override
  public void reload() {
    clear();
    int year = Calendar.getInstance().get( Calendar.YEAR );
    for ( int i = year - RANGE; i <= year + RANGE; i++ ) {
      add( new Value( i ) );
    }
  }

}
