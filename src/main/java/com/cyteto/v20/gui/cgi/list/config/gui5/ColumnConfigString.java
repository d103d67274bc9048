/*
 * Builds the column layout for fields outside the types ColumnConfigField handles. It creates a
 * hidden, non-hideable _Value column, an optional _Group column when the field has a
 * SelectionGroupSeparator property, and a visible caption column last. The value and group columns
 * come from ColumnConfigUtil.column, so width 0 defers to the field's Width property and sums stay
 * off.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;
import com.cyteto.v20.locale.Loc;

public class ColumnConfigString extends ColumnConfig {

  /**
   * Looks up the value format and user-based column config components from the application and
   * hands them to the constructor.
   */
  public static ColumnConfig get(
      Application application,
      DocumentTemplate template,
      DocumentField field) {

    return new ColumnConfigString(
        application,
        template,
        field,
        application.getComponentOfType( ValueFormatContainer.class ),
        application.getComponentOfType( UserBasedColumnConfigContainer.class ) );
  }


  private ColumnConfigString(
      Application application,
      DocumentTemplate template,
      DocumentField field,
      ValueFormatContainer formatContainer,
      ColumnConfigContainer configContainer) {

    super( application );

    ListColumn column = ColumnConfigUtil.column(
        application,
        null,
        template,
        "_Value",
        formatContainer,
        configContainer,
        0,
        Loc.name( "Value" ),
        null,
        null,
        false,
        null,
        false );

    // The _Value column stays hidden, and the user cannot unhide it.
    column.setVisible( false );
    column.setHideable( false );

    columns.add( column );

    if ( J.notNull( field.getProperty( "SelectionGroupSeparator" ) ) ) {

      columns.add( ColumnConfigUtil.column(
          application,
          null,
          template,
          "_Group",
          formatContainer,
          configContainer,
          0,
          Loc.name( "Group" ),
          null,
          null,
          false,
          null,
          false ) );
    }

    // Passing true makes the caption column visible and hideable.
    columns.add( ColumnConfigUtil.columnCaption( true ) );
  }

}
