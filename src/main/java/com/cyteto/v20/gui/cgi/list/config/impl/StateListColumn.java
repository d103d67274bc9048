package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SortOrder;

/**
 * The pseudo column "$State": the state of each entry's document, colored by the visual format
 * that the entry's template defines for its state field.
 */
public class StateListColumn extends ListColumn {

	public static final String FIELD = "$State";

	private static final String STATE_FIELD = "State";

	private ValueFormatContainer formatContainer;

	public StateListColumn( SortOrder sortOrder, ValueFormatContainer formatContainer ) {
		super( FIELD, Loc.name( "State" ), sortOrder, null, null, ColumnType.STATE, null, false,
				EditorType.None, null );
		this.formatContainer = formatContainer;
	}

	/**
	 * The visual format of the state field of the entry's template; null for entries that are no
	 * documents or whose template defines none.
	 */
	@Override
	public ValueBasedFormats getValueBasedFormats( ListEntry entry, String field ) {
		if ( formatContainer == null || entry == null || !entry.isDocument() ) {
			return super.getValueBasedFormats( entry, field );
		}
		Document document = entry.getDocument();
		if ( document == null || document.getTemplate() == null
				|| document.getTemplate().getField( STATE_FIELD ) == null ) {
			return super.getValueBasedFormats( entry, field );
		}
		return formatContainer.getVisualFormat( document.getApplication(), document.getTemplate(), STATE_FIELD );
	}

}
