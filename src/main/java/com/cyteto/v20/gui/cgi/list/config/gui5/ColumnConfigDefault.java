/*
 * Builds the column setup for lists whose entries have no known template: a document type column,
 * colored per type and unsorted, followed by a caption column from ColumnConfigUtil.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.util.SortOrder;

/**
 * Column setup for links whose target template is unknown: the document type and the
 * description of each entry.
 */
public class ColumnConfigDefault extends ColumnConfig {

  /**
   * Each call returns a new configuration, so callers may change its columns without affecting
   * each other.
   */
  public static ColumnConfig get( Application application ) {
    return new ColumnConfigDefault( application );
  }


  private ColumnConfigDefault( Application application ) {

    super( application );

    columns.add( new TypeListColumn(
        SortOrder.UNSORTED,
        application.getComponentOfType( DocumentTypeValueFormat.class ),
        application.getComponentOfType( NiceColorsForDocumentTypes.class ) ) );

    // Added after the type column, so the caption is the second column.
    columns.add( ColumnConfigUtil.columnCaption( true ) );
  }

}
