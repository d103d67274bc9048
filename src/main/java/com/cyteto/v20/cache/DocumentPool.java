package com.cyteto.v20.cache;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>Server wide pool of loaded documents, per client and datastore, so that documents need not
 * be read again. A pooled link without a document marks a record known to be missing.</p>
 * <p>Documents are held by soft references, so the garbage collector may drop them. Captions of
 * documents are pooled per language as well; they are dropped when their document is pooled
 * again.</p>
 */
public class DocumentPool implements ServerComponent {

	private static DocumentPool instance;

	private final DocumentPoolConfig config;

	private final Map<String, SoftReference<DocumentLink>> documents = new HashMap<String, SoftReference<DocumentLink>>();

	private final Map<String, String> captions = new HashMap<String, String>();

	/** Excluded datastore name and document type ("*" for all types), joined by a tab. */
	private final Set<String> excluded = new HashSet<String>();

	private volatile boolean active = true;


	/**
	 * Each construction replaces the static instance, so getInstance returns the most recently
	 * created pool.
	 */
	public DocumentPool( DocumentPoolConfig config ) {
		this.config = config;
		instance = this;
	}


	public static DocumentPool getInstance() {
		if ( instance == null ) {
			instance = Server.getServer().getComponentOfType( DocumentPool.class );
		}
		return instance;
	}


	@Override
	public void reload() {
		clear();
	}


	private static String documentKey( String clientId, String datastore, DocumentLink link ) {
		return clientId + "\t" + datastore + "\t" + link.getDocumentType() + "\t" + link.encodeKeys();
	}


	private boolean isPooled( String datastore, String documentType ) {
		if ( config != null && ! config.isEnabled() )
			return false;
		synchronized ( excluded ) {
			return ! excluded.contains( datastore + "\t*" ) && ! excluded.contains( datastore + "\t" + documentType );
		}
	}


	/**
	 * Documents of a datastore and type are no longer pooled.
	 *
	 * @param documentType The type, or "*" for all types of the datastore.
	 */
	public void exclude( String datastore, String documentType ) {
		synchronized ( excluded ) {
			excluded.add( datastore + "\t" + documentType );
		}
	}


	/**
	 * Pools a document after it was persisted or loaded. For Delete the link is pooled without a
	 * document, so later lookups treat the record as missing.
	 */
	public void put( String clientId, DocumentLink documentLink, Datastore datastore, PersistenceAction action ) {
		String datastoreName = datastore.getName();
		if ( ! active || ! isPooled( datastoreName, documentLink.getDocumentType() ) )
			return;
		String key = documentKey( clientId, datastoreName, documentLink );
		DocumentLink pooled = new DocumentLink( documentLink );
		if ( action == PersistenceAction.Delete )
			pooled.setDocument( null );
		else if ( pooled.checkDocument() == null )
			return;
		synchronized ( this ) {
			documents.put( key, new SoftReference<DocumentLink>( pooled ) );
			removeCaptions( key );
		}
	}


	/**
	 * The pooled link of a document, or null if it is not pooled. A pooled link without a
	 * document marks a record known to be missing.
	 *
	 * @param target Also null. If given and the document is pooled, the pooled values are
	 *        copied into it, so the caller need not load it.
	 */
	public DocumentLink get( String clientId, Datastore datastore, DocumentLink documentLink, Document target ) {
		String datastoreName = datastore.getName();
		if ( ! active || ! isPooled( datastoreName, documentLink.getDocumentType() ) )
			return null;
		String key = documentKey( clientId, datastoreName, documentLink );
		DocumentLink result;
		synchronized ( this ) {
			SoftReference<DocumentLink> reference = documents.get( key );
			if ( reference == null )
				return null;
			DocumentLink pooled = reference.get();
			if ( pooled == null ) {
				documents.remove( key );
				return null;
			}
			// A copy keeps the pooled link unchanged by the caller.
			result = new DocumentLink( pooled );
			result.setDocument( pooled.checkDocument() );
		}
		Document document = result.checkDocument();
		if ( target != null && document != null && document != target ) {
			target.cloneFrom( document, true, false, false );
		}
		return result;
	}


	/**
	 * Removes a document from the pool, so it is read from its datastore again.
	 */
	public synchronized void uncache( String clientId, DocumentLink documentLink ) {
		String key = documentKey( clientId, documentLink.getDatastore(), documentLink );
		documents.remove( key );
		removeCaptions( key );
	}


	private void removeCaptions( String key ) {
		Iterator<String> i = captions.keySet().iterator();
		while ( i.hasNext() ) {
			if ( i.next().endsWith( "\t" + key ) )
				i.remove();
		}
	}


	/**
	 * Activates or deactivates the pool. Deactivating drops all pooled documents; while
	 * inactive, nothing is pooled.
	 */
	public void activate( boolean active ) {
		this.active = active;
		if ( ! active )
			clear();
	}


	public String getCaption( String clientId, String language, DocumentLink documentLink ) {
		if ( ! active || config != null && ! config.isEnabled() )
			return null;
		synchronized ( this ) {
			return captions.get( language + "\t" + documentKey( clientId, documentLink.getDatastore(), documentLink ) );
		}
	}


	public void putCaption( String clientId, String language, DocumentLink documentLink, String caption ) {
		if ( ! active || config != null && ! config.isEnabled() )
			return;
		synchronized ( this ) {
			captions.put( language + "\t" + documentKey( clientId, documentLink.getDatastore(), documentLink ), caption );
		}
	}


	/**
	 * Removes all pooled documents and captions.
	 */
	public synchronized void clear() {
		documents.clear();
		captions.clear();
	}


	/**
	 * The number of pooled documents.
	 */
	public synchronized int size() {
		return documents.size();
	}


	/**
	 * Writes the size of the pool.
	 */
	public static void status( PrintWriter out ) {
		DocumentPool pool = getInstance();
		synchronized ( pool ) {
			out.println( "Document pool: " + pool.documents.size() + " documents, " + pool.captions.size() + " captions"
					+ ( pool.config != null && ! pool.config.isEnabled() ? " (disabled)" : "" ) );
		}
	}

}
