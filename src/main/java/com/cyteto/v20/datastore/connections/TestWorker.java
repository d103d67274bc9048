/*
 * A tuning-test thread that runs either update or query cycles, repeating each the configured
 * number of times against the "Tuning" datastore. The static fillRandom fills every non-key field
 * of a document with random data chosen by the field's type code, and PoolTuning also uses it to
 * create mass data.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.DateTime;

import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Worker thread for tuning test.
 *
 */
public class TestWorker extends Thread {
	
	
	private Application application;
	
	private TestSettings settings;
 
	private ThreadType threadType;

	
	public TestWorker( 
			TestSettings settings, 
			ThreadType threadType, 
			Application application ) {
		
		this.settings = settings;
		this.threadType = threadType;
		this.application = application;
		
	}
	

	/**
	 * Checked exceptions are wrapped unchecked, so a failing cycle ends this thread without
	 * stopping the others.
	 */
	@Override
	public void run() {

		try {
			
			if ( threadType == ThreadType.Update ) {
				
				for ( int i = 0; i < settings.getRepeatUpdates(); i++ ) {
					update();
				}
				
			}
			else if ( threadType == ThreadType.Query ) {
				
				for ( int i = 0; i < settings.getRepeatQueries(); i++ ) {
					query();
				}
				
			}
						
		}
		catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}
		
	}
	
	
	/**
	 * Updates documents in fast succession. Creates, updates and deletes
	 * a single entry.
	 */
	private void update() 
			throws DatastoreException, ApplicationException, AccessException {
	
		Document main = application.create( "Tuning", "MainEntry" );
		fillRandom( main );
		main.save( false );
		
		// The link is kept so the entry can be reloaded again before deletion.
		DocumentLink dl = main.createDocumentLink().clean();
		main = application.load( dl );
		
		fillRandom( main );
		
		main.save( false );

		Document sub = main.createNew( "SubEntries" );
		fillRandom( sub );
		sub.save( false );
		
		sub.delete( "Shredder" );
		
		main = application.load( dl );

		main.delete( "Shredder" );
		
	}
	
	
	/**
	 * Key fields are skipped; codes 0 to 8 map to random values, and any other code leaves the
	 * field unchanged.
	 */
	public static void fillRandom( Document doc ) {
		
		for ( int j = 0; j < doc.size(); j++ ) {
			
			DocumentField f = doc.getField( j );

			// keys are automatic:
			if ( !f.isKey() ) {
			
				byte type = f.getType(); 
				
				if ( type == 0 ) {
					// A 40-character alphanumeric string with a new Random for each value.
					doc.setValue( j, RandomStringUtils.random( 
							40, 0, 0, true, true, null, new Random() ) );				
				}
				else if ( type == 1 || type == 2 ) {
					// Codes 1 and 2 get a double in [0, 1000).
					doc.setValue( j, Math.random() * 1000 );				
				}
				else if ( type == 3 ) {
					doc.setValue( j, Math.random() > 0.5 );				
				}
				else if ( type == 4 || type == 5 || type == 6 ) {
					DateTime t = new DateTime();
					// 14 is the millisecond field
					t.add( 14, (int)( Math.random() * 100000000 ) );
					doc.setValue( j, t );				
				}
				else if ( type == 7 ) {
					if ( f.getDefaultType() == 0 ) {

						ValueList list = doc.collectionValue( j );

						// The bound is redrawn on each pass, so the list gets at most 15
						// twenty-character entries, and may get none.
						for ( int k = 0; k < ( Math.random() * 15 ); k++ ) {
							list.add( RandomStringUtils.random( 
									20, 0, 0, true, true, null, new Random() ) );									
						}
					}
				}
				else if ( type == 8 ) {
					// Only fields without a BackLink property get a link, to a MainEntry id in [0,
					// 99] that may not exist.
					if ( J.isNull( f.getProperty( FieldProperty.BackLink ) ) ) {
						doc.setValue( j, new DocumentLink( "Tuning", "MainEntry", 
								new Value((int)( Math.random() * 100 ) ) ) );				
					}
				}
				
			}
			
		}		
		
	}
	
	
	/**
	 * Executes read queries.
	 */
	private void query() {
	
		// Selects entries with Percentage at least 0.5, about half of the mass data since it was
		// filled from Math.random().
		Query q = Query.create( "MainEntry" );
		q.add( Query.exp( "Percentage", Comparator.Type.GreaterOrEqual, new Value( .5 ) ) );
		
		SQLDatastore.loadAll( q );
		
		application.getDatastore( "Tuning" ).query( q, new MyIterator() );
		
	}
	

	/**
	 * Returns true for every document without reading it, so a query measures only datastore and
	 * pool work.
	 */
	class MyIterator implements QueryIterator {

		
		@Override
		public boolean iterate( Document doc, boolean useAccessControl ) {
			return true;
		}

		
	}
	
	
}
