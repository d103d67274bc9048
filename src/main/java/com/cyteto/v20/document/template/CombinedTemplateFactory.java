/*
 * Merges the templates of several factories into one factory for a datastore name.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.J;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Combines the templates created by several factories.
 */
public class CombinedTemplateFactory extends TemplateFactory {
  
  
  private TemplateFactory[] factories;
  
  
  public CombinedTemplateFactory( String datastoreName, TemplateFactory... factories ) {
    
    super( datastoreName );
    
    this.factories = factories;
  }

  
  /**
   * Each call asks every factory again and joins what they return into a new list; duplicates are
   * kept.
   */
  @Override
  public Collection<DocumentTemplate> create() {
    
    Collection<DocumentTemplate> all = new ArrayList<DocumentTemplate>();
    
    for( TemplateFactory factory: J.iterable( factories ) ) {
      
      all.addAll( factory.create() );
    }
    
    return all;
  }
 
  
}
