/*
 * Creates a view for a document; getAccess allows every application unless an implementation
 * overrides it.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public interface DefaultViewCreator {
  
  View createView( Application application, Document document );
  
  default boolean getAccess( Application application ) {
    return true;
  }

}
