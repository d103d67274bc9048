package com.cyteto.v20.importing.base;

import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.importing.util.PreviewUtils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Base of the providers: the HTML preview of the loaded table, written from the column names and
 * the rows that {@link #hasMore()} and {@link #next()} give.
 */
public abstract class AbstractProvider implements RowDataProvider {

	@Override
	public int generateHtmlPreview( PrintWriter html ) {
		StringBuffer buffer = new StringBuffer();
		int count = generateHtmlPreview( buffer );
		html.print( buffer );
		return count;
	}

	/**
	 * One row with the column names, if the source has any, then one row per remaining data row.
	 */
	@Override
	public int generateHtmlPreview( StringBuffer html ) {
		html.append( PreviewUtils.table() );
		List<String> columnNames = getColumnNames();
		if ( columnNames != null ) {
			html.append( "<tr>" );
			for ( String name : columnNames ) {
				html.append( PreviewUtils.cell( name ) );
			}
			html.append( "</tr>" );
		}
		int count = 0;
		while ( hasMore() ) {
			RowData row = next();
			html.append( "<tr>" );
			for ( int i = 0; i < row.size(); i++ ) {
				html.append( PreviewUtils.cell( row.getPreview( i ) ) );
			}
			html.append( "</tr>" );
			count++;
		}
		html.append( "</table>" );
		return count;
	}

}
