package com.cyteto.v20.application;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.DocumentLink;

import java.util.List;
import java.util.Map;

/**
 * <p>Pooling of documents. This is used to regard bulks of retrieved documents and prevent queries on them if possible.</p>
 * <p>Documents are not cloned, therefor changing them in one view changes them for all instances of the prepared selection.
 * This is similar for referenced documents.</p>
 * <p><b>Note:</b> Closing those documents while still being referenced elsewhere might lead to modifications when reloading,
 * because values will only been written if the documents still had been in memory.</p>
 * 
 */
@Deprecated
public interface DocumentPool {

    /**
     * Add a document to the pool.
     * 
     * @param document
     *        The document.
     * @param information
     *        Information on the document.
     */
    public void put(final DocumentLink document,
                    final Map<String, DocumentLink> information,
                    final Datastore datastore);

    /**
     * Get a document from the pool.
     * 
     * @param document
     *        The document.
     * @param deadline
     *        Deadline which always turns the result of this method to null (document not found). Also null.
     * @return The document or null, if not found.
     */
    public DocumentLink get(final Datastore datastore,
                            final DocumentLink document,
                            final Map<String, DocumentLink> deadline);

    /**
     * Get all documents of a certain type. Note, that all documents will be fully referenced but
     * not only links. Moreover, only those documents will be returned which are fully referenced at this
     * time. If a document is referenced by a to-one relation, but this document is not yet added
     * to the pool, it will be replaced by a document link.
     * 
     * @param datastore
     *        The datastore.
     * @param type
     *        The type.
     * @return List of documents.
     */
    public List getByType(final Datastore datastore,
                          final String type);

    /**
     * Delete a document reference from the pool.
     * 
     * @param document
     *        The document.
     * @param deadline
     *        Deadline which is only applied to all referenced document. <code>this</code> document
     *        will be removed from the pool.
     */
    public void remove(final DocumentLink document,
                       final Map<String, DocumentLink> deadline);

    /**
     * Number of referenced documents.
     * 
     * @return The size.
     */
    public int size();

    /**
     * Removes all items.
     */
    public void clear();

    /**
     * Loops current pool and loads the content.
     */
    public void reload();

    /**
     * Activates or deactivates the document pool. If deactivated, just all documents which are registered right now
     * will be purged, nothing else.
     * 
     * @param active
     *        <code>true</code> if activated, else <code>false</code>.
     */
    public void activate(final boolean active);
}
