/*
 * Shows a hierarchy of documents as an editable tree, keeping each node as a StructureInfo held by
 * a Structure object. The Structure writes every node's child list as JSON strings into a field of
 * this view's own document, named after the tree field plus "/" plus the node ref. Loading walks
 * the child fields that subclasses name for each document type, applies a stored or custom order,
 * and creates one cached child view per document, keyed by Gui5Ref. Add, remove and move are only
 * recorded in per-parent added and removed maps; save later walks the structure depth-first, saves
 * changed documents, deletes removed ones, persists child order and reloads. Expanded state and
 * order are kept in user or document preferences under a caller-given prefix, and many protected
 * hooks let subclasses veto or extend each step.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.views.VirtualProcesses;
import com.cyteto.v20.document.BackLink;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.DocumentPreferences;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.util.DocumentPrefUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TreeView extends Gui5JavascriptView {



	/**
	 * Load modes are ordered so that load can compare them with >=. LOAD_ONE rebuilds only the
	 * children of one node. LOAD_EXPANDED recurses into expanded nodes only. LOAD_ALL recurses
	 * into every node. LOAD_ALL_EXPAND also recurses everywhere and marks each new node expanded.
	 */
	public static final byte LOAD_ONE = 0;
	public final static byte LOAD_EXPANDED = 1;
	public final static byte LOAD_ALL = 2;
	public final static byte LOAD_ALL_EXPAND = 3;


	/**
	 * When false, Structure.addField gives every node field the List style.
	 */
	protected boolean editable = true;
	/**
	 * Field of the view document that holds the root's child list; each other node's list lives in
	 * treeFieldName + "/" + ref. The constructor overwrites this default.
	 */
	protected String treeFieldName = "ID";


	/**
	 * Prepended to every node ref. For a saved document the ref is prefix plus document link, so
	 * stripping the prefix gives back a link string that can key preferences.
	 */
	private String refPrefix = "TreeEntry/";
	/**
	 * Child view for each node ref. The tree's own view is never stored here; getView(Document)
	 * returns this for the tree's own ref.
	 */
	private Map<Gui5Ref,Gui5EnabledView> views = new HashMap<Gui5Ref,Gui5EnabledView>();
	private Structure structure;
	protected boolean saveTreeState = true;
	/**
	 * Parent ref to the entries removed from that parent since the last save or reload.
	 * getChildList hides them, and save deletes them.
	 */
	private Map<Gui5Ref,Map<Gui5Ref,Gui5EnabledView>> removed = new HashMap<Gui5Ref,Map<Gui5Ref,Gui5EnabledView>>();
	/**
	 * Parent ref to the entries added under that parent, in insertion order. getChildList appends
	 * them, and saveChildren drops each one once it is saved.
	 */
	private Map<Gui5Ref,Map<Gui5Ref,Gui5EnabledView>> added = new HashMap<Gui5Ref,Map<Gui5Ref,Gui5EnabledView>>();
	/**
	 * Parent refs whose pending additions no longer spare their entries from deletion at save,
	 * because the parent itself was removed.
	 */
	private Set<Gui5Ref> ignoreAdded = new HashSet<Gui5Ref>();
	/**
	 * Read-only nodes: the parent chain built above top-level entries, plus foreign nodes. Add,
	 * remove and move all skip them.
	 */
	private Set<Gui5Ref> fixedNodes = new HashSet<Gui5Ref>();
	/**
	 * Static, so every TreeView shares one counter and unsaved documents get different numbers
	 * across trees. newRefs maps a document hash code to its number, so one unsaved document keeps
	 * the same ref.
	 */
	private static int newRefSeed = 1;
	private Map<Integer,Integer> newRefs = new HashMap<Integer,Integer>();
	private UserPreferences userPrefs;
	private DocumentPreferences documentPrefs;
	private String userPrefPrefix;
	private boolean useDocumentPrefOrder = false;
	private boolean linkAsPin;
	/**
	 * Above 0, each document that fails to save is logged; above 1, its validity log is appended
	 * as well.
	 */
	private byte logValidity = 2;
	/**
	 * Created inactive in the constructor, so start and stop log nothing unless the profiler is
	 * replaced.
	 */
	protected Profiler profiler;





	public TreeView(
			Gui5Application application,
			Gui5Ref ref,
			String fieldName,
			String userPrefPrefix,
			Document... rootDocs ) {
		super( application, ref );
		treeFieldName = fieldName;
		ValueList rootList = new ValueList();
		for ( Document root : rootDocs ) {
			rootList.add( root );
		}
		// The root documents are stored in a "Root" field; getFields maps the type "undefined" to
		// this single field.
		this.getDocument().addValue( "Root", new Value( rootList ) );
		// The tree field starts as an empty type-7 value; Structure later fills it with the root's
		// child list.
		this.getDocument().set( treeFieldName, new Value( (byte) 7 ));
		userPrefs = application.getComponentOfType( UserPreferences.class );
		this.documentPrefs = application.getComponentOfType( DocumentPreferences.class );
		this.userPrefPrefix = userPrefPrefix;
		// Must come after treeFieldName is set, because the Structure constructor creates the root
		// node field, whose name is derived from treeFieldName.
		structure = new Structure();
		this.profiler = new Profiler( application, false );
	}




	/**
	 * Set the order storage strategy to be based on document preferences.
	 * Default strategy is based on user preferences.
	 */
	protected void setUseDocumentPrefOrder( boolean useDocumentPrefOrder ) {
		this.useDocumentPrefOrder = useDocumentPrefOrder;
	}




	protected void setRefPrefix( String prefix ) {
		refPrefix = prefix;

	}




	protected void setLinkAsPin( boolean linkAsPin ) {
		this.linkAsPin = linkAsPin;
	}




	@Override
	public Value getFieldValue( String name ) {
		// If the client reads a node's child-list field that is still null (its children were
		// never loaded), that node's children are loaded once before the value is returned. For
		// example, with tree field "Tree", the name "Tree/TreeEntry/Task/3" gives the ref
		// "TreeEntry/Task/3".
		if ( name.startsWith(this.treeFieldName + "/")
				&& super.getFieldValue( name ).isNull()) {
			Gui5Ref ref = new Gui5Ref( StringUtils.afterFirst( name, "/" ));
			Document document = views.get( ref ).getDocument();
			this.load( document, LOAD_ONE );
		}
		// With change checking off, dirty node lists are written to their fields now, so the value
		// returned below is current.
		if (!this.getCheckForChanges() && name.startsWith( this.treeFieldName )) {
			this.structure.flushInfos();
		}
		return super.getFieldValue( name );
	}




	/**
	 * Returns the child set of a node, with null ref meaning the root. The result is null for an
	 * unknown ref and also for a node whose children were never loaded.
	 */
	public Set<StructureInfo> getStructure( Gui5Ref ref) {
		return this.getStructure( ref, false );
	}


	protected Set<StructureInfo> getStructure( Gui5Ref ref, boolean load ) {
		StructureInfo info = structure.get( ref );
		// With load set, a node whose children were never loaded gets them loaded with LOAD_ONE
		// first.
		if ( load && info.getChildren() == null ) {
			Document document = views.get( ref ).getDocument();
			this.load( document, LOAD_ONE );
		}
		return info == null ? null : info.getChildren();
	}




	@Override
	public LocalizeableObject getDisplayValue( String fieldName ) {
		// Node fields have no display value. Other fields fall back to the superclass, and an
		// ArrayIndexOutOfBoundsException from it becomes null.
		if ( fieldName.startsWith( this.treeFieldName + "/" )) {
			return null;
		} else {
			try {
				return super.getDisplayValue( fieldName );
			} catch ( ArrayIndexOutOfBoundsException e ) {
				return null;
			}
		}
	}




	@Override
	public boolean isFieldEnabled( String name ) {
		return true;
	}




	@Override
	public boolean isNullAllowed( String fieldName ) {
		return true;
	}




	@Override
	public boolean hasOptions( String fieldName ) {
		return false;
	}




	@Override
	public boolean hasField( String name ) {
		return super.hasField( name );
	}




	@Override
	public void createActions(
			Gui5Application application,
			Gui5Ref ref,
			Reply reply ) {
		this.updateToolbar( reply );
	}




	public void updateToolbar( Reply reply ) {
		// A toolbar value is added to the reply, under this view's ref, only when the subclass
		// returns one.
		com.cyteto.v20.gui.gui5.protocol.Value toolbar = getToolbar();
		if ( toolbar != null ) {
			reply.getValues().addValue(this.getRef(), toolbar );
		}
	}




	@Override
	public void performAction(
			Gui5Application application,
			String action,
			Gui5Ref ref,
			String fieldName,
			Map<String,Value> params,
			Reply reply ) {
		// Client actions: expand and collapse change one node only. nodemove takes the moved node,
		// its old parent, its new parent and a target index. Create and Remove act on the selected
		// nodes. Save, SaveAndClose and Reload run the tree-wide steps with their hooks.
		if ( action.equals( "expand" )) {
			setExpanded( new Gui5Ref( params.get( "node" ).stringValue()), true );
		} else if ( action.equals( "collapse" )) {
			setExpanded( new Gui5Ref( params.get( "node" ).stringValue()), false );
		} else if ( action.equals( "nodemove" )) {
			Gui5Ref entryRef = new Gui5Ref( params.get( "node" ).stringValue());
			Gui5Ref sourceRef = new Gui5Ref( params.get( "old" ).stringValue());
			Gui5Ref targetRef = new Gui5Ref( params.get( "parent" ).stringValue());
			int index = params.get( "idx" ).intValue();
			this.moveEntry( entryRef, sourceRef, targetRef, index, reply );
			// The selection is cleared after a move, because moved refs may no longer match the
			// displayed rows.
			structure.getSelected().clear();
		} else if ( action.equals( "expandAll" )) {
			expandAll( reply );
		} else if ( action.equals( "collapseAll" )) {
			collapseAll( reply );
		} else if ( action.equals( "Create" )) {
			// Field names the child field; Type is optional. Each selected node that is not
			// read-only becomes the parent of one new entry.
			String field = params.get( "Field" ).stringValue();
			Value value = params.get( "Type" );
			String type = value != null ? value.stringValue() : null;
			ValueList selection = getSelection( params );
			addEntries( selection, field, type, reply );
		} else if ( action.equals( "Remove" )) {
			ValueList selection = getSelection( params );
			this.removeEntries( selection );

		} else if ( action.equals( "Save" )) {
			this.clearProblems( reply, this.getRef());
			this.save();
			afterSaveAction();
			updateToolbar( reply );
		} else if ( action.equals( "SaveAndClose" )) {
			this.clearProblems( reply, this.getRef());
			this.save();
			afterSaveAction();
			// The view is closed only when no child document still needs saving; otherwise it
			// stays open and only the toolbar is refreshed.
			if ( hasUnsavedData( true )) {
				updateToolbar( reply );
			} else {
				this.close();
			}
		} else if ( action.equals( "Reload" )) {
			// A true force parameter skips requestReload; otherwise requestReload decides, given
			// forceRequestReload for both of its arguments.
			Value force = params.get( "force" );
			if (( force != null && force.booleanValue())
					|| this.requestReload( this.forceRequestReload(), this.forceRequestReload())) {
				this.clearProblems( reply, this.getRef());
				beforeReloadAction();
				this.reload();
				afterReloadAction();
				updateToolbar( reply );
			}
		} else {
			// Unknown actions are passed to the superclass.
			super.performAction( application, action, ref, fieldName, params, reply );
		}
	}




	@Override
	protected void beforeSnapshot() {
		// Dirty node lists are written into fields first, so the snapshot holds the current tree.
		this.structure.flushInfos();
		super.beforeSnapshot();
	}




	public ValueList getSelected() {
		return this.structure.getSelected();
	}




	@Override
	public ValueList getSelected( String name ) {
		if ( name.equals( this.treeFieldName )) {
			return this.structure.getSelected();
		}
		return null;
	}




	@Override
	public void setSelection( JSONValue value ) {
		// Replaces the whole selection with the strings in the JSON array. An element that cannot
		// be read as a string is skipped, and a null array leaves the selection empty.
		if ( value.getName().equals( this.treeFieldName )) {
			ValueList selected = this.structure.getSelected();
			selected.clear();
			JSONArray current = ( JSONArray) value.getValue();
			if ( current != null ) {
				for ( int i= 0; i<current.length(); i++ ) {
					try {
						selected.add( current.getString( i ));
					} catch ( JSONException e ) {
					}
				}
			}
		}
	}




	/**
	 * Keeps only the refs in the Selection parameter that have a child view in views; any other
	 * ref is dropped.
	 */
	protected ValueList getSelection( Map<String,Value> params ) {
		ValueList selection = new ValueList();
		for ( Value refValue : params.get( "Selection" ).collectionValue()) {
			Gui5Ref entryRef = new Gui5Ref( refValue.stringValue());
			if ( this.getView( entryRef ) != null ) {
				selection.add( refValue );
			}
		}
		return selection;
	}




	/**
	 * Expands top level nodes and all nodes explicitly loaded
	 */
	protected final void load( Document document, byte mode) {

		// A document without a view gives a null ref, which addresses the root node held in
		// structure under null.
		Gui5EnabledView view = this.getView( document );
		Gui5Ref ref = view != null ? view.getRef() : null;
		StructureInfo parent = structure.get( ref );
		// Children are shown expanded when the root is loaded, in LOAD_ALL_EXPAND, or when the
		// parent node is expanded.
		boolean expanded = ref == null || mode >= LOAD_ALL_EXPAND || parent.getExpanded();
		// LOAD_ONE, LOAD_ALL and LOAD_ALL_EXPAND always list the children; LOAD_EXPANDED does so
		// only under an expanded node. Example: LOAD_EXPANDED on a collapsed node skips this
		// block, and only afterEntryLoad runs.
		if ( mode == LOAD_ONE || mode >= LOAD_ALL || ( mode >= LOAD_EXPANDED && expanded )) {
			// LOAD_ONE detaches the current children and keeps their refs, so those children are
			// fetched again and re-attached instead of being skipped as already known.
			List<Gui5Ref> reload = mode == LOAD_ONE ? unload( ref ) : new ArrayList<Gui5Ref>();
			ValueList children = getAllChildren( document );
			// For the root, each top-level child may hang below a chain of read-only parent nodes.
			// This map holds the innermost node of that chain for each child, or the root when the
			// child has no chain.
			Map<Value,StructureInfo> rootParents = new HashMap<Value,StructureInfo>();
			if ( ref == null ) {
				// The default hook clears fixedNodes before the parent chains are rebuilt.
				beforeLoadParentStructure();
				for ( Value child : children ) {
					StructureInfo rootParent = loadParentStructure( this.getDocument( child.documentLinkValue()));
					if ( rootParent != null ) {
						rootParents.put( child, rootParent );
					}
				}
			}
			VisualConfig visualConfig = VisualConfig.getInstance( application );
			for ( Value child : children ) {
				if ( child.isNull()) {
					continue;
				}
				DocumentLink childLink = child.documentLinkValue();
				// The child ref comes from its link, or from the value's string when it is not a
				// link.
				Gui5Ref childRef = childLink != null ? this.getRef( childLink ) : new Gui5Ref( child.stringValue());
				StructureInfo info = structure.get( childRef );
				// At the root, each child is attached to its own chain node instead of the root.
				if ( ref == null ) {
					parent = rootParents.get( child );
				}
				// A StructureInfo is built only for a child seen for the first time; a re-loaded
				// child keeps its existing info and that info's expanded flag.
				boolean isNewChild = info == null;
				if ( info == null || reload.contains( childRef )) {
					Gui5EnabledView childView = getView( childRef );
					// A child can be fetched only through an existing view or a link; a child with
					// neither is skipped.
					if ( childView != null || childLink != null) {
                        try {
                            Document childDoc = fetchDocument( childView, childLink );

                            // The isLoadable hook can hide a document from the tree; by default
                            // every document is loadable.
                            if ( this.isLoadable( childDoc )) {
						        // The child view checks for changes only when it is shown
						        // expanded.
						        childView = getView( childDoc, expanded );
						        // Foreign nodes become read-only.
						        if ( this.isForeign( childRef )) {
			    				    this.fixedNodes.add( childRef );
				    		    }
					            if ( isNewChild ) {
						            info = new StructureInfo(
						            		structure,
						            		childRef,
						            		mode >= LOAD_ALL_EXPAND || getExpanded( childRef ),
						            		getIcon( childDoc ),
						            		getLink( childDoc ),
						            		linkAsPin );
						            info.setColor( getColor( childRef ));
						            info.setRole( getRole( childDoc ));
						            // When the visual config has a color for the document's _area,
						            // the node is underlined with "#" plus that color in hex.
						            if ( childDoc.isAvailable( "_area" )) {
						            	String area = childDoc.stringValue( "_area");
						            	if ( visualConfig.hasAreaColor( area )) {
						            		String underline = "#"+visualConfig.getAreaColorHex( area );
								            info.setUnderline( underline );
						            	}
						            }
					            }
					            // Attaching an info that is already a child of this parent does
					            // nothing, because children is a set keyed by ref.
					            structure.add( parent, info );
						        // Recursive modes set the leaf flag from the child's loaded child
						        // count and load its subtree in the same mode. LOAD_ONE sets the
						        // flag only for unsaved documents, where setLeaf turns an unknown
						        // count into false.
						        if ( mode > LOAD_ONE ) {
					        	    info.setLeaf( getLeaf( childRef));
							        load( childDoc, mode );
							    } else if ( childDoc.getChangeState().notPersistent()) {
								    info.setLeaf( getLeaf( childRef ));
							    }
						    }
                        } catch ( DataNotFoundException ex ) {
		    				this.application.log( ex );
		    			}
					}
				} else {
					structure.add( parent, info );
				}
			}
			// Once its children are listed, a node with zero children becomes a leaf.
			if ( ref != null ) {
				parent.setLeaf( getLeaf( ref ));
			}
			// Passing null makes sure the parent's child set exists even with zero children, which
			// marks it as loaded; when the set is created here, the node is also collapsed.
			structure.add( parent, null );
		}

		// Runs whether or not anything was loaded.
		afterEntryLoad( view );
	}




	private Document fetchDocument(
			Gui5EnabledView view,
			DocumentLink link )
				throws DataNotFoundException {
		Document document;

		// The document comes from the existing view, then from the link's cached document, then
		// from the application. A DataNotFoundException is passed to load, which logs it.
		if ( view != null ) {
			document = view.getDocument();
		} else {

			// not global view yet, but cached link
			document = link.checkDocument();
			if ( document == null ) {

				// cache miss
				document = this.application.load( link );
			}
		}
		return document;
	}




	/**
	 * Returns null for a null link and for a document that the application cannot provide
	 * (BsmException).
	 */
	private Document getDocument( DocumentLink link ) {
		Document document = null;
		if ( link != null ) {
	        document = link.checkDocument();
    
    	    if ( document == null ) {
				try {
					document = this.application.getDocument( link );
				} catch ( BsmException e ) {
					document = null;
				}
	        }
        }
		return document;
	}




	protected StructureInfo loadParentStructure( Document document ) {
		// Builds the read-only chain of parents above a top-level document, only while
		// EmergencyFlags.showParentTreeStructure is on. prepareParentNode supplies each parent,
		// and its default of null ends the chain at once. Example: C has parent P and P has parent
		// G. The call for G returns the root, so G goes under the root, P under G, and the call
		// for C returns P, under which C is loaded.
		if ( document != null && EmergencyFlags.showParentTreeStructure ) {
			document = prepareParentNode( document );
			if ( document != null ) {
				Gui5Ref parentRef = this.getRef( document.createDocumentLink());
				this.fixedNodes.add( parentRef );
				getView( document );
				StructureInfo parent = new StructureInfo(
						structure,
						parentRef,
						true,
						getIcon( document ),
						document.createDocumentLink(),
						linkAsPin );
				parent.setColor( getColor( parentRef ));
				StructureInfo next = loadParentStructure( document );
				structure.add( next, parent );
				return parent;
			}
		}
		return structure.get( null );
	}




	/**
	 * Detaches the node's children and returns their refs, so load can fetch them again.
	 */
	protected List<Gui5Ref> unload( Gui5Ref ref ) {
		return this.structure.unload( ref );
	}




	protected final void setExpanded( Gui5Ref ref, boolean state ) {
		this.setExpanded( ref, state, false );
	}




	protected final void setExpanded( Gui5Ref ref, boolean state, boolean deep) {
		setExpanded( ref, state, deep, deep );
	}




	protected final void setExpanded( Gui5Ref ref, boolean state, boolean deep, boolean load ) {
		setExpanded( ref, state, deep, false, load, false );
	}




	protected final void setExpanded( Gui5Ref ref, boolean state, boolean deep, boolean up, boolean load, boolean force ) {
		// refString goes through oldRefs, so an entry saved in this tree gives its link-based ref,
		// which can be parsed as a preference key. getMapping then turns ref into the ref the
		// structure uses. Example: after "TreeEntry/Task/3" is saved as link L, oldRefs maps it to
		// "TreeEntry/" + L, and refMap maps that back.
		String refString = ref == null ? null : this.getOldRef( ref ).toString();
		ref = this.getMapping( ref );
		StructureInfo info = structure.get( ref );
		// Collapsing and single-level changes always apply. A deep expand applies only when
		// allowExpandAll agrees or force is set.
		if ( info != null && ( force || !deep || !state || allowExpandAll( ref ))) {
			// The preference is written only when the flag really changed, saveTreeState is on,
			// the hook agrees and getAllExpanded is false. Collapsing removes the preference
			// instead of storing "false".
			if ( info.setExpanded( state )) {
				this.setCachedExpanded( ref, state);
				if ( saveTreeState && beforeSaveExpanded( ref) && !getAllExpanded()) {
					try {
						// When the ref text after the prefix is not a document link, nothing is
						// stored.
						DocumentLink link = new DocumentLink( StringUtils.after( refString, this.refPrefix ));
						this.setUserPref( link, "expanded", state ? ""+state : null );
					} catch ( MalformedDocumentLinkException e ) {
						// could not fix refString
					}
				}
			}
			// Deep changes with up set walk through each ancestor. Otherwise they recurse into the
			// children, which are loaded first when load is set.
			if ( deep ) {
				if ( up ) {
					Gui5Ref parentRef = this.getParentRef( ref );
					if ( parentRef != null ) {
						setExpanded( parentRef, state, deep, up, load, force );
					}
				} else {
					Set<StructureInfo> structure = getStructure( ref, load );
					if ( structure != null ) {
						for ( StructureInfo child : structure ) {
							setExpanded( child.ref, state, deep, up, load, force);
						}
					}
				}
			}
		}
	}




	/**
	 * Hook for keeping expanded state in memory; the default keeps nothing.
	 */
	protected void setCachedExpanded( Gui5Ref ref, boolean state ) {
		// Nothing to do here
	}



	/**
	 * returns the cached value for expanded. Returns null when unknown.
	 */
	protected Boolean getCachedExpanded( Gui5Ref ref ) {
		return null;
	}




	/**
	 * Hook that can stop a deep expand below the given node.
	 */
	protected boolean allowExpandAll( Gui5Ref ref ) {
		return true;
	}




	protected boolean beforeSaveExpanded( Gui5Ref ref ) {
		return true;
	}




	protected boolean beforeLoadExpanded( Gui5Ref ref ) {
		return true;
	}




	/**
	 * When true, any node with no known state counts as expanded, and setExpanded stores no
	 * preferences.
	 */
	protected boolean getAllExpanded() {
		return false;
	}




	public boolean isReadOnlyNode( Gui5Ref entryRef ) {
		return this.fixedNodes.contains( entryRef );
	}




	/**
	 * Each parent that gets a new child is reloaded once, because the set removes duplicates; then
	 * afterChildAdd runs. After that, the children of each new entry are loaded with
	 * LOAD_EXPANDED. Read-only parents and failed creations are skipped, so the list can be
	 * shorter than the input.
	 */
	public final List<Gui5EnabledView> addEntries( ValueList entries, String field, String type, Reply reply ) {
		List<Gui5EnabledView> created = new ArrayList<Gui5EnabledView>();
		Set<Gui5EnabledView> changed = new HashSet<Gui5EnabledView>();
		for ( Value entry : entries ) {
			Gui5Ref entryRef = new Gui5Ref( entry.stringValue());
			if ( isReadOnlyNode( entryRef )) {
				continue;
			}
			Gui5EnabledView parentView = this.getView( entryRef );
			Gui5EnabledView childView = this.addEntry( parentView, field, type );
			if ( childView != null ) {
				created.add( childView );
				changed.add( parentView );
			}
		}
		for ( Gui5EnabledView view : changed ) {

			reload(view);
			afterChildAdd(view);
		}
		for ( Gui5EnabledView view : created ) {
			load(view.getDocument());
		}
		return created;
	}




	/**
	 * An entry is removed only when it is not read-only, has a parent view whose node is not
	 * read-only, and passes isRemovable. Each affected parent is reloaded once, and the selection
	 * is cleared.
	 */
	protected final void removeEntries( ValueList entries ) {
		Set<Gui5Ref> changed = new HashSet<Gui5Ref>();
		for ( Value entry : entries ) {
			Gui5Ref entryRef = new Gui5Ref( entry.stringValue());
			if ( isReadOnlyNode( entryRef )) {
				continue;
			}
			Gui5EnabledView parentView = this.getParentView( entryRef );
			Gui5EnabledView entryView = this.getView( entryRef );
			if ( parentView != null && !isReadOnlyNode( parentView.getRef()) && isRemovable( entryView )) {
				removeEntry( entryView, parentView );
				changed.add( parentView.getRef());
			}
		}
		for ( Gui5Ref ref : changed ) {
			Gui5EnabledView view = getView( ref );
			if ( view != null ) {
				reload( view );
			}
		}
		// Clear selection
		structure.getSelected().clear();
	}




	public final Gui5EnabledView addEntry( Gui5EnabledView parentView, String field, String type ) {
		Document parentDocument = parentView.getDocument();
		// getCollectionField can redirect the new entry to another field, based on the parent type
		// and the requested type.
		String fieldByType = getCollectionField( parentDocument.getType(), type );
		if ( fieldByType != null && !fieldByType.equals( field )) {
			field = fieldByType;
		}
		// No entry is created when the parent view lacks the field or when createDocument returns
		// null.
		if ( parentView.hasField( field )) {
			Document newEntry = this.createDocument( parentDocument, field, type );
			if ( newEntry != null ) {
				Gui5EnabledView newView = this.getView( newEntry );
				this.addEntry( parentView, newView );
				return newView;
			}
		}
		return null;
	}




	/**
	 * Default creation asks the parent for a new document in the field; subclasses may return null
	 * to refuse.
	 */
	protected Document createDocument( Document parent, String field, String type ) {
		return parent.createNew( field );
	}




	public final void addEntry( Gui5EnabledView parentView, Gui5EnabledView entry ) {
		this.addEntry( parentView, entry, false );
	}




	public final void addEntry( Gui5EnabledView parentView, Gui5EnabledView entry, boolean isMove ) {
		Gui5Ref parentRef = parentView.getRef();
		Gui5Ref entryRef = entry.getRef();
		boolean wasRemoved = false;
		// Adding an entry back to a parent it was removed from only cancels that removal, so
		// moving an entry out and back records nothing. Otherwise the entry is recorded as a
		// pending addition.
		Map<Gui5Ref,Gui5EnabledView> removedEntries = removed.get( parentRef );
		if ( removedEntries != null ) {
			wasRemoved = removedEntries.remove( entryRef ) != null;
		}
		if ( !wasRemoved ) {
			Map<Gui5Ref,Gui5EnabledView> list = added.get( parentRef );
			if ( list == null ) {
				list = new LinkedHashMap<Gui5Ref,Gui5EnabledView>();
				added.put( parentRef, list );
			}
			list.put( entryRef, entry );
		}
		views.put( entryRef, entry );
		// The parent is expanded so the new entry is visible. includeAdd lets pending additions in
		// the entry's subtree spare their entries again.
		setExpanded( parentRef, true );
		includeAdd( entryRef );
		afterAdd( entry, parentView, isMove);
	}




	public final void removeEntry( Gui5EnabledView entry, Gui5EnabledView parent ) {
		this.removeEntry( entry, parent, false );
	}




	public final void removeEntry( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {
		Gui5Ref parentRef = parent.getRef();
		Gui5Ref entryRef = entry.getRef();
		boolean wasAdded = false;
		// Mirrors addEntry: removing a pending addition only cancels it; otherwise the entry is
		// recorded as removed.
		Map<Gui5Ref,Gui5EnabledView>addedEntries = added.get( parentRef );
		if ( addedEntries != null ) {
			wasAdded = addedEntries.remove( entryRef ) != null;
		}
		if ( !wasAdded ) {
			Map<Gui5Ref,Gui5EnabledView> list = removed.get( parentRef );
			if ( list == null ) {
				list = new HashMap<Gui5Ref,Gui5EnabledView>();
				removed.put( parentRef, list );
			}
			list.put( entryRef, isMove ? views.get( entryRef ) : views.remove( entryRef ));
		}
		// A plain removal also drops the view and marks pending additions in its subtree as
		// ignored, so save deletes them. A move keeps the view, because addEntry re-adds it under
		// the new parent.
		if ( !isMove ) {
			views.remove( entryRef );
			ignoreAdd( entryRef );
		}
		afterRemove( entry, parent, isMove );
	}




	private void ignoreAdd( Gui5Ref ref ) {
		// Walks the loaded subtree of a removed node and flags each node that has pending
		// additions, so getRemovableEntries no longer spares those entries.
		if ( added.containsKey( ref )) {
			ignoreAdded.add( ref );
		}
		for ( StructureInfo info : J.iterable( getStructure( ref ))) {
			ignoreAdd( info.getRef());
		}
	}




	/**
	 * Reverse of ignoreAdd for a re-added subtree.
	 */
	private void includeAdd( Gui5Ref ref ) {
		ignoreAdded.remove( ref );
		for ( StructureInfo info : J.iterable( getStructure( ref ))) {
			includeAdd( info.getRef());
		}
	}




	protected final void moveEntry( Gui5Ref entryRef, Gui5Ref oldParentRef, Gui5Ref newParentRef, int index, Reply reply ) {
		Gui5EnabledView oldParent = getView( oldParentRef );
		Gui5EnabledView newParent = getView( newParentRef );
		Gui5EnabledView entry = getView( entryRef );
		// The move happens only when the new parent exists and checkMove agrees.
		if (( newParent != null ) && checkMove( entry, oldParent, newParent )) {
			Document oldParentDocument = oldParent.getDocument();
			Document entryDocument = entry.getDocument();
			// The old index is read before changeOrder, from the stored order or from the full
			// child list.
			ValueList oldOrder = getOrder( oldParentDocument );
			if ( oldOrder == null ) {
				oldOrder = getAllChildren( oldParentDocument );
			}
			int oldIndex = oldOrder.find(new Value(entryDocument));
			// The order is changed before removeEntry and addEntry, so the new parent's order is
			// built without the entry and gets it once at the given index.
			boolean changed =changeOrder( entry, newParent, oldParent, index );
			boolean parentChanged = false;
			if ( !oldParentRef.equals( newParentRef )) {
				this.removeEntry( entry, oldParent, true );
				this.addEntry( newParent, entry, true );
				parentChanged = true;
			}
			afterEntryMove( entryRef, oldParentRef, newParentRef, oldIndex, index );
			// The old parent is reloaded only when the parent changed, and the new parent only
			// when changeOrder reports a change.
			if ( parentChanged ) {
				reload( oldParent );
			}
			if ( changed ) {
				reload( newParent );
			}
		}
	}




	/**
	 * Override for more specific checks.
	 * For example, override to prohibit moves of specific nodes (like processes).
	 * Default implementation checks whether moving is allowed. If moving is allowed the document keys
	 * of old and new parent must be equal when the new parent is a process and the old parent is a process, too.
	 */
	protected boolean checkMove( Gui5EnabledView entry, Gui5EnabledView oldParent, Gui5EnabledView newParent ) {
		if ( isReadOnlyNode( entry.getRef()) || isReadOnlyNode( newParent.getRef())) {
			return false;
		}
		Document oldParentDocument = oldParent.getDocument();
		Document newParentDocument = newParent.getDocument();
		Document entryDocument = entry.getDocument();
		if ( newParentDocument == null ) {
			return false;
		}
		String oType = oldParentDocument.getType();
		String nType = newParentDocument.getType();
		// For parents of the same type, a move is allowed, except between Process parents with
		// different keys. For parents of different types, it is allowed when any child field of
		// the new parent type accepts the entry's type.
		if ( J.equal( oType, nType )) {
			if ( J.equal( nType, "Process")) {
				return newParentDocument.equalKeys( oldParentDocument );
			}
			return true;
		}
		String eType = entryDocument.getType();
		for ( String field : getChildFields( nType )) {
			if ( isDocumentTypeAllowed( newParentDocument, field, eType )) {
				return true;
			}
		}
		return false;
	}




	/**
	 * Override if have parents with different types for the same field.
	 */
	protected boolean isDocumentTypeAllowed( Document parent, String field, String type ) {
		// The entry type must equal the field's allowed document type exactly.
		String allowed = parent.getField( field ).getAllowedDocumentType();
		return J.equal( type, allowed );
	}




	protected final void save() {
		profiler.start("tree save");

		// Returning false from beforeSave aborts the save, leaving all pending changes in place.
		if ( !beforeSave()) {
			return;
		}

		// Deletions are collected before saveChildren, because saving drops entries from added,
		// and added is what spares moved entries. Example: E moved from A to B gives
		// removed[A]={E} and added[B]={E}, so E is not deleted. After saveChildren, added[B] would
		// no longer hold E.
		Set<Gui5EnabledView> toRemove = this.getRemovableEntries();

		Map<Gui5Ref,Document> newElements = new HashMap<Gui5Ref,Document>();
		saveChildren( null, newElements, null );

		Map<Gui5Ref,Gui5Ref> changedRefs = new HashMap<Gui5Ref,Gui5Ref>( newElements.size());
		// Each new document's pre-save ref is mapped to its link-based ref, so later getRef calls
		// resolve the saved document to the ref it already had.
		for ( Gui5Ref ref : newElements.keySet()) {
			Gui5Ref newRef = this.getRef( newElements.get( ref ));
			changedRefs.put( ref, newRef );
			this.addMapping( ref, newRef );
		}

		this.delete( toRemove );
		this.saveOrder();
		afterSave( changedRefs );
		// The tree is reloaded only when every loaded node allows it; by default that means every
		// document is Saved, so entries that failed to save are not reloaded.
		if ( this.isReloadable( null )) {
			this.reload();
		}

		// Expand parents of inserted refs
		for ( Gui5Ref ref : changedRefs.keySet()) {
			Gui5Ref pRef = this.getParentRef( ref );
			this.setExpanded( this.getOldRef( pRef), true );
		}

		// Clean up commit buffer
		cleanupBuffer();

		profiler.stop("tree save");
	}




	private boolean isReloadable( Gui5Ref ref ) {
		// Checks the given node, then recurses into its loaded children; the root itself (null
		// ref) is not checked.
		if ( ref != null && !allowReload( getView( ref ))) {
			return false;
		}
		Set<StructureInfo> infos = getStructure( ref );
		if ( infos != null ) {
			for ( StructureInfo info : infos ) {
				if ( !this.isReloadable( info.getRef())) {
					return false;
				}
			}
		}
		return true;
	}




	protected boolean allowSave( Gui5EnabledView entry ) {
		return true;
	}




	protected boolean allowReload( Gui5EnabledView entry ) {
		// By default a node may be reloaded only when its document is Saved.
		return entry.getDocument().getChangeState() == ChangeState.Saved;
	}




	/**
	 * addMapping fills refMap with new ref to old ref and oldRefs with old ref to new ref. reload
	 * clears neither map, and removeViews clears the entries of deleted nodes.
	 */
	private Map<Gui5Ref,Gui5Ref> refMap = new HashMap<Gui5Ref,Gui5Ref>();
	private Map<Gui5Ref,Gui5Ref> oldRefs = new HashMap<Gui5Ref,Gui5Ref>();
	private CommitBuffer commitBuffer;




	protected void addMapping( Gui5Ref oldRef, Gui5Ref newRef ) {
		oldRefs.put( oldRef, newRef );
		refMap.put( newRef, oldRef );
	}




	protected final Gui5Ref getMapping( Gui5Ref ref ) {
		Gui5Ref old = this.refMap.get( ref );
		return old != null ? old : ref;
	}




	protected final Gui5Ref getOldRef( Gui5Ref ref ) {
		Gui5Ref old = this.oldRefs.get( ref );
		return old != null ? old : ref;
	}




	private Set<Gui5EnabledView> getRemovableEntries() {


		Set<Gui5EnabledView> toRemove = new HashSet<Gui5EnabledView>();
		// Starts with every removed entry that passes isRemovable.
		for ( Map<Gui5Ref,Gui5EnabledView> list : this.removed.values()) {
			for ( Gui5EnabledView view : list.values()) {
				if ( this.isRemovable( view )) {
					toRemove.add( view );
				}
			}
		}
		// Pending additions under any parent not flagged in ignoreAdded spare their entries; that
		// is how moved entries survive.
		for ( Gui5Ref parentRef : added.keySet()) {
			if ( !ignoreAdded.contains( parentRef )) {
				for ( Gui5EnabledView view : added.get( parentRef ).values()) {
					toRemove.remove( view );
				}
			}
		}
		return toRemove;
	}




	private void delete( Set<Gui5EnabledView> toRemove ) {
		for ( Gui5EnabledView view : toRemove ) {
			Gui5Ref ref = view.getRef();
			Document document = view.getDocument();
			// For each entry: delete the document, close its dock entry, drop the parent's back
			// link, clear commit buffer entries, forget the views and mappings of its subtree, and
			// finally remove its node.
			try {
				document.delete( ArchiveManagerContainer.DEFAULT );
				((Gui5Application) this.application).getDock().remove( ActionString.open(ref ));
				cleanupParentBackLink(view);
				CommitBuffer commitBuffer = ((Gui5Application) this.application).getCommitBuffer();
				commitBuffer.remove( new Gui5Ref( document ));
				removeViews(ref, commitBuffer );
				structure.remove( ref );
			} catch ( BsmException ex ) {
				// On failure the node is restored, and the document is invalidated with the
				// exception's message so that problems for the reply can be built from its
				// validity.
				restore( view );
				DocumentValidity validity = document.getValidity( true );
				validity.invalidateDocument( (byte) 2, ex.getMessageObject());
				this.application.log(ex, "could not remove '" + document + "'");
				for ( Problem problem : Gui5Servlet.createProblemsForValidity(
						(Gui5Application) this.application,
						view.getRef(),
						validity )) {
					this.addProblem( problem, view );
				}
			}
		}
		// The removed map is cleared even when some deletions failed.
		removed.clear();
	}




	/**
	 * Cleanup buffer entries of non persistent views that were removed before
	 * getting into the buffer.
	 */
	private void cleanupBuffer() {
		Reply reply = ((Gui5Application) this.application).getCurrentTransaction();
		CommitBuffer buffer = this.getCommitBuffer();
		// Commit buffer children of this view that no longer have a view, such as unsaved entries
		// removed before saving, are dropped from the buffer and from the reply values.
		Set<Gui5Ref> childRefs =  buffer.getChildren( this.getRef());
		if ( childRefs != null ) {
			for ( Gui5Ref ref : views.keySet() ) {
				childRefs.remove( ref );
			}
			for ( Gui5Ref ref : childRefs ) {
				buffer.remove( ref  );
				reply.getValues().remove( ref );
			}
		}
	}




	/**
	 * Remove the first backlink to the given view at the parent
	 */
	private void cleanupParentBackLink( Gui5EnabledView view ) {
		Gui5EnabledView parentView = this.getParentView( view.getRef());
		if ( parentView != null ) {
			DocumentLink parentLink = parentView.getDocument().createDocumentLink();
			// Only the first back link whose link field on the entry holds a type-8 value pointing
			// at the parent is used. The entry's link is removed from the parent's back-link
			// collection.
			Iterator iterator = BackLink.getBackLinks( view.getDocument()).iterator();
			while ( iterator.hasNext()) {
				BackLink backLink = (BackLink) iterator.next();
				Value value = view.getFieldValue( backLink.getLinkField());
				if ( value.getType() == 8 && value.documentLinkValue().equals( parentLink )) {
					parentView.getFieldValue( backLink.getBackLinkField()).collectionValue().remove(
							new Value( view.getDocument().createDocumentLink()));
					return;
				}
			}
		}
	}




	/**
	 * Recursively forgets a node and its loaded subtree: the view, both ref mappings, the commit
	 * buffer entry, and the entryRemoved hook.
	 */
	private final void removeViews(Gui5Ref ref, CommitBuffer commitBuffer) {
		views.remove( ref );
		Gui5Ref newRef = oldRefs.remove( ref );
		if ( newRef != null ) {
			this.refMap.remove( newRef );
		}
		CommitBufferEntry entry = commitBuffer.get( ref );
		if ( entry != null ) {
			commitBuffer.remove( ref );
		}
		this.entryRemoved( ref );
		for ( StructureInfo info : this.getStructure( ref )) {
			removeViews( info.getRef(), commitBuffer );
		}
	}




	private final List<Gui5EnabledView> saveChildren(
			Gui5Ref parentRef,
			Map<Gui5Ref,Document> newElements,
			Map<Gui5Ref,ChangeState> processStates ) {
		if ( parentRef == null ) {
			parentRef = null;
		}
		Gui5EnabledView parentView = getView( parentRef );
		Set<StructureInfo> infos = getStructure( parentRef );
		if ( newElements == null ) {
			newElements = new HashMap<Gui5Ref,Document>();
		}
		if ( processStates == null ) {
			processStates = new HashMap<Gui5Ref,ChangeState>();
		}
		List<Gui5EnabledView> invalid = new ArrayList<Gui5EnabledView>();
		if ( infos != null ) {
			// Depth-first: each node is saved before its children, so a child is handled only
			// after its parent was saved.
			for ( StructureInfo info : infos ) {
				Gui5Ref ref = info.getRef();
				Gui5EnabledView view = this.getView( ref );
				if (!this.allowSave( view )) {
					continue;
				}
				// The hash code is taken before beforeEntrySave, which may change the document,
				// because newRefs is keyed by hash code. Example: hash 111 becomes 222, so newRefs
				// {111:5} turns into {222:5} and the ref keeps the number 5.
				int oldHashCode = view.getDocument().hashCode();
				beforeEntrySave( view, parentView );
				Document document = view.getDocument();

				// keep the ref of a new document when its hash code has changed
				this.updateNewRefs( oldHashCode, document.hashCode());
				if ( parentView != null ) {
					// The abstract updateStructure runs before the entry is saved, with its parent
					// view.
					updateStructure( view, parentView );
				}
				boolean needSave = document.getChangeState() != ChangeState.Saved;
				boolean isNew = document.getChangeState().notPersistent();
				// While VirtualProcesses is active, a Process document is not saved itself. Its
				// state is stored first so it can be restored if its subtree turns out invalid.
				if ( document.getType().equals( "Process") && VirtualProcesses.active()) {

					// Save state of process (must be restored in case of an invalid sub tree)
					processStates.put( ref, document.getChangeState());

					// do not save the process
					document.setChangeState( ChangeState.Saved );
					needSave = false;
				}
				try {
					if ( needSave ) {
						try {
							// A false result from save leaves needSave true. On a duplicate key,
							// the auto numbers are generated again and the save is tried once
							// more.
							needSave = !document.save( false );
						} catch ( DuplicateKeyException ex ) {
							document.autoNumbersAfterCreate( false );
							needSave = !document.save( false);
						}
					}
					if ( !needSave ) {
						if ( isNew ) {
							newElements.put( ref, document );
						}
						// A saved entry is no longer a pending addition of its parent.
						// afterEntrySave receives the entry's own pending additions before its
						// children are saved.
						Map<Gui5Ref,Gui5EnabledView> list = added.get( parentRef );
						if ( list != null ) {
							list.remove( ref );
						}
						afterEntrySave( view, parentView, isNew, this.added.get( ref ));
						List<Gui5EnabledView> invalidChildren = this.saveChildren( ref, newElements, processStates );
						afterEntryChildrenSave( view, parentView );
						// A new Process whose every child failed is rolled back. Example: 2
						// children, both invalid, so 2 equals the child count. Its new-element
						// record is dropped, its pending addition restored, and its state restored
						// or the document deleted and marked for a new insert.
						if ( invalidChildren.size() > 0 && isNew && document.getType().equals( "Process")
								&& invalidChildren.size() == this.getStructure( ref ).size()) {
							// all children of the new process are invalid: undo its insert

							// Remove fake "new elements"
							newElements.remove( ref );

							// Restore subtree changes
							if ( list != null ) {
								list.put( ref, getView( ref ));
							}

							if ( VirtualProcesses.active()) {
								// restore original state
								ChangeState state = processStates.get( ref );
								document.setChangeState( state );
							} else {
								// delete again and mark as dirty for a new insert
								document.delete( "Shredder" );
								document.setChanged();
								document.setChangeState( ChangeState.NeedInsert );
							}
						}
					} else {// invalidate document
						// The document stays unsaved and is returned to the caller as invalid.
						invalid.add( view );
						if ( this.logValidity > 0 ) {
							StringBuilder message = new StringBuilder();
							message.append( this.getClass().getSimpleName() + ": invalid document '" ).append( document ).append( "'" );
							if ( this.logValidity > 1 ) {
								DocumentValidity validity = document.getValidity();
								if ( validity != null ) {
									MemoryLog log = validity.createLog( document, false );
									message.append( "\n" ).append( log.toString( this.application ));
								}
							}
							this.application.log( message.toString());
						}
					}
					DocumentValidity validity = document.getValidity();
					if ( validity != null ) {
						// Problems go to the parent's ref when the parent node is flagged as a
						// leaf, and to the entry's ref otherwise.
						Gui5Ref problemRef = info.getParent().leaf != null && info.getParent().leaf ? parentRef : ref;
						for ( Problem problem : Gui5Servlet.createProblemsForValidity( (Gui5Application) this.application, problemRef, validity )) {
							this.addProblem( problem, view );
						}
					}
				} catch ( BsmException ex ) {
					this.application.log(ex, "could not save '" + document + "'");
				}
			}
		}
		return invalid;
	}




	/**
	 * Modifies the problem to match the entry.
	 * Default implementation modifies the problem when the name matches a field of the entry as follows:
	 * <ul>
	 * <li>name is prepended to message</li>
	 * <li>name is replaced with "*"
	 * </ul>
	 * Override for custom settings.
	 */
	protected void modifyProblem( Problem problem, Gui5EnabledView entry ) {
		// Example: a problem named Start whose field caption is "Start date" turns the message
		// "missing" into "Start date: missing", with name "*".
		if ( problem.name != null && entry.hasField( problem.name )) {
			String caption;
			caption = entry.getDocumentField( problem.name ).getCaption().toString( this.application );
			problem.message =  caption + ": " + problem.message;
			problem.name = "*";
		}
	}




	/**
	 * Adds the problem.
	 * Override for custom problem handling.
	 */
	protected void addProblem( Problem problem, Gui5EnabledView entry ) {
		Reply reply = ((Gui5Application) this.application).getCurrentTransaction();
		modifyProblem( problem, entry );
		reply.addProblem( problem );
	}




	/**
	 * Re-adds structure entry for the given view and restores internal structure
	 */
	private final void restore( Gui5EnabledView view ) {
		// delete detached the info from its parent's children, but the info still points to that
		// parent, so it can be attached again there.
		views.put( view.getRef(), view );
		StructureInfo info = structure.get( view.getRef());
		structure.add( info.getParent(), info );
		restoreEntry( view );
	}




	protected abstract void restoreEntry( Gui5EnabledView view );




	/**
	 * For the structure entry with the given ref get the number of children.
	 */
	protected final Integer getChildCount( Gui5Ref ref ) {
		// Returns null when the node's children are not loaded, and otherwise their count.
		Set<StructureInfo> children = getStructure( ref );
		return children == null ? null : children.size();
	}




	private CommitBuffer getCommitBuffer() {
		// The application's commit buffer is fetched once and reused.
		if ( this.commitBuffer == null ) {
			this.commitBuffer = ((Gui5Application) this.application).getCommitBuffer();
		}
		return this.commitBuffer;
	}




	public void reload( Gui5EnabledView entry ) {
		// Only this node's children are rebuilt; the rest of the tree is untouched.
		this.load( entry.getDocument(), LOAD_ONE );
		this.afterEntryReload( entry  );
	}




	@Override
	public void reload() {
		// Saved documents are reloaded from the store while their views are still known. Then all
		// pending state is cleared and the tree is rebuilt with LOAD_EXPANDED. refMap and oldRefs
		// survive, so saved entries keep their refs.
		for ( Gui5EnabledView view : this.getViewList()) {
			this.reloadRow( view );
		}
		added.clear();
		removed.clear();
		ignoreAdded.clear();
		newRefs.clear();
		structure.clear();
		orders.clear();
		views.clear();
		beforeReload();
		load( this.getDocument());
		afterReload();
	}




	protected void reloadRow( Gui5EnabledView view ) {
		Document document = view.getDocument();
		// Unsaved documents are skipped, and a failed reload is ignored.
		if ( document.getChangeState().isPersistent()) {
			try {
				document.reload();
				this.afterRowReload( view );
			} catch ( DatastoreException e ) {
				// reload not possible => Do nothing.
			}
		}
	}




	private void cleanupViews() {
		// Refs are collected first and removed afterwards, because removing from a HashMap while
		// iterating its values would throw a ConcurrentModificationException.
		List<Gui5Ref> unpersistent = new ArrayList<Gui5Ref>();
		for ( Gui5EnabledView view : views.values()) {
			if ( view.getDocument().getChangeState().notPersistent()) {
				unpersistent.add( view.getRef());
			}
		}
		for ( Gui5Ref ref : unpersistent ) {
			views.remove( ref );
		}
	}




	public Collection<Gui5EnabledView> getViewList() {
		// Returns the map's live values view, so it follows later additions and removals.
		return views.values();
	}




	public Gui5EnabledView getParentView( Gui5Ref ref ) {
		return getView( getParentRef( ref ));
	}




	public Gui5Ref getParentRef( Gui5Ref ref ) {
		// Returns null for an unknown ref and for a top-level node, whose parent is the root with
		// a null ref.
		StructureInfo info = structure.get( ref );
		StructureInfo parent = info != null ? info.getParent() : null;
		return parent != null ? parent.getRef() : null;
	}




	public boolean isRemoved( Gui5Ref parentLink, Gui5Ref link ) {
		Map<Gui5Ref,Gui5EnabledView> list = this.removed.get( parentLink );
		return list != null && list.get( link ) != null;
	}




	protected final List<String> getFields( String type ) {
		// The type "undefined" has the single child field Root; every other type asks the
		// subclass.
		if ( type.equals( "undefined" )) {
			List<String> fields = new ArrayList<String>();
			fields.add( "Root" );
			return fields;
		}
		return getChildFields( type );
	}




	protected final Gui5Ref getRef( Document document ) {
		// getCustomRef can supply any ref. A saved document gets prefix plus link, mapped through
		// refMap. An unsaved one gets prefix, type, "/" and a number stored per hash code.
		// Example: with prefix "TreeEntry/" and the counter at 1, a new Task becomes
		// "TreeEntry/Task/1".
		Gui5Ref ref = this.getCustomRef( document, refPrefix );
		if ( ref != null ) {
			return ref;
		}
		if ( document.getChangeState().isPersistent()) {
			ref = new Gui5Ref( refPrefix + document.createDocumentLink());
			return this.getMapping( ref );
		} else {
			Integer refSeed = this.newRefs.get( document.hashCode());
			if ( refSeed == null ) {
				refSeed = newRefSeed++;
				this.newRefs.put( document.hashCode(), refSeed );
			}
			return new Gui5Ref( refPrefix + J.onEmpty( document.getType(), "New" ) + "/"+refSeed );
		}
	}




	protected Gui5Ref getCustomRef( Document document, String refPrefix) {
		return null;
	}




	private void updateNewRefs( int oldHashCode, int newHashCode ) {
		// Moves the number stored under the old hash code to the new hash code; nothing happens
		// when no number was stored.
		if ( oldHashCode != newHashCode ) {
			Integer refId = this.newRefs.remove( oldHashCode );
			if ( refId != null ) {
				this.newRefs.put( newHashCode, refId );
			}
		}
	}




	protected final Gui5Ref getRef( DocumentLink link ) {
		// A link whose document is cached resolves like that document; otherwise the ref is prefix
		// plus link, mapped through refMap.
		Document document = link.checkDocument();
		if ( document != null ) {
			return getRef( document );
		}
		Gui5Ref ref = new Gui5Ref( refPrefix + link );
		return this.getMapping( ref );
	}




	public final Gui5EnabledView getView( Document document ) {
		Gui5Ref ref = getRef( document );
		// The tree's own ref returns the tree itself. Otherwise a cached view is reused, or one is
		// created and cached; null is returned when creation fails.
		Gui5EnabledView cached = ref.equals( this.getRef()) ? this : views.get( ref );
		if ( cached == null ) {
			Gui5EnabledView view = createView( document, this.getMapping( ref ));
			if ( view != null ) {
				view.setRef( ref );
				views.put( ref, view );
				return view;
			}
		}
		return cached;
	}




	private Gui5EnabledView getView( Document document, boolean checkForChanges ) {
		Gui5EnabledView view = this.getView( document );
		if ( view != null ) {
			view.setCheckForChanges( checkForChanges );
		}
		return view;
	}




	protected final Gui5EnabledView getView( Gui5Ref ref ) {
		return views.get( ref );
	}




	protected void load( Document document ) {
		this.load( document, LOAD_EXPANDED );
	}




	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		Gui5EnabledView view;
		try {
			// The view is fetched from the application by ref, with its second argument true, and
			// this tree becomes its parent. A BsmException is logged and gives null.
			view = ((Gui5Application) this.application).getView( ref, true );
			view.setParentView( this );
			return view;
		} catch ( BsmException ex ) {
			this.application.log(ex);
			return null;
		}
	}




	protected DocumentLink getLink( Document document ) {
		// Only saved documents get a link, so unsaved nodes have neither href nor pinRef.
		return document.getChangeState().isPersistent() ? document.createDocumentLink() : null;
	}




	protected String getIcon( Document document ) {
		// The Icon property wins; otherwise the template for the type supplies the icon; otherwise
		// the type name is used. The result is turned into a URL by GUI5.iconUrl.
		String icon = document.getType();
		Value prop = document.getProperty( "Icon" );
		if ( J.notNull( prop )) {
			icon = prop.stringValue();
		} else {
			DocumentTemplate tpl = this.application.getTemplate( icon );
			icon = tpl != null ? tpl.getIcon() : icon;
		}
		return GUI5.iconUrl( icon, false );
	}




	protected String getColor( Gui5Ref ref ) {
		return null;
	}




	protected String getRole( Document document ) {
		if ( document.isAvailable( "_role")) {
			return document.stringValue( "_role");
		}
		return null;
	}




	protected Boolean getLeaf( Gui5Ref ref ) {
		Integer childCount = getChildCount( ref );
		// Null when the children are not loaded, true when there are zero children.
		return childCount != null ? childCount < 1 : null;
	}




	protected Boolean getExpanded( Gui5Ref ref ) {
		StructureInfo info = structure.get( ref );
		// Precedence: the node's own flag, then the cache hook, then getAllExpanded, then the
		// stored preference, else false. An existing node always answers with its own flag, since
		// that field is a primitive.
		Boolean expanded = info != null ? info.expanded : null;
		if ( expanded == null ) {
			expanded = this.getCachedExpanded( ref );
		}
		if ( expanded == null && this.getAllExpanded()) {
			expanded = true;
		}
		if ( expanded == null ) {
			expanded = loadExpanded( ref );
		}
		return expanded != null ? expanded : false;
	}




	protected Boolean loadExpanded( Gui5Ref ref) {
		if ( saveTreeState && beforeLoadExpanded( ref )) {
			try {
				// The preference is read under the link-based ref, the same key that setExpanded
				// writes; a found value is also passed to the cache hook.
				DocumentLink link = new DocumentLink( StringUtils.after( this.getOldRef( ref).toString(), this.refPrefix ));
				String pref = this.getUserPref( link, "expanded" );
				if ( pref == null ) {
					return null;
				}
				boolean expanded = Value.toBoolean( pref );
				setCachedExpanded( ref, expanded );
				return expanded;
			} catch ( MalformedDocumentLinkException e ) {
				// could not fix refString
				return null;
			}
		}
		return null;
	}




	protected void expandAll( Reply reply ) {
		// Loads the root's children if needed, then deep-expands each top-level node, loading
		// every level on the way.
		for ( StructureInfo info : getStructure( null, true )) {
			setExpanded( info.getRef(), true, true );
		}
	}




	protected void collapseAll( Reply reply ) {
		for ( StructureInfo info : getStructure( null, true )) {
			setExpanded( info.getRef(), false, true );
		}
	}




	protected boolean showEntry( Gui5EnabledView view ) {
		return true;
	}




	public ValueList getOrderPreference( Document document ) {
		// The order is kept in document preferences under the prefix plus "order".
		return DocumentPrefUtils.getValues(
				this.documentPrefs,
				document,
				this.userPrefPrefix + "order" );
	}




	public void setOrderPreference( Document document, ValueList children ) {
		DocumentPrefUtils.setValues(
				this.documentPrefs,
				document,
				this.userPrefPrefix + "order",
				children );
	}




	public String getUserPref(DocumentLink link, String name) {
		// The name is prefixed. With a link the preference is tied to that document; without one
		// it is a global preference.
		name = this.userPrefPrefix + name;
		if ( link != null ) {
			return this.userPrefs.get( link, name );
		} else {
			Value pref = this.userPrefs.get( name );
			return pref != null ? pref.stringValue() : null;
		}
	}




	public void setUserPref(DocumentLink link, String name, String value) {
		name = this.userPrefPrefix + name;
		if ( link != null ) {
			// For a document, a null value removes the preference. A global preference stores the
			// value, null included.
			if ( value == null ) {
				userPrefs.remove( link, name );
			} else {
				userPrefs.set( link, name, value );
			}
		} else {
			userPrefs.set( name, new Value( value ));
		}
	}




	/**
	 * Current order for each parent document. getOrder fills it, saveOrder decides from it which
	 * parents to write or clear, and reload empties it.
	 */
	private Map<Document,ValueList> orders = new HashMap<Document,ValueList>();




	/**
	 * Override to use a stored custom order of the children.
	 * @return true to use the default order.
	 */
	public boolean useDefaultOrder() {
		return true;
	}




	protected ValueList getOrder( Document document ) {
		return this.getOrder( document, false );
	}




	protected ValueList getOrder( Document document, boolean create ) {
		// Order source: the cache first; then, only when a custom order is on, the document
		// preference or a JSON array of link strings in the user preferences. Malformed JSON
		// deletes the preference. With create set, the current child list is used. Empty results
		// are not cached and give null.
		ValueList order = this.orders.get( document );
		if ( order == null && !this.useDefaultOrder()) {
			if ( this.useDocumentPrefOrder ) {
				ValueList children = getOrderPreference( document );
				if ( children.size() > 0 ) {
					order = children;
				}
			} else {
				String structure = getUserPref( document.createDocumentLink(), "order");
				if ( structure != null ) {
					try {
						order = new ValueList();
						JSONArray array = new JSONArray( structure );
						for ( int i=0; i<array.length(); i++ ) {
							String element = array.getString( i );
							order.add( new Value( element, (byte) 8 ));
						}
					} catch ( JSONException ex ) {
						setUserPref( document.createDocumentLink(), "order", null );
						order = null;
					}
				}
			}
		}
		if ( order == null && create ) {
			order = getAllChildren( document );
		}
		if ( order != null && !order.isEmpty()) {
			this.orders.put( document, order );
			return order;
		}
		return null;
	}




	protected ValueList applyOrder( Document document, ValueList all ) {
		// Example: order [B, X, A] and children [A, B, C] give [B, A, C]. Children missing from
		// the order come last, and X, which is no longer a child, is removed from the cached
		// order.
		ValueList order = getOrder( document );
		if ( order != null && !order.isEmpty()) {
			ValueList sorted = new ValueList();
			ValueList unsorted = new ValueList( all );
			ValueList removed = new ValueList();
			for ( int i = 0; i < order.size(); i++ ) {
				Value element = order.get( i );
				int idx = unsorted.find( element );
				if ( idx > -1 ) {
					sorted.add( unsorted.remove( idx  ));
				} else {
					removed.add( element );
				}
			}
			sorted.addAll( unsorted );
			for ( Value element : removed ) {
				order.remove( element );
			}
			return sorted;
		}

		// With no stored order, the subclass may sort; otherwise the field order is kept.
		ValueList sorted = applyCustomOrder( document, all );
		if ( sorted != null ) {
			return sorted;
		}

		return all;
	}




	protected boolean changeOrder( Gui5EnabledView entry, Gui5EnabledView parent, Gui5EnabledView old, int index ) {
		Value value = new Value( entry.getDocument());
		// The old parent's order is created only when the entry stays under the same parent.
		ValueList order = getOrder( old.getDocument(), parent == old);
		if ( order != null ) {
			int idx = order.find( value );
			if ( idx > -1 ) {
				// Within one parent, moving to the same index changes nothing. Moving further down
				// shifts the target by one, because the entry is removed first. Example: [A,B,C,D]
				// with A moved to index 2 becomes [B,A,C,D].
				if ( parent.getRef().equals( old.getRef())) {
					if ( idx == index ) {
						return false;
					}
					if ( index >= idx ) {
						index--;
					}
				}
				order.remove( idx );
			}
		}
		order = getOrder( parent.getDocument(), true);
		if ( order != null ) {
			// An index past the end appends the entry. The result is true even when no order
			// exists.
			if ( index < order.size()) {
				order.add( index, value );
			} else {
				order.add( value );
			}
		}
		return true;
	}




	private void saveOrder() {
		// Under the default order, stored orders of the touched parents are cleared. Otherwise
		// each parent accepted by saveOrderFor stores its current, already ordered child list, and
		// an empty list removes the user preference.
		if ( this.useDefaultOrder()) {
			for ( Document document : orders.keySet()) {
				if ( this.useDocumentPrefOrder ) {
					setOrderPreference( document, null );
				} else {
					setUserPref( document.createDocumentLink(), "order", null );
				}
			}
		} else {

			for ( Document document : orders.keySet()) {
				if ( this.saveOrderFor( document )) {
					ValueList order = this.getAllChildren( document );
					if ( this.useDocumentPrefOrder ) {
						setOrderPreference( document, order );
					} else {
						JSONArray array = new JSONArray();
						for ( Value value : order ) {
							array.put( value.toString());
						}
						setUserPref( document.createDocumentLink(), "order", array.length() > 0 ? array.toString() : null );
					}
				}
			}
		}
	}




	protected boolean saveOrderFor( Document document ) {
		return true;
	}




	protected abstract List<String> getChildFields( String parentType  );




	protected ValueList getAllChildren( Document document ) {
		ValueList allChildren = new ValueList();
		// Only child fields of type 7 or 8 contribute; the combined list is then ordered.
		for ( String fieldName : this.getFields(document.getType())) {
			if (( document.getType( fieldName ) == 7 ) || (
					document.getType( fieldName ) == 8 )) {
				allChildren.addAll( getChildList( document, fieldName ));
			}
		}
		return applyOrder( document, allChildren );
	}




	protected ValueList getChildList( Document document, String fieldName ) {
		ValueList list = new ValueList();
		// A type-7 field gives its whole collection, a type-8 field its single link when set.
		// Pending removals are then dropped and pending additions appended, in both cases only for
		// entries whose type the field allows, or for all entries when the field allows any type.
		if ( document.getType( fieldName ) == 7 ) {
			list.addAll( getChildrenList( document, fieldName ));
		} else if ( document.getType( fieldName ) == 8 ) {
			if ( !document.getValue( fieldName ).isNull()) {
				list.add( document.documentLinkValue( fieldName ));
			}
		}

		// remove deleted links
		String allowedDocumentType = document.getField( fieldName ).getAllowedDocumentType();
		if ( this.removed.get( this.getRef( document )) != null ) {
			for ( Gui5EnabledView removedEntry : this.removed.get( this.getRef( document )).values()) {
				Document entry = removedEntry.getDocument();
				if (( allowedDocumentType == null ) || entry.getType().equals( allowedDocumentType )) {
					list.remove( new Value(entry));
				}
			}
		}

		// add new links
		if ( this.added.get( this.getRef( document )) != null ) {
			for ( Gui5EnabledView newEntry : this.added.get( this.getRef( document )).values()) {
				Document entry = newEntry.getDocument();
				Value value = new Value( entry );
				if (( allowedDocumentType == null ) || entry.getType().equals( allowedDocumentType )) {
					list.add( value );
				}
			}
		}
		return list;
	}




	protected ValueList getChildrenList( Document document, String fieldName ) {
		return document.collectionValue( fieldName );
	}




	/**
	 * Returning null means no toolbar value is sent.
	 */
	protected abstract Toolbar getToolbar();




	protected abstract void updateStructure( Gui5EnabledView view, Gui5EnabledView parentView );




	protected void afterLoad( Gui5EnabledView entry ) {}




	protected void afterEntryLoad( Gui5EnabledView view ) {
	}




	protected void afterEntryReload( Gui5EnabledView view ) {
	}




	protected void afterAdd( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {}




	protected void afterChildAdd( Gui5EnabledView entry )  {}




	protected void afterRemove( Gui5EnabledView entry, Gui5EnabledView parent, boolean isMove ) {}




	protected void afterEntryMove( Gui5Ref entry, Gui5Ref oldParent, Gui5Ref newParent, int oldIndex, int newIndex ) {}




	protected void beforeEntrySave( Gui5EnabledView entry, Gui5EnabledView parent ) {}




	protected void afterEntrySave( Gui5EnabledView entry, Gui5EnabledView parent, boolean isInsert, Map<Gui5Ref,Gui5EnabledView> newChildEntries ) {}




	protected void afterEntryChildrenSave( Gui5EnabledView view, Gui5EnabledView parentView ) {}




	protected void afterSaveAction() {
	}




	protected void beforeReloadAction() {
	}




	protected void afterReloadAction() {
	}




	protected boolean beforeSave() {
		return true;
	}




	protected boolean forceRequestReload() {
		return false;
	}




	protected void afterSave( Map<Gui5Ref,Gui5Ref> changedRefs ) {}




	protected void beforeReload() {}




	protected void afterReload() {}




	protected void afterRowReload( Gui5EnabledView view ) {}




	protected void entryRemoved( Gui5Ref ref ) {}




	protected Document prepareParentNode( Document document ) {
		// Returns the parent to show above a top-level document; null ends the chain.
		return null;
	}




	protected void beforeLoadParentStructure() {
		// Overriding without calling this method keeps the read-only nodes from the previous load.
		this.fixedNodes.clear();
	}




	protected boolean isForeign( Gui5Ref ref ) {
		return false;
	}




	protected boolean isLoadable( Document document ) {
		return true;
	}




	/**
	 * Consulted both when entries are removed and when deletions are collected at save.
	 */
	protected boolean isRemovable( Gui5EnabledView view ) {
		return true;
	}




	protected ValueList applyCustomOrder( Document document, ValueList all ) {
		return null;
	}




	protected String getCollectionField( String parentType, String type ) {
		return null;
	}




	@Override
	public boolean hasUnsavedData( boolean isTopLevel ) {
		// True when any child view's document needs saving; the tree's own document and isTopLevel
		// are not consulted.
		for ( Gui5EnabledView view : getViewList()) {
			if ( view.getDocument().needSave()) {
				return true;
			}
		}
		return false;
	}




	/**
	 * One tree node. Equality and hash code use only the ref, so a parent's children set holds
	 * each ref at most once, and re-adding an info with the same ref is ignored.
	 */
	public class StructureInfo implements CanCreateJSON {


		private Structure manager;
		private StructureInfo parent;
		private Set<StructureInfo> children;
		/**
		 * Set by unload when children were detached, so that an empty reload still reports a
		 * change.
		 */
		private boolean hadChildren = false;
		@FieldName( "ref")
		private final Gui5Ref ref;
		@FieldName( "expanded")
		private boolean expanded;
		@FieldName( "leaf")
		private Boolean leaf;
		@FieldName( "icon")
		private String icon = "images/famfamfam/page.png";
		@FieldName( "href")
		private String href;
		@FieldName( "pinRef")
		private String pinRef;
		@FieldName( "color")
		private String color;
		@FieldName( "underline")
		private String underline;
		@FieldName( "role")
		private String role;
		/**
		 * Computed lazily from the ref; the ref is final, so the cached value never goes stale.
		 */
		private Integer hashCode;




		@Override
		public JSONEntity createJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put( "ref", this.ref );
				// Leaf nodes send only the leaf flag. Others send expanded, plus an empty children
				// array when they are loaded with zero children, so the client has nothing to
				// fetch. Any exception is swallowed and the JSON built so far is returned.
				if ( this.leaf != null && this.leaf ) {
					json.put( "leaf", this.leaf );
				} else {
					json.put( "expanded", this.expanded );
					if ( this.children != null && this.children.size() <= 0 ) {
						json.put( "children", new Object[ 0 ] );
					}
				}
				if ( this.icon != null ) {
					json.put( "icon", this.icon );
				}
				if ( this.href != null ) {
					json.put( "href", this.href );
				}
				if ( this.pinRef != null ) {
					json.put( "pinRef", this.pinRef );
				}
				if ( this.color != null ) {
					json.put( "color", this.color );
				}
				if ( this.underline != null ) {
					json.put( "underline", this.underline );
				}
				if ( this.role != null ) {
					json.put( "role", this.role );
				}
			} catch ( Exception e ) {
			}
			return json;
		}




		protected StructureInfo(
				Structure manager,
				Gui5Ref ref,
				boolean expanded,
				String icon,
				DocumentLink link,
				boolean linkAsPin ) {
			this.manager = manager;
			this.ref = ref;
			this.expanded = expanded;
			// Depending on linkAsPin, the link becomes a pinRef string or an href of the form
			// "#!/" plus the link.
			if ( link != null ) {
				if ( linkAsPin ) {
					this.pinRef = link.toString();
				} else {
					this.href = "#!/" + link;
				}
			}
			if ( icon != null ) {
				this.icon = icon;
			}
		}




		public boolean setLeaf( Boolean state ) {
			// A null state counts as false, and a leaf is always collapsed. A change notifies the
			// manager, so the parent's list is written again.
			if ( state == null ) {
				state = false;
			}
			if ( this.leaf != state ) {
				this.leaf = state;
				if ( this.leaf != null && this.leaf ) {
					this.expanded = false;
				}
				manager.onChange( this );
				return true;
			}
			return false;
		}




		public boolean setExpanded( boolean state ) {
			// Returns true only on a change. The manager then marks the parent dirty and, when the
			// node is expanded, turns on change checking in the child views.
			if ( this.expanded != state ) {
				this.expanded = state;
				manager.onChange( this );
				return true;
			}
			return false;
		}




		public void setColor( String color ) {
			this.color = color;
		}




		@Override
		public String toString() {
			// The JSON built from the @FieldName fields; flushInfos stores this string in the
			// parent's list.
			return Pojos.createJson( this ).toString();
		}




		/**
		 * Only marks the changed entries as dirty, does not flush them.
		 */
		protected boolean addChild( StructureInfo info ) {
			// The first call creates the set. A null info means the node is loaded with no
			// children: it is collapsed, and it and its parent are marked dirty as the code
			// decides. Adding a new child marks this node dirty, and the first child also marks
			// the parent, whose stored JSON for this node changes.
			if ( children == null ) {
				children = new LinkedHashSet<StructureInfo>();
				if ( info == null ) {
					this.expanded = false;
					if ( this.hadChildren ) {
						manager.onChildrenChange( this );
					}
					if ( this.parent != null ) {
						manager.onChildrenChange( parent );
					}
				}
				this.hadChildren = false;
			}
			if ( info != null ) {
				info.setParent( this );
				if ( children.add( info )) {
					manager.onChildrenChange( this );
					if (( children.size() == 1 ) && ( parent != null )) {
						manager.onChildrenChange( parent );
					}
					return true;
				}
			}
			return false;
		}




		protected void removeChild( StructureInfo info ) {
			// Marks the removed info itself dirty, not the node it was removed from.
			if ( children.remove( info )) {
				manager.onChildrenChange( info );
			}
		}




		public boolean getExpanded() {
			return this.expanded;
		}




		public Gui5Ref getRef() {
			return this.ref;
		}




		public Set<StructureInfo> getChildren() {
			return children;
		}




		public void setChildren( Set<StructureInfo> children ) {
			this.children = children;
		}




		public StructureInfo getParent() {
			return parent;
		}




		public void setParent( StructureInfo parent ) {
			this.parent = parent;
		}




		public void setUnderline( String underline ) {
			this.underline = underline;
		}




		public String getUnderline() {
			return this.underline;
		}




		public void setRole( String role ) {
			this.role = role;
		}




		@Override
		public int hashCode() {
			if ( this.hashCode == null ) {
				this.hashCode = this.ref.hashCode();
			}
			return this.hashCode;
		}




		@Override
		public boolean equals( Object o ) {
			if ( o instanceof StructureInfo ) {
				return this.ref.equals( ((StructureInfo) o).ref );
			}
			return false;
		}
	}




	/**
	 * Registry of all nodes by ref, with the root under null. It mirrors each node into a field of
	 * the view document, tracks dirty refs until flushInfos runs, and holds the selection.
	 */
	private class Structure {


		private Map<Gui5Ref,StructureInfo> all = new HashMap<Gui5Ref,StructureInfo>();
		private Document document;
		private ValueList selected = new ValueList();




		protected Structure() {
			document = TreeView.this.getDocument();
			clear();
		}




		protected void clear() {
			// Removes every node field, then registers a fresh expanded root with a null ref under
			// the null key.
			for ( StructureInfo info : all.values()) {
				removeField( info );
			}
			all.clear();
			StructureInfo root = new StructureInfo( this, null, true, null, null, false );
			all.put( null, root );
			addField( root );
		}




		protected List<Gui5Ref> unload( Gui5Ref ref ) {
			// The detached children stay in the registry, so load can attach their infos again.
			StructureInfo info = all.get( ref );
			List<Gui5Ref> list = new ArrayList<Gui5Ref>();
			for ( StructureInfo child : J.iterable( info.getChildren())) {
				list.add( child.ref );
			}
			info.setChildren( null );
			if ( list.size() > 0 ) {
				info.hadChildren = true;
			}
			return list;
		}




		protected StructureInfo add( StructureInfo info ) {
			all.put( info.ref, info );
			addField( info );
			return info;
		}




		protected StructureInfo add( StructureInfo parent, StructureInfo info ) {
			// The info is registered only when it was newly attached; a duplicate gives null.
			if ( parent.addChild( info )) {
				return this.add( info );
			}
			return null;
		}




		protected StructureInfo remove( Gui5Ref ref ) {
			// Removes the node from the registry, from its parent's children and from the
			// document.
			StructureInfo info = all.remove( ref );
			info.getParent().removeChild( info );
			removeField( info );
			return info;
		}




		private void addField( StructureInfo info ) {
			String name = this.getFieldName( info );
			// The field is created as an empty type-7 value only when missing.
			if ( !document.has( name )) {
				document.addValue( name, new Value( (byte) 7 ));
			}
			if ( !TreeView.this.editable ) {
				document.setProperty( name, "ListStyle", new Value( ListStyle.List ));
			}
		}




		private void removeField( StructureInfo info ) {
			String name = this.getFieldName( info );
			if ( document.has( name )) {
				document.removeValue( name );
			}
		}




		protected void onChildrenChange( StructureInfo info ) {
			this.dirtyInfos.add( info.ref );
		}




		protected void onChange( StructureInfo info ) {
			// The parent's list holds this node's JSON, so it must be written again.
			this.onChildrenChange( info.getParent());
			if ( info.getExpanded()) {
				for ( StructureInfo child : J.iterable( info.getChildren())) {
					TreeView.this.getView( child.getRef()).setCheckForChanges( true );
				}
			}
		}




		public StructureInfo get( Gui5Ref ref ) {
			return this.all.get( ref );
		}




		private ValueList getSelected() {
			return selected;
		}




		private String getFieldName( StructureInfo info ) {
			// Example: with tree field "Tree", the node "TreeEntry/Task/1" uses the field
			// "Tree/TreeEntry/Task/1", and the root uses "Tree".
			return info.ref == null ? TreeView.this.treeFieldName : TreeView.this.treeFieldName + "/"+ info.ref;
		}




		private Set<Gui5Ref> dirtyInfos = new HashSet<Gui5Ref>();




		/**
		 * Writes the child lists of the changed entries to their document fields.
		 */
		public void flushInfos() {
			// Each dirty node's children are written to its field as JSON strings. A node whose
			// children are not loaded gets a value built from a null list, and getFieldValue loads
			// such a node on first read.
			for ( Gui5Ref ref : dirtyInfos ) {
				StructureInfo info = this.get( ref );
				if ( info != null ) {
					Set<StructureInfo> children = info.getChildren();
					ValueList list = null;
					if ( children != null ) {
						list = new ValueList();
						for ( StructureInfo child : J.iterable( info.getChildren())) {
							list.add( child.toString());
						}
					}
					Value value = new Value( list );
					String field = this.getFieldName( info );
					document.set( field, value );
				}
			}
			dirtyInfos.clear();
		}
	}




	/**
	 * Logs nested timings when active, indenting two spaces for each timer still running.
	 */
	public class Profiler {


		private Map<String,Long> times = new HashMap<String,Long>();
		private Application application;
		private boolean active;




		public Profiler( Application application, boolean active) {
			this.application = application;
			this.active = active;
		}




		public void start( String name ) {
			if ( active ) {
				// The indent is computed before this timer is stored, so the outermost timer logs
				// with no indent.
				String level = getLevel();
				this.times.put( name, System.currentTimeMillis());
				application.log( level + name + " ..." );
			}
		}




		public void stop( String name ) {
			if ( active ) {
				Long start = times.remove( name );
				if ( start != null ) {
					// Elapsed milliseconds; stopping a name that was never started logs nothing.
					long time = System.currentTimeMillis() - start;
					String level = getLevel();
					application.log( level + name + ": " +  time );
				}
			}
		}




		private String getLevel() {
			int size= times.size();
			String level = "";
			for( ; size>0; size-- ) {
				level += "  ";
			}
			return level;
		}
	}




	public String getTreeFieldName() {
		return this.treeFieldName;
	}
}
