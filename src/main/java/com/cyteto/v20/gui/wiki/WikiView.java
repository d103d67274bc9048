/*
 * Shows a wiki page as a GUI5 view, finding the "Wiki" document whose "WikiPage" value matches the
 * page name and optionally binding a context document named after a colon in the page string. The
 * static create methods resolve the page string and context, creating and saving a new "Wiki"
 * document when no match exists. The constructor builds the view ref and, since html is false,
 * renders the page through WikiPage.load and WikiPage.view with a WikiViewWrapper. Toolbar actions
 * built in createActions come back through performAction, which dispatches on the action string.
 * The edit view in the edit field is shared by showEdit, openEdit, save, delete and close, and
 * reloadPage strips non-wiki entries before rendering the page again.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.wiki.interpreter.Field;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WikiView extends Gui5JavascriptView {

	/**
	 * Base ref for wiki views; each instance string is the page name, optionally followed by ":"
	 * and the context document link.
	 */
	public static final Gui5Ref REF = new Gui5Ref( "Wiki" );

	/**
	 * Source editor view; null until openEdit builds it, and set back to null by delete and close
	 * so the next edit builds a fresh one.
	 */
	private View edit;

	/**
	 * Layout switches read by openEdit; with these values the fixEdit branch runs and pins the
	 * editor view.
	 */
	private boolean fixWiki = false;
	private boolean fixEdit = true;

	/**
	 * While false, the constructor takes the install branch and renders the page on the server
	 * side.
	 */
	private boolean html = false;

	/**
	 * Current page name; save replaces it when the page is saved under a different name.
	 */
	private String page;
	/**
	 * Loaded page, set by install; if loading throws IOException it keeps its previous value.
	 */
	WikiPage wiki;

	private Document context;
	/**
	 * Target for forwarded "WikiAction_" actions and mirrored field values; both paths do nothing
	 * while it is null.
	 */
	private View contextView;

	/**
	 * Splits a "page:link" string at the first colon, so "Help:L" gives page "Help" and a context
	 * loaded from link "L"; any load failure is swallowed and the view opens without a context.
	 */
	public static WikiView create( Application application, String page ) {
		Document context = null;
		if ( page.indexOf( ":" ) != -1 ) {
			String link = StringUtils.afterFirst( page, ":" );
			page = StringUtils.beforeFirst( page, ":" );
			if ( link != null ) {
				try {
					context = application.load( new DocumentLink( link ) );
				} catch ( Exception e ) {
				}
			}
		}

		return create( application, page, context );
	}

	/**
	 * Uses the first "Wiki" document whose WikiPage equals the name and otherwise creates one;
	 * returns null only when saving that new document fails.
	 */
	public static WikiView create( Application application, String page, Document context ) {
		Query query = Query.create( false, "Wiki" );
		query.add( "WikiPage", "=", new Value( page ) );
		CollectionDocument result = application.perform( query );
		Document document = null;
		if ( result.getDocumentCount() > 0 ) {
			document = result.get( 0 );
		} else {
			document = createDocument( page, application );
			if ( document == null ) {
				return null;
			}
		}

		return new WikiView( application, document, context );
	}

	/**
	 * Creates and saves a "Wiki" document for the page, returning null instead of throwing when
	 * the save fails.
	 */
	protected static Document createDocument( String page, Application application ) {
		Document document = application.create( "Wiki" );
		document.setValue( "WikiPage", page );
		try {
			document.save( false );
			return document;
		} catch ( Exception ex ) {
		}
		return null;
	}

	/**
	 * Runs the same query as create; save uses it to ask before saving under the name of another
	 * existing page.
	 */
	private boolean pageExists( Application application, String page ) {
		Query query = Query.create( false, "Wiki" );
		query.add( "WikiPage", "=", new Value( page ) );
		CollectionDocument result = application.perform( query );
		return result.getDocumentCount() > 0;
	}

	/**
	 * Wraps a given document directly, without any page lookup or creation.
	 */
	public static WikiView create( Application application, Document document, Document context ) {
		return new WikiView( application, document, context );
	}

	private WikiView( Application application, Document document, Document context ) {
		super( document );

		this.page = document.stringValue( "WikiPage" );

		// A document without a page name gets a unique ref; otherwise the instance is "page" or
		// "page:link", which createNewInstance and WikiViewAction later split at the first colon.
		if ( page == null ) {
			setRef( new UidRef( REF.getEntity() ) );
		} else {
			StringBuilder instance = new StringBuilder( page );
			if ( context != null ) {
				instance.append( ":" ).append( context.createDocumentLink() );
			}
			setRef( REF.newInstance( instance.toString() ) );
		}

		if ( context != null ) {
			context.setNonPersistentValues( false );
			this.context = context;
		}

		// install event handler
		setActionListener( new ActionListenerHelper( this ) );
		// The html branch only sets the client view type; otherwise the page is rendered here.
		if ( html ) {
			setType( "wiki" );
			setJavascriptBaseClass( "bsm.view.wiki.Wiki" );
		} else {
			install( page );
		}
	}

	public Document getContext() {
		return context;
	}

	public WikiPage getWikiPage() {
		return wiki;
	}

	/**
	 * Loads the page source and lets the page build its fields into this view through a wrapper
	 * that carries the context; an IOException leaves the view without content.
	 */
	private void install( String page ) {
		try {

			// load wiki
			wiki = WikiPage.load( page );

			// build view: wiki instance
			WikiViewWrapper wrapper = WikiViewWrapper.getInstance( this, getWikiPage(), getContext() );
			wiki.view( wrapper );

		} catch ( IOException e ) {
		}
	}

	/**
	 * Reuses this view when the requested instance string equals its own; otherwise builds a new
	 * one through the string form of create, which splits off the context link again.
	 */
	@Override
	public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
		String instanceId = ref.getInstance();
		if ( J.equal( getRef().getInstance(), ref.getInstance() ) ) {
			return this;
		} else {
			return create( application, instanceId );
		}
	}

	/**
	 * Toolbar order: the page's own actions plus a separator if there are any, Edit when access is
	 * above 2, Reload, ToClipboard, a Flyer folder button when that module exists, and Rights only
	 * at access 5.
	 */
	@Override
	public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {
		Toolbar toolbar = new Toolbar();

		// Wiki toolbar actions
		List<Action> actions = wiki.getToolbarActions();
		if ( actions.size() > 0 ) {
			for ( Action action : actions ) {
				toolbar.addAction( action );
			}
			toolbar.addSeparator();
		}

		// Edit source
		if ( getDocument().getAccess() > 2 ) {
			ActionString as = ActionString.viewAction( ref, "Edit" );
			Action action = new Action( as );
			action.setIconOnly( true );
			action.setIcon( GUI5.iconUrl( "fff_page_edit", false ) );
			action.setCaption( Loc.action( "Edit" ).toString( application ) );
			toolbar.addAction( action );
		}

		// Reload
		ActionString as = ActionString.viewAction( ref, "Reload" );
		Action action = new Action( as );
		action.setIconOnly( true );
		action.setIcon( GUI5.iconUrl( "reload", false ) );
		action.setCaption( Loc.system( "Reload" ).toString( application ) );
		toolbar.addAction( action );

		// Copy to clipboard
		as = ActionString.viewAction( ref, "ToClipboard" );
		action = new Action( as );
		action.setIconOnly( true );
		action.setIcon( GUI5.iconUrl( "to_dock", false ) );
		action.setCaption( Loc.tooltip( "Copy this document to the dock" ).toString( application ) );
		toolbar.addAction( action );

		// Flyer
		try {
			Flyer flyer = (Flyer) application.getModule( "Flyer" );
			if ( flyer != null ) {
				Folder folder = flyer.getFolder( getDocument(), true );
				String icon = "folder";
				// A folder that already holds files gets the filled icon.
				if ( folder.hasFiles() ) {
					icon = "folder_filled";
				}
				as = ActionString.viewAction( ref, "Flyer" );
				action = new Action( as );
				action.setIconOnly( true );
				action.setIcon( GUI5.iconUrl( icon, false ) );
				toolbar.addAction( action );
			}
		} catch ( Exception e ) {
		}

		// Rights
		if ( getDocument().getAccess() == 5 ) {
			as = ActionString.viewAction( ref, "Rights" );
			action = new Action( as );
			action.setIconOnly( true );
			action.setIcon( GUI5.iconUrl( "lock", false ) );
			action.setCaption( Loc.tooltip( "Access rights" ).toString( application ) );
			toolbar.addAction( action );
		}

		// The finished toolbar is sent to the client as a value under the view ref.
		reply.getValues().addValue( ref, toolbar );
	}

	/**
	 * "Edit" edits the current page while lower-case "edit" edits the page named by fieldName;
	 * "create" treats fieldName as the document type to create.
	 */
	@Override
	public void performAction(
			Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {
		if ( action.equals( "Edit" ) ) {
			showEdit( page );
		} else if ( action.equals( "Reload" ) ) {
			reloadPage( page );
		} else if ( action.equals( "Rights" ) ) {
			application.show( new DocumentProperties( application, getDocument(), true ).getView() );
		} else if ( action.equals( "edit" ) ) {
			showEdit( fieldName );
		} else if ( action.equals( "create" ) ) {
			actionCreate( fieldName );
		} else if ( action.equals( "listOpen" ) ) {
			String page = null;
			Document context = null;
			// For list entries, an OpenAction text such as "Open_Orders" yields page "Orders" from
			// the part after the first underscore; without an underscore the default list handling
			// in super runs.
			Value property = getFieldProperty( fieldName, FieldProperty.OpenAction );
			if ( property != null ) {
				
				// Explicit open action (forces wiki page) ?
				String openAction = property.stringValue();
				int index = openAction.indexOf( '_' );
				if ( index != -1 ) {
					page = openAction.substring( index + 1 );
				}
			}
			if ( page != null ) {

				// Use the selected list entry as context for the linked page
				Value link = params.get( "entry" );
				// The selected list entry becomes the context of the linked page; if it cannot be
				// loaded, the failure is logged and the page opens without a context.
				if ( link != null ) {
					try {
						context = application.load( link.documentLinkValue() );
					} catch ( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			}
			if ( page != null ) {
				link( page, context );
			} else {
				super.performAction( application, action, ref, fieldName, params, reply );
			}
		} else if ( action.startsWith( "WikiAction_" ) ) {
			// The 11-character "WikiAction_" prefix is stripped and the rest runs on the context
			// view; fields are pushed back only if the context change state differs afterwards.
			if ( contextView != null ) {
				ChangeState state = context.getChangeState();
				contextView.performAction( application, action.substring( 11 ), contextView.getRef(), fieldName, params, reply );
				if ( state != context.getChangeState() ) {
					updateContextFields( reply );
				}
			}
		} else {
			super.performAction( application, action, ref, fieldName, params, reply );
		}
	}

	/**
	 * "Store.Type" creates type "Type" in datastore "Store", a plain "Type" uses "Default";
	 * nothing is shown when the type is not creatable there.
	 */
	private void actionCreate( String type ) {
		String datastore = "Default";
		if ( type.indexOf( '.' ) != -1 ) {
			datastore = StringUtils.beforeFirst( type, "." );
			type = StringUtils.afterFirst( type, "." );
		}
		if ( AccessUtils.isCreatable( application, datastore, type ) ) {
			try {
				application.show( application.create( datastore, type ) );
			} catch ( ApplicationException ex ) {
				application.show( ex );
			}
		}
	}

	private void link( String page, Document context ) {
		application.show( create( application, page, context ) );
	}

	/**
	 * Also passes the value to the context view when that view has a field of the same name, then
	 * stores it here as usual.
	 */
	@Override
	public void setFieldValue( String name, Value value ) {
		if ( contextView != null ) {
			if ( contextView.hasField( name ) ) {
				contextView.setFieldValue( name, value );
			}
		}
		super.setFieldValue( name, value );
	}

	/**
	 * For each changed context field of the page, copies this document's value into the context
	 * document when they differ, clears the local changed flag if the context value then counts as
	 * unchanged, and sends the field to the client with dirty set to false.
	 */
	private void updateContextFields( Reply reply ) {
		Values values = reply.getValues();
		Document document = getDocument();
		for ( String field : wiki.getContextFields().keySet() ) {
			Value value = document.getValue( field );
			if ( value.hasChanged() ) {

				Value contextValue = context.getValue( field );

				if ( !value.equals( contextValue ) ) {
					contextValue.setValue( value );
				}
				if ( !contextValue.hasChanged() ) {
					value.setUnchanged();
				}

				// Send updated field to client
				com.cyteto.v20.gui.gui5.protocol.Value v = new com.cyteto.v20.gui.gui5.protocol.Value();
				v.name = field;
				v.dirty = false;
				values.addValue( getRef(), v );
			}
		}
	}

	/**
	 * Links starting with "^.|" are parsed as document links; every other string is shown as a
	 * GUI5 ref.
	 */
	public void open( ActionEvent event, View view, String link ) throws Exception {
		if ( link.startsWith( "^.|" ) ) {
			application.show( DocumentLink.parse( link ) );
		} else {
			( (Gui5Application) application ).showRef( new Gui5Ref( link ) );
		}
	}

	/**
	 * Same colon split as create, but the context comes from application.getDocument and any
	 * lookup failure propagates to the caller.
	 */
	public void link( ActionEvent event, View view, String page ) throws Exception {
		Document contextDocument = null;
		if ( page.indexOf( ":" ) != -1 ) {
			String documentLink = J.afterFirst( page, ":" );
			contextDocument = application.getDocument( new DocumentLink( documentLink ) );
			page = J.beforeFirst( page, ":" );
		}
		link( page, contextDocument );
	}

	/**
	 * Runs the field's own search definition when it has one, otherwise an expression search using
	 * its ignore and field-search settings; results fill each configured result field of the
	 * calling view, or open as a collection when none are configured.
	 */
	public void search( ActionEvent event, View view, String name ) throws Exception {
		Document document = view.getDocument();
		String expression = document.stringValue( name );
		Field field = wiki.getField( name );
		CollectionDocument collection = null;
		if ( field.getSearch() != null ) {
			collection = WikiUtils.search( expression, field.getSearch(), application );
		} else {
			collection = WikiUtils.search( expression, field.getIgnore(), field.getFieldSearch(), application );
		}
		List<Field> resultFields = wiki.getSearchResultFields( name );
		if ( resultFields != null ) {
			for ( Field resultField : resultFields ) {
				view.setFieldValue( resultField.getName(), new Value( collection.getCollection() ) );
			}
		} else {
			application.show( collection );
		}
	}

	public void wikiAction( ActionEvent event, View view, String cmd ) {
		try {
			// Failures of the wiki command are logged rather than thrown.
			application.performAction( cmd, view );
		} catch ( Exception ex ) {
			application.log( ex );
		}
	}

	public void edit( ActionEvent event, View view ) throws Exception {
		showEdit( page );
	}

	public void reload( ActionEvent event, View view ) throws Exception {
		reloadPage( page );
	}

	/**
	 * Order matters: the view is cleared and non-wiki entries removed before install adds the
	 * fields again, and lists are refreshed before the whole view is redisplayed.
	 */
	private void reloadPage( String page ) {
		clear();
		clearDocument();
		install( page );
		redisplayLists();
		redisplay( false, true );
	}

	private void clearDocument() {
		Document document = getDocument();
		// Walks backwards so removing index i-1 does not shift the entries still to be checked;
		// with size 3 it checks 2, 1 and 0.
		for ( int i = document.size(); i > 0; i-- ) {
			Value isWiki = document.getProperty( i - 1, "Wiki" );
			if ( isWiki == null || !isWiki.booleanValue() ) {
				document.getData().remove( i - 1 );
			}
		}
	}

	/**
	 * Only in GUI5 and only when the commit buffer holds an entry for this ref, marks each
	 * non-wiki entry of type 7 for update.
	 */
	private void redisplayLists() {
		if ( application.gui5() ) {
			CommitBufferEntry entry = ( (Gui5Application) application ).getCommitBuffer().get( getRef() );
			if ( entry != null ) {
				Document document = getDocument();
				for ( int i = 0; i < document.size(); i++ ) {
					if ( document.getType( i ) == 7 ) {
						Value isWiki = document.getProperty( i, "Wiki" );
						if ( isWiki == null || !isWiki.booleanValue() ) {
							entry.update( document.getName( i ) );
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the current source from the page; an open editor whose Source differs prompts before
	 * discarding its text, and an open editor with the same source is left as it is.
	 */
	private void showEdit( String page ) {
		try {
			WikiPage p = WikiPage.load( page );
			String source = p.getSource();
			if ( edit != null ) {
				Document document = edit.getDocument();
				if ( !StringUtils.equal( source, document.stringValue( "Source" ), true, false, false ) ) {
					BSM.answer(
							application,
							Loc.system( "Discard changes" ).append( "in" ).append( "'" + document.stringValue( "Page" ) + "'?" ),
							answer -> {
								if ( answer == BSM.Answer.DISCARD ) {
									openEdit( page, source );
								}
							},
							BSM.Answer.DISCARD,
							BSM.Answer.CANCEL );
				}
			} else {
				openEdit( page, source );
			}
		} catch ( FileNotFoundException ex ) {
			application.show( ex );
		} catch ( IOException ex ) {
			application.show( ex );
		}
	}

	/**
	 * Builds the editor once with Page and Source fields and Save, Delete and Close buttons, and
	 * on later calls only replaces the two values.
	 */
	private void openEdit( String page, String source ) {
		if ( edit == null ) {
			edit = new View( application );
			edit.setCaption( Phrase.edit( "Wiki" ) );
			Document document = edit.getDocument();
			// Sharing this view's listener lets the editor buttons' actionEvent commands reach
			// this view's save, delete and close handlers.
			edit.setActionListener( getActionListener() );

			document.addValue( "Page", page );
			document.addValue( "Source", source );

			document.setProperty( "Source", "TextRows", 20 );

			Geometry geometry = new Geometry();
			edit.addLabel( geometry, Loc.name( "Name" ) );
			geometry = geometry.next();
			edit.addField( geometry, "Page" );
			geometry = geometry.newLine();
			edit.addField( geometry, "Source" );
			geometry = geometry.newLine();

			edit.addButton(
					geometry,
					Loc.local( "Action", "Include" ),
					"save_i1_16.gif",
					Loc.local( "Action", "Include" ),
					"actionEvent:Save",
					null );
			geometry = geometry.next();
			edit.addButton(
					geometry,
					Loc.name( "Delete" ),
					"delete_document_i1_16.gif",
					Loc.name( "Delete" ),
					"actionEvent:Delete",
					null );
			geometry = geometry.next();
			edit.addButton( geometry, Loc.name( "Close" ), null, Loc.system( "Close" ), "actionEvent:Close", null );
		} else {
			Document document = edit.getDocument();
			document.setValue( "Page", page );
			document.setValue( "Source", source );
		}
		// fixWiki pins this view and shows it next to the editor, fixEdit pins only the editor,
		// and otherwise the editor opens as a dialog.
		if ( fixWiki ) {
			setPinned( true, true, 0.5 );
			application.show( this );
			application.show( edit );
		} else if ( fixEdit ) {
			edit.setPinned( true, true, 0.5 );
			application.show( edit );
		} else {
			application.showDialog( edit );
		}
	}

	/**
	 * A null page name only shows a bubble; saving under another name that already has a page asks
	 * first, and any other save runs at once.
	 */
	public void save( ActionEvent event, View view ) throws Exception {
		String page = view.getFieldValue( "Page" ).stringValue();
		String source = view.getFieldValue( "Source" ).stringValue();
		if ( page != null ) {
			if ( !page.equals( this.page ) && pageExists( application, page ) ) {
				BSM.answer(
						application,
						Phrase.existsOverwrite( page ),
						answer -> {
							if ( answer == BSM.Answer.YES ) {
								try {
									save( page, source );
								} catch ( Exception ex ) {
									application.show( ex );
								}
							}
						},
						BSM.Answer.YES,
						BSM.Answer.CANCEL );
			} else {
				save( page, source );
			}
		} else {
			application.bubble( Phrase.mustNotBeEmpty( Loc.name( "Name" ) ) );
		}
	}

	/**
	 * Under the same name only the source is written; under a new name the view document is
	 * renamed and saved first, with save errors ignored, and then the source is written under the
	 * new name and the view reloads.
	 */
	private void save( String page, String source ) throws IOException {
		if ( page.equals( this.page ) ) {
			WikiPage.save( page, source );
			reloadPage( page );
		} else {
			this.page = page;
			getDocument().setValue( "WikiPage", page );
			try {
				getDocument().save( true );
			} catch ( Exception e ) {
			}
			WikiPage.save( page, source );
			reloadPage( page );
		}
	}

	/**
	 * After confirmation, deletes the source of the page named in the editor, deletes this view's
	 * document, then closes both the editor and this view.
	 */
	public void delete( ActionEvent event, View view ) throws Exception {
		Document document = getDocument();
		BSM.answer(
				application,
				Phrase.reallyDelete( document.getDisplayName() ),
				answer -> {
					if ( answer == BSM.Answer.YES ) {
						try {
							String page = view.getFieldValue( "Page" ).stringValue();
							WikiPage.delete( page );
							document.delete( ArchiveManagerContainer.DEFAULT );
							view.close();
							edit = null;
							close();
						} catch ( Exception ex ) {
							application.show( ex );
						}
					}
				},
				BSM.Answer.YES,
				BSM.Answer.NO );
	}

	public void close( ActionEvent event, View view ) throws Exception {
		// Clearing edit makes the next showEdit build a new editor instead of reusing the closed
		// one.
		view.close();
		edit = null;
	}

}
