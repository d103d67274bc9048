/*
 * Collects data transformation filters in the order they are added and, on create, links them into
 * a chain from a tap to an outlet. The stack field serves as an ordered list: index 0 is the first
 * filter the data reaches and the top is the last one before the outlet. The rename and fixed
 * methods add to the top filter when it has the same class, so consecutive calls produce one
 * filter instead of several. Adding filters does not link anything until create is called.
 */
package com.cyteto.v20.flow.util;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.condition.FieldValueCondition;
import com.cyteto.v20.condition.condition.MandatoryFieldsCondition;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.Outlet;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.Trigger;
import com.cyteto.v20.flow.filter.ConcatFilter;
import com.cyteto.v20.flow.filter.CopyFieldFilter;
import com.cyteto.v20.flow.filter.DropFilter;
import com.cyteto.v20.flow.filter.FindDocumentFilter;
import com.cyteto.v20.flow.filter.FindDocumentsFilter;
import com.cyteto.v20.flow.filter.FixValueFilter;
import com.cyteto.v20.flow.filter.ParseDateTimeFilter;
import com.cyteto.v20.flow.filter.ParseNumberFilter;
import com.cyteto.v20.flow.filter.RenameFilter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Creates a flow, that is, a stack of data transformation steps.
 *
 */
public class EasyFlow {

    /**
     * Holds the filters in insertion order. create reads them by index, so the order of the push
     * calls decides the order in which data passes through them.
     */
    private Stack<Target> stack = new Stack<>();
    private String name;


    public EasyFlow( String name ) {
        this.name = name;
    }


    public EasyFlow rename( String source, String target ) {

        // Consecutive renames go into one RenameFilter. For example, rename("a","b") then
        // rename("c","d") gives one filter with two mappings, while a copy in between starts a new
        // filter.
        if ( lastIs( RenameFilter.class ) ) {
            ((RenameFilter)last()).add( source, target );
        }
        else {
            RenameFilter filter = new RenameFilter( null, new HashMap<>() );
            add( filter );
            filter.add( source, target );
        }
        return this;
    }


    public void add( Target target ) {
        stack.push( target );
    }


    private Target last() {
        return stack.peek();
    }


    /**
     * Compares the exact runtime class, so an instance of a subclass does not match. An empty
     * stack yields false.
     */
    private boolean lastIs( Class<?> cls ) {

        if ( !stack.isEmpty() ) {
            return stack.peek().getClass().equals( cls );
        }

        return false;
    }


    /**
     * With no filters, the tap links straight to the outlet. Otherwise the tap links to the first
     * filter, each filter links to the next, and the last filter links to the outlet. Three
     * filters A, B and C give tap→A→B→C→outlet.
     */
    public Flow create( Trigger trigger, Tap tap, Outlet outlet ) {

        if ( stack.isEmpty() ) {
            tap.link( outlet );
        }
        else {
            tap.link( stack.get( 0 ) );
        }

        for ( int i = 0; i < stack.size(); i++ ) {
            Target target = stack.get( i );
            if ( i < stack.size() - 1 ) {
                target.link( stack.get( i + 1 ) );
            }
            else {
                target.link( outlet );
            }
        }

        return new Flow( name, trigger );
    }


    public EasyFlow fixed( String field, Value value ) {
        return fixed( field, value, false );
    }


    public EasyFlow fixed( String field, Value value, boolean evalExpression ) {

        if ( lastIs( FixValueFilter.class ) ) {
            FixValueFilter last = (FixValueFilter)last();
            // The top filter is extended only when its expression-evaluation mode matches the
            // request. A mismatch pushes a new FixValueFilter with the requested mode.
            if ( last.evalsExpressions() == evalExpression ) {
                last.add( field, value );
                return this;
            }
        }

        FixValueFilter filter = new FixValueFilter( null, new HashMap<>(), evalExpression );
        add( filter );
        filter.add( field, value );
        return this;
    }


    public EasyFlow parseDate( String fieldName, String formatSpec ) {
        // The field is parsed in place because the same name is passed as both source and target.
        add( new ParseDateTimeFilter( null, fieldName, fieldName, new SimpleDateFormat( formatSpec ) ) );
        return this;
    }


    public EasyFlow parseNumber( String fieldName, NumberFormat numberFormat ) {
        add( new ParseNumberFilter( null, fieldName, fieldName, numberFormat ) );
        return this;
    }


    public EasyFlow parseNumber( String fieldName ) {

        // TODO: Sensible default format?
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator( '.' );
        // Sets a dot as the decimal separator, whatever the default locale's symbols are.
        NumberFormat numberFormat = new DecimalFormat( "####.######", symbols );

        add( new ParseNumberFilter( null, fieldName, fieldName, numberFormat ) );
        return this;
    }


    public EasyFlow copy( String source, String target ) {
        CopyFieldFilter filter = new CopyFieldFilter( null, new HashMap<>() );
        add( filter );
        filter.add( source, target );
        return this;
    }


    public void dropIfEmpty( String field ) {
        Set<String> fields = new HashSet<>();
        fields.add( field );
        dropIf( new MandatoryFieldsCondition( field, fields, true, null, true ) );
    }


    public void dropIf( Condition condition ) {
        add( new DropFilter( null, condition ) );
    }


    public void dropIf( String field, String comparator, String value ) {
        dropIf( field, comparator, new Value( value ) );
    }


    public void dropIf( String field, String comparator, Value value ) {
        dropIf( field, Comparator.fromShort( comparator ), new Value( value ) );
    }


    public void dropIf( String field, Comparator.Type comparator, Value value ) {
        // Every comparison-based dropIf ends here: it builds a FieldValueCondition on the given
        // field and adds a DropFilter for it.
        dropIf( new FieldValueCondition( field, field, comparator, value, false, false, null, false ) );
    }


    public void findDocument( String field, Query query ) {
        // Same as the four-argument overload with dropOnNotFound false and dropOnFoundMany true.
        add( new FindDocumentFilter( null, field, query, false, true ) );
    }


    public void findDocument( String field, Query query, boolean dropOnNotFound, boolean dropOnFoundMany ) {
        add( new FindDocumentFilter( null, field, query, dropOnNotFound, dropOnFoundMany ) );
    }


    public void findDocuments( String field, Query query ) {
        add( new FindDocumentsFilter( null, field, query ) );
    }


    public void concat( String field1, String field2, String separator, String targetField ) {
        add( new ConcatFilter( null, field1, field2, targetField, separator ) );
    }

}
