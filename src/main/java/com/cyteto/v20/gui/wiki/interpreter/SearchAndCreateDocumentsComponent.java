/*
 * Builds the JSON for a combined search and create-documents view component. json fills two pairs
 * of parallel arrays, references and their captions. The first pair comes from the application's
 * NewDocumentsCreatable collection. The second comes from SearchView_DocumentTypes, read after the
 * SearchView is asked to update its document types. Both pairs are then wrapped with the xtype
 * SEARCH_AND_CREATE_DOCUMENTS and the component name.
 */
package com.cyteto.v20.gui.wiki.interpreter;

import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.json.JsonPrimitive;

/**
 * Combines a simple search, a simple create documents menu.
 */
public class SearchAndCreateDocumentsComponent extends AbstractViewComponent implements JsonProducer {

  private final Gui5Application application;

  private SearchAndCreateDocumentsComponent( Gui5Application application, String name, Geometry geometry ) {
    super( (byte) 22, name, geometry );
    this.application = application;
  }

  /**
   * Returns null instead of a component when application is null, so callers must check the
   * result; since the constructor is private, instances are created only here.
   */
  public static SearchAndCreateDocumentsComponent getInstance( Gui5Application application, String name,
                                                               Geometry geometry ) {
    if( application == null ) {
      return null;
    }
    return new SearchAndCreateDocumentsComponent( application, name, geometry );
  }

  /**
   * Appends each non-null value's string form to refs and its Document caption to captions, so
   * both arrays stay equal in length and match index by index. A missing manager or collection
   * leaves both arrays unchanged.
   */
  private void fillJsonArraysWithCollection( JsonArray refs, JsonArray captions, String collection ) {
    CollectionManager manager = application.getCollectionManager();
    ValueList values = null;
    if( manager != null ) {
      values = manager.getCollection( collection );
    }
    if( values != null ) {
      for( Value value : values ) {
        if( Value.isNull( value ) ) {
          continue;
        }
        String ref = value.toString();
        refs.add( JsonPrimitive.of( ref ) );
        String caption = application.getCaption( "Document", ref );
        captions.add( JsonPrimitive.of( caption ) );
      }
    }
  }

  @Override
  public JsonObject json() {
    JsonBuilder jb = JsonBuilder.getInstance();
    JsonArray createRefs = jb.array();
    JsonArray createTexts = jb.array();
    fillJsonArraysWithCollection( createRefs, createTexts, "NewDocumentsCreatable" );
    JsonArray typeRefs = jb.array();
    JsonArray typeTexts = jb.array();

    SearchView search = SearchView.getInstance( application );
    // Runs before the SearchView_DocumentTypes collection is read below, so whatever it changes
    // there shows up in type_refs and type_texts.
    search.updateDocumentTypes();
    fillJsonArraysWithCollection( typeRefs, typeTexts, "SearchView_DocumentTypes" );
    return jb.object( jb.entry( "xtype", "SEARCH_AND_CREATE_DOCUMENTS" ),
                      jb.entry( "name", getName() ),
                      jb.entry( "create_refs", createRefs ),
                      jb.entry( "create_texts", createTexts ),
                      jb.entry( "type_refs", typeRefs ),
                      jb.entry( "type_texts", typeTexts ) );
  }

}
