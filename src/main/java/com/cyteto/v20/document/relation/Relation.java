package com.cyteto.v20.document.relation;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named relation between documents, kept as DocumentRelation documents (see
 * RelatedDocumentsView). Relations are undirected: a document is related to the document on the
 * other side of each DocumentRelation it takes part in.
 */
public class Relation {

  private String name;
  private LocalizedString title;


  public Relation( String name, LocalizedString title ) {
    this.name = name;
    this.title = title;
  }


  public String getName() {
    return name;
  }


  public LocalizeableObject getTitle() {
    return title;
  }


  /**
   * Links to the documents related to the given document; empty for a document without an
   * application.
   */
  public Collection<DocumentLink> resolve( Document document ) throws Exception {
    Collection<DocumentLink> result = new ArrayList<DocumentLink>();
    CollectionDocument relations = DocumentUtils.getDocumentRelations( document.getApplication(), document );
    if ( relations == null ) {
      return result;
    }
    Value documentValue = new Value( document );
    for ( Document relation : relations ) {
      Value source = relation.getValue( "SourceDocument" );
      Value related = relation.getValue( "RelatedDocument" );
      Value other = documentValue.equals( source ) ? related : source;
      if ( other != null && !other.isNull() ) {
        result.add( other.documentLinkValue() );
      }
    }
    return result;
  }


  @Override
  public String toString() {
    return name;
  }

}
