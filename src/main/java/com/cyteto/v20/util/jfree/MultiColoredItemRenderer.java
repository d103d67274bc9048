package com.cyteto.v20.util.jfree;

import java.awt.Paint;

/**
 * A renderer whose single items can get their own paint, keyed by dataset, row and column.
 */
public interface MultiColoredItemRenderer {


	public Paint getItemPaint( int dataset, int row, int column );


	public void setItemPaint( int dataset, int row, int column, Paint color );


}
