package com.cyteto.v20.report.designer;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.List;

/**
 * The columns of a report as the designer being edited holds them, so that shared dialogs (such
 * as the value based format editor) can read and change a column without knowing which designer
 * it is. A column is given by the link value under which the designer keeps it.
 */
public interface ReportDesignerAdapter {

    /**
     * The columns of the report document that have a field name.
     */
    List<Value> getColumns( Document document );

    /**
     * The field names of {@link #getColumns(Document)}, in the same order.
     */
    List<String> getNames( Document document );

    /**
     * The (localized) field name of the column.
     */
    String getName( Value column );

    void setName( Value column, String name );

    /**
     * The value based formats of the column in their text form.
     */
    String getValueBasedFormat( Value column );

    void setValueBasedFormat( Value column, String valueBasedFormat );

}
