/*
 * Helpers for the forum module: recomputing a topic's summary from its entries, looking up topics
 * by title, registering the Forum datastore for REST once, opening the forum view for a document,
 * and collecting all replies below an entry. updateTopic is the shared path the entry listener
 * calls after each insert, update and delete. It queries the entries of a topic, creates the topic
 * when entries exist but the topic does not, and deletes the topic once no entries remain.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.rest.RestUtils;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods.
 */
public class ForumUtils {


	/**
	 * Aggregates the entries of the given topic into the topic document,
	 * or deletes the topic when it has no entries.
	 */
	public static void updateTopic( Application application, DocumentLink topicLink ) {

		// topicDocument stays null when the link is null or the topic no longer exists.
		Document topicDocument = null;
		
		if ( topicLink != null ) {

			try {

				topicDocument = application.load( topicLink );

			}
			catch ( DataNotFoundException ex ) {

				// ignore

			}

		}
		
		Query query = Query.create( false, "ForumEntry" );
		query.add( Query.exp( "Topic", Comparator.Type.Equal, new Value( topicLink ) ) );
		SQLDatastore.loadAll( query );
		DateTime lastModified = null;
		String lastEntry = null;
		String lastEntryText = null;
		String lastModifiedByName = null;

		CollectionDocument entries = application.perform( query, "Forum" );

		int size = entries.getDocumentCount();

		// When entries exist without a loadable topic, a new Topic is created. topicLink is
		// replaced by the new topic's link so the loop below can attach entries that have no
		// Topic.
		if ( size > 0 && topicDocument == null ) {

			// create missing topic:
			topicDocument = application.create( "Forum", "Topic" );
			topicLink = topicDocument.createDocumentLink().unlink();

		} 

		for ( Document document : entries ) {

			if ( document.getValue( "Topic" ).isNull() ) {

				document.setValue( "Topic", topicLink );

				try {
					// Save failures are ignored so that one bad entry does not stop the
					// aggregation.
					BSM.saveQuietly( document, false );
				} catch ( Exception ex ) {

					// ignore

				}

			}

			DateTime timestamp = document.dateTimeValue( "LastModified" );

			// The entry with the newest LastModified wins, and ties keep the first one seen
			// because the comparison is strict. For example, with entries at 10:00, 10:05 and
			// 10:05, the first 10:05 entry wins.
			if ( lastModified == null || lastModified.compareTo( timestamp ) < 0 ) {

				lastEntry = document.stringValue( "Id" );
				lastEntryText = document.stringValue( "Text" );
				lastModified = timestamp;
				lastModifiedByName = document.stringValue( "LastModifiedByName" );
				
			} 

		} 

		// Delete failures are logged rather than thrown back to the listener.
		if ( size == 0 ) {

			if ( topicDocument != null ) {
				
				try {

					topicDocument.delete( "Shredder" );

				} catch ( Exception ex ) {

					application.log( ex );

				}
				
			}
			
		} else {

			// topicDocument is non-null here because it was loaded or created above whenever size
			// > 0.
			topicDocument.setValue( "Size", size );
			
			// When the newest entry has no text, the previous LastEntry values stay on the topic.
			if ( lastEntryText != null ) {

				// This cut keeps the text within the 255-character LastEntryText field; a
				// 4000-character text keeps its first 255 characters.
				if ( lastEntryText.length() > 255 ) {

					lastEntryText = lastEntryText.substring( 0, 255 );

				}

				topicDocument.setValue( "LastEntry", lastEntry );
				topicDocument.setValue( "LastEntryText", lastEntryText );
				topicDocument.set( "LastModifiedByName", lastModifiedByName );
				
			}
			
			try {

				topicDocument.save( true );

			} catch ( Exception ex ) {

				application.log( ex );
				
			}
			
		}
		
	}
	
	
	/**
	 * Returns the first topic whose Title equals the given one, or null when there is none.
	 */
	public static Document getTopicByTitle( Application application, String title ) {
		
		Query query = Query.create( false, "Topic" );
		query.add( Query.exp( "Title", Comparator.Type.Equal, new Value( title ) ) );
		SQLDatastore.loadAll( query );

		CollectionDocument result = application.perform( query, "Forum" );

		if ( result.getDocumentCount() > 0 ) {
			
			return result.getDocument( 0 );
			
		}
		
		return null;
		
	}
	

	/**
	 * Set on the first call so that later calls skip RestUtils.ensureRestability.
	 */
	private static boolean restPropertiesChecked;
	

	public static void ensureRestability() {

		if ( !restPropertiesChecked ) {

			restPropertiesChecked = true;

			RestUtils.ensureRestability( ForumTemplates.DATASTORE_NAME );

		}

	}


	/**
	 * Does nothing unless the application has the Forum module and gui5 is on; otherwise it opens
	 * the forum route for the current document's link.
	 */
	public static void openForum( View context ) throws Exception {

		Application application = context.getApplication();
		Document document = context.getDocument();

		if ( application.hasModule( "Forum" ) && application.gui5() ) {

			application.performAction( "ref:app!forum#/link/" + document.createDocumentLink() );

		}

	}


	/**
	 * Collects the Ids of all replies below the given entry, depth first, excluding the entry
	 * itself. If A has replies B and C, and B has reply D, the result is B, D, C, with sibling
	 * order following the query result.
	 */
	public static List<String> findChildEntries( Application application, String id ) {

		List<String> result = new ArrayList<String>();
		findChildEntries( application, id, result );

		return result;

	}


	private static void findChildEntries( Application application, String id, List<String> result ) {

		Query query = Query.create( true, "ForumEntry" );
		query.add( Query.exp( "InReplyTo", Comparator.Type.Equal, new Value( id ) ) );

		CollectionDocument children = application.perform( query, "Forum" );

		for ( Document child : children ) {

			String childId = child.getId().toString();

			result.add( childId );

			findChildEntries( application, childId, result );

		}

	}


}
