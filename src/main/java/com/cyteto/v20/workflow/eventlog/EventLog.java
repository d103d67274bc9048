package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

/**
 * Writes the events of workflows, document changes and system health as "Event" documents of the
 * "EventLog" datastore. An event tells who did what (type, name, three descriptions) when and to
 * which document; it carries the access rights of that document so that only those who may see
 * the document see the event.
 */
public class EventLog implements ServerComponent {

	public static final String DATASTORE_NAME = "EventLog";

	private final DatastoreContainer datastores;


	public EventLog( DatastoreContainer datastores ) {
		this.datastores = datastores;
	}


	/**
	 * Errors are logged, never thrown: a failing event log must not stop the job that logs.
	 *
	 * @param user may be null for events without a user.
	 * @param accessRights may be null; the event is then visible to everyone.
	 */
	public void log( User user, String userName, String type, String name,
			String description, String description2, String description3,
			DocumentLink document, IndividualAccessRights accessRights ) {
		try {
			Datastore datastore = datastores.get( DATASTORE_NAME );
			Document event = Templates.getGlobalTemplate( DATASTORE_NAME, "Event" )
				.createNew( datastore.getApplication(), datastore );
			event.setApplication( datastore.getApplication() );
			event.setValue( "Id", "" + System.nanoTime() + "_" + Math.abs( (long) event.hashCode() ) );
			event.setValue( "Time", new DateTime() );
			if ( user != null ) {
				event.setValue( "UserId", "" + user.getId() );
				event.setClientId( user.getClientId() );
			}
			event.setValue( "User", userName );
			event.setValue( "Type", type );
			event.setValue( "Name", name );
			event.setValue( "Description", description );
			event.setValue( "Description2", description2 );
			event.setValue( "Description3", description3 );
			if ( document != null ) {
				event.setValue( "Document", new Value( document ) );
			}
			if ( accessRights != null ) {
				event.setAccessRights( accessRights );
			}
			event.save( true );
		} catch ( Exception ex ) {
			BsmLogger.logger.error( "Cannot write event '" + type + "/" + name + "'", ex );
		}
	}

}
