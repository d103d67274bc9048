/*
 * Collects x, y and z values, per-item annotations and colours, and per-series colours for an XYZ
 * chart. Each value is keyed by a dense series number that getIndex derives from the caller's
 * series index plus an optional discriminator. Setters append to per-key lists, so the nth call
 * for one key and kind becomes item n, and getters take the dense number and an item position.
 * setValue also tracks the largest absolute y and z, which getZValue uses to rescale z to the y
 * range when normalization is on; getAnnotation appends the raw z instead.
 */
package com.cyteto.v20.report.chart;

import com.cyteto.v20.document.format.ValueBasedFormat;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.AbstractDataset;

public class DefaultXYZDataset extends AbstractDataset implements XYZColorDataset {

	private static final long serialVersionUID = 1L;

	/**
	 * Pairs a stored number with its format; toString shows only the number.
	 */
	private class ValueAndFormat {
		Number value;
		ValueBasedFormat format;
		
		ValueAndFormat( Number value, ValueBasedFormat format ) {
			super();
			this.value = value;
			this.format = format;
		}
		public String toString() {
			return "" + value;
		}
	}

	/**
	 * Two-decimal pattern for the raw z appended to annotations, so 3.14159 is shown as "3.14".
	 */
	private static final NumberFormat zValueAnnotationFormat = new DecimalFormat( "0.00" );

	/**
	 * Selectors for setValue's type argument; each one picks one of the three value maps.
	 */
	public static final int INDEX = 0;
	public static final int DATA = 1;
	public static final int ZDATA = 2;

	/**
	 * Maps a key such as "2:east" or "2" to its dense series number, assigned in order of first
	 * use.
	 */
	private Map<String, Integer> indexes = new TreeMap<String, Integer>();

	/**
	 * Every per-series map here is keyed by the dense number from getIndex, not by the caller's
	 * series index.
	 */
	private Map<Integer, List<ValueAndFormat>> indexSeries = new TreeMap<Integer, List<ValueAndFormat>>();
	private Map<Integer, List<ValueAndFormat>> dataSeries = new TreeMap<Integer, List<ValueAndFormat>>();
	private Map<Integer, List<ValueAndFormat>> zDataSeries = new TreeMap<Integer, List<ValueAndFormat>>();
	private Map<Integer, List<String>> annotationSeries = new TreeMap<Integer, List<String>>();
	private Map<Integer, List<Color>> itemColorSeries = new TreeMap<Integer, List<Color>>();

	private Map<Integer, String> seriesNames = new HashMap<Integer, String>();

	private boolean normalizeZ;
	private double maxZToMaxYRatio;
	/**
	 * Largest absolute y and z seen so far, read through floatValue; both stay 0.0 until such a
	 * value arrives.
	 */
	private double maxY = 0.0;
	private double maxZ = 0.0;
	
	private Map<Integer, Color> seriesColors = new HashMap<Integer, Color>();
	
	public DefaultXYZDataset( boolean normalizeZ, double maxZToMaxYRatio ) {
		super();
		this.normalizeZ = normalizeZ;
		this.maxZToMaxYRatio = maxZToMaxYRatio;
	}
	
	/**
	 * type must be INDEX, DATA or ZDATA, and value must be non-null for DATA and ZDATA because its
	 * floatValue is read. The series name is overwritten on every call, so the last name given for
	 * a key wins.
	 */
	public void setValue(
		int type,
		String discriminator,
		int seriesIndex,
		String seriesName,
		Number value,
		ValueBasedFormat format ) {

		Map<Integer, List<ValueAndFormat>> map = null;
		if( type == INDEX ) {
			map = indexSeries;
		} else if( type == DATA ) {
			map = dataSeries;
			maxY = Math.max( maxY, Math.abs( value.floatValue() ) );
		} else if( type == ZDATA ) {
			map = zDataSeries;
			maxZ = Math.max( maxZ, Math.abs( value.floatValue() ) );
		}

		int index = getIndex( seriesIndex, discriminator );
		List<ValueAndFormat> series = map.get( index );
		if( series == null ) {
			series = new ArrayList<ValueAndFormat>();
			map.put( index, series );
		}

		seriesNames.put( index, seriesName );
		series.add(new ValueAndFormat( value, format ) );
	}

	public void setAnnotation(
		int seriesIndex,
		String discriminator,
		String text ) {

		int index = getIndex( seriesIndex, discriminator );
		List<String> series = annotationSeries.get( index );
		if( series == null ) {
			series = new ArrayList<String>();
			annotationSeries.put( index, series );
		}

		series.add( text );
	}

