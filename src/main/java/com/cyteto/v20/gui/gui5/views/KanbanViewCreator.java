package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.kanban.KanbanModule;

/**
 * Creates the views of the Kanban module.
 */
public class KanbanViewCreator {

	public static final String CONFIGURATION = "KanbanConfiguration";


	private KanbanViewCreator() {
	}


	/**
	 * Opens the configuration document of a board; the instance of the ref
	 * ("KanbanConfiguration/...") is the link of that document.
	 */
	public static Gui5EnabledView createConfigurationView( Gui5Application application, Gui5Ref ref )
		throws MalformedDocumentLinkException, DataNotFoundException {

		if ( !ref.hasInstance() ) {
			throw new MalformedDocumentLinkException( ref.toString() );
		}
		KanbanModule.ensureRestability();
		Document configuration = application.load( new DocumentLink( ref.getInstance() ) );
		SimpleDocumentView view = new SimpleDocumentView( configuration );
		view.setRef( ref );
		return view;
	}

}
