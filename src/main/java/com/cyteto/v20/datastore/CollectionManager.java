/*
 * Resolves named value lists for an application by looking through layered caches and building
 * lists on demand. getCollection checks the current transaction's cache, then the view's cache,
 * then this manager's own map, then the server-wide manager for the client. Only when all of these
 * miss does it run a "bshclass:" script, a "pico:" CollectionFactory component or an "enum:"
 * class. putInCache then files the result according to the lifetime its source reports. Plain
 * names that are found nowhere get an empty list stored here, so later calls return that same
 * instance.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CollectionManager
  implements ApplicationComponent, Serializable {
  
  private static final long serialVersionUID = 1L;

  private Application application;
  
  /**
   * Per-manager store keyed by plain name; it holds lists set through put or setCollection and the
   * empty fallbacks, and it is only ever looked up by the bare name.
   */
  private Map<String, ValueList> collections = new HashMap<>();
  
  /**
   * Key under which the map of cached lists is kept, both in the current transaction and in a
   * view's data.
   */
  private final static String KEY = "bsm.CollectionCache";
  
  
  public CollectionManager(Application application) {
    this.application = application;
  }
  
  
  public ValueList get(String name) {
    return getCollection( name );
  }
  
  
  public ValueList get(String name, Document doc) {
    return getCollection( name, doc, null );
  }
  
  
  public ValueList getCollection(String name) {
    return getCollection( name, null, null );
  }
  
  
  public ValueList getCollection(String name, Document contextDocument, View view) {
    ValueList collection = null;
    // For script and factory names the key gets ":" plus the context document's link, so each
    // document gets its own cached list. For example, "pico:X" with a document whose link is L is
    // cached as "pico:X:L". When no context document is given, the application's current document
    // is used.
    String collectionKey = name;
    if (name.startsWith( "bshclass:" ) || name.startsWith( "pico:" )) {
      if (contextDocument == null) {
        contextDocument = application.getCurrentDocument();
      }
      if (contextDocument != null) {
        collectionKey += ":" + contextDocument.createDocumentLink();
      }
    }
    
    //At first, look in one of the caches
    Map<String, ValueList> collectionCache = (Map<String, ValueList>) application.currentTransaction().get(
      application,
      KEY );
    // The transaction and view caches are keyed by collectionKey, while the lookups in this
    // manager's map and on the server below use the bare name.
    if (collectionCache != null) {
      collection = collectionCache.get( collectionKey );
    }
    if (collection == null && view != null) {
      collectionCache = (Map<String, ValueList>) view.getData( KEY );
      if (collectionCache != null) {
        collection = collectionCache.get( collectionKey );
      }
    }
    if (collection == null) {
      collection = collections.get( name );
    }
    
    if (collection == null) {
      collection = Server.getServerCollectionManager().getCollection(
        application.getClientId(),
        name );
      if (collection != null) {
        // A list found at server level is sorted with the application each time it is returned
        // from that level.
        collection.sort( application );
      }
    }
    
    if (collection == null && name.startsWith( "bshclass:" )) {
      // The script path is "scripts/" plus the text after the prefix. The script runs as a class
      // with the context document as context when that document has an application, otherwise with
      // the application, and its result is read back from the context afterwards.
      String className = J.after( name, "bshclass:" ).trim();
      className = Fullname.fullname( "scripts/" + className );
      ContextParameters ctx = null;
      if (contextDocument != null && contextDocument.getApplication() != null) {
        ctx = new ContextParameters( contextDocument );
      } else {
        ctx = new ContextParameters( application );
      }
      ctx.setView( view );
      
      try {
        BshUtils.runAsClass( new File( className ), ctx );
        collection = ctx.getResultCollection();
      } catch (Exception ex) {
        BSM.fatal( ex, "Error performing collection script: " + className );
      }
      
      // A null result is replaced by an empty list, which is cached the same way. Script results
      // are returned as the cached instance itself, whereas pico and enum results are returned as
      // copies.
      if (collection == null) {
        collection = new ValueList();
      }
      Lifetime lifetime = ctx.getLifetime();
      putInCache( collectionKey, collection, lifetime, view, true );
      return collection;
    }
    
    if (collection == null && name.startsWith( "pico:" )) {
      String className = J.after( name, "pico:" ).trim();
      Lifetime lifetime = null;
      try {
        // The text after "pico:" names an application component that is cast to CollectionFactory.
        // If the component is not found, the exception is logged and lifetime stays null, so
        // putInCache stores the empty list nowhere.
        CollectionFactory factory = (CollectionFactory) application.getComponentOfName( className );
        collection = factory.createCollection(
          application,
          contextDocument,
          view );
        lifetime = factory.getLifetime();
      } catch (ClassNotFoundException ex) {
        application.log( ex );
      }
      
      if (collection == null) {
        collection = new ValueList();
      }
      putInCache( collectionKey, collection, lifetime, view, true );
      return new ValueList( collection );
    }
    
    if (collection == null && name.startsWith( "enum:" )) {
      try {
        collection = new ValueList();
        String className = J.after( name, "enum:" ).trim();
        // The text after "enum:" must be a fully qualified enum class name, and each constant's
        // string form becomes one entry. Because contextSensitive is true, the Runtime lifetime
        // stores nothing on the server, so the list is rebuilt on every call. If the class cannot
        // be loaded, the error is logged and the empty list created above is returned without
        // being stored.
        Class<? extends Enum> clazz = (Class<? extends Enum>) Class.forName( className );
        Enum[] e = clazz.getEnumConstants();
        for (Enum entry : e) {
          collection.add( "" + entry );
        }
        putInCache( collectionKey, collection, Lifetime.Runtime, view, true );
        return new ValueList( collection );
      } catch (Exception ex) {
        application.log( ex );
      }
    }
    
    //Fall back to a plain collection kept in this manager
    
    if (collection == null) {
      // Only unprefixed names reach this point, because every prefixed branch returns or leaves a
      // non-null list. The empty list is tied to the application and kept under the name, so later
      // lookups return the same object.
      collection = new ValueList( application );
      collections.put( name, collection );
    }
    
    return collection;
  }
  
  
  /**
   * Stores a freshly built list according to its lifetime. Transaction and View lists go into the
   * per-transaction or per-view map under collectionKey, and that map is created on first use.
   * Session and Runtime lists are stored in this manager or on the server only when
   * contextSensitive is false, and every call here passes true. A null lifetime stores nothing and
   * leaves the list's own lifetime unset.
   */
  private void putInCache(
    String collectionKey,
    ValueList collection,
    Lifetime lifetime,
    View view,
    boolean contextSensitive) {
    
    //If view is not defined, transaction must be used.
    
    if (lifetime == Lifetime.View && view == null) {
      lifetime = Lifetime.Transaction;
    }
    if (lifetime == Lifetime.Transaction) {
      Map<String, ValueList> collectionCache = (Map<String, ValueList>) application.currentTransaction().get(
        application,
        KEY );
      if (collectionCache == null) {
        collectionCache = new HashMap<>();
        application.currentTransaction().put( application, KEY, collectionCache );
      }
      collectionCache.put( collectionKey, collection );
    } else if (lifetime == Lifetime.View) {
      Map<String, ValueList> collectionCache = (Map<String, ValueList>) view.getData( KEY );
      if (collectionCache == null) {
        collectionCache = new HashMap<>();
        view.putData( KEY, collectionCache );
      }
      collectionCache.put( collectionKey, collection );
    } else if (lifetime == Lifetime.Session) {
      if (!contextSensitive) {
        collections.put( collectionKey, collection );
      }
    } else if (lifetime == Lifetime.Runtime) {
      if (!contextSensitive) {
        Server.getServerCollectionManager().setCollection(
          application.getClientId(),
          collectionKey,
          collection );
      }
    }
    if (lifetime != null) {
      collection.setLifetime( lifetime );
    }
  }
  
  
  public void put(String name, ValueList collection) {
    setCollection( name, collection );
  }
  
  
  public void setCollection(String name, ValueList collection) {
    collections.put( name, collection );
  }
  
  
  public void remove(String name) {
    collections.remove( name );
  }
  
  
  /**
   * Checks only this manager's map and the server-wide manager, not the transaction or view
   * caches, so a list held only in those caches reports false.
   */
  public boolean has(String name) {
    if (collections.containsKey( name )) {
      return true;
    } else {
      return Server.getServerCollectionManager().has( application.getClientId(), name );
    }
  }
  
  
  public static CollectionManager getInstance(Application application) {
    // Returns the manager the application already holds; no new manager is created.
    return application.getCollectionManager();
  }

}
