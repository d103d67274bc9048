/*
 * Builds a report column by copying every setting of an existing column and binding the copy to
 * one time period and interval, with the formatted start date of the period as its subcaption.
 * ReportColumns creates one of these per periodic column per period when it expands a periods
 * placeholder. Its getExternalColumn compares getTimePeriod() against a requested period to pick
 * the matching column.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.util.TimePeriod;

import java.text.DateFormat;

public class IntervalColumn extends ReportColumn {

    private static final long serialVersionUID = 1;

    /**
     * Both fields are set only by the constructor; there are no setters.
     */
    private TimePeriod timePeriod;
    private TimeInterval interval;


    public IntervalColumn( ReportColumn baseColumn,
                           DateFormat dateFormat,
                           TimePeriod timePeriod,
                           TimeInterval interval ) {

        // Copies the base column's settings one by one through the superclass constructor,
        // including its value-based formats, which ReportColumns may replace afterwards for shaded
        // periods.
        super( baseColumn.getDefinition(),
               baseColumn.getCaptionPathProcessor(),
               baseColumn.getFieldName(),
               baseColumn.isVisible(),
               baseColumn.isFlat(),
               baseColumn.getAggregate(),
               baseColumn.getGroup(),
               baseColumn.getPageBreak(),
               baseColumn.getFormula(),
               baseColumn.getCaption(),
               baseColumn.getChartIndex(),
               baseColumn.getChartData(),
               baseColumn.getChartZData(),
               baseColumn.getChartAnnotation(),
               baseColumn.isChartDiscriminator(),
               baseColumn.getValueBasedFormats(),
               baseColumn.getNumberFormat(),
               baseColumn.getSortKey(),
               baseColumn.getAsc(),
               baseColumn.getColumnWidthPercent(),
               baseColumn.getColumnWidthPixel(),
               baseColumn.getPeriodicColumnMode(),
               baseColumn.getPeriodsPlaceHolder(),
               baseColumn.isImported(),
               baseColumn.getImportKey(),
               baseColumn.getLookupField(),
               baseColumn.getImportColumn(),
               baseColumn.getMapping(),
               baseColumn.getDefaultValue(),
               baseColumn.getPattern(),
               baseColumn.getAutoTranslate(),
               baseColumn.getColumnId() );

        // The period must be non-null, since its start is formatted into the subcaption below.
        this.timePeriod = timePeriod;
        this.interval = interval;


        // Set subcaption to formatted start date
        setSubCaption( dateFormat.format( timePeriod.getStart().getTime() ) );

    }


    /**
     * Returns the period and interval given at construction.
     */
    @Override
    public TimePeriod getTimePeriod() {
        return timePeriod;
    }


    @Override
    public TimeInterval getTimeInterval() {
        return interval;
    }

}
