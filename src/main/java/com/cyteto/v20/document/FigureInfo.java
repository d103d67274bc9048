package com.cyteto.v20.document;

import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FigureInfo {

	
	/**
	 * Gets the results of all figure fields of a document that have a value, as a map from each field position to the result.
	 */
	public static Map<Integer, Result> getAllFigureResults( Document document ) {
		Set<String> fields = new HashSet<String>( );
		DocumentTemplate template = document.getTemplate( );
		if ( template != null ) {
			// Without a template the field set stays empty, and the result is an empty map.
			fields = template.getFigureFields( true, true, false );
		}
		return load( document, fields );
	}
	
	private static Map<Integer, Result> load( Document document, Set<String> fields ) {
		Map<Integer, Result> results = new HashMap<Integer, Result>( );
		FiguresManager manager = FiguresManager.getInstance();
		FigureParam param = BasicParam.total( document, false );
		FigureAgeDefinition age = new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );
		for ( String field: fields ) {
			// The map keys are field positions, not names.
			int index = document.getIndex( field );
			Result result = document.getFigure( manager, index, param, age, false );
			// Figures without a value are left out, so the map may be smaller than the field set.
			if ( result != null && result.getValue( ) != null ) {
				results.put( index, result );
			}
		}
		return results;
	}
	
	
	/**
	 * Gets the oldest timestamp of any figure on a document, i.e. the one with the maximum age.
	 */
	public static Date getMaxFigureAge( Document document ) {
		Date max = null;
		for ( Result result: getAllFigureResults( document ).values( ) ) {
			Date timestamp = result.getValue( ).getTimestamp( );
			// Keeps the earliest timestamp, i.e. the oldest figure. It stays null when no figure
			// has a value.
			if ( max == null || max.after( timestamp ) ) {
				max = timestamp;
			}
		}
		return max;
	}
	
	
	/**
	 * Sets the oldest figure timestamp and its age in hours to their two fields (if the document has them)
	 */
	public static void setMaxFigureAge( Document document ) {
		boolean hasDate = document.hasValue( "MaxFigureDate" );
		boolean hasAge = document.hasValue( "MaxFigureAge" );
		if ( hasDate || hasAge ) {
			// These type-only values are written when no figure has a value, so stale date and age
			// values are replaced.
			Value maxFigureDate = new Value( ( byte ) 5 );
			Value maxFigureAge = new Value( ( byte ) 2 );
			Date date = getMaxFigureAge( document );
			if ( date != null ) {
				// The age is measured against now in milliseconds. For example, a timestamp
				// 5,400,000 ms old gives 1.5 hours.
				long diff = System.currentTimeMillis( ) - date.getTime( );
				double age = DateUtils.getHours( diff );
				maxFigureDate = new Value( date );
				maxFigureAge = new Value( age );
			}
			if ( hasDate ) {
				document.getValue( "MaxFigureDate" ).setValue( maxFigureDate );
			}
			if ( hasAge ) {
				document.getValue( "MaxFigureAge" ).setValue( maxFigureAge );
			}
		}
	}
	
}
