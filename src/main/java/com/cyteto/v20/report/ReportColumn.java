/*
 * Holds the settings of one report column (source field name or formula, display, grouping,
 * aggregation, chart, sorting, width, periodic and import options) plus lookup results that are
 * derived later. parse must run before getTargetTemplate or getTargetIndex, because both read the
 * first field of the parsed Expression through getFirstField. The target template, target index
 * and first field are cached the first time they are computed, and no setter clears them, so they
 * follow the field name and formula in place at that first call. fieldName supplies the cleaned
 * and optionally translated name that parse also relies on.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.StringAdapter;
import com.cyteto.v20.util.TimePeriod;

import java.io.Serializable;

/**
 * All fields are non-transient, so serialization writes the parsed expression and the cached
 * lookups along with the settings.
 */
public class ReportColumn implements Serializable {


    private static final long serialVersionUID = 1L;
    /**
     * Owning report definition. The two-argument constructor takes the caption path processor from
     * it and fieldName reads its international flag, so it must not be null for those calls.
     */
    private final ReportDefinition definition;
    private String fieldName;
    private boolean visible;
    private boolean flat;
    private Aggregator.Type aggregate;
    private boolean group;
    private String formula;
    /**
     * Changed only through setValidFormula. parse does not update it, and copies start with false.
     */
    private boolean validFormula;
    private String caption;
    /**
     * Null until parse assigns it. A column whose field name is a periods column and not a formula
     * keeps whatever value it had.
     */
    private Expression expression;
    /**
     * Every constructor assigns all four chart values, so these -1 initializers are always
     * replaced. The two-argument constructor passes -1 again.
     */
    private int chartIndex = -1;
    private int chartData = -1;
    private int chartZData = -1;
    private int chartAnnotation = -1;
    private boolean chartDiscriminator;
    private String seriesName;
    private DocumentCaptionPathProcessor captionPathProcessor;
    /**
     * The initial true survives only the first constructor. The full constructor overwrites it,
     * and the two-argument constructor passes false.
     */
    private boolean asc = true;
    /**
     * Cache filled by getTargetTemplate. It stays null while no first field or linked template is
     * found, so the lookup is then repeated on each call.
     */
    private DocumentTemplate targetTemplate;
    /**
     * Cache filled by getTargetIndex. -1 means no first field or no linked field was found.
     */
    private Integer targetIndex;
    private Double columnWidthPercent;
    private Double columnWidthPixel;
    private boolean autoTranslate;
	private String columnId;
    private boolean trusted;

    private ValueBasedFormats valueBasedFormats;
    private String numberFormat;
    private String sortKey;
    /**
     * Cache for getFirstField. A null reference means the expression has not been asked yet; once
     * computed, the adapter holds the result.
     */
    private StringAdapter firstField;
    private PeriodicColumnMode periodicColumnMode;
    private boolean periodsPlaceHolder;
    private String subCaption;
    private boolean isImported;
    private boolean importKey;
    private String lookupField;
    private String importColumn;
    private String defaultValue;
    private String pattern;
    private ValueList mapping;
    private boolean pageBreak;
    
    /**
     * Used where formats, number format, sort key, widths and page break are not given. Those keep
     * their defaults of null or false, and asc stays true.
     */
    public ReportColumn(
            final ReportDefinition definition,
            final DocumentCaptionPathProcessor captionPathProcessor,
            final String fieldName,
            final boolean visible,
            final boolean flat,
            final Aggregator.Type aggregate,
            final boolean group,
            final String formula,
            final String caption,
            final int chartIndex,
            final int chartData,
            final int chartZData,
            final int chartAnnotation,
            final boolean chartDiscriminator,
            final PeriodicColumnMode periodicColumnMode,
            final boolean periodsPlaceHolder,
            final boolean isImported,
            final boolean importKey,
            final String importColumn,
            final String lookupField,
            final ValueList mapping,
            final String defaultValue,
            final String pattern,
            final boolean autoTranslate, final String columnId ) {
        super();
        this.fieldName = fieldName;
        this.definition = definition;
        this.captionPathProcessor = captionPathProcessor;
        this.visible = visible;
        this.flat = flat;
        this.aggregate = aggregate;
        this.group = group;
        this.formula = formula;
        this.caption = caption;
        this.chartIndex = chartIndex;
        this.chartData = chartData;
        this.chartZData = chartZData;
        this.chartAnnotation = chartAnnotation;
        this.chartDiscriminator = chartDiscriminator;
        this.periodicColumnMode = periodicColumnMode;
        this.periodsPlaceHolder = periodsPlaceHolder;
        this.isImported = isImported;
        this.importKey = importKey;
        this.importColumn = importColumn;
        this.lookupField = lookupField;
        this.mapping = mapping;
        this.defaultValue = defaultValue;
        this.pattern = pattern;
        this.autoTranslate = autoTranslate;
        this.columnId = columnId;
    }

