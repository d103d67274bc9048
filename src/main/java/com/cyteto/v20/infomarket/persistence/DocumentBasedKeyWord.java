/*
 * Presents an InfoMarket Keyword document as a KeyWord. The id sits in the Name field, the keyword
 * text in Keyword, and the nodes as a list of links in InfoNodes, beside time stamps, visit count,
 * stars and a context link. The node list is resolved on demand into a sorted set of
 * DocumentBasedInfoNode objects. That set is cached until add or remove changes the links.
 * Keywords compare and hash by their text, while equals on a Visitable compares ids.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleIdGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DocumentBasedKeyWord implements KeyWord, Comparable {

  
  /**
   * Shared by all instances, so every generated keyword id comes from one sequence.
   */
  private static SimpleIdGenerator ids = new SimpleIdGenerator();

  
  
  
  private Document document;

  
  
  private InfoMarketPersister persister;
  
  

  /**
   * Cache of the resolved nodes, ordered by the nodes' own ordering of creation time, then id.
   * Null means it must be rebuilt from the stored links.
   */
  private SortedSet<InfoNode> infoNodes;
  
  
  
  /**
   * Cached keyword text, filled by setKeyWord or on the first getKeyWord.
   */
  private String keyWord;
  

  
  public DocumentBasedKeyWord( Document document, InfoMarketPersister persister, boolean generateNewId ) {
    this.document = document;
    this.persister = persister;
    if (generateNewId)
      setId( "" + ids.newId() );
  }



  /**
   * Copies text, node links, time stamps and visit count from another keyword into a new document.
   * The nodes are requested from it without access checks.
   */
  public DocumentBasedKeyWord( Application application, KeyWord keyWord ) {
    document = application.create( "InfoMarket", "Keyword" );
    setKeyWord( keyWord.getKeyWord() );
    setInfoNodes( keyWord.getInfoNodes( false ) );
    setLastModifiedTime( keyWord.getLastModifiedTime() );
    setTimeCreated( keyWord.getTimeCreated() );
    setVisitCount( keyWord.getVisitCount() );
  }



  public DocumentBasedKeyWord( Application application, String keyWordName, boolean generateNewId ) {
    document = application.create( "InfoMarket", "Keyword" );
    setKeyWord( keyWordName );
    setLastModifiedTime( application.now().getTime() );
    setTimeCreated( application.now().getTime() );
    if (generateNewId)
      setId( "" + ids.newId() );
  }



  @Override
  public void setTimeCreated( Date timeCreated  ) {
    document.setValue( "TimeCreated", new DateTime( timeCreated ) );
  }



  @Override
  public void setInfoNodes( Set infoNodes ) {
    ValueList nodeLinks = document.collectionValue( "InfoNodes" );
    nodeLinks.clear();
    Iterator i = infoNodes.iterator();
    while (i.hasNext()) {
      InfoNode node = (InfoNode) i.next();
      DocumentLink nodeLink = InfoMarketPersister.createNodeLink( node );
      nodeLinks.add( new Value( nodeLink ) ); 
    }
  }



  @Override
  public void setKeyWord( String keyWord  ) {
    document.setValue( "Keyword", keyWord );
    this.keyWord = keyWord;
  }


  
  @Override
  public void add( InfoNode node ) {
    // The node points back to this keyword before its link is appended. The cache is then dropped
    // so the next read sees the new node.
    node.setKeyWord( this );
    DocumentLink nodeLink = InfoMarketPersister.createNodeLink( node );
    document.collectionValue( "InfoNodes" ).add( new Value( nodeLink ) );
    infoNodes = null;
  }



  @Override
  public void remove( InfoNode node ) {
    // Clears the node's keyword and removes the matching link. Removal depends on the link built
    // here equaling the stored one.
    node.setKeyWord( null );
    DocumentLink nodeLink = InfoMarketPersister.createNodeLink( node );
    document.collectionValue( "InfoNodes" ).remove( new Value( nodeLink ) );
    infoNodes = null;
  }



  @Override
  public void setVisitCount( int visitCount  ) {
    document.setValue( "VisitCount", visitCount );
  }



  @Override
  public SortedSet<InfoNode> getInfoNodes( boolean useAccessRights ) {
    // The access flag only matters when the cache is built. Later calls return the cached set
    // whatever flag they pass, until add or remove clears it. Links to missing or inaccessible
    // documents are left out.
    if (infoNodes == null) {
      ValueList nodeLinks = document.collectionValue( "InfoNodes" );
      infoNodes = new TreeSet<InfoNode>();
      Iterator i = nodeLinks.iterator();
      while (i.hasNext()) {
        try {
          DocumentLink nodeLink = ((Value) i.next()).documentLinkValue();
          nodeLink.setAccessControl( useAccessRights );
          Document nodeDocument = document.getApplication().getDocument( nodeLink );  
          InfoNode node = new DocumentBasedInfoNode( nodeDocument, persister, false );
          infoNodes.add( node );       
        } catch (DataNotFoundException e) {
          
        } catch (AccessException e) {
          
        }
      }      
    }
    return infoNodes;
  }



  @Override
  public int getVisitCount() {
    return document.intValue( "VisitCount" );
  }



  @Override
  public Date getTimeCreated() {
    DateTime result = document.dateTimeValue( "TimeCreated" );
    if (result != null)
      return result.getTime();
    return null;
  }



  @Override
  public Date getLastModifiedTime() {
    DateTime result = document.dateTimeValue( "LastModified" );
    if (result != null)
      return result.getTime();
    return null;
  }



  @Override
  public InfoNode get( String nodeId ) {
    // Linear search by uid over the cached node set; returns null when none matches.
    Iterator i = getInfoNodes( false ).iterator();
    while (i.hasNext()) {
      InfoNode node = (InfoNode) i.next();
      if (node.getUid().equals( nodeId ))
        return node;
    }
    return null;
  }



  @Override
  public String getKeyWord() {
    if (keyWord == null)
      keyWord = document.stringValue( "Keyword" );
    return keyWord;
  }

  	  
	  
  @Override
  public boolean equals( Visitable visitable ) {
    // Two keywords are equal here when their ids match; any other Visitable is never equal.
    if (visitable instanceof KeyWord)
      return ((KeyWord) visitable).getId().equals( getId() );
    else
      return false;
  }
  


  @Override
  public boolean exists() {
    DocumentLink link = new DocumentLink( "InfoMarket", "Keyword", new Value( getId() ) );
    // Looks the keyword up by its id with access control turned off. The result is true if the
    // document loads, and false on a not-found or access exception.
    link.setAccessControl( false );
    try {
      document.getApplication().getDocument( link );
      return true;
    } catch (DataNotFoundException e) {
      return false;
    } catch (AccessException e) {
      return false;
    }
  }



  @Override
  public void setLastModifiedTime( Date lastModified ) {
    document.setValue( "LastModified", new DateTime( lastModified ) );
  }



  public Document getDocument() {
    return document;
  }



  @Override
  public int compareTo( Object o ) {
    // Orders by keyword text, the same value hashCode uses.
    return getKeyWord().compareTo( ((KeyWord) o).getKeyWord() );
  }

  
  
  @Override
  public int hashCode() {
    return getKeyWord().hashCode();
  }



  @Override
  public byte getAccess() {
    return document.getAccess();
  }



  @Override
  public String getId() {
    return document.stringValue( "Name" );
  }



  public void setId( String id ) {
    document.setValue( "Name", id );
  }



  @Override
  public int getStars() {
    return document.intValue( "Stars" );
  }



  @Override
  public void addStar() {
    document.setValue( "Stars", 1 + document.intValue( "Stars" ) );
  }



  @Override
  public DocumentLink getContext() {
    return document.documentLinkValue( "Context" );
  }



  @Override
  public void setContext( DocumentLink context ) {
    document.setValue( "Context", context );
  }



  @Override
  public Object getCount( TopListMode topListMode ) {
    // Returns the value a top list sorts by: a Date for last modified and last created, an Integer
    // for visits and stars. Any other mode throws.
    if (topListMode == TopListMode.LAST_MODIFIED)
      return getLastModifiedTime();
    else
    if (topListMode == TopListMode.MOST_VISITED)
      return getVisitCount();
    else
    if (topListMode == TopListMode.LAST_CREATED)
      return getTimeCreated();
    else
    if (topListMode == TopListMode.MOST_STARS)
      return getStars();
    else
      throw new RuntimeException( "Assertion failed: Top list mode '" + topListMode + "' is unknown here" );
  }



  @Override
  public void setAccessRights( IndividualAccessRights accessRights ) {
    document.setAccessRights( accessRights );
  }




  
}
