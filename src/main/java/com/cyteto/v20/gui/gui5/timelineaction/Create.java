/*
 * Timeline action that creates a new document of a type named in its parameters and opens it at
 * once. Its caption is the localized name of that document type, its area comes from the area
 * lookup for that type in the given datastore, and its access check returns true for every ref and
 * link.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;

import java.util.Map;

public class Create implements TimelinePerformAction {

	public final static Gui5Ref NAME = new Gui5Ref( "Create" );
	
	/**
	 * Both Datastore and DocumentType must be present. If one is missing, stringValue fails, and
	 * that exception is caught and added to the reply as a problem, as is any failure of create or
	 * show.
	 */
	@Override
	public void perform( Gui5Application application, Map<String,Value> params, Reply reply ) {
		try {
			String datastore = params.get( "Datastore" ).stringValue();
			String documentType = params.get( "DocumentType" ).stringValue();
			Document document = application.create( datastore, documentType );
			application.show( document );
		}
		catch( Exception ex ) {
			reply.addProblem( new Problem( ex, null, application ) );
		}
	}


	@Override
	public String getIcon( ActionString actionString ) {
		return "fff_page_add";
	}

	
	@Override
	public Gui5Ref getName() {
		return NAME;
	}


	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		String documentType = actionString.getParameters().get( "DocumentType" ).stringValue();
		return Phrase.create( Loc.name( documentType ) );
	}


	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		// Datastore is optional here and falls back to "Default", so an action string naming only
		// DocumentType still resolves to an area.
		Value datastore = actionString.getParameters().get( "Datastore" );
		String documentType = actionString.getParameters().get( "DocumentType" ).stringValue();
		Area area = areas.getAreaForDocumentType(
				datastore == null? "Default" : datastore.stringValue(), documentType );
		return area;
	}

	
	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
		return true;
	}
	
}
