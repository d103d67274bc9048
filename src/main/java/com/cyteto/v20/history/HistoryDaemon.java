/*
 * Runs as a scheduled cron job that deletes old entries from the History datastore and, if
 * configured, entries whose target document can no longer be loaded. executeImpl walks every
 * datastore the history manager accepts. For each one it looks up per-template limits, then a
 * datastore-wide or global limit, in the history configuration document and hands each limit to
 * purgeHistory. Template purges run first and record their types in a shared map, and the later
 * datastore-wide purge uses that map to leave those types alone. Interruption is checked between
 * steps and inside the collection loop, and any exception is logged rather than rethrown.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class HistoryDaemon extends AbstractCronJob implements History {

	
	private static Logger logger = Logger.getLogger( "bsm.history" );
	
	
	/** History configuration. */
	private HistoryConfig historyConfig;


	/** History configuration. */
	private Document historyConfigDocument;


	
	@Override
	protected void executeImpl( JobExecutionContext context ) throws JobExecutionException {
		
		try {
		
			logger.info( "starting history purge and cleanup" );

			final Application application = new ComponentApplication( "0" );
			HistoryManager historyManager = HistoryManager.getInstance();

			// Maps a datastore name to the template types already purged with their own limit.
			// purgeHistory fills it on template calls and reads it on the datastore-wide call.
			Map<String, List<String>> purgedTemplatesForDatastore = new HashMap<String, List<String>>();
			
			application.startTransaction( "History Daemon" );
			
			logger.info( "application=" + application );
			
			if( historyManager == null ) {
				logger.info( "History daemon cannot work without history manager. Exiting..." );
				return;
			}
			
			// These fields are read by findDocumentLimit and findDatastoreLimit, so the limit
			// lookups below depend on this assignment happening first.
			historyConfig = historyManager.getConfig();
			historyConfigDocument = historyConfig.getDocument();


			List<String> datastoreNames = new ArrayList<String>( application.getDatastores().getNames() );
			for( String datastoreName : datastoreNames ) {
				
				if( isInterrupted() ) return;
				
				Datastore datastore = application.getDatastore( datastoreName );
				// A datastore rejected by the accept rules gets neither template nor datastore
				// purging.
				if( !historyManager.getAcceptRules().acceptDatastore( datastore ) ) {
					continue;
				}

				// process all document templates
				for( DocumentTemplate template : Templates.getTemplates( application, datastoreName ) ) {
					
					if( isInterrupted() ) return;
					
					// check if we have a history limit
					String limit = findDocumentLimit( datastore, template );
					
					// if we have a limit, purge
					if( limit != null ) {
						purgeHistory( datastore, template, limit, application, purgedTemplatesForDatastore );
					}
				}
				
				
				// This runs after all templates of the datastore, so the map already holds every
				// template purged with its own limit, and a template limit therefore overrides the
				// datastore limit.
				String limit = findDatastoreLimit( datastore );

				if( isInterrupted() ) return;
				
				if( limit != null ) {
					purgeHistory( datastore, null, limit, application, purgedTemplatesForDatastore );
				}
			}
			
			

			
			// remove history entries whose documents no longer exist
			if( historyConfigDocument.has( "CleanUpHistory" ) && historyConfigDocument.booleanValue( "CleanUpHistory" ) ) {

				if( isInterrupted() ) return;
				
				logger.info( "clean up broken history entries" );

				final Query query = Query.create( false, "Entry" );
				application.getDatastore( "History" ).query( query, new QueryIterator() {
					
					@Override
					public boolean iterate( Document doc, boolean checkAccessRights ) {

						Value documentValue = doc.getValue( "Document" );
						if( documentValue != null ) {
							
							DocumentLink documentLink = documentValue.documentLinkValue();
							
							try {
								// Loading serves only as an existence check: a
								// DataNotFoundException marks the entry as broken and it is
								// deleted, while entries whose document loads are kept.
								application.load( documentLink );
							}
							catch( DataNotFoundException e ) {
								
								try {
									logger.info( "delete history for document '" + documentLink + "': " + doc );
									doc.delete( "Shredder" );
								}
								catch( Exception ex ) {
									logger.error( "Error while cleaning broken history", ex );
								}
							}
						}
						
						// Returning true keeps the query running over every Entry document.
						return true;
					}
				} );
			}
			
			
			
			
			
			// This is reached only when none of the interruption returns above was taken.
			application.endTransaction();
			
			logger.info( "done, now freeing memory" );
			freemem();
			application.cleanup();
			
			
			logger.info( "exit job" );
		}
		catch( Exception ex ) {
			logger.error( "Error in history daemon", ex );
		}
	}
	
	

	
	
	/** Collect first matching template limit. */
	private String findDocumentLimit( Datastore datastore, DocumentTemplate template ) {
		// Config entries have the form 'datastore,type=days'. For datastore Sales and type Order
		// the prefix is 'Sales,Order=', so an entry 'Sales,Order=90' yields '90'. The first match
		// in list order wins.
		String documentLimit = datastore.getName() + "," + template.getType() + "=";
		
		ValueList limits = historyConfigDocument.collectionValue( "HistoryLimits" );
		
		for( int l = 0; l < limits.size(); l++ ) {
			String currentLimit = limits.get( l ).stringValue();
			if( currentLimit.startsWith( documentLimit ) ) {
				return currentLimit.substring( currentLimit.indexOf( '=' ) + 1 );
			}
		}
		
		return null;
	}
	
	
	/** Collect first matching datastore limit or global history limit. */
	private String findDatastoreLimit( Datastore datastore ) {
		// The ',*=' form marks a datastore-wide entry, for example 'Sales,*=365' yields '365'.
		String datastoreLimit = datastore.getName() + ",*=";
		
		ValueList limits = historyConfigDocument.collectionValue( "HistoryLimits" );
		
		for( int l = 0; l < limits.size(); l++ ) {
			String currentLimit = limits.get( l ).stringValue();
			if( currentLimit.startsWith( datastoreLimit ) ) {
				return currentLimit.substring( currentLimit.indexOf( '=' ) + 1 );
			}
		}

		// Without a datastore entry the global limit is the fallback for every accepted datastore.
		// The caller skips purging when the result is null.
		return historyConfigDocument.stringValue( "GlobalHistoryLimit" );
	}
	
	
	private void purgeHistory( 
			Datastore datastore, 
			DocumentTemplate template, 
			String limit, 
			Application application, 
			Map<String, List<String>> purgedTemplatesForDatastore) {

		logger.info( "Purge history for datastore: " + datastore.getName() );
		
		// A limit that converts to 0 is rejected before anything is recorded, so that template
		// stays out of the exclusion map and falls under the datastore-wide purge.
		int days = Value.toInt( limit );
		if( days == 0 ) {
			logger.warn( "History configuration error: A limit of '" + limit + "' for datastore '" + datastore.getName() + "' is no acceptable and will be ignored." );
			return;
		}
		
		// The type is recorded before querying so the later datastore-wide call for this datastore
		// can exclude it.
		if(template != null  ) {
			List<String> purgedTemplates = purgedTemplatesForDatastore.get( datastore.getName() );
			if( purgedTemplates == null 	) {
				purgedTemplates = new ArrayList<String>();
				purgedTemplatesForDatastore.put( datastore.getName(), purgedTemplates );
			}
			purgedTemplates.add( template.getType() );
		}
	

		DateTime purgeDate = new DateTime();
		purgeDate.setMidnight( false );
		// For example, days 30 moves the cutoff 30 calendar days back from the date prepared by
		// setMidnight(false). Entries with a Timestamp before that cutoff are selected.
		purgeDate.add( Calendar.DATE, -days );

		
		Query query = new Query();
		query.setType( "Entry" );
		query.setAccessControl( false );

		// different query for datastore and document specific limits
		if( template != null ) {  
			// purge document specific limit
			query.add( Query.exp( "Document", "~*", new Value( "^.|" + datastore.getName() + "|" + template.getType() + "|" ) ) );
		}
		else {
			// purge datastore limit
			query.add( Query.exp( "Document", "~*", new Value( "^.|" + datastore.getName() + "|" ) ) );
			
			// and exclude purged templates
			List<String> purgedTemplates = purgedTemplatesForDatastore.get( datastore.getName() );
			// Each purged template adds one alternative, and not(or(...)) keeps those types out of
			// the datastore-wide purge so they follow only their own limit.
			if( J.notEmpty( purgedTemplates ) ) {
				QueryExpression[] expressions = new QueryExpression[ purgedTemplates.size() ];
				for( int i = 0; i < purgedTemplates.size(); i++ ) {
					String templateName = purgedTemplates.get( i );
					expressions[i] = Query.exp( "Document", "~*", new Value( "^.|" + datastore.getName() + "|" + templateName + "|" ) );
				}
				query.add( Query.not( Query.or( expressions ) ) );
			}
		}
		
		
		// This age condition is added to both query variants, on top of the Document pattern.
		query.add( Query.exp( "Timestamp", "<", new Value( purgeDate ) ) );

		logger.info( "Look up history entry older than: " + purgeDate );

		final Datastore historyDatastore = application.getDatastore( "History" );
		
		// Query and delete alternate in batches until a query returns nothing. Because entries are
		// deleted between queries, each pass sees only the entries still left.
		boolean repeat = true;
		while( repeat ) {


			// first, collect matching entries
			final List<Document> toDelete = new ArrayList<Document>();
			class MyIterator implements QueryIterator {
				private List<Document> toDelete;
				public MyIterator( List<Document> toDelete ) {
					this.toDelete = toDelete;
				}
				@Override
				public boolean iterate( Document entry, boolean checkAccessRights ) {
					
					// Stopping on interruption ends collection early, but the entries already
					// collected are still deleted below.
					if( isInterrupted() ) return false;
					
					try {
						logger.info( "Purge history entry: " + entry );						
						toDelete.add( entry );
					}
					catch( Exception ex ) {
						logger.error( "Error while purging history", ex );
					}
					
					// Returning false once 1000 entries are held caps each batch at 1000.
					return toDelete.size() < 1000;  // don't collect more than 1000 at a time
				}
			};
			MyIterator myIterator = new MyIterator( toDelete );
			historyDatastore.query( query, myIterator );
			// An empty batch ends the loop.
			repeat = toDelete.size() > 0;
			
			
			// delete entries
			for( Document entry : toDelete ) {
				try {
					// Deletion happens only after the query has returned, not inside iterate.
					entry.delete( "Shredder" );
				}
				catch( Exception ex ) {
					logger.error( "Error while purging history", ex );
				}
			}
			
		}
	}
	
	
	
	

}
