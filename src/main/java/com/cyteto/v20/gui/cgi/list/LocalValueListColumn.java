package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;

/**
 * Column that shows the localized value of a list entry, formatted by the field it stems from.
 */
public class LocalValueListColumn extends ListColumn {

	public LocalValueListColumn(
			String field,
			LocalizeableObject caption,
			ValueFormat valueFormat,
			SortOrder sortOrder,
			boolean showSum,
			EditorType editorType,
			ListLoader listLoader ) {
		super( field, caption, sortOrder, valueFormat, null, ColumnType.LOCALVALUE, null, showSum, editorType,
				listLoader );
	}

}
