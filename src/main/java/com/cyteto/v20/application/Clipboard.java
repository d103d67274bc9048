/*
 * A clipboard list of values, extended by a map from each value to a ClipboardContext that records
 * the value's source and the documents and fields it is pasted into. setSource registers a
 * context, and addTarget records paste targets. needDuplicate and duplicate decide whether a
 * pasted document is copied into a back-link field and build that copy. storeInView and
 * checkBackLinks collect contexts in the view's "ClipboardContext" data. showMessage turns that
 * list into bubble messages and then clears it. clear empties both the list and the context map.
 */
package com.cyteto.v20.application;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Clipboard extends ValueList {
  private static final long serialVersionUID = 1L;

  /**
   * Keyed by Value, so lookups depend on Value equality; there is at most one context per value,
   * and a later setSource for an equal value replaces it.
   */
  private Map<Value, ClipboardContext> contexts = new HashMap<Value, ClipboardContext>();

  /**
   * @param application -
   */
  public Clipboard( Application application ) {
    super( application );
  }


  /**
   * @param value -
   * @return an already registered ClipboardContext for the given value, or null,
   * if no such context is registered.
   */
  public ClipboardContext getContext( Value value ) {
    // Also returns null after removeContext or clear.
    return (ClipboardContext) contexts.get( value );
  }


  /**
   * @param value -
   */
  public void removeContext( Value value ) {
    contexts.remove( value );
  }


  /**
   * @param clipboardContext -
   */
  public void setSource( ClipboardContext clipboardContext ) {
    contexts.put( clipboardContext.getValue(), clipboardContext );
  }


  /**
   * @param value -
   * @param document -
   * @param field -
   */
  public void addTarget( Value value, Document document, String field ) {
    // Does nothing for a value with no registered context.
    ClipboardContext context = getContext( value );
    if ( context != null ) {
      context.addTarget( document, field );
    }
  }


  /**
   * @param value -
   * @param document -
   * @param field -
   * @return true, if the given clipboard item has to be duplicated in the given field
   */
  public boolean needDuplicate( Value value, Document document, String field ) {
    // Example: DuplicateDocuments false and context.needDuplicate() true give true, but if the
    // context is not a copy the result becomes false. The emergency flag must also be set for true
    // to be returned.
    boolean result = false;
    // Only fields carrying a BackLink property can require duplication; all other fields give
    // false.
    if ( document.getProperty( field, FieldProperty.BackLink ) != null ) {
      Value duplicate = document.getProperty( field, "DuplicateDocuments" );
      if ( duplicate != null ) {
        result = duplicate.booleanValue();
      }
      ClipboardContext context = getContext( value );
      if ( context != null ) {
        if ( !result && context.needDuplicate() ) {
          result = true;
        }
        // A non-copy context overrides both the field setting and the context's own request.
        if ( result && !context.isCopy() ) {
          result = false;
        }
      }
    }
    // The global emergency flag gates every result, so when it is off nothing is duplicated.
    return EmergencyFlags.pasteDuplicatedDocuments && result;
  }


  /**
   * @param value -
   * @param application -
   * @param document -
   * @param index -
   * @return the new created duplicated value
   * @throws BsmException
   */
  public Value duplicate( Value value, Application application, Document document, int index ) throws BsmException {
    // The value must hold a document link, since the source document is loaded through it.
    Document _source = application.load( value.documentLinkValue() );
    Value prop = _source.getProperty( "DefaultCopyToDuplicate" );
    boolean duplicateEmbedded = prop != null && prop.booleanValue();
    Value backLinkProperty = document.getProperty( index, "BackLink" );
    // The last constructor argument is true exactly when the target field at index has no BackLink
    // property.
    boolean createNewKey = backLinkProperty == null;
    Document _duplicate = new Document( _source, duplicateEmbedded, createNewKey );
    if ( backLinkProperty != null ) {
      int fieldType = _duplicate.getType( backLinkProperty.stringValue() );
      // back link field holding a single document link
      if ( fieldType == 8 ) {
        _duplicate.setValue( backLinkProperty.stringValue(), new DocumentLink( document ) );
        _duplicate.autoNumbersAfterCreate( false );
      }
      else {
        // A back-link field of any type other than 8 is treated as a collection, and a link to the
        // target document is appended rather than set.
        _duplicate.collectionValue( backLinkProperty.stringValue() ).add(
          new Value( new DocumentLink( document ) ) );
      }
    }
    // add this to commit buffer!
    View view = application.createDocumentView( _duplicate );
    // Only a Gui5 application gets a ref and a commit-buffer entry; for other applications the
    // created view is not kept here.
    if ( application instanceof Gui5Application ) {
      view.setRef( new Gui5Ref( _duplicate ) );
      ( (Gui5Application) application ).getCommitBuffer().put( view );
    }

    // The duplicate is returned to the caller and is not added to this clipboard or its contexts.
    return new Value( _duplicate );
  }


  /**
   * @param value -
   * @param view -
   */
  public void storeInView( Value value, View view ) {
    ClipboardContext context = getContext( value );
    if ( context != null ) {
      // The existing list is appended to, so storing the same value twice adds its context twice.
      List<ClipboardContext> contextList = (List<ClipboardContext>) view.getData( "ClipboardContext" );
      if ( contextList == null ) {
        contextList = new ArrayList<ClipboardContext>();
      }
      contextList.add( context );
      // Written back because the list may have just been created.
      view.putData( "ClipboardContext", contextList );
    }
  }


  /**
   * Stores each clipboard context whose source is the view's document
   * and whose back link is invalid in the view.
   * @param view - The context view
   */
  public void checkBackLinks( View view ) {
    Collection<ClipboardContext> contextCollection = contexts.values();
    for ( Iterator<ClipboardContext> it = contextCollection.iterator(); it.hasNext(); ) {
      ClipboardContext context = (ClipboardContext) it.next();
      // The source is matched by document keys, not object identity; only contexts that are not
      // valid are stored.
      if ( view.getDocument().equalKeys( context.getSourceDocument() ) && !context.isValid() ) {
        storeInView( context.getValue(), view );
      }
    }
  }


  /**
   * Shows a bubble message with the result of a paste action.
   * @param view -
   * @param application -
   */
  public void showMessage( View view, Application application ) {
    List<ClipboardContext> contextList = (List<ClipboardContext>) view.getData( "ClipboardContext" );
    if ( contextList != null ) {
      for ( Iterator<ClipboardContext> it = contextList.iterator(); it.hasNext(); ) {
        ClipboardContext context = (ClipboardContext) it.next();
        // This caption may be replaced below by the target's localized value for values of type 0.
        String caption = application.getCaption( context.getValue().documentLinkValue() );
        Document target = view.getDocument();
        if ( !context.isValid() ) {
          // Each invalid context gets its own bubble. The field is shown by its caption when the
          // context has a document, otherwise by its raw name.
          String field = context.getBackLink();
          Document backDoc = context.getDocument();
          if ( backDoc != null && field != null ) {
            field = backDoc.getCaption( field );
          }
          application.bubble( new LocalizedString( "Application", "Entry $0 has to be linked to $1", caption,
            field ) );
        }
        // Per-field messages are shown only for a single valid context pasted somewhere other than
        // its source; several contexts get one count message below instead.
        if ( context.isValid() && contextList.size() == 1 && !target.equalKeys( context.getSourceDocument() ) ) {
          Iterator<String> i2 = context.getTargets( target ).iterator();
          while ( i2.hasNext() ) {
            String field = i2.next();
            LocalizedString message = null;
            String sourceName = context.getSourceDocument().getDisplayName();
            if ( context.getValue().getType() == 0 ) {
              caption = target.getLocalizedValue( field, context.getValue() );
            }
            // The message is chosen in this order: duplicated, then included if the entry still
            // exists in the source, otherwise cut out.
            if ( needDuplicate( context.getValue(), target, field ) ) {
              message = new LocalizedString( "Application", "Entry $0 duplicated from $1", caption, sourceName );
            }
            else if ( context.existsInSource() ) {
              message = new LocalizedString( "Application", "Entry $0 included from $1", caption, sourceName );
            }
            else {
              message = new LocalizedString( "Application", "Entry $0 cut out of $1", caption, sourceName );
            }
            application.bubble( message );
          }
          // Targets for this document are dropped after reporting, so a later showMessage does not
          // repeat them.
          context.removeTargets( target );
        }
      }
      // For example, three stored contexts give one "$0 Entries included" bubble with 3; invalid
      // ones among them still got their own bubble above.
      if ( contextList.size() > 1 ) {
        application.bubble( new LocalizedString( "Application", "$0 Entries included", Integer.valueOf( contextList
          .size() ) ) );
      }
      // Cleared so the same messages are shown only once per stored list.
      view.putData( "ClipboardContext", null );
    }
  }


  @Override
  public void clear() {
    // Clearing both keeps no context alive for a value that has left the list.
    super.clear();
    contexts.clear();
  }

}
