/*
 * Keeps a "Collection" document whose Entries field holds a ValueList of document links, next to a
 * generated Name, a Description and four audit fields. Additions go through addDocument, then
 * addDocumentLink, then ValueList.add with a duplicate mode. Reads go through getDocumentLink,
 * which also parses string entries, and getDocument resolves those links. The Entries list is
 * cached in one field that the change hooks reset whenever the Entries field is added or removed.
 * As a DocumentSubscriber it appends each pushed document. The filter, type and template helpers
 * build new collections, sets or maps from the entries.
 */
package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentSubscriber;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class CollectionDocument extends Document implements Iterable< Document>,
                DocumentSubscriber {

    private static final long serialVersionUID = 1L;
    
    public final static String NAME_FIELD = "Name";

    public final static String DESCRIPTION_FIELD = "Description";

    public final static String ENTRIES_FIELD = "Entries";

    /**
     * Static, so every instance draws its Name value from this one generator.
     */
    private static SimpleFastIdGenerator simpleIds=new SimpleFastIdGenerator();

    /**
     * Cached Entries list, filled lazily by getCollection and reset to null by the change hooks so
     * that a replaced Entries field is read again.
     */
    private ValueList collection;

    /**
     * If true, collections of this document have soft references by default.
     */
    private boolean softReferences;

    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private SearchConfig searchConfig;

    /**
     * This constructor generates a unique time-based name and assumes that
     *   this collection is used in a context where the non-functional fields
     *   are not necessary.
     *
     * @param application the application to which this document is connected to
     */
    public CollectionDocument(Application application) {
        // The timestamp becomes the Description, not the Name, because the four-argument
        // constructor stores the name argument in DESCRIPTION_FIELD and takes Name from simpleIds.
        this(application, new DateTime().getDateTimeString(), false);
    }

    public CollectionDocument(Application application, boolean softReferences) {
        this(application, new DateTime().getDateTimeString(), softReferences);
    }

    public CollectionDocument(Application application, String name) {
        this(application, name, null);
    }

    public CollectionDocument(Application application, String name, boolean softReferences) {
        this(application, name, null, softReferences);
    }

    public CollectionDocument(Application application, String name, ValueList collection) {
        this(application, name, collection, false);
    }

    /**
     *
     * @param application
     * @param name
     * @param collection
     * @param softReferences if true, added documents are linked with soft references
     */
    public CollectionDocument(Application application, String name, ValueList collection, boolean softReferences) {
        super(application);
        this.softReferences = softReferences;
        setType("Collection");
        // Name always comes from the generator; the caller's name goes into Description on the
        // next line.
        addValue(NAME_FIELD, new Value(simpleIds.newId()), true);
        addValue(DESCRIPTION_FIELD, new Value(name), false);
        if (collection!=null) {
            // A null list gets a fresh empty ValueList, so getCollection never sees a missing
            // Entries field after this constructor.
            addValue(ENTRIES_FIELD, new Value(collection), false);
        } else {
            addValue(ENTRIES_FIELD, new Value(new ValueList()), false);
        }
        addValue("Created", (byte) 5, false);
        addValue("CreatedBy", (byte) 8, false);
        addValue("LastModified", (byte) 5, false);
        addValue("LastModifiedBy", (byte) 8, false);
    }

    /**
     * Adds each standard field only when the original lacks it, so existing values are kept; a
     * missing Name becomes "undefined" rather than a generated id.
     */
    public CollectionDocument(Document original) {
        super(original);
        setType("Collection");
        if (!hasValue(NAME_FIELD))
            addValue(NAME_FIELD, new Value("undefined"), true);
        if (!hasValue(ENTRIES_FIELD))
            addValue(ENTRIES_FIELD, new Value(new ValueList(this)), false);
        if (!hasValue("Created"))
            addValue("Created", (byte) 5, false);
        if (!hasValue("CreatedBy"))
            addValue("CreatedBy", (byte) 8, false);
        if (!hasValue("LastModified"))
            addValue("LastModified", (byte) 5, false);
        if (!hasValue("LastModifiedBy"))
            addValue("LastModifiedBy", (byte) 8, false);
        // A DefaultView property is set only when none exists, so a view already chosen on the
        // original is kept.
        if (getProperty("DefaultView")==null)
            setProperty("DefaultView",
                    Value.create(
                            "rav:com.cyteto.v20.gui.SearchResultView"));
    }

    /**
     * Sorts the entries in place; positions used by getDocument(int) or removeDocument(int) change
     * afterwards.
     */
    public void sort(Comparator< Value> comparator) {
        getCollection().sort(comparator);
    }

    public void sort() {
        getCollection().sort();
    }

    /**
    * Adds the specified document to the collection, handling duplicates
    *   according to the given duplicateMode.
    */
    public void addDocument(Document d, byte duplicateMode) {
        DocumentLink dl;
        // The link takes this collection's current softReferences setting.
        dl = new DocumentLink(softReferences, d);
        addDocumentLink(dl, duplicateMode);
 		}

    public void addDocument(Document d) {
            // Uses duplicate mode 3, the same default as addDocumentLink(DocumentLink).
            addDocument(d, (byte) 3);
    }

    public void addDocumentLink(DocumentLink dl, byte duplicateMode) {
        // A soft collection rewraps a hard link as a soft one, but a soft link added to a hard
        // collection stays soft; for example, with softReferences false a soft link is stored
        // unchanged.
        if (softReferences) {
            if (!dl.getSoftReference()) dl= new DocumentLink(true, dl);
        }
        getCollection().add(new Value(dl), duplicateMode);
    }

    public void addDocumentLink(DocumentLink dl) {

            addDocumentLink(dl, (byte) 3);
    }

    /**
     * Counts every entry, including null values for which getDocumentLink returns null.
     */
    public int getDocumentCount() {
        return getCollection().size();
    }

    public Document getDocument(int index) {
        DocumentLink dl = getDocumentLink(index);
        // A null result here is what the three-argument getDocument treats as "not present" and
        // then loads through the application.
        if (dl != null)
            return dl.checkDocument();
        return null;
    }

    public DocumentLink getDocumentLink(int index) {
        Value value = getCollection().get(index);
        if (value.isNull())
            return null;
        // string values are parsed as document links
        if (value.getType()==0)
            try {
                return new DocumentLink(value.stringValue());
            } catch (MalformedDocumentLinkException ex) {
                // A malformed string yields null, the same as a null entry, so callers cannot tell
                // the two apart.
                return null;
            }
        return value.documentLinkValue();
}


    @Override
    public void clear() {
        // Empties only the Entries list; Name, Description and the audit fields stay.
        getCollection().clear();
    }

    public void removeDocument(int index) {
        getCollection().remove(index);
	}

    public void removeDocument(Document d) {
        removeDocument(new DocumentLink(d));
    }

    public void removeDocument(DocumentLink dl) {
        int i;
        ValueList c = getCollection();
        // Searches again from the start after each removal and stops at -1, so every entry equal
        // to the link goes, not just the first; for example, [A, B, A] loses both A entries.
        do {
            i = c.find(new Value(dl));
            if (i == -1) break;
            removeDocument(i);
        } while (true);
    }

    public ValueList getCollection() {
        // The first call reads the Entries field; later calls return the cached list until
        // change(...) resets it.
        if (collection==null) {
            collection= collectionValue(ENTRIES_FIELD);
        }
        return collection;
    }

    public void add(CollectionDocument collection, boolean duplicate, byte duplicateMode) {
        getCollection().add(collection.getCollection(), duplicate, duplicateMode);
    }

    public void add(CollectionDocument collection, boolean duplicate) {
        getCollection().add(collection.getCollection(), duplicate);
    }

    public CollectionDocument getDocumentsOfType(String type) {
        // The type string becomes the Description of the new collection.
        CollectionDocument result = new CollectionDocument(application, type, false);

        for (int i = 0; i < getDocumentCount(); i++) {
            // Loads without access control, so entries the caller could not open through
            // application.getDocument are still checked.
            Document temp = getDocument(i, true, false);
            if (type.equals(temp.getType()))
                result.addDocument(temp);
        }
        return result;
    }

    public static DocumentList getDocumentsOfType(DocumentList allDocs, Application app, String type) {
        DocumentList result = new DocumentList();


        // Works on documents already in the list; nothing is loaded.
        for (Document doc: allDocs) {
            if (type.equals(doc.getType()))
                result.add(doc);
        }

        return result;
    }

    /**
    * Removes all document links from the collection that are not part of the
    *   given collection.
    */
    public void shrinkTo(CollectionDocument cd) {
        int i;
        DocumentLink dl;
        // Snapshots this collection's links first, because clear() on the next step empties the
        // list that getDocumentLink reads.
        Set<DocumentLink> hs = new HashSet<DocumentLink>();
        for (i = 0; i < getDocumentCount(); i++)
            hs.add(getDocumentLink(i));
        clear();
        // The result follows cd's order and keeps only links also found in the snapshot; for
        // example, this {A, B, C} and cd {C, D, A} give {C, A}, and set membership relies on
        // DocumentLink equality.
        for (i = 0; i < cd.getDocumentCount(); i++) {
            dl = cd.getDocumentLink(i);
            if (hs.contains(dl))
                addDocumentLink(dl);
        }
    }

    public CollectionDocument filterDocuments(Query query){

      CollectionDocument filtered = new CollectionDocument(application, "filtered");

        for (int i=0; i< getDocumentCount(); i++) {

            Document document = null;

            DocumentLink dl=getDocumentLink(i);
            // Each link is loaded through the application; any exception, not only missing data,
            // skips that entry quietly.
            try {
                document=application.getDocument(dl);
            } catch (Exception ex) {
                continue;
            }

            if (query.evaluateDocument(document))
                  filtered.addDocument(document);
        }
         return filtered;
    }


    public CollectionDocument filterDocuments2(Query query){

      CollectionDocument filtered = new CollectionDocument(application, "filtered");

        for (int i=0; i< getDocumentCount(); i++) {

            // Unlike filterDocuments, there is no application call; the document comes from
            // getDocument(i) as the link resolves it.
            Document document = getDocument(i);

            if (query.evaluateDocument(document))
                  filtered.addDocument(document);
        }
         return filtered;
    }

    public CollectionDocument getSelected() {

        // The new collection gets a fresh generated Name, with this collection's Name as its
        // Description.
        CollectionDocument result = new CollectionDocument(this.application,this.stringValue(NAME_FIELD));

        // Only the entries marked selected in this list are copied over.
        result.collectionValue(ENTRIES_FIELD).add(this.collectionValue(ENTRIES_FIELD).getSelected(), true);
        return result;
    }

    public CollectionDocument getAllRIwarn() {
        return getAllRI("RIwarn");
    }

    public CollectionDocument getAllRIerror() {
        return getAllRI("RIerror");
    }

    /**
    * Returns a CollectionDocument containing the IDs of all RIs of the
    *   specified type of the documents in this CollectionDocument.
    */
    protected CollectionDocument getAllRI(String type) {
        int i;
        CollectionDocument result;
        // Created through the Application-only constructor, so the result's Description is a
        // timestamp.
        result = new CollectionDocument(application);
        for (i = 0; i < getDocumentCount(); i++) {
            // Each RI collection is appended with duplicate false; documents that are missing or
            // not accessible are skipped without logging.
            try {
                result.add(application.getDocument(
                                getDocumentLink(i)).getRI(type), false);
            } catch (DataNotFoundException ex) {
            } catch (AccessException ex) {
            }
        }
        return result;
    }

    public DocumentList toList() {
        return new DocumentList(this);
    }

    /**
     * @deprecated use sets directly
     */
    @Deprecated
    public void addToSortedSet(SortedSet<Document> sortedSet) {
        sortedSet.addAll(sortedSet);
    }

    @Override
    @Deprecated
    public int size() {
        // Delegates to Document.size(), not to the Entries list; the entry count comes from
        // getDocumentCount.
        return super.size();
    }

    /**
     * Returns the value for the NAME_FIELD.
     */
    public String getName() {
        // The Application constructors fill this with a generated id, not with their name
        // argument.
        return stringValue(NAME_FIELD);
    }

    public void setName(String name) {
        setValue(NAME_FIELD, name);
    }

    public boolean isEmpty() {
        // An Entries list holding only null values still counts as non-empty.
        return getCollection().size()==0;
    }

    public boolean containsDocument(Document doc) {
        return containsDocument(new Value(doc));
    }

    public boolean containsDocument(Value doc) {
        // A linear scan comparing each entry with the given Value by equals.
        for (Value value: getCollection()) {
            if (value.equals(doc)) return true;
        }
        return false;
    }

	@Override
	public Iterator< Document> iterator() {
        return new CollectionDocumentIterator(this);
	}

        /**
         * Use getDocument(index) instead.
         */
       public Document get(int index) {
           return getDocument(index);
       }


        public static DocumentTemplate createTemplate(Application application) {
                Document template = new Document(application);

                template.setType("Collection");

                // Name and Description start as byte-0 values, and Entries as an empty list.
                template.addValue(NAME_FIELD, new Value((byte) 0), true);
                template.addValue(DESCRIPTION_FIELD, new Value((byte) 0), false);
                template.addValue(ENTRIES_FIELD, new Value(new ValueList()), false);
                // Without an application the bare template is returned with a null name and none
                // of the display properties below.
                if (application == null) {
                    DocumentTemplate collectionTemplate = new DocumentBasedTemplate(template, null,
                                    false);
                    return collectionTemplate;
                } else {
                    // Name is auto-numbered with "$UID" after creation and shown under the caption
                    // "Id".
                    template.setProperty(NAME_FIELD, "AutoNumber", new Value("$UID"));
                    template.setProperty(NAME_FIELD, "AutoNumberAfterCreate", new Value(true));
                    template.setProperty(NAME_FIELD, "Caption", new Value("Id"));
                    template.setProperty(NAME_FIELD, "Descriptive", new Value(false));
                    template.setProperty(DESCRIPTION_FIELD, "Descriptive", new Value(true));
                    template.setProperty(DESCRIPTION_FIELD, "TextColumns", new Value(80));
                    template.setProperty(DESCRIPTION_FIELD, "TextRows", new Value(1));
                    template.setProperty(ENTRIES_FIELD, "ColumnConfig", new Value("$Type UNSORTED, $State UNSORTED"));
                    template.setProperty(ENTRIES_FIELD, "ScrollAmount", new Value(20));
                    template.setProperty(ENTRIES_FIELD, "PageSize", new Value(100));
                    template.setProperty(ENTRIES_FIELD, "ScrollIncrease", new Value(20));
                    template.setProperty(ENTRIES_FIELD, "ShowDocumentType", new Value(false));
                    template.setProperty(ENTRIES_FIELD, "ShowListTag", new Value(true));
                    template.setProperty(ENTRIES_FIELD, "ShowTree", new Value(true));
                    DocumentTemplate collectionTemplate = new DocumentBasedTemplate(template, "Default", false);
                    return collectionTemplate;
                }
        }

    @Deprecated
    public Document getDocument(int index, boolean load) {
        // The deprecated form always uses access control; the load argument is not passed on.
        return getDocument(index, load, true);
    }
    public Document getDocument(int index, boolean load, boolean useAccessControl) {

        // A document that the link already resolves is returned without touching the application.
        Document result = getDocument(index);

        if (result==null&&application!=null) {

            try {
                // With access control the application's getDocument is used, otherwise
                // application.load.
                if (useAccessControl) {
                    result = application.getDocument(getDocumentLink(index));
                } else {
                    result = application.load(getDocumentLink(index));
                }
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

        }

        return result;
    }

    public Set<DocumentType> getDocumentTypes() {
        return getDocumentTypes(this);
    }

    public static Set<DocumentType> getDocumentTypes(CollectionDocument documents) {
        Set<DocumentType> documentTypes  = new HashSet<DocumentType>();
        for (int i = 0; i < documents.getDocumentCount(); i++) {
           // Null links are skipped; the HashSet keeps one DocumentType per distinct type.
           if (documents.getDocumentLink(i) != null) {
                documentTypes.add(new DocumentType(documents.getDocumentLink(i)));
           }
        }
        return documentTypes;
    }

    /**
     * Returns the templates of the documents in the given collection,
     * keyed by document type.
     * @param documents
     * @return
     */
    public static Map<String, DocumentTemplate> getTemplates(CollectionDocument documents) {

        Application application = documents.getApplication();
        Map<String, DocumentTemplate> documentTypes = new HashMap<String, DocumentTemplate>();
        // Entries are read with documentLinkValue directly, without the string parsing that
        // getDocumentLink does.
        for (Value value : documents.getCollection()) {
            DocumentLink link = value.documentLinkValue();
            if (link != null) {
                DocumentTemplate template = null;
                // Prefers the template of a resolved document and falls back to the application's
                // template for the link's type.
                Document document = link.checkDocument();
                if (document != null) {
                    template = document.getTemplate();
                }
                if (template == null) {
                    template = application.getTemplate(link.getType());
                }
                if (template != null) {
                    // Keyed by link type, so a later entry of the same type replaces the earlier
                    // template.
                    documentTypes.put(link.getType(), template);
                }
            }
        }
        return documentTypes;
    }

    @Override
    protected  void change(int index, boolean added) {
        super.change(index, added);
        if (added) {
            // A newly added Entries field must be read again, so the cache is dropped.
            if (getName(index).equals(ENTRIES_FIELD)) {
                collection= null;
            }
        }
    }

    @Override
    protected void change(String name, boolean removed) {
        super.change(name, removed);
        if (removed) {
            // Once Entries is removed, the cached list would be stale, so it is cleared.
            if (name.equals(ENTRIES_FIELD)) {
                collection= null;
            }
        }
    }

    public boolean getSoftReferences() {
        return softReferences;
    }

    public void setSoftReferences(boolean softReferences) {
        // Affects only links added after this call; stored entries keep their current kind.
        this.softReferences = softReferences;
    }

    public SearchConfig getSearchConfig() {
        return searchConfig;
    }

    public void setSearchConfig(SearchConfig searchConfig) {
        this.searchConfig=searchConfig;
    }

    public static Set<DocumentType> getDocumentTypes(ValueList values) {
        Set<DocumentType> documentTypes  = new HashSet<DocumentType>();
        // Unlike getDocumentTypes(CollectionDocument), string entries are not parsed here and so
        // add no type.
        for (Value value : values) {
            // 8 is the document link value type
            if (!value.isNull() && value.getType() == 8) {
                documentTypes.add(new DocumentType(value.documentLinkValue()));
            }
        }
        return documentTypes;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean all) {

        // Without all, output is capped at 100 entries; for example, 250 entries print a count of
        // 250, list 100 lines and end with " ...".
        final int CUTOFF = all ? Integer.MAX_VALUE : 100;

        String result = "Document count=" + getDocumentCount() + ": ";

        for (int i = 0; i < getDocumentCount() && i < CUTOFF; i++) {
            DocumentLink link = getDocumentLink(i);

            if (link != null) {
                // Prints the resolved document when there is one, otherwise the link itself.
                Document document = link.checkDocument();
                result += "\n" + (document != null ?
                        document :
                        link);
            } else {
                // Null or unparseable entries are printed as their raw Value.
                result += "\n" + getCollection().get(i);
            }
        }

        if (getDocumentCount() > CUTOFF) {
            result += " ...";
        }
        return result;
    }

    public Iterable<DocumentLink> getDocumentLinks() {
        return new CollectionDocumentLinkIterable(this);
    }

    @Override
    public void onNext(Document document) {
        // Each pushed document is appended with the default duplicate mode 3.
        addDocument(document);
    }

    @Override
    public void onComplete() {}

    @Override
    public void onError(Throwable throwable) {}

}
