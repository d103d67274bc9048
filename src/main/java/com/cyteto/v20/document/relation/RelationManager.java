package com.cyteto.v20.document.relation;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the relations between documents, by name. The relation kept as DocumentRelation
 * documents is always registered.
 */
public class RelationManager implements ServerComponent {

  /** Name of the relation kept as DocumentRelation documents. */
  public static final String DOCUMENT_RELATION = "DocumentRelation";

  private static RelationManager instance;

  private final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();


  /**
   * The server registers one manager; the latest one created is the one getInstance returns.
   */
  public RelationManager() {
    register( new Relation( DOCUMENT_RELATION, new LocalizedString( "Document", "RelatedDocuments" ) ) );
    setInstance( this );
  }


  private static synchronized void setInstance( RelationManager manager ) {
    instance = manager;
  }


  public static synchronized RelationManager getInstance() {
    if ( instance == null ) {
      new RelationManager();
    }
    return instance;
  }


  public synchronized void register( Relation relation ) {
    relations.put( relation.getName(), relation );
  }


  /**
   * The relation with the given name, or null.
   */
  public synchronized Relation get( String name ) {
    return relations.get( name );
  }


  /**
   * The documents related to the host, by relation name; relations without related documents
   * are left out.
   */
  public static Map<String, Collection<DocumentLink>> getRelatedDocuments( Document host ) {
    Map<String, Collection<DocumentLink>> result = new LinkedHashMap<String, Collection<DocumentLink>>();
    RelationManager manager = getInstance();
    Collection<Relation> all;
    synchronized ( manager ) {
      all = new java.util.ArrayList<Relation>( manager.relations.values() );
    }
    for ( Relation relation : all ) {
      try {
        Collection<DocumentLink> links = relation.resolve( host );
        if ( !links.isEmpty() ) {
          result.put( relation.getName(), links );
        }
      } catch ( Exception ex ) {
        throw new RuntimeException( "Error resolving relation " + relation.getName(), ex );
      }
    }
    return result;
  }


  /**
   * Relations are registered in code, so there is nothing to reload.
   */
  public void reload() {
  }

}
