package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.search.SearchableCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is not only the GUI portion of the search-form but also the connection
 * of the current search-form to the buffer.
 * <p>
 * A view for the find function.<br>
 * Actions of the search-form are handled in the <code>performAction</code> -
 * method.
 *
 */
public class SearchView extends AbstractDocumentView {

	public static final String COLLECTION_NAME_DOCUMENT_TYPES = "SearchView_DocumentTypes";
	private static final String COLLECTION_NAME_AREAS = "SearchView_Areas";
	private static final String COLLECTION_NAME_CATEGORIES =
			"SearchView_Categories";

	/**
	 * getInstance looks up and stores the single search view in the commit buffer under this ref.
	 */
	public static final Gui5Ref REF = new Gui5Ref( "Search" );

	/**
	 * storeRecent sends the "Recent" value under a ref named "Find", the same name as this one.
	 */
	public static final Gui5Ref OLD_REF = new Gui5Ref( "Find" );

	private ValueList areas;

	private ValueList categories;

	/**
	 * Create and initialize the default search view.
	 */
	public SearchView( Application application ) {
		this( createDocument( application ) );
	}

	/**
	 * This constructor is also used on reopen with an existing document. updateDocumentTypes reads
	 * that document's "Areas" selection, so the document must already hold an "Areas" value.
	 */
	public SearchView( Document findDocument ) {
		super( findDocument, false, false );
		updateDocumentTypes();// fills the document types collection
		this.areas = new ValueList(
				Areas.getInstance( application ).getNames(),
				new StringToValueAdapter() );
		this.categories = SearchableCategory.createValueList();
	}

	/**
	 * Builds the form document with an empty pattern, area and category selections, the recent
	 * searches, and a document type bound to the shared collection.
	 */
	private static Document createDocument( Application application ) {
		Document findDocument = new Document( application );
		findDocument.addValue( "Pattern", new Value( "" ) );
		findDocument.addValue( "Areas", new Value( (byte)7 ) );
		findDocument.setProperty( "Areas", "Collection",
				COLLECTION_NAME_AREAS );
		findDocument.addValue( "Categories", new Value( (byte)7 ) );
		findDocument.setProperty( "Categories", "Collection",
				COLLECTION_NAME_CATEGORIES );
		findDocument.addValue( "Recent", new Value( updateRecentField(
				application ) ) );

		findDocument.addValue( "DocumentType", new Value( (byte)0 ) );
		findDocument.setProperty( "DocumentType", "Collection",
				COLLECTION_NAME_DOCUMENT_TYPES );
		findDocument.setProperty( "DocumentType", "CaptionsCategory",
				"Document" );

		// If the PresetQuicksearch system property is set, it replaces the initial document type;
		// if not, the type stays at 0.
		String preset = System.getProperty( "PresetQuicksearch" );
		if( preset != null ) {
			findDocument.setValue( "DocumentType", preset );
		}
		return findDocument;
	}

	/**
	 * Returns one description line per stored request, oldest first, or an empty list if nothing
	 * has been stored.
	 */
	private static ValueList updateRecentField( Application application ) {
		ValueList lines = new ValueList();
		for( SearchRequest sr : recents ) {
			lines.add( sr.describe().toString( application ) );
		}
		return lines;
	}

	/**
	 * Set the value for a field.
	 *
	 * @param name
	 *            is the name for the field
	 * @param value
	 *            is the value for the field
	 */
	@Override
	public void setFieldValue( String name, Value value ) {
		// The superclass stores the value first, so updateDocumentTypes reads the new area
		// selection.
		super.setFieldValue( name, value );
		if( name.equals( "Areas" ) ) {
			updateDocumentTypes();
		}
	}

