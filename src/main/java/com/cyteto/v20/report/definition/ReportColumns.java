/*
 * Holds report column definitions in the order they were added and lazily derives from them an
 * expanded column list for output. Each expanded read calls update(), which rebuilds only after
 * add() or setDirty() has marked the lists stale. The rebuild copies plain, SUM and TOTAL columns
 * through and replaces each periods-placeholder column with one IntervalColumn per periodic column
 * per time period of the report definition. While rebuilding, it fills a map from each internal
 * index to the external indices it produced, which getExternalColumns and getExternalColumn answer
 * from.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.document.format.MutableValueBasedFormats;
import com.cyteto.v20.document.format.StaticFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.Color;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Smart list of column definitions.
 */
public class ReportColumns implements Iterable<ReportColumn>, Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Columns as added; indices into this list are the internal indices used throughout.
     */
    private List<ReportColumn> columnsInternal = new ArrayList<>();
    /**
     * Derived list, cleared and refilled by update(); getExpandedColumns hands out this same list,
     * so its contents change on the next rebuild.
     */
    private List<ReportColumn> columnsExternal = new ArrayList<>();

    /**
     * Maps an internal index to the external indices built from it; a placeholder itself gets no
     * entry.
     */
    private Map<Integer,List<Integer>> internalExternalColumns = new HashMap<>();
    /**
     * Maps a position in the getPeriodicColumns() result to its internal index; that method fills
     * it and expandPeriodic() reads it.
     */
    private Map<Integer,Integer> periodicInternalColumns = new HashMap<>();

    /**
     * Starts true so the first expanded read builds the external list.
     */
    private boolean dirty = true;


    private ReportDefinition reportDefinition;

    /**
     * Null while the definition has no interval; createIntervals() then yields no periods, so no
     * IntervalColumn is built with a null format.
     */
    private DateFormat dateFormat;
    private AppFreeTranslator translator;


    public ReportColumns(
        ReportDefinition reportDefinition,
        AppFreeTranslator translator ) {

        this.reportDefinition = reportDefinition;
        this.translator = translator;

        if ( reportDefinition.getInterval() != null ) {
            dateFormat = DateUtils.createDateFormat(
                reportDefinition.getInterval(),
                translator );
        }

    }


    /**
     *  Add column definition to internal column list.
     */
    public void add( ReportColumn column ) {
        // Only marks the lists stale; the external list is rebuilt on the next expanded read, not
        // here.
        dirty = true;
        columnsInternal.add( column );
    }


    /**
     *  Size of expanded external list of columns.
     */
    public int expandedSize() {
        update();
        return columnsExternal.size();
    }


    /**
     *  Size of internal list of columns.
     */
    public int internalSize() {
        return columnsInternal.size();
    }


    /**
     *  Get expanded, external column with given index.
     */
    public ReportColumn expandedGet( int index ) {
        // The index is into the expanded list, which can be longer than the internal one: two
        // periodic columns over three periods give six interval columns.
        update();
        return columnsExternal.get( index );
    }


    /**
     *  Get internal column with given index.
     */
    public ReportColumn internalGet( int index ) {
        return columnsInternal.get( index );
    }


    /**
     * Rebuilds from scratch by walking the internal columns in order, so external order follows
     * internal order, and each placeholder's expansion is inserted where the placeholder sits.
     */
    private void update() {
        if ( dirty ) {
            dirty = false;

            columnsExternal.clear();
            internalExternalColumns.clear();

            // Recreated on every rebuild so that a changed interval gets a matching date format.
            if ( reportDefinition.getInterval() != null ) {
                dateFormat = DateUtils.createDateFormat(
                    reportDefinition.getInterval(), translator );
            }


            for ( int i = 0; i < columnsInternal.size(); i++ ) {
                ReportColumn column = columnsInternal.get( i );
                PeriodicColumnMode periodicColumnMode =
                        column.getPeriodicColumnMode();


                // The placeholder test comes before the mode test, so a placeholder is never added
                // itself. A second placeholder repeats the whole expansion.
                if ( column.getPeriodsPlaceHolder() ) {
                    expandPeriodic();
                } else if ( periodicColumnMode == null
                    || periodicColumnMode == PeriodicColumnMode.NONE
                    || periodicColumnMode == PeriodicColumnMode.SUM
                    || periodicColumnMode == PeriodicColumnMode.TOTAL ) {

                    // PERIODIC, ACCUMULATED and ACCUMULATED_START columns reach neither branch, so
                    // they appear only inside placeholder expansions; without a placeholder they
                    // are absent from the expanded list.
                    columnsExternal.add( column );
                    mapExternalColumn( i, columnsExternal.size() - 1 );
                }

            }
        }
    }


    /**
     * Appends one IntervalColumn per periodic column for each period in turn, so the order is
     * period-major: columns A and B over three periods give A1 B1 A2 B2 A3 B3. Every second period
     * (the 2nd, 4th, and so on) gets background-shaded formats.
     */
    private void expandPeriodic() {
        // Must run before the period loop, because this call fills periodicInternalColumns, which
        // the loop reads.
        List<ReportColumn> periodicColumns = getPeriodicColumns();
        List<TimePeriod> periods = createIntervals();

        // Lookup alternative color

        ValueBasedFormat alternativeFormat = new ValueBasedFormatImpl();
        // The shaded background is the definition's alternative color, or white when it has none.
        Color alternativeColor =
            reportDefinition.getAlternativeBackgroundColor();
        alternativeFormat.setBackgroundColor(
            alternativeColor == null ? Color.white : alternativeColor );

        ValueBasedFormats staticFormats = new StaticFormat( alternativeFormat );
        boolean alternative = false;
        List<ValueBasedFormats> periodicFormats = new ArrayList<>();

        // The flag flips on every pass, but the iterator advances only on passes where it is true.
        // So periodicFormats ends with exactly one entry per periodic column, in the same order,
        // which formatIndex in the period loop relies on.
        for ( Iterator<ReportColumn> p = periodicColumns.iterator();
              p.hasNext(); ) {
            if ( alternative ) {
                ReportColumn c = p.next();
                ValueBasedFormats definedFormats =
                    c.getValueBasedFormats();
                // A column without its own formats gets the plain shaded format; otherwise its
                // formats are reparsed from their text form into a fresh copy, shaded, and given
                // the shaded default, falling back to the plain shaded format if parsing fails.
                if ( definedFormats == null ) {
                    periodicFormats.add( staticFormats );
                } else {
                    try {
                        ValueBasedFormatsImpl mergedFormats =
                            new ValueBasedFormatsImpl(
                                definedFormats.format() );

                        mergeAlternatingBackgroundColorIntoValueBasedFormats(
                            mergedFormats,
                            alternativeColor );

                        mergedFormats.setDefaultFormat( alternativeFormat );
                        periodicFormats.add( mergedFormats );
                    } catch (ParseException ex) {
                        // Defined formats could not be parsed
                        periodicFormats.add( staticFormats );
                    }
                }
            }
            alternative = !alternative;
        }

        // Reset so that the first period is unshaded.
        alternative = false;

        for ( TimePeriod period : periods ) {

            int formatIndex = 0;

            for ( int i = 0; i < periodicColumns.size(); i++ ) {
                ReportColumn c = periodicColumns.get( i );

                // Maps back to the internal index so the new column is recorded under the periodic
                // column it came from, not under the placeholder.
                int internalIndex = periodicInternalColumns.get( i );

                ReportColumn c2 = new IntervalColumn(
                        c, dateFormat, period,
                        reportDefinition.getInterval() );
                // In shaded periods formatIndex rises together with i, so column i takes entry i;
                // unshaded periods keep the formats copied from the base column.
                if ( alternative ) {
                   c2.setValueBasedFormats(
                       periodicFormats.get( formatIndex ) );
                   formatIndex++;
                }

                columnsExternal.add( c2 );
                mapExternalColumn( internalIndex, columnsExternal.size() - 1 );
            }
            alternative = !alternative;
        }
    }


    /**
     * Adjusts the parsed formats in place. A format without a background takes the alternative
     * color, which may be null, while a format with a background is darkened only when an
     * alternative color is set.
     */
    private void mergeAlternatingBackgroundColorIntoValueBasedFormats(
        MutableValueBasedFormats valueBasedFormats,
        Color alternativeColor ) {

        for ( ValueBasedFormat f : valueBasedFormats ) {
            if ( f.getBackgroundColor() == null ) {
                f.setBackgroundColor( alternativeColor );
            } else if ( alternativeColor != null ) {
                f.setBackgroundColor( f.getBackgroundColor().darker() );
            }
        }
    }


    /**
     *  Get all periodic columns, but not the periods-place-holder column.
     *  These columns drive the expansion of periodic columns.
     */
    public List<ReportColumn> getPeriodicColumns() {
        // Fills periodicInternalColumns as a side effect; entries are overwritten by position and
        // never removed, so keys beyond the current result size can remain from earlier calls.
        List<ReportColumn> result = new ArrayList<>();
        for ( int i = 0; i < columnsInternal.size(); i++ ) {
            ReportColumn c = columnsInternal.get( i );
            if ( ! c.getPeriodsPlaceHolder() ) {
                PeriodicColumnMode columnMode = c.getPeriodicColumnMode();
                if (columnMode == PeriodicColumnMode.PERIODIC ||
                    columnMode == PeriodicColumnMode.ACCUMULATED ||
                    columnMode == PeriodicColumnMode.ACCUMULATED_START) {
                    result.add( c );
                    periodicInternalColumns.put( result.size() - 1, i );
                }
            }
        }
        return result;
    }


    /**
     * Unlike getPeriodicColumns(), this also counts SUM and TOTAL columns: any mode other than
     * null or NONE.
     */
    public boolean hasPeriodicColumns() {
        for ( ReportColumn column : columnsInternal ) {
            if ( ! column.getPeriodsPlaceHolder() ) {
                PeriodicColumnMode columnMode = column.getPeriodicColumnMode();
                if ( columnMode != null
                    && columnMode != PeriodicColumnMode.NONE ) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean hasPeriodicSumColumns() {
        for ( ReportColumn column : columnsInternal ) {
            if ( ! column.getPeriodsPlaceHolder() ) {
                PeriodicColumnMode columnMode = column.getPeriodicColumnMode();
                if ( columnMode != null
                    && columnMode == PeriodicColumnMode.SUM ) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True when any placeholder exists, whether or not periodic columns would fill it.
     */
    public boolean hasPeriodsColumn() {
        for ( ReportColumn column: columnsInternal ) {
            if ( column.getPeriodsPlaceHolder() ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Empty when the start, end or interval is missing, which makes a placeholder expand to
     * nothing.
     */
    private List<TimePeriod> createIntervals() {
        if ( reportDefinition.getPeriodStart() == null ||
             reportDefinition.getPeriodEnd() == null ||
             reportDefinition.getInterval() == null ) {

            return Collections.emptyList();

        }

        Date start = reportDefinition.getPeriodStart().getTime();
        Date end = reportDefinition.getPeriodEnd().getTime();

        return DateUtils.createIntervals(
            start,
            end,
            reportDefinition.getInterval() );
    }


    /**
     * Needed after changing anything the expansion reads other than through add(), such as the
     * definition's interval, its period range or a column's mode, since nothing else marks the
     * lists stale.
     */
    public void setDirty() {
        dirty = true;
    }


    /**
     * Iteration is over expanded columns only.
     */
    @Override
    public Iterator<ReportColumn> iterator() {
        // Goes through getExpandedColumns(), so iterating may trigger a rebuild.
        return getExpandedColumns().iterator();
    }


    public Iterable<ReportColumn> getInternalColumns() {
        return columnsInternal;
    }


    public Iterable<ReportColumn> getExpandedColumns() {
        update();
        return columnsExternal;
    }


    /**
     *  Get all external columns that belong to given internal column.
     *  @param internalIndex Index into internal column list.
     *  @return Indices into external column list.
     */
    public List<Integer> getExternalColumns( int internalIndex ) {
        // After the rebuild, an internal column with no mapped external columns gets a list
        // holding its own internal index, stored in the map until the next rebuild. The stored
        // list itself is returned.
        update();
        List<Integer> external = internalExternalColumns.get( internalIndex );
        if ( external == null ) {
            external = new ArrayList<>();
            internalExternalColumns.put( internalIndex, external );
        }
        if ( external.isEmpty() ) {
            external.add( internalIndex );
        }
        return external;
    }


    /**
     *  Get index of external column belonging to <code>internalIndex</code>
     *  and period <code>period.</code>
     */
    public int getExternalColumn(
            int internalIndex, TimePeriod period ) {

        // Returns the first mapped index whose column is either not an IntervalColumn, and so
        // matches any period, or has a period equal to the given one; -1 when none matches.
        for ( int i : getExternalColumns( internalIndex ) ) {
            ReportColumn column = expandedGet( i );
            if ( column instanceof IntervalColumn ) {
                IntervalColumn intervalColumn = (IntervalColumn) column;
                if ( intervalColumn.getTimePeriod().equals( period ) ) {
                    return i;
                }
            } else {
                return i;
            }
        }

        return -1;
    }


    /**
     * Appends to the list for the internal index, creating the list on first use, so indices
     * accumulate in the order the external columns were built.
     */
    private void mapExternalColumn(
        int internalIndex, int externalIndex ) {

        List<Integer> external = internalExternalColumns.get( internalIndex );
        if ( external == null ) {
            external = new ArrayList<>();
            internalExternalColumns.put( internalIndex, external );
        }
        external.add( externalIndex );

    }

}
