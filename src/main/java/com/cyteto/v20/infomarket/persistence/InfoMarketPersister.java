/*
 * Stores and queries the InfoMarket in the "InfoMarket" datastore: key word documents, info node
 * documents, and soft link documents whose Source and Target fields hold key word ids. Many
 * lookups load every document of a type and then filter, sort and trim in memory, so their cost
 * grows with the store. Plain writes go through save, which turns datastore and application
 * failures into RuntimeException. In insert a node is saved before its key word lists it. In
 * delete the node document is removed before the node leaves its key word.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SearchMode;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.SearchTarget;
import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps the key words ("Keyword"), info nodes ("InfoNode") and soft links ("SoftLink") of an
 * application in the documents of the "InfoMarket" datastore.
 */
public class InfoMarketPersister implements ApplicationComponent {

  public static final String DATASTORE_NAME = InfoMarketTemplates.DATASTORE_NAME;

  /**
   * One generator is shared by all instances for getRandomKeyWord; java.util.Random may be used
   * from several threads.
   */
  private static final Random random = new Random();

  private final Application application;

  public InfoMarketPersister( Application application ) {
    this.application = application;
  }

  /**
   * The link to the document of the node.
   */
  public static DocumentLink createNodeLink( InfoNode node ) {
    // The node's uid is the key of its document, so this link finds the stored node, as delete
    // relies on.
    return new DocumentLink( DATASTORE_NAME, "InfoNode", new Value( node.getUid() ) );
  }

  private CollectionDocument query( String type, String field, Value value, boolean useAccessControl ) {
    // With a null field no condition is added, so all documents of the type are queried.
    Query query = Query.create( useAccessControl, type );
    if ( field != null )
      query.add( field, "=", value );
    return application.getDatastore( DATASTORE_NAME ).query( query );
  }

  private List<Document> documents( String type, String field, Value value, boolean useAccessControl ) {
    List<Document> result = new ArrayList<Document>();
    CollectionDocument documents = query( type, field, value, useAccessControl );
    // A null collection counts as empty and null entries are skipped, so callers always get a
    // list, possibly empty.
    for (int i = 0; documents != null && i < documents.size(); i++) {
      Document document = documents.getDocument( i );
      if (document != null)
        result.add( document );
    }
    return result;
  }

  private KeyWord keyWord( Document document ) {
    // Null stays null, so callers can test the result for a missing key word.
    return document == null ? null : new DocumentBasedKeyWord( document, this, false );
  }

  /**
   * The key word with the title, or null.
   */
  public Visitable load( String keyWord ) {
    // Matches the title in the Keyword field; if several documents share the title, the first
    // returned is used.
    List<Document> documents = documents( "Keyword", "Keyword", new Value( keyWord ), true );
    return documents.isEmpty() ? null : keyWord( documents.get( 0 ) );
  }

  /**
   * The key word with the id, or null.
   */
  public Visitable loadById( String id ) {
    // The id is kept in the Name field; soft link documents refer to key words by this id.
    List<Document> documents = documents( "Keyword", "Name", new Value( id ), true );
    return documents.isEmpty() ? null : keyWord( documents.get( 0 ) );
  }

  public InfoNode loadInfoNode( String id ) throws DataNotFoundException, AccessException {
    DocumentLink link = new DocumentLink( DATASTORE_NAME, "InfoNode", new Value( id ) );
    return new DocumentBasedInfoNode( application.getDocument( link ), this, false );
  }

