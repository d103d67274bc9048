package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.view.FieldComponent;

/**
 * Column setup of a list field shown in a view. The "ColumnConfig" property that the view's
 * document sets for the field wins over the one of its template.
 */
public class ColumnConfigView {

  public static ColumnConfig get(
      Document document,
      FieldComponent component,
      String name,
      LoadContext loadContext) {

    DocumentTemplate template = document.getTemplate();
    // A document without a template is described by a template derived from itself.
    if ( template == null ) {
      template = new DocumentBasedTemplate( document, null, false );
    }
    Value columnConfig = document.has( name ) ? document.getProperty( name, "ColumnConfig" ) : null;
    return ColumnConfigField.get( document.getApplication(), template, name, columnConfig );
  }

}