    /**
     * Full constructor that every other constructor delegates to. It stores each argument by
     * reference, so the definition, formats and mapping are shared with the caller.
     */
    public ReportColumn(
            final ReportDefinition definition,
            final DocumentCaptionPathProcessor captionPathProcessor,
            final String fieldName,
            final boolean visible,
            final boolean flat,
            final Aggregator.Type aggregate,
            final boolean group,
            final boolean pageBreak,
            final String formula,
            final String caption,
            final int chartIndex,
            final int chartData,
            final int chartZData,
            final int chartAnnotation,
            final boolean chartDiscriminator,
            final ValueBasedFormats valueBasedFormats,
            final String numberFormat,
            final String sortKey,
            final boolean asc,
            final Double columnWidthPercent,
            final Double columnWidthPixel,
            final PeriodicColumnMode periodicColumnMode,
            final boolean periodsPlaceHolder,
            final boolean isImported,
            final boolean importKey,
            final String importColumn,
            final String lookupField,
            final ValueList mapping,
            final String defaultValue,
            final String pattern,
            final boolean autoTranslate,
            final String columnId )  {
        super();
        this.fieldName = fieldName;
        this.definition = definition;
        this.captionPathProcessor = captionPathProcessor;
        this.visible = visible;
        this.flat = flat;
        this.aggregate = aggregate;
        this.group = group;
        this.pageBreak = pageBreak;
        this.formula = formula;
        this.caption = caption;
        this.chartIndex = chartIndex;
        this.chartData = chartData;
        this.chartZData = chartZData;
        this.chartAnnotation = chartAnnotation;
        this.chartDiscriminator = chartDiscriminator;
        this.valueBasedFormats = valueBasedFormats;
        this.numberFormat = numberFormat;
        this.sortKey = sortKey;
        this.asc = asc;
        this.columnWidthPercent = columnWidthPercent;
        this.columnWidthPixel = columnWidthPixel;
        this.periodicColumnMode = periodicColumnMode;
        this.periodsPlaceHolder = periodsPlaceHolder;
        this.isImported = isImported;
        this.importKey = importKey;
        this.importColumn = importColumn;
        this.lookupField = lookupField;
        this.mapping = mapping;
        this.defaultValue = defaultValue;
        this.pattern = pattern;
        this.autoTranslate = autoTranslate;
        this.columnId = columnId;
    }
    
    /**
     * Creates a visible, flat column for a plain field with no aggregate, group, formula, caption
     * or chart binding. Tracing the arguments: asc is passed as false, the chart values as -1, and
     * the caption path processor comes from the definition.
     */
    public ReportColumn(
            final ReportDefinition definition,
            final String fieldName ) {

        this(
                definition,
                definition.getCaptionPathProcessor(),
                fieldName,
                true,
                true,
                null,
                false,
                false,
                null,
                null,
                -1,
                -1,
                -1,
                -1,
                false,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                false,
                false,
                false,
                null,
                null,
                null,
                null,
                null,
                false,
                null );
    }

