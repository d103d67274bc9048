/*
 * Holds one report cell: its raw value, an optional formatted text value, a document link, an
 * access-denied flag, and the column settings it delegates to its ReportColumn.
 * createFormattedValue turns a date or number into text using the column's pattern, caching format
 * objects by pattern in maps the caller supplies. getFormattedInternalValue then parses that text
 * back into a number, so the value matches what is displayed.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

public class ReportCell {

    /**
     * Shared placeholder built with the private constructor, so every field is null, zero or
     * false.
     */
    public static final ReportCell EMPTY_CELL = new ReportCell();

    private Value value;

    /**
     * Null until createFormattedValue succeeds; a later call that cannot format resets it to null.
     */
    private Value formattedValue;

    private DocumentLink documentLink;

    /**
     * Field index within template, used by getLinkingAllowed.
     */
    private int index;

    private boolean accessDenied = false;

    private int column;

    private DocumentTemplate template;

    private ReportColumn reportColumn;

    private ValueBasedFormat format;

    public ReportCell( int column,
    		DocumentTemplate template,
    		int index,
    		ReportColumn reportColumn ) {
        this.column = column;
        this.template = template;
        this.index = index;
        this.reportColumn = reportColumn;
    }

    /**
     * Builds new Value objects from the original's value and formatted value, while the template,
     * column, link and format stay shared references.
     */
    public ReportCell( ReportCell original ) {
        this.column = original.column;
        this.template = original.template;
        this.index = original.index;
        this.reportColumn = original.reportColumn;
        this.accessDenied = original.accessDenied;
        this.documentLink = original.documentLink;
        this.value = new Value( original.value );
        this.format = original.getFormat();
        if ( original.formattedValue != null ) {
            this.formattedValue = new Value( original.formattedValue );
        }
    }

    private ReportCell() {
    }

    public boolean getAccessDenied() {
        return accessDenied;
    }

    public void setAccessDenied( boolean accessDenied ) {
        this.accessDenied = accessDenied;
    }

    public Value getValue() {
        return value;
    }

    public void setValue( Value value ) {
        this.value = value;
    }

    public Value getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue( Value formattedValue ) {
        this.formattedValue = formattedValue;
    }

    public DocumentLink getDocumentLink() {
        return documentLink;
    }

    public void setDocument( DocumentLink documentLink ) {
        this.documentLink = documentLink;
    }

    public int getIndex() {
        return index;
    }

    public int getColumn() {
        return column;
    }

    public ValueBasedFormats getValueBasedFormats() {
        return reportColumn.getValueBasedFormats();
    }

    public String getNumberFormat() {
        return reportColumn.getNumberFormat();
    }

    public DocumentTemplate getTemplate() {
        return template;
    }

    public Double getColumnWidthPercent() {
        return reportColumn.getColumnWidthPercent();
    }

    public Double getColumnWidthPixel() {
        return reportColumn.getColumnWidthPixel();
    }

    /**
     * Defaults to true when there is no template or the template has no field at this index.
     */
    public boolean getLinkingAllowed() {
        if ( template != null ) {
            DocumentField field = template.getField( index );
            if ( field != null ) {
                return field.getLinkingAllowed();
            }
        }
        return true;
    }

    public ValueBasedFormat getFormat() {
        return format;
    }

    public void setFormat( ValueBasedFormat format ) {
        this.format = format;
    }

    public ReportColumn getReportColumn() {
        return reportColumn;
    }

    public void createFormattedValue( Application application,
                                      Map<String, DateFormat> dateFormatCache,
                                      Map<String, NumberFormat> numberFormatCache ) {

        createFormattedValue( getValue(), application, dateFormatCache, numberFormatCache );

    }

    /**
     * Does nothing when the column has no pattern or the value is missing or null-valued. Cached
     * formats are keyed by pattern alone, so a number cache holds symbols from the locale of the
     * application that first created each entry and should serve a single locale.
     */
    public void createFormattedValue( Value value,
                                      Application application,
                                      Map<String, DateFormat> dateFormatCache,
                                      Map<String, NumberFormat> numberFormatCache ) {
        String formatString = getNumberFormat();
        if ( formatString != null && value != null && value.isNull() == false ) {
            Value formattedValue = null;
            if ( Value.isDate(value.getType()) ) {
                DateFormat dateFormat = dateFormatCache.get( formatString );
                if ( dateFormat == null ) {
                    dateFormat = new SimpleDateFormat( formatString );
                    dateFormatCache.put( formatString, dateFormat );
                }
                // Converts the date-time value to epoch milliseconds through its Date before
                // formatting.
                formattedValue = new Value( dateFormat.format( value.dateTimeValue().getTime().getTime() ) );
            }
            else if ( Value.isNumber(value.getType()) ) {
                NumberFormat numberFormat = (NumberFormat)numberFormatCache.get( formatString );
                if ( numberFormat == null ) {
                    // Uses locale-specific symbols with half-up rounding; pattern "#,##0.00" turns
                    // 1234.5 into "1,234.50" in an English locale.
                    numberFormat = new DecimalFormat( formatString, DecimalFormatSymbols.getInstance( application.getLocale() ) );
                    numberFormat.setRoundingMode( RoundingMode.HALF_UP );
                    numberFormatCache.put( formatString, numberFormat );
                }
                // Infinite and NaN doubles are left unformatted, so formattedValue stays null.
                if ( Double.isInfinite(value.doubleValue()) == false &&
                        Double.isNaN(value.doubleValue()) == false ) {
                   formattedValue = new Value( numberFormat.format( value.doubleValue() ) );
                }
            }
            // Also reached for types that are neither date nor number, which clears any earlier
            // formatted value.
            setFormattedValue( formattedValue );
        }
    }

    /**
     * Parses the formatted text with the same cached number format to get the displayed, rounded
     * number: raw 2.718 with pattern "0.00" formats to "2.72" and comes back as 2.72.
     * Integer-typed values return an int and other numeric types a double. Non-numeric types, a
     * missing pattern or formatted value, and a parse failure all return the raw value.
     */
    protected Value getFormattedInternalValue( Application application,
                                               Map<String, NumberFormat> numberFormatCache ) {
        Value formattedValue = getFormattedValue();
        String formatString = getNumberFormat();
        Byte type = value != null ? value.getType() : null;
        if ( formattedValue != null && formatString != null && type != null ) {
            try {
                if ( Value.isNumber(type) ) {
                    NumberFormat numberFormat = (NumberFormat)numberFormatCache.get( formatString );
                    if ( numberFormat == null ) {
                        numberFormat = new DecimalFormat( formatString, DecimalFormatSymbols.getInstance( application.getLocale() ) );
                        numberFormat.setRoundingMode( RoundingMode.HALF_UP );
                        numberFormatCache.put( formatString, numberFormat );
                    }
                    Number number = numberFormat.parse( formattedValue.stringValue() );
                    // type 1: integer
                    if ( type.byteValue() == 1 ) {
                        return new Value( number.intValue() );
                    }
                    else {
                        return new Value( number.doubleValue() );
                    }
                }
            }
            catch ( Exception ex ) {
                // ignore exceptions and return raw value!
            }
        }
        return value;
    }

    /**
     * Yields the text "null" when no value is set.
     */
    public String toString() {
        return "" + value;
    }

}
