/*
 * Builds list columns from a template's own name lists: one column per name, in list order, with
 * every setting taken from the field definition. The static get overloads choose the names: the
 * search-result names, the descriptive names or an explicit list. They fall back to
 * ColumnConfigDefault when the template or its name list is missing.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;

import java.util.List;

public class ColumnConfigTemplate extends ColumnConfig {


  /**
   * Equivalent to asking for the search-result names rather than the descriptive ones.
   */
  public static ColumnConfig get(
      Application application,
      DocumentTemplate template) {

    return get( application, template, false );
  }


  public static ColumnConfig get(
      Application application,
      DocumentTemplate template,
      boolean descriptiveOnly) {

    // A null template yields null names, which routes to the default config below.
    List<String> names =
        template == null ? null :
            descriptiveOnly
                ? template.getDescriptiveNames( false )
                : template.getShowInSearchResult();

    if ( names == null ) {

      return ColumnConfigDefault.get( application );
    }
    else {

      return new ColumnConfigTemplate(
          application,
          template,
          names,
          application.getComponentOfType( ValueFormatContainer.class ),
          application.getComponentOfType( UserBasedColumnConfigContainer.class ) );
    }
  }


  public static ColumnConfig get(
      Application application,
      DocumentTemplate template,
      List<String> columns) {

    // A null list falls back to the template's search-result columns, and from there possibly to
    // the default config.
    if ( columns == null ) {

      return get( application, template );
    }

    return new ColumnConfigTemplate(
        application,
        template,
        columns,
        application.getComponentOfType( ValueFormatContainer.class ),
        application.getComponentOfType( UserBasedColumnConfigContainer.class ) );
  }


  private ColumnConfigTemplate(
      Application application,
      DocumentTemplate template,
      List<String> names,
      ValueFormatContainer valueFormatContainer,
      ColumnConfigContainer configContainer) {

    super( application );

    for (String name : names) {

      // Width 0 and a null caption, order, editor and sum let ColumnConfigUtil.column take width,
      // caption, editor and sum from the field, with the order left unsorted.
      ListColumn column = ColumnConfigUtil.column(
          application,
          null,
          template,
          name,
          valueFormatContainer,
          configContainer,
          0,
          null,
          null,
          null,
          null,
          null,
          false );

      columns.add( column );
    }
  }

}
