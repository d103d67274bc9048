/*
 * Keeps the older static entry points by forwarding each of its five methods to the method of the
 * same name in Links. The arguments are passed unchanged, and the result, including any
 * DataNotFoundException, comes straight back.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;

/**
 * This class is deprecated and all methods were moved to the new utility
 * class Links.
 */

@Deprecated
public class NonStandardLinks {

  
  /**
   * The DataNotFoundException thrown by Links reaches the caller unchanged.
   */
  public static DocumentLink getNonStandardLink(
    Application    application,
    String         clientId,
    DocumentLink   link
  ) throws DataNotFoundException {
    return Links.getNonStandardLink( application, clientId, link );
  }
  

  public static ValueList getStandardLinks(
    Application   application,
    ValueList     collection
  ) {
    return Links.getStandardLinks( application, collection );
  }

  
  public static boolean containsLink( 
    Application   application,
    ValueList     collection, 
    DocumentLink  link
  ) {
    return Links.containsLink( application, collection, link );
  }
  
  
  /**
   * Passes both lists unchanged to Links.containsOneLink and returns its boolean.
   */
  public static boolean containsOneLink( 
    Application    application, 
    ValueList      collection,
    ValueList      links
  ) {
    return Links.containsOneLink( application, collection, links );
  }
  
  
  /**
   * Like getNonStandardLink, it adds nothing to the Links call and lets its exception through.
   */
  public static DocumentLink getStandardLink(
    Application    application,
    String         clientId,
    DocumentLink   link
  ) throws DataNotFoundException {
    return Links.getStandardLink( application, clientId, link );
  }
  
  
}
