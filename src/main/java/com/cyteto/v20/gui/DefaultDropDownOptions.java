/*
 * Makes DropDownOptions usable through two pass-through constructors, one with an explicit
 * ValueList of options, and exposes the inherited application field through a public getter.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;

/**
 * Drop down options.
 */
public class DefaultDropDownOptions extends DropDownOptions {

  public DefaultDropDownOptions( View view, String fieldName ) {
    super( view, fieldName );
  }

  public DefaultDropDownOptions( View view,
                                 String fieldName,
                                 ValueList options ) {
    super( view, fieldName, options );
  }

  public Application getApplication() {
    return application;
  }

}
