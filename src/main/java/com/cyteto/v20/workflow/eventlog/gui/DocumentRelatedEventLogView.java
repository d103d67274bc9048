package com.cyteto.v20.workflow.eventlog.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.eventlog.EventLog;

/**
 * Shows the events of the event log that refer to one document (field "Document" of the "Event"
 * documents), as a list. Creating it shows it.
 */
public class DocumentRelatedEventLogView {

	public DocumentRelatedEventLogView( Document document ) {
		Application application = document.getApplication();
		Query query = Query.create( false, "Event" );
		query.setDatastore( EventLog.DATASTORE_NAME );
		query.add( "Document", "=", new Value( new DocumentLink( document ) ) );
		try {
			application.show( query );
		} catch ( Exception ex ) {
			application.show( ex );
		}
	}

}