	public void setItemColor(
		int seriesIndex,
		String discriminator,
		Color color ) {

		int index = getIndex( seriesIndex, discriminator );
		List<Color> series = itemColorSeries.get( index );
		if( series == null ) {
			series = new ArrayList<Color>();
			itemColorSeries.put( index, series );
		}

		series.add( color );
	}

	public void setSeriesColor(
		int seriesIndex,
		String discriminator,
		Color color ) {

		int index = getIndex( seriesIndex, discriminator );
		seriesColors.put( index, color );
	}

	/**
	 * Counts only keys that received at least one INDEX value; keys holding only y, z, annotations
	 * or colours are not counted.
	 */
	@Override
	public int getSeriesCount() {
		if( indexSeries == null ) {
			return 0;
		}
		return indexSeries.size();
	}


	@Override
	public String getSeriesName( int series ) {
		return seriesNames.get( series );
	}

	@Override
	public int getItemCount( int seriesIndex ) {
		List<ValueAndFormat> series = indexSeries.get( seriesIndex );
		if( series == null ) {
			return 0;
		}
		return series.size();
	}

	@Override
	public Number getXValue( int seriesIndex, int item ) {
		List<ValueAndFormat> series = indexSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		}
		return series.get( item ).value;
	}

	@Override
	public Number getYValue( int seriesIndex, int item ) {
		List<ValueAndFormat> series = dataSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		}
		return series.get( item ).value;
	}

	/**
	 * Scales z by maxY/maxZ times maxZToMaxYRatio, so the largest absolute z maps to the ratio
	 * times the largest absolute y. Example: maxY 50, maxZ 200, ratio 0.5 and raw z 100 give 100 ×
	 * 0.25 × 0.5 = 12.5. When maxZ is 0 the factor is just the ratio; when maxY is 0 or
	 * normalization is off, the raw value is returned.
	 */
	@Override
	public Number getZValue( int seriesIndex, int item ) {
		Number result = getZValueInternal( seriesIndex, item );

		if( result != null && normalizeZ && maxY != 0.0 ) {
			double yzRatio = maxZ == 0.0 ? 1.0 : maxY / maxZ;
			result = result.doubleValue() * yzRatio * maxZToMaxYRatio;
		}
		return result;
	}

	/**
	 * Returns z as entered, without scaling, so getAnnotation can show the original figure.
	 */
	public Number getZValueInternal( int seriesIndex, int item ) {
		List<ValueAndFormat> series = zDataSeries.get( seriesIndex );
		if( series == null ) {
			return null;
		}
		return series.get( item ).value;
	}

	/**
	 * With normalization on, the raw z is appended: annotation "North" with z 200 yields "North
	 * (200.00)", and a null annotation yields " (200.00)". Returns null when the key has no
	 * annotations.
	 */
	public String getAnnotation( int seriesIndex, int item ) {
		List<String> series = annotationSeries.get( seriesIndex );
		if( series != null ) {
			String annotation = series.get( item );
			if( normalizeZ ) {
				Number zValue = getZValueInternal( seriesIndex, item );
				if( zValue != null ) {
					if( annotation == null ) {
						annotation = "";
					}
					annotation += " (" + zValueAnnotationFormat.format(  zValue ) + ")";
				}
			}
			return annotation;
		} else {
			return null;
		}
	}

	/**
	 * Builds a string key, so seriesIndex 2 with discriminator "a" and seriesIndex 2 with no
	 * discriminator are different series. Example: a first call (2,"a") gets 0, then (1,null) gets
	 * 1, and a repeat of (2,"a") returns 0 again.
	 */
	private int getIndex( int seriesIndex, String discriminator ) {

		String hash = null;
		if( discriminator != null ) {
			hash = seriesIndex + ":" + discriminator;
		} else {
			hash = "" + seriesIndex;
		}

		Integer result = indexes.get( hash );
		if( result == null ) {
			// Entries are never removed from indexes, so its size is always the next unused
			// number.
			result = indexes.size();
			indexes.put( hash, result );
		}

		return result;
	}

	/**
	 * Returns null when no colours were set for the key; otherwise item must lie within the
	 * colours appended for it.
	 */
	public Color getItemColor( int seriesIndex, int item ) {
		List<Color> series = itemColorSeries.get( seriesIndex );
		if( series != null ) {
			return series.get( item );
		}
		return null;
	}

	@Override
	public Color getSeriesColor( int seriesIndex ) {
		return seriesColors.get( seriesIndex );
	}
}
