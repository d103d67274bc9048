package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SortOrder;

/**
 * The pseudo column "$Type": the document type of each entry, colored per type.
 */
public class TypeListColumn extends ListColumn {

	public static final String FIELD = "$Type";

	/**
	 * @param valueFormat formats the type for display; null shows the type name
	 * @param colors background colors per type; null shows no colors
	 */
	public TypeListColumn(
			SortOrder sortOrder,
			DocumentTypeValueFormat valueFormat,
			NiceColorsForDocumentTypes colors ) {
		super( FIELD, Loc.name( "Type" ), sortOrder, valueFormat, colors, ColumnType.TYPE, null, false,
				EditorType.None, null );
	}

}
