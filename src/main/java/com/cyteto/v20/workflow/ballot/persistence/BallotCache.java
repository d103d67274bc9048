package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server wide cache of loaded ballots by id. BallotManager adds a ballot when it stores or loads
 * one and removes it when it deletes one; the open ballot ids are read from the store.
 */
public class BallotCache implements ServerComponent {

  private final Map<String, Ballot> ballots = new ConcurrentHashMap<String, Ballot>();

  public void add( Ballot ballot ) {
    ballots.put( ballot.getId(), ballot );
  }

  /**
   * The cached ballot, or null when it is not (or no longer) cached.
   */
  public Ballot getBallot( String ballotId ) {
    return ballots.get( ballotId );
  }

  public void remove( String ballotId ) {
    ballots.remove( ballotId );
  }

  /**
   * The ids of all ballots of the datastore that have no result yet. The manager filters them by
   * voter itself.
   */
  public Collection<String> getOpenBallots( BallotManager ballotManager, Datastore datastore ) {
    Collection<String> ids = new ArrayList<String>();
    Query query = Query.create( false, "Ballot" );
    query.add( Query.exp( "HasResult", "=", new Value( false ) ) );
    SQLDatastore.earlyLoad( query, "Id" );
    for ( Document document : datastore.query( query ) ) {
      ids.add( document.stringValue( "Id" ) );
    }
    return ids;
  }

  @Override
  public void reload() {
    ballots.clear();
  }

}
