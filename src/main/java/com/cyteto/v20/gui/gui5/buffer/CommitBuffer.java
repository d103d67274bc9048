/*
 * Keeps one entry per client view, keyed by ref, plus a parent-to-children map whose entries under
 * GlobalDataView.REF are the top-level views. Showing a top-level view moves it to the end of the
 * displayed list and pushes it on a view stack; the oldest closeable views beyond the configured
 * cache size are closed, and their data caches are kept as ViewProxy objects for put to restore.
 * Save, create and delete notices queue refs for redisplay, which unbufferRedisplays drains.
 * Reload notices are queued for updateReloadedViews. The two queues are locked on themselves; the
 * other maps are not synchronized.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * A buffer for the views of the client. It maps the refs of the views to their entries and keeps
 * track of the parent/child hierarchy of the views and of the displayed views.
 *
 */
public class CommitBuffer {

	/**
	 * Refs waiting for redisplay, filled by the save, create and delete notices; always accessed
	 * while holding its own lock.
	 */
	final Set<Gui5Ref> redisplayBuffer = new HashSet<Gui5Ref>();

	/**
	 * Top-level refs ordered from least to most recently shown, because addChild moves a shown ref
	 * to the end.
	 */
	private final Displayed history = new Displayed();

	/**
	 * List that also records, while enabled, every ref added since the last
	 * enableAndClearOverviewStack. Bulk and stream operations throw so that no change can bypass
	 * that record; iterate with for-each or an index instead.
	 */
	public final class Displayed extends ArrayList<Gui5Ref> {

		private final HashSet<Gui5Ref> overviewStack = new HashSet<Gui5Ref>();
		public boolean overviewStackEnabled = false;

		@Override
		public boolean add ( Gui5Ref gui5Ref ) {

			boolean result = super.add( gui5Ref );
			// ArrayList.add always returns true, so the ref is recorded whenever recording is on.
			if ( result && overviewStackEnabled ) {
				overviewStack.add( gui5Ref );
			}
			return result;
		}

		@Override
		public void add ( int index, Gui5Ref element ) {

			super.add( index, element );
			if ( overviewStackEnabled ) {
				overviewStack.add( element );
			}
		}

		@Override
		public Gui5Ref set ( int index, Gui5Ref element ) {

			Gui5Ref result = super.set( index, element );
			if ( overviewStackEnabled ) {
				overviewStack.add( element );
			}
			return result;
		}

		@Override
		public Gui5Ref remove ( int index ) {

			Gui5Ref element = super.remove( index );
			// Removed even while recording is off; disabling clears the set anyway.
			overviewStack.remove( element );
			return element;
		}

		@Override
		public boolean remove ( Object o ) {

			boolean remove = super.remove( o );
			if ( remove ) {
				overviewStack.remove( o );
			}
			return remove;
		}

		@Override
		public void clear () {

			super.clear();
			// Clearing the list also switches recording off, so shouldOverviewBeDisplayed stays
			// false until enableAndClearOverviewStack runs again.
			disableAndClearOverviewStack();
		}

		public boolean shouldOverviewBeDisplayed ( Gui5Application application ) {

			// True only on mobile while recording, and only when nothing added since enabling is
			// still present. Example: enable, then add A gives false; removing A gives true again.
			return application.isMobile() && overviewStackEnabled && overviewStack.isEmpty();
		}

		public void enableAndClearOverviewStack () {

			overviewStackEnabled = true;
			overviewStack.clear();
		}