  /**
   * Stores a new node, and its key word if that is new.
   * @throws DuplicateKeyException if a node with the uid exists.
   */
  public InfoNode insert( InfoNode node ) throws DuplicateKeyException {
    try {
      // The key word is looked up by its title, so a node carrying a new key word object whose
      // title is already stored joins the stored key word.
      DocumentBasedKeyWord keyWord = (DocumentBasedKeyWord) load( node.getKeyWord().getKeyWord() );
      if (keyWord == null) {
        keyWord = new DocumentBasedKeyWord( application, node.getKeyWord().getKeyWord(), true );
        // A key word not yet stored is created and saved before the node itself.
        keyWord.getDocument().save( true );
      }
      // One timestamp serves both fields, so a new node's created and modified times are equal
      // unless it already had a created time.
      Date now = application.now().getTime();
      node.setKeyWord( keyWord );
      DocumentBasedInfoNode stored = new DocumentBasedInfoNode( application, node, this );
      if (stored.getCreatedTime() == null)
        stored.setCreatedTime( now );
      stored.setLastModifiedTime( now );
      // A save returning false is taken to mean the uid is already in use.
      if (!stored.getDocument().save( true ))
        throw new DuplicateKeyException( new LocalizedString( "InfoMarket", "Entry exists" ) );
      // The key word lists the node only after the node is stored, and is then saved again to keep
      // that list.
      keyWord.add( stored );
      keyWord.getDocument().save( true );
      return stored;
    } catch (DuplicateKeyException ex) {
      // DuplicateKeyException is passed on unchanged. Other datastore and application failures
      // become RuntimeException.
      throw ex;
    } catch (DatastoreException | ApplicationException ex) {
      throw new RuntimeException( ex );
    }
  }

  public void update( InfoNode node, boolean updateTime ) {
    // With updateTime false the modified time stays as it was.
    if (updateTime)
      node.setLastModifiedTime( application.now().getTime() );
    // Both casts require the document-based implementations. Any other InfoNode or KeyWord throws
    // ClassCastException.
    save( ((DocumentBasedInfoNode) node).getDocument() );
    // The node's key word document is saved as well, after the node.
    save( ((DocumentBasedKeyWord) node.getKeyWord()).getDocument() );
  }

  public void update( KeyWord keyWord ) {
    save( ((DocumentBasedKeyWord) keyWord).getDocument() );
  }

  /**
   * Failures surface as unchecked RuntimeException with the cause kept.
   */
  private void save( Document document ) {
    try {
      document.save( true );
    } catch (DatastoreException | ApplicationException ex) {
      throw new RuntimeException( ex );
    }
  }

  /**
   * Deletes the node and removes it from its key word.
   */
  public void delete( InfoNode node ) throws DataNotFoundException, ApplicationException, AccessException {
    // Read before the delete, so the key word can still be updated once the document is gone.
    KeyWord keyWord = node.getKeyWord();
    Document document = application.getDocument( createNodeLink( node ) );
    try {
      document.delete( null );
    } catch (DatastoreException ex) {
      // Datastore failures are rethrown as the declared ApplicationException.
      throw new ApplicationException( ex );
    }
    // A node without a key word is only deleted.
    if (keyWord != null) {
      keyWord.remove( node );
      update( keyWord );
    }
  }

  /**
   * The key words in the order of the mode (InfoNodes for MOST_STARS), the first max. Only those
   * having a node of one of the categories, if categories is not null.
   */
  public List findTopList( TopListMode mode, int max, List categories ) {
    // MOST_STARS ranks nodes, not key words, so the raw list then holds InfoNodes; callers must
    // expect either type.
    if (mode == TopListMode.MOST_STARS)
      return findInfoNodes( categories, max, mode );
    List<KeyWord> keyWords = new ArrayList<KeyWord>();
    for (Document document : documents( "Keyword", null, null, true )) {
      KeyWord keyWord = keyWord( document );
      if (categories == null || hasCategory( keyWord, categories ))
        keyWords.add( keyWord );
    }
    // Arguments are swapped for descending order, and a null count sorts last. For example, counts
    // 3, null and 7 come out as 7, 3, null.
    Collections.sort( keyWords, (a, b) -> compareCounts( b.getCount( mode ), a.getCount( mode ) ) );
    // The sublist is copied so the result does not keep a view of the whole sorted list. A max
    // above the count returns all key words.
    return new ArrayList<KeyWord>( keyWords.subList( 0, Math.min( max, keyWords.size() ) ) );
  }

  private static boolean hasCategory( KeyWord keyWord, List categories ) {
    // A key word matches if any of its nodes has one of the categories; a key word without nodes
    // never matches.
    for (InfoNode node : keyWord.getInfoNodes( true ))
      if (categories.contains( node.getCategory() ))
        return true;
    return false;
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  private static int compareCounts( Object a, Object b ) {
    // A null sorts below any value and two nulls are equal. Otherwise the values use their natural
    // order and must be comparable with each other.
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : -1) : 1;
    return ((Comparable) a).compareTo( b );
  }

