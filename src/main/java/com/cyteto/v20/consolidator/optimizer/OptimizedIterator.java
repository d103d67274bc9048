/*
 * Turns per-field value ranges, exact value lists and extra expressions into a list of datastore
 * queries. Callers register constraints with addRanges, addValues and addQueryExpression, or merge
 * another iterator with add, then call createQueries. That method splits each field's range
 * indexes into chunks through RangeCombinator with a limit of 30 and builds one query per chunk
 * combination. Within a query each field's chosen ranges are ORed, and the value lists and
 * expressions are ANDed as filters.
 */
package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.Ranges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * An iterator over a range of values for fields
 * 
 * Instead of issuing one query which loads all documents, more specific
 * queries are created, each of which only loads the documents matching a
 * combination of ranges of the given fields, together with the given value
 * lists and query expressions.
 * 
 */
public class OptimizedIterator {

	/**
	 * fields and rangesForFields are parallel lists: the ranges at index i belong to the field at
	 * index i, and a field added twice gets two entries.
	 */
	private List<String> fields = new ArrayList<String>();

	private List<Ranges<Value>> rangesForFields = new ArrayList<Ranges<Value>>();

	private Map<String, List<Value>> fieldValues = new HashMap<String, List<Value>>();

	private List<QueryExpression> expressions = new ArrayList<QueryExpression>();


	public void addRanges( String field, Ranges<Value> ranges ) {
		fields.add( field );
		rangesForFields.add( ranges );
	}

	/**
	 * Specify the values
	 * 
	 * @param field
	 * @param values
	 */
	public void addValues( String field, List<Value> values ) {
		// A second call for the same field replaces its earlier list.
		fieldValues.put( field, values );
	}

	public void addQueryExpression( QueryExpression expression ) {
		expressions.add( expression );
	}

	/**
	 * Creates the queries. This is 0, 1 or more queries.
	 */
	public List<Query> createQueries() {
		List<Query> result = new ArrayList<Query>();
		
		List<QueryExpression> filterExpressions = new ArrayList<QueryExpression>( expressions );
		filterExpressions.addAll( createFieldValueExpressions() );
		
		// These are range counts per field. For example, with 3 and 2 ranges and a limit of 30,
		// both fit whole, so each field becomes a single chunk holding all its indexes.
		int[] ranges = new int[rangesForFields.size()];
		for( int i = 0; i < ranges.length; i++ ) {
			ranges[i] = rangesForFields.get( i ).size();
		}
		boolean AND = true;
		boolean OR = false;
		RangeCombinator combinator = new RangeCombinator( ranges, 30 );
		while( combinator.hasNext() ) {
			Query query = new Query( "" );
			List[] indexes = combinator.next();
			for( int i = 0; i < indexes.length; i++ ) {
				String field = fields.get( i );
				Ranges<Value> rangesForField = rangesForFields.get( i );
				List<QueryExpression> subExpressions = new ArrayList<QueryExpression>();
				for( int s = 0; s < indexes[i].size(); s++ ) {
					int rangeIndex = ( Integer )indexes[i].get( s );
					Range<Value> range = rangesForField.get( rangeIndex );
					// When both ends are set, equal bounds give field = low; otherwise low 5
					// inclusive and high 10 exclusive give field >= 5 AND field < 10. Ranges open
					// on one side use only the bound that is present, and a range with neither
					// bound adds nothing.
					if( range.getLowValue() != null && ! range.getLowValue().isNull() && range.getHighValue() != null && ! range.getHighValue().isNull() ) {
						if( range.getLow().compareTo( range.getHigh() ) == 0 ) {
							subExpressions.add( Query.exp( field, "=", range.getLowValue() ) );
						}
						else {
							String lowOp = range.getLow().isInclusive() ? ">=" : ">";
							String highOp = range.getHigh().isInclusive() ? "<=" : "<";
							QueryExpression lowExp = Query.exp( field, lowOp, range.getLowValue() );
							QueryExpression highExp = Query.exp( field, highOp, range.getHighValue() );
							subExpressions.add( new QueryExpression( AND, lowExp, highExp ) );
						}
					}
					else if( range.getLow() != null && ! range.getLowValue().isNull() ) {
						String lowOp = range.getLow().isInclusive() ? ">=" : ">";
						subExpressions.add( Query.exp( field, lowOp, range.getLowValue() ) );
					}
					else if( range.getHigh() != null && ! range.getHighValue().isNull() ) {
						String highOp = range.getHigh().isInclusive() ? "<=" : "<";
						subExpressions.add( Query.exp( field, highOp, range.getHighValue() ) );
					}
				}
				// Skipping the OR when the list is empty keeps a field whose ranges are all
				// unbounded from adding an empty disjunction.
				if( subExpressions.size() > 0 ) {
					QueryExpression[] subs = subExpressions.toArray( new QueryExpression[subExpressions.size()] );
					QueryExpression expression = new QueryExpression( OR, subs );
					query.add( expression );
				}
				if( ! filterExpressions.isEmpty() ) {
					query.add( Query.and( filterExpressions ) );
				}
			}
			result.add( query );
		}
		// With no combinations, the filters alone form one query; if there are no filters either,
		// the returned list is empty.
		if( result.isEmpty() ) {
			Query query = new Query( "" );
			if( ! filterExpressions.isEmpty() ) {
				query.add( Query.and( filterExpressions ) );
			}
			if( query.size() > 0 ) {
				result.add( query );
			}
		}
		return result;
	}

	//
	// Create the expressions which match values
	// 
	private List<QueryExpression> createFieldValueExpressions() {
		List<QueryExpression> andExpressions = new ArrayList<QueryExpression>();
		// Filter order follows HashMap iteration order, which is unspecified.
		for( Map.Entry<String, List<Value>> entry : fieldValues.entrySet() ) {
			String field = entry.getKey();
			List<Value> values = entry.getValue();
			List<QueryExpression> orExpressions = new ArrayList<QueryExpression>();
			for( Value value : values ) {
				orExpressions.add( Query.exp( field, "=", value ) );
			}
			andExpressions.add( Query.or( orExpressions ));
		}
		return andExpressions;
	}

	/**
	 * Add another iterator. This can be used to merge overlapping optimizations
	 * together.
	 * 
	 * @param optimization
	 */
	public void add( OptimizedIterator optimization ) {
		for( int i = 0; i < optimization.fields.size(); i++ ) {
			String field = optimization.fields.get( i );
			Ranges<Value> ranges = optimization.rangesForFields.get( i );
			boolean found = false;
			for( int j = 0; j < fields.size(); j++ ) {
				String existingField = fields.get( j );
				// Ranges for a field already present are added into the existing Ranges object,
				// which is changed in place. New fields are appended using the other iterator's
				// Ranges instance itself.
				if( existingField.equals( field ) ) {
					Ranges<Value> existingRanges = rangesForFields.get( j );
					existingRanges.addAll( ranges );
					found = true;
				}
			}
			if( ! found ) {
				addRanges( field, ranges );
			}
		}
	}
	
	
}
