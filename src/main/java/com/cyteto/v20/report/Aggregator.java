package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.stream.Row;

/**
 * Sums up the columns of a report, each by its aggregate function, either over all rows (the
 * total, without a group column) or for each group of rows with the same value in a group column.
 * Group aggregators are chained from the outermost group inwards: when an outer group ends, the
 * inner groups end too.
 * 
 * A group ends when a row with another group value is aggregated. From then on until the next row,
 * hasTotal() is true and getResults(), getFormattedResults() and getTotalGroupValue() describe
 * the ended group, while the new row already counts for the next one. end() ends the last group.
 */
public class Aggregator {

    /**
     * The aggregate functions of a report column; the ordinals are the old byte codes of
     * Reporting (AGG_NO 0 to AGG_MAX 4).
     */
    public enum Type {
        AGG_NO,
        AGG_SUM,
        AGG_AVG,
        AGG_MIN,
        AGG_MAX
    }

    private final Aggregator parent;

    private final ReportDefinition definition;

    /**
     * -1 for the total.
     */
    private final int groupColumn;

    private final boolean pageBreak;

    private final int size;

    private Value[] current;

    private Value[] currentFormatted;

    private int[] counts;

    private final byte[] columnTypes;

    private Value[] results;

    private Value[] formattedResults;

    private Value currentGroupValue;

    private Value totalGroupValue;

    private boolean hasTotal = false;

    private boolean started = false;


    /**
     * The aggregator of the total over all rows.
     */
    public Aggregator( Application application, Aggregator parent, ReportDefinition definition ) {
        this( application, parent, definition, -1, false );
    }


    /**
     * The aggregator of the groups of the given column.
     * 
     * @param parent the aggregator of the next outer group, or null
     * @param pageBreak true if a page break follows each group
     */
    public Aggregator( Application application, Aggregator parent, ReportDefinition definition, int groupColumn, boolean pageBreak ) {
        this.parent = parent;
        this.definition = definition;
        this.groupColumn = groupColumn;
        this.pageBreak = pageBreak;
        this.size = definition.size();
        this.columnTypes = new byte[ size ];
        reset();
        results = new Value[ size ];
        formattedResults = new Value[ size ];
    }


    /**
     * The type of an old byte code (Reporting.AGG_NO to AGG_MAX); an unknown code gives AGG_NO.
     */
    public static Type aggregateName( byte aggregate ) {
        if ( aggregate < 0 || aggregate >= Type.values().length ) {
            return Type.AGG_NO;
        }
        return Type.values()[ aggregate ];
    }


    /**
     * Counts the row, after ending the current group if the row starts a new one.
     */
    public void aggregate( Row row, Report report ) {
        hasTotal = false;
        if ( groupColumn >= 0 ) {
            Value groupValue = value( row, groupColumn );
            boolean newGroup = ( parent != null && parent.hasTotal() ) || ! Value.equals( groupValue, currentGroupValue );
            if ( started && newGroup ) {
                endGroup();
                hasTotal = true;
                reset();
            }
            currentGroupValue = groupValue == null ? null : new Value( groupValue );
        }
        started = true;

        for ( int i = 0; i < size; i++ ) {
            Type type = definition.get( i ).getAggregate();
            ReportCell cell = row.get( i );
            Value value = cell == null ? null : cell.getValue();
            if ( value == null || value.isNull() ) {
                continue;
            }
            if ( type == Type.AGG_SUM || type == Type.AGG_AVG ) {
                if ( value.getType() != 1 && value.getType() != 2 ) {
                    continue;
                }
                if ( current[ i ] == null ) {
                    current[ i ] = new Value( value );
                }
                else if ( current[ i ].getType() == 1 && value.getType() == 2 ) {
                    current[ i ] = new Value( current[ i ].doubleValue() + value.doubleValue() );
                }
                else {
                    current[ i ].apply( ExpressionOperator.ADD, value );
                }
                counts[ i ]++;
                columnTypes[ i ] = type == Type.AGG_AVG ? 2 : current[ i ].getType();
            }
            else if ( type == Type.AGG_MIN || type == Type.AGG_MAX ) {
                int comparison = current[ i ] == null ? 0 : value.compareTo( current[ i ] );
                if ( current[ i ] == null || ( type == Type.AGG_MIN ? comparison < 0 : comparison > 0 ) ) {
                    current[ i ] = new Value( value );
                    currentFormatted[ i ] = cell.getFormattedValue();
                }
                counts[ i ]++;
                columnTypes[ i ] = value.getType();
            }
            else {
                columnTypes[ i ] = value.getType();
            }
        }
    }


    /**
     * Ends the last group after all rows were aggregated.
     */
    public void end() {
        if ( started ) {
            endGroup();
        }
    }


    private void endGroup() {
        results = currentResults();
        formattedResults = currentFormatted.clone();
        totalGroupValue = currentGroupValue;
    }


    private Value[] currentResults() {
        Value[] values = new Value[ size ];
        for ( int i = 0; i < size; i++ ) {
            if ( current[ i ] == null ) {
                continue;
            }
            if ( definition.get( i ).getAggregate() == Type.AGG_AVG ) {
                values[ i ] = new Value( current[ i ].doubleValue() / counts[ i ] );
            }
            else {
                values[ i ] = new Value( current[ i ] );
            }
        }
        return values;
    }


    private void reset() {
        current = new Value[ size ];
        currentFormatted = new Value[ size ];
        counts = new int[ size ];
    }


    private static Value value( Row row, int index ) {
        ReportCell cell = row.get( index );
        return cell == null ? null : cell.getValue();
    }


    /**
     * True if the last aggregated row ended a group.
     */
    public boolean hasTotal() {
        return hasTotal;
    }


    /**
     * The aggregated value of each column, null where the column has none: for the total the
     * values so far, for a group those of the last ended group.
     */
    public Value[] getResults() {
        return groupColumn < 0 ? currentResults() : results;
    }


    /**
     * For minimum and maximum, the formatted value of the cell that was picked; null elsewhere.
     */
    public Value[] getFormattedResults() {
        return groupColumn < 0 ? currentFormatted.clone() : formattedResults;
    }


    /**
     * The type of the column's values as aggregated (FLOAT for an average); STRING before any.
     */
    public byte getColumnType( int index ) {
        return columnTypes[ index ];
    }


    public int getGroupColumn() {
        return groupColumn;
    }


    /**
     * The group value of the last ended group.
     */
    public Value getTotalGroupValue() {
        return totalGroupValue;
    }


    /**
     * The group value of the group the last row belongs to.
     */
    public Value getCurrentGroupValue() {
        return currentGroupValue;
    }


    public boolean getPageBreak() {
        return pageBreak;
    }

}