  /**
   * Info nodes of the category (all for null), sorted by the mode (newest first for null), the
   * first maxEntryCount (all for null).
   */
  public List<InfoNode> findInfoNodes( String category, Integer maxEntryCount, TopListMode sorting ) {
    // A null maxEntryCount becomes Integer.MAX_VALUE, so the trim below keeps every node.
    return findInfoNodes( category == null ? null : Collections.singletonList( category ),
        maxEntryCount == null ? Integer.MAX_VALUE : maxEntryCount, sorting );
  }

  private List<InfoNode> findInfoNodes( List categories, int max, TopListMode sorting ) {
    List<InfoNode> nodes = new ArrayList<InfoNode>();
    for (Document document : documents( "InfoNode", null, null, true )) {
      // Every node document is loaded and filtered by category in memory.
      InfoNode node = new DocumentBasedInfoNode( document, this, false );
      if (categories == null || categories.contains( node.getCategory() ))
        nodes.add( node );
    }
    Comparator<InfoNode> order;
    // For null, LAST_CREATED or MOST_VISITED the nodes sort by creation time, newest first. Nodes
    // without a time sort last.
    if (sorting == TopListMode.MOST_STARS)
      order = (a, b) -> Integer.compare( b.getStars(), a.getStars() );
    else if (sorting == TopListMode.LAST_MODIFIED)
      order = (a, b) -> compareCounts( b.getLastModifiedTime(), a.getLastModifiedTime() );
    else
      order = (a, b) -> compareCounts( b.getCreatedTime(), a.getCreatedTime() );
    Collections.sort( nodes, order );
    return new ArrayList<InfoNode>( nodes.subList( 0, Math.min( max, nodes.size() ) ) );
  }

  /**
   * A key word chosen at random, or null if there is none.
   */
  public KeyWord getRandomKeyWord() {
    List<Document> documents = documents( "Keyword", null, null, true );
    // Each key word document has the same chance, since the index runs from 0 to size-1.
    return documents.isEmpty() ? null : keyWord( documents.get( random.nextInt( documents.size() ) ) );
  }

  /**
   * The key words matching the words of the expression (all or any of them, by the mode) in the
   * target: their titles, the content of their nodes, or their context.
   */
  public SortedSet<KeyWord> find( String expression, SearchTarget searchTarget, SearchMode searchMode ) {
    // The TreeSet uses KeyWord's natural order; key words that compare equal are kept once.
    SortedSet<KeyWord> result = new TreeSet<KeyWord>();
    // The lower-cased expression is split on runs of whitespace. A blank expression gives one
    // empty word, which every text contains.
    String[] words = expression.toLowerCase().trim().split( "\\s+" );
    for (Document document : documents( "Keyword", null, null, true )) {
      KeyWord keyWord = keyWord( document );
      String text;
      if (searchTarget == SearchTarget.EXACT_KEYWORD) {
        // EXACT_KEYWORD ignores the search mode and compares the whole trimmed expression with the
        // title, ignoring case.
        if (keyWord.getKeyWord().equalsIgnoreCase( expression.trim() ))
          result.add( keyWord );
        continue;
      } else if (searchTarget == SearchTarget.CONTEXT) {
        text = keyWord.getContext() == null ? "" : keyWord.getContext().toString();
      } else if (searchTarget == SearchTarget.FULLTEXT) {
        // FULLTEXT searches the title plus the content of every node, joined by spaces.
        StringBuilder content = new StringBuilder( keyWord.getKeyWord() );
        for (InfoNode node : keyWord.getInfoNodes( true ))
          content.append( ' ' ).append( node.getContent() );
        text = content.toString();
      } else {
        // Any other target searches only the title.
        text = keyWord.getKeyWord();
      }
      if (matches( text.toLowerCase(), words, searchMode ))
        result.add( keyWord );
    }
    return result;
  }

