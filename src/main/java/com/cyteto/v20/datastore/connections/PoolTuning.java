/*
 * Runs a load test on the "Tuning" datastore. createMassData first sets the MainEntry count to the
 * configured size, and runTest then starts update and query worker threads at the same time and
 * waits for them all. Each worker and the setup step gets its own ComponentApplication.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Counter;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for pool tuning tests.
 *
 */
public class PoolTuning {
	
	
	public void runTest( TestSettings settings ) throws 
			DatastoreException, ApplicationException, AccessException {
	
		createMassData( settings );
		
		List<TestWorker> threads = new ArrayList<>();
		
		int countUpdates = 0;
		int countQueries = 0;
		
		// The <= checks create one more worker of each kind than configured: with 20 updates and 5
		// queries this gives 21 update and 6 query threads.
		while ( !( countUpdates > settings.getThreadUpdates() &&
				countQueries > settings.getThreadQueries() ) ) {
			
			if ( countUpdates <= settings.getThreadUpdates() ) {
				threads.add( 
						new TestWorker( settings, ThreadType.Update, createApplication() ) );
				countUpdates++;
			}
			if ( countQueries <= settings.getThreadQueries() ) {
				threads.add( 
						new TestWorker( settings, ThreadType.Query, createApplication() ) );
				countQueries++;
			}
	
		}

		// start all workers:
		for ( TestWorker t : threads )
			t.start();
		
		// wait for all workers:
		for ( TestWorker t : threads ) {
			// An interrupt while waiting is rethrown unchecked and the remaining workers are not
			// joined.
			try {
				t.join();
			}
			catch ( InterruptedException ex ) {
				throw new RuntimeException( ex );
			}
		}
		
	}


	/**
	 * Brings the number of MainEntry documents in the Tuning datastore to
	 * the configured mass data count, inserting or deleting as needed.
	 */
	private void createMassData( TestSettings settings ) 
			throws DatastoreException, ApplicationException, AccessException {

	
		Application application = createApplication();
		
		Datastore datastore = application.getDatastore( "Tuning" );
		// Runs a structure check first so the tables exist before counting or inserting.
		datastore.checkStructure( true, true );

		Counter counter = new Counter();
		datastore.query( Query.create( "MainEntry" ), counter );
		
		// Adds documents until the count reaches the target, e.g. 940 existing and a target of
		// 1000 gives 60 inserts; nothing happens when the target is already met.
		for ( long i = counter.getCounter(); i < settings.getMassDataCount(); i++ ) {
		
			Document document = application.create( "Tuning", "MainEntry" );
			
			TestWorker.fillRandom( document );
			document.setValue( "Percentage", Math.random() );
			
			document.save( false );

		}
		
		// Removes documents one at a time down to the target, each time querying for a single
		// MainEntry.
		for ( long i = counter.getCounter(); i > settings.getMassDataCount(); i-- ) {
			
			Query query = Query.create( false, "MainEntry" );
			query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
			
			CollectionDocument result = 
					datastore.query( query );
			
			// Stops early if the query finds nothing, so the loop cannot spin on an empty table.
			if ( result.getDocumentCount() == 0 )
				break;
			else
				result.getDocument( 0 ).delete( "Shredder" );
		
		}
		
	}
	
	
	private Application createApplication() {
		
		ComponentApplication a = new ComponentApplication( "0" );
		return a;
		
	}
	

}
