/*
 * Keeps forum entries consistent with their topic and thread after backend document events. Before
 * validation, a reply copies the Topic link of the entry it answers. After an insert or update,
 * the topic's summary is recomputed through ForumUtils.updateTopic, the cached author name is
 * refreshed, and the replied-to entry's BranchLastModified is advanced. After a delete, only the
 * topic is recomputed. The helpers ignore a missing parent or author instead of failing the event.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Event listener for the backend.
 */
public class BackendListener_ForumEntry extends DefaultTemplateActionListener {


	/**
	 * Always accepts the document; it is used to run inheritTopic so that Topic is set before the
	 * document is checked and stored.
	 */
	@Override
	public boolean validityChecking( ActionEvent actionEvent, Document document ) {

		inheritTopic( document );

		return true;

	}


	public void afterInsert( ActionEvent actionEvent, Document document ) {

		// The topic is recomputed from the stored entries, so this entry's saved state counts
		// toward the topic's Size and LastEntry.
		updateTopic( document );
		updateLastModifiedByName( document );
		updateMainEntry( document );

	}


	public void afterUpdate( ActionEvent actionEvent, Document document ) {

		updateTopic( document );
		updateLastModifiedByName( document );
		updateMainEntry( document );

	}


	/**
	 * Pushes this entry's LastModified into BranchLastModified, and saves only when the new value
	 * is newer. The target is the entry whose Id is in InReplyTo (one level up, not followed
	 * further), or this entry when InReplyTo is null. Example: stored 10:00 and entry 10:05 gives
	 * 10:05; stored 10:10 leaves it unchanged.
	 */
	private void updateMainEntry( Document document ) {

		Application application = document.getApplication();
		String InReplyTo = document.stringValue( "InReplyTo" );
		Document mainEntry = document;

		try {

			if ( InReplyTo != null ) {

				DocumentLink lnk = new DocumentLink( "Forum", "ForumEntry", new Value( InReplyTo ) );
				mainEntry = application.load( lnk );

			}

			DateTime branchLastModified = mainEntry.dateTimeValue( "BranchLastModified" );
			DateTime lastModified = document.dateTimeValue( "LastModified" );

			// A null BranchLastModified means it was never set, so the first value is always
			// written.
			if ( branchLastModified == null || branchLastModified.compare( lastModified ) < 0 ) {

				mainEntry.setValue( "BranchLastModified", lastModified );
				mainEntry.save( true );

			}

		}
		catch ( DataNotFoundException ex ) {

			// ignore

		}
		catch ( DatastoreException | ApplicationException ex ) {

			// ignore

		}

	}


	/**
	 * Copies the display name of the linked LastModifiedBy document into LastModifiedByName. It
	 * saves only when the name differs, so an unchanged name causes no extra save.
	 */
	private void updateLastModifiedByName( Document document ) {

		Application application = document.getApplication();

		DocumentLink lnk = document.documentLinkValue( "LastModifiedBy" );

		if ( lnk != null ) {

			try {

				Document employee = application.load( lnk );
				String name = employee.getDisplayName( false );
				if ( !J.equal( name, document.stringValue( "LastModifiedByName" ) ) ) {
					document.set( "LastModifiedByName", name );
					document.save( true );
				}

			}
			catch ( DataNotFoundException ex ) {

				// ignore

			}
			catch ( DatastoreException | ApplicationException ex ) {

				// ignore

			}

		}

	}


	/**
	 * Recomputing after a delete can remove the topic entirely once its last entry is gone.
	 */
	public void afterDelete( ActionEvent actionEvent, Document document ) {

		updateTopic( document );

	}


	/**
	 * Refreshes the aggregated data of the topic the entry belongs to.
	 */
	private void updateTopic( Document document ) {

		ForumUtils.updateTopic( document.getApplication(), document.documentLinkValue( "Topic" ) );

	}


	/**
	 * When InReplyTo is empty, or the parent cannot be found, the entry keeps whatever Topic it
	 * already has.
	 */
	private void inheritTopic( Document document ) {

		Application application = document.getApplication();

		String InReplyTo = document.stringValue( "InReplyTo" );

		if ( J.notEmpty( InReplyTo ) ) {

			DocumentLink lnk = new DocumentLink( "Forum", "ForumEntry", new Value( InReplyTo ) );

			try {

				Document inReplyTo = application.load( lnk );
				document.set( "Topic", inReplyTo.get( "Topic" ) );

			}
			catch ( DataNotFoundException ex ) {
			}

		}

	}


}
