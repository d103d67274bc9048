/*
 * View that lets a user pick a document type and create a document of it. Its backing document
 * holds a single DocumentType value whose choices come from the NewDocumentsCreatable collection.
 * On Create, the chosen type is instantiated and opened in a SimpleDocumentView, which is appended
 * at the end of the open views and kept out of the history.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.view.BorderView;

import java.util.Map;

public class AssistantView extends AbstractDocumentView {

	public final static Gui5Ref REF = new Gui5Ref( "Assistant" );
	
	public final static Gui5Ref OLD_REF = new Gui5Ref( "Workflow" );

	
	public AssistantView( Application application ) {
		this( createDocument( application ) );
	}
	
	
	public AssistantView( Document document ) {
		// No standard layout or JSON structure is built here. createGui4View builds its layout on
		// a separate BorderView instead.
		super( document, false, false );
	}

	
	private static Document createDocument( Application application ) {
		application.getComponentOfType( NewDocumentsCreatable.class );

		Document document = new Document( application );
		// The value starts as a byte zero. Its properties link the field's choices to the
		// NewDocumentsCreatable collection and set its CaptionsCategory to Document.
		document.addValue( "DocumentType", (byte) 0 );

		document.setProperty( "DocumentType", "Collection", "NewDocumentsCreatable" );
		document.setProperty( "DocumentType", "CaptionsCategory", "Document" );

		return document;
	}


	public View createGui4View( Application application ) throws ApplicationException {
		BorderView view = new BorderView( application );
		view.setDocument( getDocument() );
		 
		view.setSupportNewTabs( true );
		Layout layout = LayoutUtils.getDefaultLayout( view );
		ViewFactory.install( layout, getDocument(), view, false );

		return view;
	}


	@Override
	public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String,Value> params, Reply reply ) {
		// Only Create is handled; any other action is ignored. Exceptions from building or showing
		// the new view are reported as problems on the reply.
		if( J.equal( action, "Create" ) ) {
			String documentType = getDocument().stringValue( "DocumentType" );
			Document document = application.create( documentType );

			try {
				Gui5EnabledView view = new SimpleDocumentView( document );

				Reply.ShowOptions context = new Reply.ShowOptions();
				context.addToEnd = true;
				application.show( view, reply, context );
				reply.getView( view.getRef(), true ).preventHistory = true;
			}
			catch( ApplicationException ex ) {
				reply.addProblem( new Problem( ex, application ) );
			}
			catch( JSONException ex ) {
				reply.addProblem( new Problem( ex, application ) );
			}
		}
	}
	
	
	/**
	 * Every instance reports the shared REF, whatever ref the superclass constructor set.
	 */
	@Override
	public Gui5Ref getRef() {
		return REF;
	}


	@Override
	protected AbstractDocumentView createNewInstanceForReopen() {
		return new AssistantView( getDocument() );
	}
	
}
