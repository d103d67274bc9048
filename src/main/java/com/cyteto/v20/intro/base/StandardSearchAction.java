/*
 * Runs a user's free-text search and turns the result into a view. When a document type is given,
 * search() goes straight to performQuery. Otherwise it applies two system-property checks, then
 * opens a confirmation dialog whose OK handler, oK, reads the stored parameters back and calls
 * performQuery. performQuery builds the queries, early-loads template fields when they agree on
 * one document type, and passes them to the static standardSearchAction. That method executes them
 * and hands the collection to standardSearchResult, which opens a lone accessible document or sets
 * up list columns through the configureSearchResultColumns overloads, all ending in the
 * eight-argument one.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.datastore.util.WordQueryType;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.intro.SearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictMap;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

public class StandardSearchAction implements SearchAction, ApplicationComponent {


	protected Application application;
	/**
	 * Wraps this instance and is given to the confirmation dialog as its listener; the dialog's
	 * buttons are handled by oK and cancel below.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );


	// *************************************************************************
	// CONSTRUCTOR
	// *************************************************************************

	public StandardSearchAction( Application application ) {
		this.application = application;
	}


	// *************************************************************************
	// SEARCHACTION
	// *************************************************************************



	public void search( String freetext, String searchMode, String documentType ) {

		// Trimming makes whitespace-only text count as empty in the RestrictFreeSearch check
		// below.
		if ( freetext != null ) {
			freetext = freetext.trim();
		}

		// A type of "-1" is treated like no type at all, so it takes the confirmation-dialog path.
		if ( !J.isEmpty( documentType ) && !documentType.equals( "-1" ) ) {

			performQuery( application, freetext, searchMode, documentType );
			return;
		}


		// No query type specified:
		{

			// Normalises "-1" and empty values to null, so the dialog stores null and performQuery
			// gets no type filter.
			documentType = null;

			boolean restrictFreeSearch = false;
			// Each property counts as false when it is absent.
			if ( application.hasSystemProperty("RestrictFreeSearch" ) ) {
				restrictFreeSearch = application.getSystemProperty("RestrictFreeSearch").booleanValue();
			}

			boolean searchRequiresDocumentType = false;
			if ( application.hasSystemProperty("SearchRequiresDocumentType" ) ) {
				searchRequiresDocumentType = application.getSystemProperty("SearchRequiresDocumentType").booleanValue();
			}


			if ( restrictFreeSearch ) {

				// Because of the earlier trim, text such as "   " is rejected here as well.
				if ( freetext==null || freetext.length() == 0 ) {

					View view = application.getCurrentView();
					view.showDialog( new ViewDialog( (byte) 2,
							application.getCaption( "System", "Searching without neither document type nor search text is not permitted"),
							null ) );
					return;
				}

			}


			if ( searchRequiresDocumentType ) {
				// documentType was set to null above, so when this property is true every search
				// reaching this block is refused.
				if ( documentType==null || documentType.trim().length()==0 ) {

					View view = application.getCurrentView();
					view.showDialog( new ViewDialog( (byte) 2,
							application.getCaption( "System", "Searching without document type is not permitted" ),
							null ) );
					return;

				}

			}

			// An empty Document backs the dialog.
			Document doc = new Document( application );

			String message = "<span style=\"color:#ff0000\">"
					+  application.getCaption( "Searching without a category can produce a large number of results.  Really search?" )
					+ "</span>";

			SimpleInputDialog doctypeDlg = new SimpleInputDialog(  message, doc,
					actionHelper );

			// The search parameters are kept on the dialog, not on this instance, so oK can read
			// them back when the user confirms.
			doctypeDlg.putData( "querystring", freetext );
			doctypeDlg.putData( "queryLogic", searchMode );
			doctypeDlg.putData( "doctype",documentType );

			application.show( doctypeDlg );

		}
	}


	private void performQuery( Application application, String querystring, String queryLogic, String doctype ) {

		WordQueryType wordQueryType = WordQueryType.DEFAULT;

		try {
			// A name that forName cannot resolve throws ClassNotFoundException, and DEFAULT is
			// kept.
			wordQueryType = WordQueryType.forName( queryLogic );
		} catch( ClassNotFoundException ex ) {
			; // -> default
		}

		// Extract default filter by doctype:

		StrictMap<String,Query> defaultQueries = application.getQueryManager().getDefaultQueriesFor(
				application.getClientId(), application.getCurrentDatastoreName() );

		Query defaultQuery = defaultQueries==null ? null : defaultQueries.get( doctype );

		if ( defaultQuery != null ) {

			// setAccessControl is applied to a new Query built from the default, not to the object
			// held in the returned map.
			defaultQuery = new Query( defaultQuery );
			defaultQuery.setAccessControl( true );

		}

		Query[] queries = QueryUtils.createQueries( application, application.getCurrentDatastore(),
				querystring, wordQueryType, doctype, defaultQuery );
		try {

			// Check if all queries are for one document type only:

			String documentType = null;

			// documentType stays set only when the queries agree on a single type. A query without
			// exactly one type yields null, and a null so far is treated like the first iteration.
			// For example, [A],[A] gives A, [A],[B] gives null and [A,B],[C] gives C.
			for ( Query query : queries ) {

				String queryDocumentType = null;

				if ( query.getDocumentTypes() != null ) {
					if ( query.getDocumentTypes().size() == 1 ) {
						queryDocumentType = (String) query.getDocumentTypes().get(0);
					}
				}

				if ( documentType == null ) {
					// First iteration.
					documentType = queryDocumentType;
				} else {

					if ( ! StringUtils.equal( documentType, queryDocumentType, true, true, false )) {

						documentType = null;
						break;

					}

				}

			}


			if ( documentType != null ) {

				// If just one specific document type shall be queried,
				// initialize query with specific fields from the template:


				DocumentTemplate template = application.getTemplate( documentType );
				if ( template != null ) {

					List<String> showInSearchResult = template.getShowInSearchResult();

					// getShowInSearchResult must not return null here; an empty list skips early
					// loading.
					if ( showInSearchResult.size() > 0 ) {

						for ( Query query :  queries ) {
							for ( String field : showInSearchResult ) {

								// Type 7 fields are not loaded early
								if ( template.getType( field ) != 7 ) {

									// Each listed field is registered for early loading on every
									// query, not just the first.
									SQLDatastore.earlyLoad( query, field );
								}

							}
						}
					}
				}

			}



			// Display search result:

			application.show(
					standardSearchAction( application, queries ) );

		} catch( ApplicationException ex ) {

			// An ApplicationException from executing the queries is shown to the user in place of
			// a result view.
			application.show( ex );
		}
	}


	// *************************************************************************
	// STATIC METHODS
	// *************************************************************************


	/**
	 * Executes queries, handles the search result.  If only one document
	 * was found and single-result-opening is enabled, this document
	 * is returned.  Otherwise, a view with a search result document
	 * is returned instead.
	 */
	public static View standardSearchAction( Application application, Query q ) throws ApplicationException {

		// Wraps the single query in a one-element array so both entry points share the array
		// overload.
		Query[] queries = new Query[1];
		queries[0] = q;
		return standardSearchAction( application, queries );
	}


	/**
	 * Executes queries, handles the search result.  If only one document
	 * was found and single-result-opening is enabled, this document
	 * is returned.  Otherwise, a view with a search result document
	 * is returned instead.
	 */
	public static View standardSearchAction( Application application, Query[] queries ) throws ApplicationException {

		CollectionDocument searchResult = QueryUtils.perform( application, queries, true );

		return standardSearchResult( application, searchResult );
	}


	/**
	 * Given a search result, handles the search result.  If only one document
	 * was found and single-result-opening is enabled, this document
	 * is returned.  Otherwise, a view with a search result document
	 * is returned instead.
	 */
	public static View standardSearchResult( Application application, CollectionDocument searchResult ) throws ApplicationException {

		View result = null;

		VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );

		boolean sorted = false;
		// The visual configuration gives the default. A search config set to List forces the list
		// and one set to Open forces opening; any other value keeps the default.
		boolean openSingle = visualConfig.getOpenSingleSearchResult();

		List<String> displayFields = null;
		SearchConfig searchConfig = searchResult.getSearchConfig();
		if ( searchConfig != null ) {

			if ( searchConfig.onSingleResult == QueryManager.OnSingleResult.List ) {
				openSingle = false;
			} else if ( searchConfig.onSingleResult == QueryManager.OnSingleResult.Open ) {
				openSingle = true;
			}

			sorted = searchConfig.sorted;
			displayFields = searchConfig.displayFields;
		}


		Document singleDocument = null;
		if ( searchResult.getDocumentCount() == 1 ) {
			if ( openSingle ) {

				singleDocument = searchResult.getDocument( 0 );
				// A lone document with access 1 or lower is not opened, and the list view is shown
				// instead.
				if ( singleDocument.getAccess() <= 1 ) singleDocument = null;
			}
		}


		if ( singleDocument != null ) {

			// The found document is marked Saved before its view is created.
			singleDocument.setChangeState( ChangeState.Saved );
			result = application.createDocumentView( singleDocument );

		} else {

			// searchResult is both the collection being configured and the document that owns the
			// "Entries" field. With no view passed, only the column-configuration container is
			// reloaded.
			configureSearchResultColumns( application, searchResult,
					sorted, displayFields, null, searchResult, "Entries" );

			// Entries in the result list are forced read-only.
			searchResult.setProperty( "Entries", FieldProperty.ForceReadOnlyList, true );
			result = application.createDocumentView( searchResult );
			result.setShowAsList( true );
		}


		// See if there was
		// an error displaying
		// the search result:

		int errors = 0;

		// Links of type "Error" are counted. For example, three such links give an error message
		// with 3 in place of $0.
		for ( DocumentLink dl : searchResult.getDocumentLinks() ) {
			if ( dl.getType().equals( "Error" ) ) ++errors;
		}

		if ( errors > 0 ) {
			result.showError(
					Loc.error( "$0 Errors occured while loading the documents", errors ) );
		}


		return result;
	}


	public static void configureSearchResultColumns( Application application,
			CollectionDocument searchResult, Document document, String collectionField ) {

		// Defaults to unsorted with no display fields and no view.
		configureSearchResultColumns( application, searchResult, false, null, document, collectionField );
	}

	public static void configureSearchResultColumns( Application application,
			CollectionDocument searchResult, View view, String collectionField ) {

		// The view must not be null, because its document is read here.
		configureSearchResultColumns( application, searchResult, false, view, view.getDocument(), collectionField );
	}

	public static void configureSearchResultColumns( Application application,
			CollectionDocument searchResult, boolean sorted,
			View view, Document document, String collectionField ) {


		Set<DocumentType> documentTypes = searchResult.getDocumentTypes();

		// Passes null display fields, so the column layout is derived from the document types
		// alone.
		configureSearchResultColumns( application, searchResult, sorted, null,
				new CollectionField( document, collectionField ), documentTypes,
				view, document );
	}


	public static void configureSearchResultColumns( Application application,
			CollectionDocument searchResult, boolean sorted, List<String> displayFields,
			View view, Document document, String collectionField ) {


		Set<DocumentType> documentTypes = searchResult.getDocumentTypes();

		configureSearchResultColumns( application, searchResult, sorted, displayFields,
				new CollectionField( document, collectionField ), documentTypes,
				view, document );
	}


	public static void configureSearchResultColumns( Application application,
			CollectionDocument searchResult, boolean sorted, List<String> displayFields,
			CollectionField collectionField,
			Set<DocumentType> documentTypes,
			View view, Document document ) {

		// Type captions are shown only when the result spans more than one document type.
		boolean showCaption = documentTypes.size() > 1;
		collectionField.setShowCaption( showCaption );


		SearchConfig searchConfig = null;

		if ( searchResult != null ) {
			searchConfig = searchResult.getSearchConfig();
		}

		// An explicit stateId from the search config wins. Otherwise GUI5 gets null, and others
		// get "SearchResult". With exactly one type outside GUI5, the id becomes per-type: a
		// sorted result of type X gives "persist_list-sorted-SearchResult_X".
		if ( searchConfig != null && searchConfig.stateId != null ) {

			String stateId = searchConfig.stateId;
			collectionField.setStateId( stateId );

		} else {

			String stateId;

			if ( application.gui5() ) {
				stateId = null;
			} else {
				stateId = "SearchResult";
			}

			if ( documentTypes.size() == 1 && ! application.gui5() ) {
				stateId = "persist_list-";
				stateId += sorted ? "sorted-" : "";
				stateId += "SearchResult_";
				stateId += documentTypes.iterator().next();
			}

			collectionField.setStateId( stateId );
		}

		String columnConfig = LayoutUtils.createSearchResultColumnConfig(
				application, documentTypes, displayFields );


		if ( columnConfig != null ) {

			// A non-null column config requires documentTypes to be non-empty, because the first
			// type in the set becomes the allowed type.
			collectionField.setAllowedDocumentType( documentTypes.iterator().next().toString() );
			collectionField.setColumnConfig( columnConfig );
		}


		// The column configuration is reloaded for the document through the shared container, and
		// for the view when one is given.
		if ( document != null ) {
			ColumnConfigContainer columnConfigContainer
			= application.getComponentOfType( ColumnConfigContainer.class );

			columnConfigContainer.reloadColumnConfiguration(
					document, collectionField.getName() );
		}


		if ( view != null ) {
			view.reloadColumnConfiguration( collectionField.getName() );
		}
	}


	// *************************************************************************
	// ACTION LISTENER
	// *************************************************************************

	public void oK( ActionEvent evt, View v ) {

		// v must be the SimpleInputDialog opened by search, since the parameters were stored on it
		// there.
		SimpleInputDialog dlg = (SimpleInputDialog)v;
		Application application = v.getUserApplication();

		String querystring = (String)dlg.getData( "querystring" );
		String queryLogic = (String)dlg.getData( "queryLogic" );
		String doctype = (String)dlg.getData( "doctype" );
		// Maps "-1" to null again, matching the check in search.
		if ( doctype!=null && doctype.equals( "-1" ) ) doctype = null;

		performQuery( application, querystring, queryLogic, doctype );
		// performQuery has already shown the result or an error before the dialog is closed.
		application.close( v );
	}

	public void cancel( ActionEvent evt, View v ) {
		// Closes the dialog through the application given to the constructor, whereas oK uses the
		// view's own application.
		application.close( v );
	}

}
