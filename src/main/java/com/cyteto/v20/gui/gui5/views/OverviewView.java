package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.search.SearchResult;

import java.util.Set;

/**
 * Shows the result of the last search as a list ("Entries"). A new result of the same kind (same
 * document types and captions category) only replaces the entries; another kind also needs a new
 * list structure.
 */
public class OverviewView extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Overview" );

	private SearchResult searchResult;


	public OverviewView( CollectionDocument document ) {
		super( document );
		setRef( REF );
		setName( REF.getEntity() );
		setCaption( REF.getEntity() );
	}


	public SearchResult getSearchResult() {
		return searchResult;
	}


	/**
	 * Stores the result. Returns true when its structure differs from the previous one, so the
	 * list must be built anew; false when only the entries change.
	 */
	public boolean setSearchResult( SearchResult searchResult ) {
		SearchResult previous = this.searchResult;
		this.searchResult = searchResult;
		if ( previous == null || searchResult == null ) {
			return true;
		}
		Set<DocumentType> types = previous.getCollectionDocument().getDocumentTypes();
		Set<DocumentType> newTypes = searchResult.getCollectionDocument().getDocumentTypes();
		return !J.equal( types, newTypes )
			|| !J.equal( previous.getCaptionsCategory(), searchResult.getCaptionsCategory() );
	}


	/**
	 * Builds a standard view of the list document under the ref of the overview, whose JSON holds
	 * the structure of the list ("Grid/Overview/Entries").
	 */
	public View createGui4View( Gui5Application application ) throws ApplicationException {
		View view = new View( application, getDocument() );
		view.setRef( REF );
		view.setName( REF.getEntity() );
		ViewFactory.install( LayoutUtils.getDefaultLayout( view ), getDocument(), view, true );
		return view;
	}

}
