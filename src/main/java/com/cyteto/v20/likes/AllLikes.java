package com.cyteto.v20.likes;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The users who like each document, read once from the "Likes" datastore and kept in memory.
 */
public class AllLikes implements ServerComponent {

  /** users by the link text of the liked document */
  private final Map<String, Set<String>> likes = new HashMap<>();

  private boolean loaded = false;


  /**
   * @return the server's likes, read on the first call
   */
  public static AllLikes getInstance() {
    AllLikes allLikes = Server.getServer().getComponentOfType( AllLikes.class );
    allLikes.load();
    return allLikes;
  }


  private synchronized void load() {
    if ( loaded ) {
      return;
    }
    Datastore datastore = Server.getServer().getDatastore( LikesTemplates.DATASTORE_NAME );
    if ( datastore == null ) {
      return;
    }
    Query query = new Query();
    query.setType( LikesTemplates.LIKE_TEMPLATE_NAME );
    query.setAccessControl( false );
    datastore.query( query, ( document, useAccessControl ) -> {
      likes.computeIfAbsent( document.stringValue( "Document" ), key -> new HashSet<>() )
          .add( document.stringValue( "User" ) );
      return true;
    } );
    loaded = true;
  }


  /**
   * Forgets all likes of a document.
   *
   * @return true if the document had likes
   */
  public synchronized boolean remove( String documentLink ) {
    return likes.remove( documentLink ) != null;
  }


  @Override
  public synchronized void reload() {
    likes.clear();
    loaded = false;
  }

}