    /**
     * Creates a copy of the given column.
     * @param column The column to copy.
     */
	public ReportColumn( final ReportColumn column ) {

		// Delegates to the full constructor through the getters, so a null aggregate comes back as
		// AGG_NO. The expression, cached lookups, valid formula flag, series name, sub caption and
		// trusted flag are not passed on, so the copy must be parsed again before its target
		// lookups are used.
		this(
				column.getDefinition(),
				column.getCaptionPathProcessor(),
				column.getFieldName(),
				column.isVisible(),
				column.isFlat(),
				column.getAggregate(),
				column.getGroup(),
				column.getPageBreak(),
				column.getFormula(),
				column.getCaption(),
				column.getChartIndex(),
				column.getChartData(),
				column.getChartZData(),
				column.getChartAnnotation(),
				column.isChartDiscriminator(),
				column.getValueBasedFormats(),
				column.getNumberFormat(),
				column.getSortKey(),
				column.getAsc(),
				column.getColumnWidthPercent(),
				column.getColumnWidthPixel(),
				column.getPeriodicColumnMode(),
				column.getPeriodsPlaceHolder(),
				column.isImported(),
				column.getImportKey(),
				column.getImportColumn(),
				column.getLookupField(),
				column.getMapping(),
				column.getDefaultValue(),
				column.getPattern(),
				column.getAutoTranslate(),
				column.getColumnId() );

	}

	/**
     * Returns the field name of this column, with a trailing "..." and the
     * figure suffix removed. If doLocalize is set and the report is
     * international, the name is translated where a translation exists.
     *
     * @param sessionTemplates Session-wide document templates.
     * @param doLocalize True for localization.
     * @return Field name.
     */
    public String fieldName( final SessionTemplates sessionTemplates, final boolean doLocalize ) {

        String fieldNamePrepared = fieldName;

        if ( fieldNamePrepared != null ) {
            // For example, a field name of 'Amount...' becomes 'Amount' before the figure suffix
            // is removed.
            if ( fieldNamePrepared.endsWith( "..." ) ) {
                fieldNamePrepared = fieldName.substring(
                        0,
                        fieldNamePrepared.length() - 3 );
            }
        }

        if ( fieldNamePrepared != null ) {
            fieldNamePrepared = ReportUtils.removeFigureSuffix( fieldNamePrepared );
        }

        // Translation happens only when it is asked for and the report is international. On
        // LocalizationException the untranslated name is returned.
        if ( doLocalize && definition.getInternational() ) {

            try {
                fieldNamePrepared = captionPathProcessor.translate(
                        sessionTemplates, fieldNamePrepared );
            } catch ( final LocalizationException e ) {
                /* Ignored, i.e. no translation found. */
            }

        }

        return fieldNamePrepared;
    }

    /**
     * Builds the expression evaluated for this column. It must run before the target lookups, and
     * again after setFieldName or setFormula.
     */
    public void parse(
            final Translator translator,
            final SessionTemplates sessionTemplates ) throws ParseException {

        // A formula column is parsed from its formula text, and a null formula is parsed as an
        // empty string.
        if ( ReportUtils.isFormula( fieldName, translator ) ) {

            String parseable = formula;
            if ( formula == null ) {
                parseable = "";
            }

            parseable = ReportUtils.removeFigureSuffix( parseable );

            // If Expression.parse throws ParseException, the assignment is skipped and the
            // previous expression stays.
            expression = Expression.parse( parseable );

        } else if ( !ReportUtils.isPeriods( fieldName, translator ) ) {

            // Otherwise, unless the field is a periods column, the expression comes from the
            // untranslated field name, which fieldName has already stripped of a trailing '...'
            // and the figure suffix.
            String parseable = fieldName( sessionTemplates, false );
            parseable = ReportUtils.removeFigureSuffix( parseable );

            expression = Expression.parse( parseable );

        }
    }

    public Expression getExpression() {
        return expression;
    }

    public int getChartIndex() {
        return chartIndex;
    }

    public void setChartIndex( final int chartIndex ) {
        this.chartIndex = chartIndex;
    }

    public int getChartData() {
        return chartData;
    }

    public void setChartData( final int chartData ) {
        this.chartData = chartData;
    }

