package com.cyteto.v20.event.sender;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;

/**
 * Prepares change events of stored documents: before a save it reads the stored state of the
 * document, and the dispatcher compares it with the saved one afterwards.
 */
public class ChangeValueEventManager implements ServerComponent {

	private SingletonEventDispatcher dispatcher;


	public ChangeValueEventManager( SingletonEventDispatcher dispatcher ) {
		this.dispatcher = dispatcher;
	}


	/**
	 * @return the event, or null when no route waits for changes or the stored state cannot be read
	 */
	public ChangeValueEvent beforeUpdate( Document document ) {
		if ( !dispatcher.hasRoutes() ) {
			return null;
		}
		Application application = document.getApplication();
		try {
			DocumentLink link = new DocumentLink( document );
			// A fresh load of the stored record, not the cached document being saved.
			link.setDocument( null );
			link.setAccessControl( false );
			Document before = application.getDocument( document.getClientId(), link, false );
			return new ChangeValueEvent( document, before );
		} catch ( Exception ex ) {
			application.log( ex );
			return null;
		}
	}


	public SingletonEventDispatcher getDispatcher() {
		return dispatcher;
	}

}
