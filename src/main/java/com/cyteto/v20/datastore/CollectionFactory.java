/*
 * Contract for "pico:" collections: CollectionManager calls createCollection with the context
 * document and view, then calls getLifetime to decide where the result is cached.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

public interface CollectionFactory {
  
  public ValueList createCollection(Application application, Document doc, View view);
  public Lifetime getLifetime();
  

}
