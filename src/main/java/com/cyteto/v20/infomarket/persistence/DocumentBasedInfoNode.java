/*
 * Presents an InfoMarket InfoNode document as an InfoNode: each getter and setter reads or writes
 * one document field. The owner is kept in the document's access rights, and the body is spread
 * over numbered Content fields. The keyword is stored as a link and cached as a
 * DocumentBasedKeyWord loaded on first use; setting the last-modified time also stamps that
 * keyword. Nodes order by creation time, then id, which the keyword's sorted node set relies on.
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
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class DocumentBasedInfoNode implements InfoNode {

  
  /**
   * Shared by all instances, so every id generated here comes from one sequence.
   */
  private static SimpleIdGenerator ids = new SimpleIdGenerator();

  
  
  private Document document;

  
  
  private KeyWord keyWord;
  
  
  
  private InfoMarketPersister persister;
  
  

  public DocumentBasedInfoNode( Document document, InfoMarketPersister persister, boolean generateNewId ) {
    this.document = document;
    this.persister = persister;
    if (generateNewId)
      setUid( "" + ids.newId() );
  }



  /**
   * Copies every property of another node into a new document. setKeyWord runs before
   * setLastModifiedTime because the latter reaches the keyword through getKeyWord, which then
   * returns the cached object.
   */
  public DocumentBasedInfoNode( Application application, InfoNode node, InfoMarketPersister persister ) {
    document = application.create( "InfoMarket", "InfoNode" );
    setUid( node.getUid() );
    setOwnerId( node.getOwnerId() );
    setCategory( node.getCategory() );
    setContent( node.getContent() );
    setKeyWord( node.getKeyWord() );
    setCreatedTime( node.getCreatedTime() );
    setLastModifiedTime( node.getLastModifiedTime() );
    setLinks( node.getLinks() );
  }



  public DocumentBasedInfoNode( Application application, Integer ownerId, KeyWord keyWord, boolean generateNewId ) {
    document = application.create( "InfoMarket", "InfoNode" );
    setOwnerId( ownerId );
    setKeyWord( keyWord );
    if (generateNewId)
      setUid( "" + ids.newId() );
  }



  @Override
  public void setUid( String uid ) {
    document.setValue( "Id", uid );
  }



  @Override
  public void setKeyWord( KeyWord keyWord ) {
    this.keyWord = keyWord;
    // Only the keyword's id is persisted, as a link. The object itself is cached so getKeyWord
    // need not load it again.
    document.setValue( "Keyword", new DocumentLink( "InfoMarket", "Keyword", new Value( keyWord.getId() ) ) );
  }



  @Override
  public void setOwnerId( Integer ownerId ) {
    IndividualAccessRights accessRights = document.getAccessRights();
    // The access rights are read, changed and written back as a whole object.
    accessRights.setOwner( ownerId );
    document.setAccessRights( accessRights );
  }



  @Override
  public void setCreatedTime( Date createdTime ) {
    document.setValue( "TimeCreated", createdTime == null ? new Value( (byte) 5 ) : new Value( new DateTime( createdTime ) ) );
  }



  @Override
  public void setLastModifiedTime( Date lastModifiedTime ) {
    document.setValue( "LastModified", lastModifiedTime == null ? new Value( (byte) 5 ) : new Value( new DateTime( lastModifiedTime ) ) );
    getKeyWord().setLastModifiedTime( lastModifiedTime );
  }



  @Override
  public String getUid() {
    return document.stringValue( "Id" );
  }



  @Override
  public KeyWord getKeyWord() {
    // If the keyword document is missing or not accessible, the result stays null and a later call
    // tries to load it again.
    if (keyWord == null) {
      try {
        Document keyWordDocument = document.followLink( "Keyword", false ); 
        keyWord = new DocumentBasedKeyWord( keyWordDocument, persister, false );
      } catch (DataNotFoundException e) {

      } catch (AccessException e) {
        
      }
    }
    return keyWord;
  }



  @Override
  public Integer getOwnerId() {
    IndividualAccessRights accessRights = document.getAccessRights();
    // A document without access rights reports owner 0.
    return accessRights != null ? accessRights.getOwner() : Integer.valueOf( 0 );
  }



  @Override
  public Date getCreatedTime() {
    DateTime time = document.dateTimeValue( "TimeCreated" );
    return time == null ? null : time.getTime();
  }



  @Override
  public Date getLastModifiedTime() {
    DateTime time = document.dateTimeValue( "LastModified" );
    return time == null ? null : time.getTime();
  }



  @Override
  public CompoundComparable getComparable() {
    return new SimpleCompoundComparable( getCreatedTime(), getUid() );
  }



  @Override
  public String getCategory() {
    return document.stringValue( "Category" );
  }



  @Override
  public String getContent() {
    StringBuffer result = new StringBuffer();
    // Reads Content0 to Content9 in order and skips absent ones, so gaps do not break the text.
    for (int i=0; i<10; i++) {
      String line = document.stringValue( "Content" + i );
      if (line != null)
        result.append( line );
    }
    return result.toString();
  }



  @Override
  public void setContent( String content ) {
    Value empty = new Value( (byte) 0 );
    // Nine slots are cleared first, so a shorter text leaves none of the previous pieces. At most
    // the first nine pieces from StringUtils.split with 250 are then stored in Content0 to
    // Content8, and any further pieces are dropped.
    for (int i=0; i<9; i++)
      document.setValue( "Content" + i, empty );
    if (content != null) {
      String[] lines = StringUtils.split( content, 250 );
      for (int i=0; i<9 && i<lines.length; i++)
        document.setValue( "Content" + i, lines[i] );
    }
  }



  @Override
  public void setCategory( String category ) {
    document.setValue( "Category", category );
  }



  @Override
  public InfoNode duplicate() {
    // The copy keeps the persister and receives a fresh id from the shared generator.
    return new DocumentBasedInfoNode( new Document( document ), persister, true );
  }



  @Override
  public Collection getLinks() {
    return document.collectionValue( "Links" ).toList();
  }



  @Override
  public void setLinks( Collection newLinks ) {
    ValueList links = document.collectionValue( "Links" );
    links.clear();
    // Each element must be a Value; its string is normalized by InfoMarketImpl before it is
    // stored.
    Iterator i = newLinks.iterator();
    while (i.hasNext())
      links.add( new Value( InfoMarketImpl.normalizeLink( ((Value) i.next()).stringValue() ) ) );
  }



  @Override
  public byte getAccess() {
    byte keyWordAccess = getKeyWord().getAccess();
    byte infoNodeAccess = document.getApplication().getAccessManager().getAccess( document );
    // The effective access is the lower of the two; for example, keyword access 3 and node access
    // 5 give 3.
    return (byte) Math.min( keyWordAccess, infoNodeAccess );
  }



  @Override
  public int compareTo( Object o ) {
    return getComparable().compareTo( ((InfoNode) o).getComparable() );
  }



  public Document getDocument() {
    return document;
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
  public IndividualAccessRights getAccessRights() {
    return document.getAccessRights();
  }




}
