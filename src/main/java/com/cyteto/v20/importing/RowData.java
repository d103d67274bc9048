package com.cyteto.v20.importing;

import com.cyteto.v20.document.Value;

/**
 * The values of one row offered by a {@link RowDataProvider}, by column index (from 0).
 */
public interface RowData {


	/**
	 * Count of the columns of the row.
	 */
	public int size();


	/**
	 * The value of a column, converted to the preferred value type where the source allows.
	 */
	public Value get( int index, byte preferredType );


	/**
	 * The value of a column as text for a preview.
	 */
	public String getPreview( int index );


	/**
	 * Whether the row has no value at all.
	 */
	public boolean isEmpty();


	/**
	 * Whether a column of an identifying key of the configuration is empty.
	 */
	public boolean isKeyEmpty( ImportConfig config );

}