  /**
   * ANY returns on the first word found, any other mode on the first word missing. After the loop,
   * modes other than ANY succeed and ANY fails. For example, words [a, x] on "abc" give true for
   * ANY and false for the others.
   */
  private static boolean matches( String text, String[] words, SearchMode searchMode ) {
    for (String word : words) {
      boolean found = text.contains( word );
      if (found && searchMode == SearchMode.ANY)
        return true;
      if (!found && searchMode != SearchMode.ANY)
        return false;
    }
    return searchMode != SearchMode.ANY;
  }

  private List<Document> linkDocuments( Visitable source, Visitable target, boolean useAccessControl ) {
    List<Document> result = new ArrayList<Document>();
    // Every SoftLink document is loaded and filtered in memory.
    for (Document document : documents( "SoftLink", null, null, useAccessControl )) {
      String from = document.stringValue( "Source" );
      String to = document.stringValue( "Target" );
      // A document matches if its Source is the source id or its Target is the target id. With
      // both given this is an or, not an and.
      boolean isSource = source != null && source.getId().equals( from );
      boolean isTarget = target != null && target.getId().equals( to );
      if (isSource || isTarget)
        result.add( document );
    }
    return result;
  }

  private SoftLink softLink( Document document ) {
    Visitable source = loadById( document.stringValue( "Source" ) );
    Visitable target = loadById( document.stringValue( "Target" ) );
    // Links whose source or target key word cannot be loaded give null and are skipped by the
    // callers.
    if (source == null || target == null)
      return null;
    DateTime lastVisit = document.dateTimeValue( "LastVisit" );
    return new SoftLink( source, target, document.intValue( "Count" ), lastVisit == null ? null : lastVisit.getTime() );
  }

  /**
   * The soft links from source (if given) and to target (if given), the strongest maxCount by the
   * memory model.
   */
  public SortedSet<SoftLink> loadLinks( Visitable source, Visitable target, int maxCount, boolean useAccessControl, MemoryModel memoryModel ) {
    // The set is ordered by the memory model, strongest first, so last() is the weakest. Two links
    // the model ranks equal are kept as one.
    SortedSet<SoftLink> links = new TreeSet<SoftLink>( memoryModel );
    for (Document document : linkDocuments( source, target, useAccessControl )) {
      SoftLink link = softLink( document );
      if (link != null) {
        links.add( link );
        // Trimming after each add keeps at most maxCount links. For example, with
        // VerySimpleMemoryModel, maxCount 2 and counts 5, 1, 3 keep 5 and 3.
        if (links.size() > maxCount)
          links.remove( links.last() );
      }
    }
    return links;
  }

  /**
   * The soft link from source to target.
   */
  public SoftLink load( Visitable source, Visitable target, boolean useAccessControl ) throws DataNotFoundException, AccessException {
    // Only links from source are loaded, then filtered by target id; the first that loads fully is
    // returned.
    for (Document document : linkDocuments( source, null, useAccessControl ))
      if (target.getId().equals( document.stringValue( "Target" ) )) {
        SoftLink link = softLink( document );
        if (link != null)
          return link;
      }
    // Also thrown when a link exists but one of its key words cannot be loaded.
    throw new DataNotFoundException( new LocalizedString( "InfoMarket", "No link from '$0' to '$1'", source.getKeyWord(), target.getKeyWord() ) );
  }

  /**
   * Counts a visit of the key word, and, if source is given, of the soft link from source to it.
   */
  public void addVisit( KeyWord source, KeyWord target, Date time ) {
    if (source != null) {
      Document document = null;
      // Searched without access control. If several documents link the pair, the last one found is
      // the one updated.
      for (Document candidate : linkDocuments( source, null, false ))
        if (target.getId().equals( candidate.stringValue( "Target" ) ))
          document = candidate;
      if (document == null) {
        document = application.create( DATASTORE_NAME, "SoftLink" );
        document.setValue( "Source", source.getId() );
        document.setValue( "Target", target.getId() );
      }
      // Adds one to the stored Count and records the time of this visit.
      document.setValue( "Count", 1 + document.intValue( "Count" ) );
      document.setValue( "LastVisit", new DateTime( time ) );
      save( document );
    }
    // The target's own visit count grows on every visit, linked or not, and is saved through
    // update.
    target.setVisitCount( target.getVisitCount() + 1 );
    update( target );
  }

}