	/**
	 * With no area selected, the shared collection is reset to all searchable types. Otherwise,
	 * each selected area appends those of its types that are searchable. A type shared by two
	 * selected areas is added once per area.
	 */
	public void updateDocumentTypes() {
		Application application = getDocument().getApplication();
		ValueList documentTypes = application.getCollectionManager().get(
				COLLECTION_NAME_DOCUMENT_TYPES );
		ValueList valueAreas = getDocument().collectionValue( "Areas"
				).getSelected();

		SimpleApplicationCollection availableDocumentTypes = getDocument()
				.getApplication().getAvailableDocumentTypesForSearch();

		if( valueAreas.size() == 0 ) {
			documentTypes.clear();
			for( Value documentType : availableDocumentTypes ) {
				documentTypes.add( documentType );
			}
		} else {
			Areas areas = Areas.getInstance( application );
			for( Value valueAreaName : valueAreas ) {
				Area area = areas.getArea( valueAreaName.stringValue() );
				for( String documentTypeName : area.getDocumentTypes() ) {
					if( availableDocumentTypes.contains(
							new Value( documentTypeName ) ) ) {
						documentTypes.add( documentTypeName );
					}
				}
			}
		}

		application.getCollectionManager().put( COLLECTION_NAME_DOCUMENT_TYPES,
				documentTypes );
	}

	/**
	 * This list is static, so every SearchView shares it and it grows with every stored request.
	 * Nothing here removes entries.
	 */
	private static List<SearchRequest> recents = new ArrayList<SearchRequest>();

	/**
	 * Appends the request and sends the "Recent" field to the client. The document is then marked
	 * unchanged, so recording a search does not count as an edit of the form.
	 */
	public void storeRecent( SearchRequest request, Gui5Application application,
			Reply reply ) {
		recents.add( request );
		updateRecentField( application );
		com.cyteto.v20.gui.gui5.protocol.Value json =
				JSONMaker.createJSON( this, "Recent", reply, null, null,
				null );
		reply.getValues().addValue( new Gui5Ref( "Find" ), json );
		getDocument().setUnchanged();
	}

	/**
	 * Initialize the collection for the options of the single value fields.
	 */
	@Override
	public ValueList getOptions( String fieldName ) {
		if( fieldName.equals( "Areas" ) ) {
			return areas;
		}

		if( fieldName.equals( "Categories" ) ) {
			return categories;
		}

		return super.getOptions( fieldName );
	}

	/**
	 * Initialize the actions when there are some.
	 *
	 * @param application
	 *            is the application where this view will be displayed
	 * @param action
	 *            is the name of the action which the user has selected
	 * @param controlRef
	 *            is the ref, which referes to the control in the GUI which
	 *            triggered the action
	 * @param controlName
	 *            is the name of the field which had triggered the action
	 * @param extraParams
	 *            are the parameters of the action
	 * @param reply
	 *            is the reply to fill
	 */
	@Override
	public void performAction( Gui5Application application, String action,
			Gui5Ref controlRef, String controlName, Map<String,
			Value> extraParams, Reply reply ) {
		// Only "NamedQuery" is handled, and other actions are ignored. extraParams must contain
		// "name"; otherwise stringValue is called on null and throws before any search runs.
		if( J.equal( action, "NamedQuery" ) ) {
			SearchEngine searchEngine = new SearchEngine(
					application );
			SearchRequest searchRequest = new SearchRequest();
			searchRequest.setQueryName( extraParams.get( "name" ).stringValue() );
			SearchResult searchResult = searchEngine.search(  searchRequest );

			// A failure while recording the search is only logged, so the result list is still
			// shown.
			try {
				storeRecent( searchRequest, application, reply );
			} catch( Exception e ) {
				application.log( e );
			}

			application.showListDocument( reply,
					searchResult.getCollectionDocument(), null );
		}
	}

	@Override
	public Gui5Ref getRef() {
		return REF;
	}

	/**
	 * An entry already in the buffer under REF wins. A new view is created and buffered only when
	 * none exists.
	 */
	public static SearchView getInstance( Gui5Application application ) {
		SearchView sv = null;
		CommitBuffer buffer = application.getCommitBuffer();
		CommitBufferEntry entry = buffer.get( REF );

		if( entry == null ) {
			sv = new SearchView( application );
			entry = buffer.put( sv );
		}

		return (SearchView) entry.getView();
	}

	@Override
	protected AbstractDocumentView createNewInstanceForReopen() {
		// Reopening keeps the same document, so the field values entered so far survive.
		return new SearchView( getDocument() );
	}

	// The view of the categories and areas is not dirty
	// when they are changed, nor could that be detected.
	@Override
	public boolean isDirty( String fieldName ) {
		return false;
	}
}
