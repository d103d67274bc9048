/*
 * Read-only tree view that mirrors the application menu. Each visible menu entry it loads is
 * appended to nodes and gets a "_node" document whose action strings carry that position as
 * "index". Clicking a node sends the index back to performAction, which calls the entry's click or
 * secondary click. Children are computed by getAllChildren according to the document type.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContextView extends TreeView {

	
	public static Gui5Ref REF = new Gui5Ref( "Context" );


	public ContextView( Gui5Application application, Document document ) {
		this( application, REF, "Context/" );
	}


	public ContextView( Gui5Application application, Gui5Ref ref, String refPrefix ) {
		super( application, ref, "Menu", "" );
		setRefPrefix( refPrefix );
		setCloseOnLogout( false );
		
		// Tree state is not saved, editing and change checks are off, and the view stays open
		// across logout. load then fills the tree from the root document.
		saveTreeState = false;
		
		editable = false;
		createConfig();

		load( getDocument(), (byte) 1 );

		setCheckForChanges( false );
	}

	
	private void createConfig() {
	}

	
	@Override
	public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String,Value> params, Reply reply ) {
		if( "MenuAction".equals( action ) ) {
			// The index is the entry's position in nodes, taken from the action string that
			// addNode built.
			MenuEntry node = nodes.get( params.get( "index" ).intValue() );
			node.click();
		}
		else if( "MenuSecondary".equals( action ) ) {
			MenuEntry node = nodes.get( params.get( "index" ).intValue() );
			node.clickSecondary();
		}
		else {
			super.performAction( application, action, ref, fieldName, params, reply );
		}
	}

	
	/**
	 * Only appended to, so an index once handed out keeps pointing at the same entry. Each
	 * expansion adds its children again under new indexes.
	 */
	private List<MenuEntry> nodes = new ArrayList<MenuEntry>();
	/**
	 * When two entries share a name, the later one replaces the earlier.
	 */
	private Map<String,Gui5Ref> nodeRefs = new HashMap<String,Gui5Ref>();


	private Document addNode( ValueList list, MenuEntry node ) {
		// The index is read before the add, so it equals the new entry's position. For example,
		// with three entries already loaded, the next one gets index 3.
		int index = nodes.size();
		nodes.add( node );
		
		Document doc = new Document( application );
		doc.setType( "_node" );
		doc.setProperty( "Icon", J.onEmpty( node.getImage(),
				node.isLeaf()? "fff_application" : "folder_menu" ) );
		doc.setProperty( "isLeaf", node.isLeaf() );
		
		ActionString action = null;
		ActionString secondary = null;
		Map<String,Value> params = new HashMap<String,Value>();
		params.put( "index", new Value( index ) );
		
		if( node.hasAction() ) {
			action = ActionString.action( getRef(), null, "MenuAction", params );
		}

		if( node.hasSecondaryAction() ) {
			secondary = ActionString.action( getRef(), null, "MenuSecondary", params );
		}

		// An entry without a primary or secondary action stores a null string in that slot. Both
		// action strings share the one params map that holds the index.
		doc.addValue( "_action", new Value( action != null? action.toString() : null ) );
		doc.addValue( "_secondary", new Value( secondary != null? secondary.toString() : null ) );
		doc.addValue( "_caption", node.getCaption().toString( application ) );
		doc.addValue( "nodeIndex", new Value( index ) );
		
		if( node instanceof SimpleMenuEntry ) {
			SimpleMenuEntry entry = (SimpleMenuEntry)node;
			doc.addValue( "_area", entry.getArea() );
		}
		
		String role = getRole( node );
		if( role != null ) {
			doc.addValue( "_role", role );
		}
		
		Gui5EnabledView view = getView( doc );
		view.setCloseOnLogout( false );
		
		String name = node.getName();
		if( name != null ) {
			nodeRefs.put( name, view.getRef() );
		}
		
		list.add( doc );
		return doc;
	}

	
	public Gui5Ref getNodeRef( String name ) {
		return nodeRefs.get( name );
	}

	
	protected String getRole( MenuEntry node ) {
		return null;
	}

	
	@Override
	protected ValueList getAllChildren( Document document ) {
		ValueList all = new ValueList();
		String type = document.getType();
		
		// "_field" documents list their stored children and "_node" documents expand their menu
		// entry. The "undefined" root expands the menu root and then adds whatever TreeView
		// supplies. Any other type gets no children.
		if( "_field".equals( type ) ) {
			all.addAll( document.collectionValue( "children" ) );
		}
		else if( "_node".equals( type ) ) {
			addChildNodes( all, nodes.get( document.intValue( "nodeIndex" ) ) );
		}
		else if( "undefined".equals( type ) ) {
			addChildNodes( all, application.getMenu().getRoot() );
			all.addAll( super.getAllChildren( document ) );
		}
		
		return all;
	}


	private void addChildNodes( ValueList list, MenuEntry node ) {
		Iterator iter = node.iterator();
		// A null iterator counts as no children. Hidden entries are skipped and never receive an
		// index.
		while( iter != null && iter.hasNext() ) {
			MenuEntry child = (MenuEntry)iter.next();
			if( child.getVisible() ) {
				addNode( list, child );
			}
		}
	}
	

	@Override
	protected List<String> getChildFields( String type ) {
		List<String> list = new ArrayList<String>();
		
		return list;
	}


	@Override
	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		View view = null;
		String type = document.getType();

		// The root gets no view. A "_node" gets a plain View, and any other document gets the
		// application's document view; if creating that view fails, the error is logged and null
		// is returned.
		if( type.equals( "undefined" ) ) {
			return null;
		}
		
		if( "_node".equals( type ) ) {
			view = new View( document );
		}
		else if( !"undefined".equals( type ) ) {
			try {
				view = application.createDocumentView( document );
			}
			catch( ApplicationException ex ) {
				application.log( ex );
			}
		}
		
		// Each view that was created is registered in the commit buffer, with _action, _secondary
		// and _caption marked as updated.
		if( view != null ) {
			view.setRef( ref );
			view.setParentView( this );

			CommitBufferEntry entry = ((Gui5Application)application).getCommitBuffer().put( view );
			entry.update( "_action" );
			entry.update( "_secondary" );
			entry.update( "_caption" );
		}
		
		return view;
	}

	
	@Override
	protected Boolean getLeaf( Gui5Ref ref ) {
		Document document = getView( ref ).getDocument();
		// A "_node" whose menu entry is a leaf counts as a leaf without asking TreeView.
		if( "_node".equals( document.getType() ) &&
			nodes.get( document.intValue( "nodeIndex" ) ).isLeaf() ) {
			return true;
		}
		else {
			return super.getLeaf( ref );
		}
	}

	
	@Override
	protected List<Gui5Ref> unload( Gui5Ref ref ) {
		List<Gui5Ref> list = new ArrayList<Gui5Ref>();

		// The refs from every descendant, gathered recursively, come before the refs returned for
		// the node itself.
		for( StructureInfo info : J.iterable( getStructure( ref ) ) ) {
			list.addAll( unload( info.getRef() ) );
		}
		list.addAll( super.unload( ref ) );
		
		return list;
	}


	@Override
	protected void restoreEntry( Gui5EnabledView view ) {
		// pass
	}
	
	
	@Override
	protected Toolbar getToolbar() {
		return null;
	}


	@Override
	protected void updateStructure( Gui5EnabledView view, Gui5EnabledView parent) {
	}


}
