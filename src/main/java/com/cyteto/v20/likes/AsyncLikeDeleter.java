/*
 * Listens for deleted documents. On a single background thread, it drops their likes from the
 * in-memory AllLikes map and then deletes the matching like documents from the Likes datastore.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Removes the likes of deleted documents in the background, so that deleting is not slowed down.
 */
public class AsyncLikeDeleter implements ServerComponent, DatastoreListener {

  /**
   * One daemon thread runs the deletions one at a time, in the order they were submitted, and does
   * not keep the JVM alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor( runnable -> {
    Thread thread = new Thread( runnable, "AsyncLikeDeleter" );
    thread.setDaemon( true );
    return thread;
  } );


  public AsyncLikeDeleter( DatastoreEventManager datastoreEventManager ) {
    datastoreEventManager.addListener( this );
  }


  @Override
  public void wasCreated( Document document ) {
  }


  @Override
  public void wasChanged( Document document ) {
  }


  @Override
  public void wasDeleted( Document document ) {
    // Deletions inside the Likes datastore itself, such as those made by delete, are not followed
    // up.
    if ( document.getDatastore() != null
        && LikesTemplates.DATASTORE_NAME.equals( document.getDatastore().getName() ) ) {
      return;
    }
    // The link text is computed before handing off, so the task needs only the string.
    final String link = new DocumentLink( document ).toString();
    executor.submit( () -> delete( link ) );
  }


  private void delete( String link ) {
    try {
      // When the in-memory map has no likes for the link, the datastore is not queried.
      if ( !AllLikes.getInstance().remove( link ) ) {
        return;
      }
      Datastore datastore = Server.getServer().getDatastore( LikesTemplates.DATASTORE_NAME );
      Query query = new Query();
      query.setType( LikesTemplates.LIKE_TEMPLATE_NAME );
      query.setAccessControl( false );
      query.add( Query.exp( "Document", "=", new Value( link ) ) );
      final List<Document> likes = new ArrayList<>();
      // Likes are collected first and deleted after the query has finished; add returns true, so
      // the query visits every match.
      datastore.query( query, ( like, useAccessControl ) -> likes.add( like ) );
      for ( Document like : likes ) {
        like.delete( null );
      }
    } catch ( Exception ex ) {
      // Failures are only logged, so the executor thread stays available for later deletions.
      BsmLogger.logger.error( "Cannot delete the likes of " + link, ex );
    }
  }

}
