/*
 * A bubble renderer that lets callers override the paint of single items. setItemPaint records a
 * paint under a key built from the dataset, row and column numbers. getItemPaint returns that
 * paint when one is present, and otherwise the paint the parent renderer would pick.
 */
package com.cyteto.v20.util.jfree;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.renderer.XYBubbleRenderer;
import org.jfree.chart.tooltips.XYZToolTipGenerator;
import org.jfree.chart.urls.XYZURLGenerator;

public class MultiColoredBubbleRenderer 
	extends XYBubbleRenderer 
	implements MultiColoredItemRenderer {

	

	private Map itemPaints = new HashMap();
	
	
	
	public MultiColoredBubbleRenderer() {
		
			// Scales bubbles on both axes and uses no tooltip or URL generator.
			this( XYBubbleRenderer.SCALE_ON_BOTH_AXES, null, null );
			
	}
	
	
	

	public MultiColoredBubbleRenderer( int scaleType, 
			XYZToolTipGenerator toolTipGenerator, XYZURLGenerator urlGenerator ) {
		
		super( scaleType, toolTipGenerator, urlGenerator );
		
	}
	
	
	public Paint getItemPaint( int dataset, int row, int column ) {
		
		Object key = createItemKey( dataset, row, column );
		Paint paint = (Paint)itemPaints.get( key );
		if( paint != null ) {
			return paint;
		}
		else {
			return super.getItemPaint( dataset, row, column );
		}
		
	}
	
	

	/**
	 * Passing a null color stores null, which getItemPaint treats as no override.
	 */
	public void setItemPaint( int dataset, int row, int column, Paint color ) {
		
		Object key = createItemKey( dataset, row, column );
		itemPaints.put( key, color );

	}
	
	
	
	private Object createItemKey( int dataset, int row, int column ) {
		
		return new SimpleCompoundKey( 
				Integer.valueOf( dataset ), 
				Integer.valueOf( row ), 
				Integer.valueOf( column ) );
		
	}
	
	
	
}
