/*
 * Shows and edits the documents related to one context document. The constructor builds the view's
 * own form document with a single RelatedDocuments collection field, hides that list's built-in
 * tools and fills it from DocumentUtils.getRelatedDocuments. It also adds two buttons whose
 * commands name the two handlers. createDocumentRelations saves a DocumentRelation for each
 * clipboard entry. deleteDocumentRelations deletes every stored relation that touches a selected
 * entry. Both handlers end by reloading the list from storage, so what is shown matches what was
 * saved or deleted.
 */
package com.cyteto.v20.document.relation;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

/**
 * Support form view to manage direct relations between a document (the context document)
 * and multiple other documents (the related documents). Undirected graphs.
 */
public class RelatedDocumentsView extends View {

  /**
   * Identifies this view to the View base class and is passed to super by every
   * RelatedDocumentsView.
   */
  public static final Gui5Ref REF = new Gui5Ref( "RelatedDocumentsView" );

  /**
   * The view's own form document; the RelatedDocuments collection on screen lives in it, and both
   * handlers rewrite that field after changing relations.
   */
  public Document container;
  public Document contextDocument;
  /**
   * Built once from contextDocument. It is compared with equals against clipboard entries and is
   * stored as SourceDocument in new relations.
   */
  public Value contextDocumentValue;


  public RelatedDocumentsView( Application application, Document contextDocument ) {

    super( application, REF );

    setActionListener( new ActionListenerHelper( this ) );

    setCaption( Loc.action( "RelatedDocuments" ).append( contextDocument ) );
    // The document of the view set up by super; all field properties below are written to it.
    container = getDocument();
    this.contextDocument = contextDocument;
    this.contextDocumentValue = new Value( contextDocument );

    // type 7: collection
    container.addValue( "RelatedDocuments", new Value( (byte) 7 ) );

    // Declares the field as a collection. The flags that follow set every list tool to 0, which
    // leaves the two buttons below as the way to add and remove entries.
    container.setProperty( "RelatedDocuments", FieldProperty.Type, "COLLECTION" );
    container.setProperty( "RelatedDocuments", FieldProperty.UnspecifiedLinkType, "1" );

    container.setProperty( "RelatedDocuments", "ShowNew", "0" );
    container.setProperty( "RelatedDocuments", "ShowCut", "0" );
    container.setProperty( "RelatedDocuments", "ShowCopy", "0" );
    container.setProperty( "RelatedDocuments", "ShowFind", "0" );
    container.setProperty( "RelatedDocuments", "ShowPrint", "0" );
    container.setProperty( "RelatedDocuments", "ShowReport", "0" );
    container.setProperty( "RelatedDocuments", "ShowListToDock", "0" );
    container.setProperty( "RelatedDocuments", "ShowToOverview", "0" );
    container.setProperty( "RelatedDocuments", "ShowGoto", "0" );
    container.setProperty( "RelatedDocuments", "ShowPaste", "0" );
    container.setProperty( "RelatedDocuments", "ShowRemove", "0" );
 
    // Initial fill; each handler repeats this call after its changes.
    container.setValue( "RelatedDocuments", DocumentUtils.getRelatedDocuments( application, contextDocument ) );

    Geometry g = new Geometry();

    addField( g, "RelatedDocuments" );

    g = g.newLine();

    // The action command strings name createDocumentRelations and deleteDocumentRelations; the
    // insert button takes its documents from the application clipboard.
    addButton( g, 
      Loc.plural( "Copied documents" ).append( Loc.tooltip( "Insert" ) ), 
      "famfamfam/page_add.png", null, "actionEvent:CreateDocumentRelations", null );
    
    g = g.next();

    addButton( g, 
      Loc.system( "Remove" ), 
      "famfamfam/page_delete.png", null, "actionEvent:DeleteDocumentRelations", null );
  }


  /**
   * Relates each clipboard document to the context document. Example: for clipboard [A, context,
   * B] with B already related, only A is saved, the self-relation message bubbles once for the
   * context entry, and the duplicate message bubbles once after the loop.
   */
  public void createDocumentRelations( ActionEvent actionEvent, View dispatcherView ) throws Exception {

    ValueList documentsToRelate = application.getClipboard();
    // Snapshot of the relations before any save, used only for the duplicate check.
    ValueList relatedDocuments = DocumentUtils.getRelatedDocuments( application, contextDocument );
    if( documentsToRelate.isEmpty() ) {

      application.showMessage( Phrase.noneAvailable( Loc.plural( "Copied documents" ) ) );

      return;
    }

    boolean alreadyContainsAnyDocument = false;

    for( Value documentValue : documentsToRelate ) {

      if( documentValue.equals( contextDocumentValue ) ) {

        application.bubble( "Document cannot relate to itself." );

        continue;
      }
      else if( relatedDocuments.contains( documentValue ) ) {

        alreadyContainsAnyDocument = true;

        continue;
      }

      Document documentRelation = application.create( "DocumentRelation" );
      documentRelation.setValue( "SourceDocument", contextDocumentValue );
      documentRelation.setValue( "RelatedDocument", documentValue );
      try {
        // A failing save is logged and the loop goes on with the next entry.
        documentRelation.saveQuietly();
      }
      catch( Exception ex ) {
        application.log( ex );
      }
    }

    if( alreadyContainsAnyDocument ) {

      application.bubble( Loc.local( "Validity", "Collection already contains entry" ) );
    }

    // Reloaded from storage rather than appended locally, so entries whose save failed do not show
    // up.
    container.setValue( "RelatedDocuments", DocumentUtils.getRelatedDocuments( application, contextDocument ) );
  }


  /**
   * Deletes every stored relation between the context document and the entries selected in the
   * list. With nothing selected, no relation matches and only the refresh runs.
   */
  public void deleteDocumentRelations( ActionEvent actionEvent, View dispatcherView ) throws Exception {

    ValueList documentsToUnlink = container.collectionValue( "RelatedDocuments" ).getSelected();

    CollectionDocument documentRelations = DocumentUtils.getDocumentRelations( application, contextDocument );
    // Matches are gathered here and deleted only after the scan of documentRelations has ended.
    CollectionDocument relationsToDelete = new CollectionDocument( application );

    for( Document documentRelation: documentRelations ) {

      Value sourceDocument = documentRelation.getValue( "SourceDocument" );
      Value relatedDocument = documentRelation.getValue( "RelatedDocument" );

      for( Value document: documentsToUnlink ) {

        // Relations are undirected: the selected document may be on either side
        if( document.equals( relatedDocument ) || document.equals( sourceDocument ) ) {

          relationsToDelete.addDocument( documentRelation );
        }
      }
    }
    
    for( Document relation: relationsToDelete ) {
      
      try {
        
        // Each delete stands alone: a failure is logged and the remaining relations are still
        // deleted.
        relation.delete( "Shredder" );
      }
      catch( Exception ex ) {
        
        application.log( ex );
      }
    }

    container.setValue( "RelatedDocuments", DocumentUtils.getRelatedDocuments( application, contextDocument ) );
  }

}
