package com.cyteto.v20.datastore.filter.gui;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

/**
 * Provides context information for filter views.
 */
public class FilterContext {
  
  private Gui5EnabledView view;
  private DocumentField field;
  
  
  
  /**
   * Either argument may be null.
   */
  public FilterContext( Gui5EnabledView view, DocumentField field ) {
    
    this.view = view;
    this.field = field;
    
  }
  
  
  /**
   * Get the view providing the context. May be null.
   */
  public Gui5EnabledView getView() {
    return view;
  }
  
  
  /**
   * Get the document field providing the context. May be null.
   */
  public DocumentField getField() {
    return field;
  }
  
  
  /**
   * Test if this represents an empty context.
   */
  public boolean isEmpty() {
    // Only both being null counts as empty. A context with just a view or just a field is not
    // empty.
    return view==null && field==null;
  }

}