    public int getChartZData() {
        return chartZData;
    }

    public void setChartZData( final int chartZData ) {
        this.chartZData = chartZData;
    }

    public int getChartAnnotation() {
        return chartAnnotation;
    }

    public void setChartAnnotation( final int chartAnnotation ) {
        this.chartAnnotation = chartAnnotation;
    }

    public void setGroup( final boolean group ) {
        this.group = group;
    }

    public boolean isChartDiscriminator() {
        return chartDiscriminator;
    }

    public void setChartDiscriminator( final boolean ChartDiscriminator ) {
        chartDiscriminator = ChartDiscriminator;
    }

    public ValueBasedFormats getValueBasedFormats() {
        return valueBasedFormats;
    }


    public void setValueBasedFormats( final ValueBasedFormats valueBasedFormats ) {
        this.valueBasedFormats = valueBasedFormats;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat( final String numberFormat ) {
        this.numberFormat = numberFormat;
    }

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey( final String sortKey ) {
		this.sortKey = sortKey;
	}

	public boolean getAsc() {
		return asc;
	}

	public void setAsc( final boolean asc ) {
		this.asc = asc;
	}

	public void setCaption( final String caption ) {
		this.caption = caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible( final boolean visible ) {
		this.visible = visible;
	}

	public boolean isFlat() {
		return flat;
	}

	public void setFlat( final boolean flat ) {
	    this.flat = flat;
	}

	public Aggregator.Type getAggregate() {
		// A column without an aggregate reads as AGG_NO and never as null.
		return aggregate == null ? Aggregator.Type.AGG_NO : aggregate;
	}

	public void setAggreagate( final Aggregator.Type aggregate ) {
		this.aggregate = aggregate;
	}

	/**
	 * Byte overload: Aggregator.aggregateName maps the code to a type.
	 */
	public void setAggreagate( final byte aggregate ) {
		this.aggregate = Aggregator.aggregateName( aggregate );
	}

	public boolean getGroup() {
		return group;
	}

	public String getFormula() {
		return formula;
	}

	public boolean getValidFormula() {
		return validFormula;
	}

	public void setValidFormula( final boolean validFormula ) {
		this.validFormula = validFormula;
	}

	public String getCaption() {
		return caption;
	}

	public DocumentTemplate getTargetTemplate(
			final DocumentTemplate source,
			final boolean international,
			final Translator translator ) throws NoSuchPathException {

		// Computed once, and a non-null result is kept for later calls.
		if ( targetTemplate == null ) {

			final String fieldName = getFirstField();

			if ( fieldName != null ) {

				// An international report resolves the raw field path. Otherwise the localized
				// lookup is used with the translator.
				if ( international ) {
					targetTemplate = source.getLinkedTemplate( new SimpleFieldPath( fieldName ), false );
				} else {
					targetTemplate = source
							.getLinkedTemplateLocalized( new SimpleFieldPath( fieldName ), translator, false );
				}

			}

		}

		return targetTemplate;
	}

	public int getTargetIndex(
			final DocumentTemplate source,
			final boolean international,
			final Translator translator ) throws NoSuchPathException {

		// Computed once. targetIndex is set to -1 when there is no first field or no linked field;
		// otherwise it is the position of the linked field's name in the target template.
		if ( targetIndex == null ) {

			final String fieldName = getFirstField();

			if ( fieldName != null ) {

			    DocumentField field = null;
			    // Same choice as in getTargetTemplate: the raw path for international reports, the
			    // translator-based lookup otherwise.
			    if ( international ) {
			        field = source.getLinkedField( new SimpleFieldPath( fieldName ) );
			    } else {
			        field = source.getLinkedFieldLocalized( new SimpleFieldPath( fieldName ), translator );
			    }

			    if ( field != null ) {

    				// Reuses the cached target template, so the field and the template are
    				// resolved from the same first field.
    				final DocumentTemplate template = getTargetTemplate( source, international, translator );

    				if ( template != null ) {
    					// getIndex is given the linked field's own name rather than the path
    					// string.
    					targetIndex = template.getIndex( field.getName() );
    				}

			    } else {
			        targetIndex = -1;
			    }

			} else {
			    targetIndex = -1;
			}

		}

		return targetIndex;
	}

	private String getFirstField() {

		// The first field is taken from the expression once and kept in firstField.
		if ( firstField == null ) {
			// getExpression() returns null before parse, so calling this earlier throws
			// NullPointerException.
			firstField = new StringAdapter( getExpression().getFirstField() );
		}

		return firstField.getString();
	}

	public Double getColumnWidthPercent() {
		return columnWidthPercent;
	}

	public void setColumnWidthPercent( final Double columnWidthPercent ) {
		this.columnWidthPercent = columnWidthPercent;
	}

	public Double getColumnWidthPixel() {
		return columnWidthPixel;
	}

	public void setColumnWidthPixel( final Double columnWidthPixel ) {
		this.columnWidthPixel = columnWidthPixel;
	}


	public PeriodicColumnMode getPeriodicColumnMode() {
		return periodicColumnMode;
	}

	public void setPeriodicColumnMode( final PeriodicColumnMode periodicColumnMode ) {
		this.periodicColumnMode = periodicColumnMode;
	}

	public boolean getPeriodsPlaceHolder() {
		return periodsPlaceHolder;
	}

    public void setPeriodsPlaceHolder( final boolean periodsPlaceHolder ) {
        this.periodsPlaceHolder = periodsPlaceHolder;
    }

    public ReportDefinition getDefinition() {
		return definition;
	}

	public DocumentCaptionPathProcessor getCaptionPathProcessor() {
		return captionPathProcessor;
	}

	/**
	 * Both time accessors always return null in this class.
	 */
	public TimePeriod getTimePeriod() {
		return null;
	}

	public TimeInterval getTimeInterval() {
		return null;
	}

	/**
	 * For example, field name 'Total' with formula 'a+b' gives 'Total a+b'. With both null the
	 * result is an empty string.
	 */
	@Override
    public String toString() {
		return
				(fieldName == null ? "" : fieldName) +
				(formula == null ? "" : " " + formula);
	}

    public String getSubCaption() {
        return subCaption;
    }

    public void setSubCaption(String subCaption) {
        this.subCaption = subCaption;
    }

	/**
	 * Does not reset the expression or the cached target lookups. parse must be called again, and
	 * the cached lookups keep their old values.
	 */
	public void setFieldName( final String fieldName ) {
		this.fieldName = fieldName;
	}

	public boolean isImported() {
        return isImported;
    }
    
    public boolean getImportKey() {
    	return importKey;
    }
    
    public String getLookupField() {
		return lookupField;
	}
    
    public String getImportColumn() {
		return importColumn;
	}
    
    public String getDefaultValue() {
		return defaultValue;
	}
    
    public String getPattern() {
		return pattern;
	}
    
    public ValueList getMapping() {
		return mapping;
	}

    public boolean getPageBreak() {
		return pageBreak;
	}

	public void setPageBreak( final boolean pageBreak ) {
		this.pageBreak = pageBreak;
	}

	public boolean getAutoTranslate() {
		return autoTranslate;
	}

    public void setAutoTranslate(boolean autoTranslate) {
        this.autoTranslate = autoTranslate;
    }

	public String getColumnId() {
		return columnId;
	}

	/**
	 * Sets the formula of the column.
	 * @param formula The new formula.
	 */
	public void setFormula(final String formula) {
	    // Affects the expression only after the next parse.
	    this.formula = formula;
    }

    /**
     * Set only here. The constructors, including the copy constructor, leave it null.
     */
    public void setSeriesName(final String name) {
        this.seriesName = name;
    }

    public String getSeriesName() {
        return this.seriesName;
    }

    /**
     * @return True if the column is marked as trusted.
     */
    public boolean isTrusted() {
        return trusted;
    }


    /**
     * Not carried over by the copy constructor, so copies start with false.
     */
    public void setTrusted( final boolean trusted ) {
        this.trusted = trusted;
    }


}
