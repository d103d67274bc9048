/*
 * Turns a report's total cells into gauge-style watch results instead of writing a file. Of the
 * print callbacks the base report drives, only printColumn does work, and only for total cells
 * whose column defines value-based formats. For each such cell it records the value, a caption and
 * one colored range per format, builds a min/max scale around them, and expresses the value and
 * each range start as a percentage of that scale. The results collect in a list that createView
 * later hands to a single WatchComponent and to the returned WatchReportResult.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.watch.WatchRange;
import com.cyteto.v20.watch.WatchResult;
import com.cyteto.v20.watch.WatchUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class WatchReport
        extends Report {

    private static final long serialVersionUID = 1L;
    /**
     * Filled by printColumn with one entry per qualifying total cell, in call order, and read by
     * createView; the same list object ends up in the returned WatchReportResult.
     */
    private List<WatchResult> results;
    /**
     * Locale-specific formatter used only for duration captions; other captions use the cell's
     * pattern, the field, or NumberUtils.
     */
    private NumberFormat userNumberFormat;

    public WatchReport(
            Application application,
            DocumentList data,
            ReportDefinition definition )
            throws ParseException {

        super( application, data, definition, OutputFormat.WATCH );

        this.results = new ArrayList<>();
        this.userNumberFormat = NumberFormat.getNumberInstance( application.getLocale() );

    }

    /**
     * Non-total cells and columns without value-based formats produce nothing, and the return
     * value is 1 in every case.
     */
    protected int printColumn(
            ReportCell cell,
            boolean formatAsSum,
            Value rowIndexValue,
            List<Value> discriminatorValues,
            byte cellType,
            boolean isSubTotal,
            boolean isTotal )
            throws IOException {

        if ( isTotal ) {

            ReportColumn column = cell.getReportColumn();
            ValueBasedFormats valueBasedFormats =
                    column.getValueBasedFormats();

            if ( valueBasedFormats != null ) {

                WatchResult watchResult = new WatchResult();

                watchResult.setTitle(
                        definition.getTitle( application ) );
                watchResult.setDescription(
                        definition.getQueryDescription() );

                // Min and max start at the cell's own value, so the scale covers the value before
                // the range bounds widen it.
                double value = cell.getValue().doubleValue();
                double min = value;
                double max = value;

                watchResult.setValue(
                        new BigDecimal( value ) );
                watchResult.setValueCaption(
                        format( cell, value ) );

                // Each range's low bound becomes a start value with its own caption and the
                // format's background color; ranges are visited in the map's key order, which
                // decides which one counts as first below.
                SortedMap<Range<Double>, ValueBasedFormat> ranges =
                        valueBasedFormats.createRanges(
                                application.getApplicationValues()
                        );

                for ( Map.Entry<Range<Double>, ValueBasedFormat> entry : ranges.entrySet() ) {

                    Range<Double> range = entry.getKey();
                    ValueBasedFormat format = entry.getValue();
                    WatchRange watchRange = new WatchRange();
                    // A range with no low bound is shown as starting at 0.0.
                    double lowValue = range.getLowValue() == null
                            ? 0.0
                            : range.getLowValue().doubleValue();

                    watchRange.setStartValue( new BigDecimal( lowValue ) );
                    watchRange.setStartCaption( format( cell, lowValue ) );

                    // Unlimited bounds (see isUnlimited) are kept out of min so that an open-ended
                    // range cannot stretch the scale to -Double.MAX_VALUE; max takes every low
                    // bound.
                    if ( !isUnlimited( lowValue ) ) {
                        min = lowValue < min ? lowValue : min;
                    }

                    max = lowValue > max ? lowValue : max;

                    watchRange.setColor(
                            format.getBackgroundColor() );

                    watchResult.getRanges().add( watchRange );

                }

                // From here on the scale is whatever WatchUtils.expandRange returns for the
                // collected min and max, not the raw values.
                Range<Double> expanded =
                        WatchUtils.expandRange( min, max );
                min = expanded.getLowValue();
                max = expanded.getHighValue();

                if ( !watchResult.getRanges().isEmpty() ) {

                    WatchRange firstRange =
                            watchResult.getRanges().get( 0 );

                    // An unlimited first start cannot be placed on the scale, so it is replaced.
                    // If the second range already starts exactly at the expanded min, the first is
                    // dropped so that no two ranges share a start. Otherwise the first range is
                    // moved to min and given a new caption. Both BigDecimals come from the double
                    // constructor, so equals matches only identical doubles.
                    if ( isUnlimited( firstRange.getStartValue().doubleValue() ) ) {

                        if ( watchResult.getRanges().size() > 1
                                && watchResult.getRanges()
                                        .get( 1 )
                                        .getStartValue()
                                        .equals( new BigDecimal( min ) ) ) {

                            watchResult.getRanges().remove( 0 );

                        } else {

                            firstRange.setStartValue(
                                    new BigDecimal( min ) );

                            firstRange.setStartCaption(
                                    format( cell, min ) );

                        }

                    }

                }

                // Normalizing waits until the first range is settled, so the value and every range
                // start use the same expanded min and max.
                watchResult.setNormalizedValue(
                        normalize( watchResult.getValue(), min, max ) );

                for ( WatchRange range : watchResult.getRanges() ) {

                    range.setStartNormalized(
                            normalize( range.getStartValue(), min, max ) );

                }

                watchResult.roundByDigits( 2 );

                results.add( watchResult );

            }

        }

        return 1;

    }

    /**
     * True for ±Double.MAX_VALUE and the infinities. At that magnitude neighbouring doubles are
     * far more than 1 apart, so no other finite value passes; for example, 1e308 leaves a
     * difference near 8e307 and is not unlimited.
     */
    private boolean isUnlimited( double value ) {

        return ( Double.MAX_VALUE - Math.abs( value ) ) < 1;

    }

    /**
     * Gives the value's percentage position between min and max. A null value sits at min and
     * yields 0, and a zero span yields 0 instead of dividing by zero. Example: min 0, max 200,
     * value 50 gives 50 / 200 * 100 = 25.
     */
    private BigDecimal normalize( BigDecimal value, double min, double max ) {

        double v = ( value == null ? min : value.doubleValue() );

        if ( ( max - min ) == 0 ) {
            return new BigDecimal( 0 );
        }

        return new BigDecimal( ( v - min ) / ( max - min ) * 100.0 );

    }

    /**
     * Caption precedence: a field with SubType DURATION gets duration text in the definition's
     * classic or industrial style, then the cell's own number-format pattern applies, then the
     * field's localized formatting, and last NumberUtils. A missing template or an index of -1
     * means there is no field, which skips the first and third choices.
     */
    private String format( ReportCell cell, double value ) {

        DocumentField field = null;

        if ( cell.getTemplate() != null
                && cell.getIndex() != -1 ) {

            DocumentTemplate template = cell.getTemplate();
            int fieldIndex = cell.getIndex();
            field = template.getField( fieldIndex );

        }

        Value subType =
                field == null
                        ? null
                        : field.getProperty( "SubType" );

        if ( subType != null ) {

            if ( subType.stringValue().equals( "DURATION" ) ) {

                return StringUtils.formatDuration(
                        value,
                        2,
                        definition.getClassicDurationFormat()
                                ? DurationDisplayStyle.CLASSIC
                                : DurationDisplayStyle.INDUSTRIAL,
                        userNumberFormat );

            }

        }

        String numberFormat = cell.getNumberFormat();

        if ( numberFormat != null ) {

            return new DecimalFormat( numberFormat ).format( value );

        }

        if ( field != null ) {

            return field.formatAndLocalize( application, new Value( value ) );

        }

        return NumberUtils.formatNumber( value );

    }

    @Override
    protected void closeWriter() throws IOException {
        // we have no writer
    }

    /**
     * Only wraps results already collected, so it is meaningful after the report has run; the view
     * holds one WatchComponent fed with every result, and the returned result shares the same
     * list.
     */
    public ReportResult createView( Fileset files ) {

        View view = new View( application );
        view.setCaption( Loc.name( "Preview" ).toString( application ) );
        view.setIcon( "fff_chart_bar" );

        Geometry g = new Geometry();
        WatchComponent watchComponent = new WatchComponent( "Watch", g );
        view.add( watchComponent, null, null );

        for ( WatchResult result : results ) {

            watchComponent.addWatch( result );

        }

        return new WatchReportResult( view, results );

    }

    /**
     * The layout callbacks from here on produce nothing because watch output comes only from the
     * totals captured in printColumn.
     */
    @Override
    protected void printText( String text ) throws IOException {

        // ignore

    }

    @Override
    protected void printReportHeader() throws IOException {

        // ignore

    }

    @Override
    protected void printReportFooter() throws IOException {

        // ignore

    }

    @Override
    protected void printPageHeader( int page ) throws IOException {

        // ignore

    }

    @Override
    protected void printPageFooter( int page ) throws IOException {

        // ignore

    }

    @Override
    protected void printTableHeader( int page ) throws IOException {

        // ignore

    }

    @Override
    protected void printTableFooter( int page ) throws IOException {

        // ignore

    }

    @Override
    protected void printPageBreak() throws IOException {

        // ignore

    }

    @Override
    protected void printPageCounter( int page ) throws IOException {

        // ignore

    }

    @Override
    protected void printColumnHeader( int column ) throws IOException {

        // ignore

    }

    @Override
    protected void printExtraHeader( ExtraRowCell cell ) throws IOException {

        // ignore

    }

    @Override
    protected void printLineStart( boolean isHeader, DataRow row )
            throws IOException {

        // ignore

    }

    @Override
    protected void printLineEnd( boolean isHeader )
            throws IOException {

        // ignore

    }

    @Override
    protected void printIndex( byte id ) throws IOException {

        // ignore

    }

    @Override
    protected void printIndex( String index ) throws IOException {

        // ignore

    }

    /**
     * No file suffix, header or footer is supplied, since this report writes no file.
     */
    @Override
    protected String getFileSuffix() {
        return null;
    }

    @Override
    protected String getFileHeader() {
        return null;
    }

    @Override
    protected String getFileFooter() {
        return null;
    }

    @Override
    protected boolean multiPage() {

        return false;

    }

    @Override
    protected boolean rowWasCreated( Row row, Document source ) {
        // do nothing;
        return true;
    }

    @Override
    protected void openWriter() throws IOException {
        // do nothing
    }

    @Override
    protected void openDocument() throws IOException {
        // do nothing
    }

    @Override
    protected void closeDocument() throws IOException {
        // do nothing
    }

}