		public void disableAndClearOverviewStack () {

			overviewStackEnabled = false;
			overviewStack.clear();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public void replaceAll ( UnaryOperator<Gui5Ref> operator ) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public boolean removeIf ( Predicate<? super Gui5Ref> filter ) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public Spliterator<Gui5Ref> spliterator () {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public boolean removeAll ( Collection<?> c ) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public boolean addAll ( int index, Collection<? extends Gui5Ref> c ) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public boolean addAll ( Collection<? extends Gui5Ref> c ) {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public Stream<Gui5Ref> parallelStream () {

			throw new UnsupportedOperationException();
		}

		/**
		 * Operation not supported
		 */
		@Override
		public Stream<Gui5Ref> stream () {

			throw new UnsupportedOperationException();
		}

	}

	private final Gui5Application application;
	/**
	 * Children of GlobalDataView.REF are the top-level views; a ref may be listed under several
	 * parents.
	 */
	private final Map<Gui5Ref, CommitBufferEntry> buffer = new HashMap<Gui5Ref, CommitBufferEntry>();
	private final Map<Gui5Ref, Set<Gui5Ref>> children = new HashMap<Gui5Ref, Set<Gui5Ref>>();
	/**
	 * Set only by the constructor; when false, every top-level view shares viewStack.
	 */
	private boolean useTwoStacks = false;
	private final List<Gui5Ref> viewStack = new ArrayList<Gui5Ref>();
	/**
	 * Holds the refs of "right"-positioned views when two stacks are used; in both stacks the most
	 * recent ref is last.
	 */
	private final List<Gui5Ref> viewStack2 = new ArrayList<Gui5Ref>();
	/**
	 * Most closeable views kept per stack; -1 turns closing off.
	 */
	private int cacheSize = -1;
	/**
	 * Each proxy is taken out when used, so it is applied at most once.
	 */
	private final Map<Gui5Ref, ViewProxy> proxyCache = new HashMap<Gui5Ref, ViewProxy>();
	/**
	 * View ref to field name to the document type that field may bulk-load.
	 */
	private Map<Gui5Ref, Map<String, String>> bulkloadFields = new HashMap<Gui5Ref, Map<String, String>>();
	/**
	 * Refs of reloaded documents, locked on itself.
	 */
	private final Set<Gui5Ref> reloadBuffer = new HashSet<>();

	public CommitBuffer( Gui5Application application ) {

		this.application = application;
		cacheSize = Value.toInt( System.getProperty( "bsm.gui5.cache.windows", "3" ) );
		// The pinLeft property defaults to "true", which gives a single stack.
		useTwoStacks = !Value.toBoolean( System.getProperty( "bsm.gui5.pinLeft", "true" ) );
	}

	/**
	 * Returns the entry for the view's ref and throws when the ref is null. A known ref only has
	 * its view swapped if the instance differs, with no parent linking. A new ref first gets any
	 * cached proxy data, then is linked to its parent, which for a top-level view triggers display
	 * tracking and stack eviction.
	 */
	public CommitBufferEntry put ( Gui5EnabledView view ) {

		Gui5Ref ref = view.getRef();

		if ( ref == null ) {
			throw new RuntimeException(
					"No ref for view " + view.getClass().getSimpleName() + " " + view );
		}

		CommitBufferEntry entry = buffer.get( ref );
		if ( entry != null ) {
			if ( entry.getView() != view ) {
				entry.changeView( view );
			}
		} else {
			ViewProxy proxy = proxyCache.remove( ref );
			if ( proxy != null ) {
				proxy.prepareView( view );
			}
			entry = new CommitBufferEntry( view );
			buffer.put( ref, entry );
			Gui5EnabledView parent = view.getParentView();
			if ( parent != null ) {
				addChild( parent.getRef(), view );
			}
		}

		return entry;
	}

	public void addChild ( Gui5Ref parentRef, Gui5EnabledView view ) {

		Gui5Ref ref = view.getRef();

		Set<Gui5Ref> childrenOfParent = children.get( parentRef );
		if ( childrenOfParent == null ) {
			childrenOfParent = new HashSet<>();
			children.put( parentRef, childrenOfParent );
		}
		childrenOfParent.add( ref );

		// Top level views are tracked as displayed views
		if ( GlobalDataView.REF.equals( parentRef ) ) {
			// Remove-then-add moves the ref to the end: [A, B] becomes [B, A] when A is shown
			// again.
			getDisplayed().remove( ref ); // move to the end
			getDisplayed().add( ref );

			// The stacks are used to close views which are no longer needed
			List<Gui5Ref> stack = viewStack;
			if ( useTwoStacks ) {
				if ( "right".equals( view.getPosition() ) ) {
					stack = viewStack2;
				}
			}
			updateStack( ref, stack );
		}

	}

	/**
	 * Nothing happens when closing is off or the ref is already on top. A ref already in the stack
	 * is just moved to the top with no eviction. A new ref collects the closeable refs in stack
	 * order, oldest first, and closes them from the front until only cacheSize remain. Example:
	 * cacheSize 3, stack [A, B, C, D] all closeable, E arrives: A is closed and the stack becomes
	 * [B, C, D, E].
	 */
	private void updateStack ( Gui5Ref ref, List<Gui5Ref> stack ) {

		int size = stack.size();
		if ( cacheSize > -1 && ( size == 0 || !stack.get( size - 1 ).equals( ref ) ) ) {
			boolean exists = stack.remove( ref );
			if ( !exists ) {
				List<Gui5Ref> closeable = new ArrayList<>();
				for ( Gui5Ref displayedRef : stack ) {
					Gui5EnabledView v = find( displayedRef );
					if ( v != null && isCloseable( v ) ) {
						DocumentLink link = Refs.getDocumentLinkForAction( displayedRef );
						// A ref whose document link has zero keys is never closed.
						if ( link == null || ( link.getKeyCount() > 0 ) ) {
							closeable.add( displayedRef );
						}
					}
				}
				while ( closeable.size() > cacheSize ) {
					Gui5Ref displayedRef = closeable.remove( 0 );
					stack.remove( displayedRef );
					// The proxy must be built before remove, which unregisters the view and drops
					// its entry, so find would return null afterwards.
					proxyCache.put( displayedRef, new ViewProxy( find( displayedRef ) ) );
					// A forced remove; it also removes those children that are no longer used.
					remove( displayedRef );
				}
			}
			stack.add( ref );
		}

	}

	/**
	 * Returns the proxy only once; later calls return null.
	 */
	public ViewProxy fetchViewProxy ( Gui5Ref ref ) {

		return proxyCache.remove( ref );
	}

	/**
	 * Pinned, current and non-recreatable views are always kept. A SimpleDocumentView is closeable
	 * only when its document is Saved; any other view only when it has no unsaved data.
	 */
	private boolean isCloseable ( Gui5EnabledView view ) {

		if ( !view.getRecreatable() ) {
			return false;
		}
		if ( view.getRef().equals( application.getPinnedRef() ) ) {
			return false;
		}
		if ( view.getRef().equals( application.getCurrentRef() ) ) {
			return false;
		}
		if ( view instanceof SimpleDocumentView ) {
			return view.getDocument().getChangeState() == ChangeState.Saved;
		} else {
			return !view.hasUnsavedData( true );
		}
	}

	/**
	 * Does nothing when the parent is unknown. The view's entry stays in the buffer; only the
	 * links, and for a top-level view the displayed list and both stacks, are updated.
	 */
	public void removeChild ( Gui5Ref parentRef, Gui5Ref ref ) {

		Set<Gui5Ref> childrenOfParent = children.get( parentRef );
		if ( childrenOfParent != null ) {

			childrenOfParent.remove( ref );

			if ( GlobalDataView.REF.equals( parentRef ) ) {
				getDisplayed().remove( ref );
				viewStack.remove( ref );
				viewStack2.remove( ref );
			}
		}
	}

	/**
	 * A later call for the same field replaces its allowed type.
	 */
	public void addBulkload ( Gui5Ref ref, String field, String allowedType ) {

		Map<String, String> bulkload = bulkloadFields.get( ref );
		if ( bulkload == null ) {
			bulkload = new HashMap<String, String>();
			bulkloadFields.put( ref, bulkload );
		}
		bulkload.put( field, allowedType );
	}

	/**
	 * Returns, never as null, the fields of this view that are registered for the link's type and
	 * whose collection already contains the link. A null link or an unregistered view gives an
	 * empty set; each field is added once, at its first matching value.
	 */
	public Set<String> getBulkloadFields ( Gui5EnabledView view, DocumentLink link ) {

		Set<String> result = new HashSet<>();

		if ( link != null ) {
			Map<String, String> bulkload = bulkloadFields.get( view.getRef() );
			if ( bulkload != null ) {
				for ( String field : bulkload.keySet() ) {
					String allowedType = bulkload.get( field );
					if ( allowedType != null && allowedType.equals( link.getType() ) ) {
						ValueList links = view.getFieldValue( field ).collectionValue();
						for ( Value value : links ) {
							if ( link.equals( value.documentLinkValue() ) ) {
								result.add( field );
								break;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Checks registration only, for any type.
	 */
	public boolean isBulkLoad ( Gui5Ref ref, String field ) {

		Map<String, String> bulkload = bulkloadFields.get( ref );

		if ( bulkload != null ) {
			return bulkload.containsKey( field );
		}

		return false;
	}

	public void remove ( Gui5Ref ref ) {

		remove( ref, true );
	}

	/**
	 * Without force, a ref that isUsed is left alone. Errors from unregister are swallowed so that
	 * the cleanup still finishes. The ref is unlinked from every parent, and its children are
	 * removed without force, so a child that is still used elsewhere stays.
	 */
	public void remove ( Gui5Ref ref, boolean force ) {

		if ( force || !isUsed( ref ) ) {
			CommitBufferEntry entry = buffer.remove( ref );
			bulkloadFields.remove( ref );
			if ( entry != null ) {
				try {
					( (View) entry.getView() ).unregister();
				} catch ( Throwable ignore ) {}
			}

			Set<Gui5Ref> childrenOfParent = children.remove( ref );
			for ( Set<Gui5Ref> refs : children.values() ) {
				refs.remove( ref );
			}
			for ( Gui5Ref childRef : J.iterable( childrenOfParent ) ) {
				remove( childRef, false );
			}
		}
	}

	/**
	 * Looks only two levels deep: true for a top-level view or a direct child of one. Under Global
	 * → A → B → C, C counts as unused.
	 */
	public boolean isUsed ( Gui5Ref ref ) {

		Set<Gui5Ref> globalChildren = children.get( GlobalDataView.REF );
		if ( globalChildren == null ) {
			return false;
		}
		if ( globalChildren.contains( ref ) ) {
			return true;
		}
		for ( Gui5Ref parent : globalChildren ) {
			Set<Gui5Ref> refs = children.get( parent );
			if ( refs != null && refs.contains( ref ) ) {
				return true;
			}
		}
		return false;
	}

	public boolean isDisplayed ( Gui5Ref ref ) {

		return getDisplayed().contains( ref );
	}

	public Displayed getDisplayed () {

		return history;
	}

	public boolean isChild ( Gui5Ref ref ) {

		for ( Set<Gui5Ref> refs : children.values() ) {
			if ( refs.contains( ref ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a copy that callers may change, or null rather than an empty set when the ref has no
	 * children.
	 */
	public Set<Gui5Ref> getChildren ( Gui5Ref ref ) {

		Set<Gui5Ref> childRefs = children.get( ref );
		if ( childRefs != null ) {
			return new HashSet<>( childRefs );
		} else {
			return null;
		}
	}

	/**
	 * Searches depth first, so this is true for a descendant at any depth.
	 */
	public boolean isParentOf ( Gui5Ref parent, Gui5Ref child ) {

		Set<Gui5Ref> childRefs = children.get( parent );
		if ( childRefs != null ) {
			if ( childRefs.contains( child ) ) {
				return true;
			} else {
				for ( Gui5Ref ref : childRefs ) {
					if ( isParentOf( ref, child ) ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Refs.cleanup is applied to the ref before the lookup; find uses the ref unchanged.
	 */
	public CommitBufferEntry get ( Gui5Ref ref ) {

		ref = Refs.cleanup( ref );
		return buffer.get( ref );
	}

	/**
	 * Only the buffer key moves; children, the displayed list, the stacks and bulkload
	 * registrations keep the old ref.
	 */
	public void changeKey ( Gui5Ref ref, Gui5Ref newRef ) {

		CommitBufferEntry entry = buffer.get( ref );
		buffer.remove( ref );
		buffer.put( newRef, entry );
	}

	public Gui5EnabledView find ( Gui5Ref ref ) {

		CommitBufferEntry entry = buffer.get( ref );
		return entry == null ? null : entry.getView();
	}

	/**
	 * Views are not unregistered here, and proxyCache and the redisplay and reload queues are left
	 * as they are.
	 */
	public void clear () {

		buffer.clear();
		children.clear();
		getDisplayed().clear();
		viewStack.clear();
		viewStack2.clear();
		bulkloadFields = null;
	}

	/**
	 * Returns a new list, skipping entries that hold no view.
	 */
	public List<Gui5EnabledView> getViews () {

		List<Gui5EnabledView> views = new ArrayList<Gui5EnabledView>();
		for ( CommitBufferEntry entry : buffer.values() ) {
			if ( entry != null && entry.getView() != null ) {
				views.add( entry.getView() );
			}
		}
		return views;
	}

	/**
	 * Matches refs whose entity starts with "+.|fieldName|" and ends with "|" plus the ref's
	 * string form; the TreeMap returns the views sorted by that entity string.
	 */
	public Collection<Gui5EnabledView> getNewRows ( Gui5Ref ref, String fieldName ) {

		Map<String, Gui5EnabledView> result = new TreeMap<String, Gui5EnabledView>();

		String prefix = "+.|" + fieldName + "|";
		String suffix = "|" + ref;

		for ( Map.Entry<Gui5Ref, CommitBufferEntry> entry : buffer.entrySet() ) {
			String linkString = entry.getKey().getEntity();
			if ( linkString.startsWith( prefix ) && linkString.endsWith( suffix ) ) {
				result.put( linkString, entry.getValue().getView() );
			}
		}

		return result.values();
	}

	/**
	 * Returns the first key in HashMap order whose entity is equal, so the choice is arbitrary
	 * when several match.
	 */
	public CommitBufferEntry findForEntity ( Gui5Ref ref ) {

		for ( Gui5Ref currentRef : buffer.keySet() ) {
			if ( J.equal( currentRef.getEntity(), ref.getEntity() ) ) {
				return get( currentRef );
			}
		}
		return null;
	}

	public String debug () {

		StringList debug = new StringList( "\n" );
		debug.add( "size: " + buffer.size() );
		for ( Map.Entry<Gui5Ref, CommitBufferEntry> entry : buffer.entrySet() ) {
			debug.add( "REF:" + entry.getKey() + "\tVIEW:" + entry.getValue().getView() );
		}
		return debug.toString();
	}

	public void makeSnapshot ( Gui5EnabledView view ) {

		Gui5Ref ref = view.getRef();
		CommitBufferEntry entry = get( ref );
		if ( entry != null ) {
			entry.makeSnapshot();
		}
	}

	/**
	 * Returns the live entry set, so removals through it change the buffer.
	 */
	public Set<Map.Entry<Gui5Ref, CommitBufferEntry>> getEntries () {

		return buffer.entrySet();
	}

	/**
	 * Called after the document has been deleted. Updates the views and removes the document from
	 * the dock.
	 * 
	 * @param document the deleted document
	 */
	public void wasDeleted ( Document document ) {

		// Views are updated before the dock entry is removed.
		wasSaved( document );

		application.getDock().remove( ActionString.open( document.createDocumentLink() ) );
	}

	public void wasCreated ( Document document ) {

		wasSaved( document );
	}

	public void wasChanged ( Document document ) {

		wasSaved( document );
	}

	/**
	 * First queues every view that shows the document, then every displayed view that has the
	 * document's ref as a direct child.
	 */
	private void wasSaved ( Document document ) {

		// Update all views
		for ( Gui5EnabledView view : getViews() ) {
			documentHasChanged( view, document );
		}

		// Update displayed views
		for ( Gui5Ref ref : getDisplayed() ) {
			updateDisplayedViews( ref, document );
		}

	}

	/**
	 * Copies the changed document into the document of the view, if the view shows it, and queues
	 * the view and its children for a redisplay with the UI.
	 * 
	 * @param view
	 * @param changedDocument
	 */
	private void documentHasChanged ( Gui5EnabledView view, Document changedDocument ) {

		Document viewDocument = view.getDocument();

		DocumentLink changedLink = new DocumentLink( changedDocument );

		// Only views with the same document link and the same client id are affected.
		if ( viewDocument == null ||
		     !changedLink.equals( viewDocument.createDocumentLink() ) ||
		     !changedDocument.getClientId().equals( viewDocument.getClientId() ) ) {
			return;
		}

		if ( changedDocument != null ) {
			Document document = view.getDocument();
			// Values are copied only into persistent documents, but the view is queued for
			// redisplay either way.
			if ( document.getChangeState().isPersistent() ) {
				// update document in the view
				document.setNotifyOn( false );
				for ( DocumentField field : document.getFields() ) {
					if ( field.getType() == 7 && field.getDefaultType() == 8 ) {
						document.get( field.getName() ).setUnchanged();
					}
				}
				document.cloneFrom( changedDocument, true, false, false, false );
				document.setNotifyOn( true );
			}

			synchronized ( redisplayBuffer ) {
				redisplayBuffer.add( view.getRef() );
			}

			// Only direct children are queued, not deeper descendants.
			Set<Gui5Ref> childRefs = children.get( view.getRef() );
			if ( childRefs != null ) {
				synchronized ( redisplayBuffer ) {
					redisplayBuffer.addAll( childRefs );
				}
			}
		}
	}

	/**
	 * Queues the top-level ref when the changed document's ref is one of its direct children.
	 */
	private void updateDisplayedViews ( Gui5Ref ref, Document changedDocument ) {

		Gui5Ref changedRef = new Gui5Ref( changedDocument );
		Set<Gui5Ref> childRefs = children.get( ref );
		if ( childRefs != null && childRefs.contains( changedRef ) ) {

			synchronized ( redisplayBuffer ) {
				redisplayBuffer.add( ref );
			}
		}
	}

	/**
	 * Takes a copy of the queue and clears it under the lock, so notices arriving during the
	 * redisplay wait for the next call. Returns true if at least one queued ref still had an
	 * entry. Then, for each queued ref that has a document link, every buffered view's bulkload
	 * fields holding that link are reloaded, and fresh values are added to the current reply.
	 */
	public boolean unbufferRedisplays () {

		boolean result = false;
		Map<Gui5Ref, Set<String>> bulkloadRedisplays = new HashMap<>();
		Set<Gui5Ref> redisplay = null;

		synchronized ( redisplayBuffer ) {
			redisplay = new HashSet<>( redisplayBuffer );
			redisplayBuffer.clear();
		}

		for ( Gui5Ref ref : redisplay ) {
			CommitBufferEntry redisplayEntry = get( ref );
			if ( redisplayEntry != null ) {
				Gui5EnabledView view = redisplayEntry.getView();
				Gui5Application.redisplay( view, false );
				result = true;
			}
		}

		for ( Gui5Ref ref : redisplay ) {
			try {
				DocumentLink link = Refs.getDocumentLinkForAction( ref );
				if ( link != null ) {
					for ( CommitBufferEntry entry : buffer.values() ) {
						if ( entry != null && entry.getView() != null ) {
							Gui5EnabledView entryView = entry.getView();
							Set<String> bulkloadFields = getBulkloadFields( entryView, link );
							if ( !bulkloadFields.isEmpty() ) {
								Set<String> fields = bulkloadRedisplays.get( entryView.getRef() );
								if ( fields == null ) {
									fields = new HashSet<>();
									bulkloadRedisplays.put( entryView.getRef(), fields );
								}
								fields.addAll( bulkloadFields );
							}
						}
					}
				}
			} catch ( Exception ignore ) {}
		}

		for ( Gui5Ref ref : bulkloadRedisplays.keySet() ) {
			Gui5EnabledView view = buffer.get( ref ).getView();
			Gui5Application application = (Gui5Application) view.getApplication();

			Reply reply = application.getCurrentTransaction();
			for ( String field : bulkloadRedisplays.get( ref ) ) {
				if ( view.hasField( field ) ) {
					ValueList oldCollection = view.getFieldValue( field ).collectionValue();
					// The changed flag is saved so that, if the collection was unchanged before,
					// the reload is not counted as an edit afterwards.
					boolean hasChanged = oldCollection.hasChanged();
					ValueList newCollection = new ValueList();
					for ( Value value : oldCollection ) {
						try {
							// Documents that can no longer be loaded are dropped from the
							// collection.
							newCollection.add( application.load( value.documentLinkValue() ) );
						} catch ( DataNotFoundException ignore ) {
							// unloadable values are ignored
						}
					}
					oldCollection.clear();
					oldCollection.addAll( newCollection );
					if ( !hasChanged ) {
						oldCollection.setUnchanged();
					}
					// reload the value in the client
					com.cyteto.v20.gui.gui5.protocol.Value old = reply.getValues().getValue( ref, field );
					com.cyteto.v20.gui.gui5.protocol.Value value = JSONMaker.createJSON( view, field, reply, view.getRef(), view.getGridColumns( field ), view.getGridData( field ) );
					reply.getValues().addValue( ref, value );
					if ( old != null && "update".equals( old.hasOptions ) && "true".equals( value.hasOptions ) ) {
						value.hasOptions = "update";
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only queues the ref; the work happens in updateReloadedViews.
	 */
	public void wasReloaded ( Document document ) {

		synchronized ( reloadBuffer ) {
			reloadBuffer.add( new Gui5Ref( document ) );
		}
	}

	/**
	 * Drains the queue under its lock; refs that are no longer buffered are dropped.
	 */
	public void updateReloadedViews () {

		Set<Gui5Ref> reload = null;
		synchronized ( reloadBuffer ) {
			reload = new HashSet<>( reloadBuffer );
			reloadBuffer.clear();
		}

		for ( Gui5Ref ref : reload ) {
			Gui5EnabledView view = find( ref );
			if ( view != null ) {
				view.getDocument().setNonPersistentValues( false );
			}
		}

	}

}
