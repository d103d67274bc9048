package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.ChartConstants;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.parser.report.TokenMgrError;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.ReportColumns;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A report definition.
 */

public class ReportDefinition implements ChartConstants, Reporting, Iterable< ReportColumn >, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Registry of per-column field prefixes used by isColumnField. It starts empty and is filled
     * once by the static initializer near the end of the class from columnFieldsArray. It is
     * static and mutable, so every instance shares it.
     */
    private static List< String > columnFields = new ArrayList< > ();

    /**
     * name is what toString returns and becomes the stored Name; documentType names the template
     * whose fields the columns refer to, and it is handed to the caption path processor.
     */
    private String name, title, documentType;
    private boolean exportLocalizedCaptions = true;
    private boolean translateColumnCaptions = true;
    private boolean enableRowDocumentOpen=true;
    /**
     * Column container, left null until getColumns first needs it and reset to null by clear().
     * Read it through getColumns(), except in reportColumnsDirty, which must not create it.
     */
    private ReportColumns reportColumns;
    private boolean translate = true;
    private boolean hasInternalFieldnames = false;
    private boolean useAccessControl = true;
    /**
     * These initializers only hold for definitions built without a stored document. The document
     * constructor substitutes its own fallbacks when a key is missing: linesPerPage becomes 0
     * rather than 80, hideSpaces and sumsBold become true, fonts become null and font sizes 0.
     */
    private int linesPerPage = 80;
    private boolean reportPageBreak = false, newSheetForPageBreak = true, pageCounter = false;
    private boolean hideSpaces = false, showTitle = true, showAutoringInformation = false, sumsOnly = false, groupMode = false;
    /**
     * Sums default to BELOW; a stored document overrides them through SubTotals and Totals, or
     * through the boolean ShowSubTotals and ShowTotals fields.
     */
    private ShowSums showSubTotals = ShowSums.BELOW, showTotals = ShowSums.BELOW;
    private boolean showIndex = false, showIdAsLink = true, linkDocumentLinks = true,showHeader=true;
    private String
        csvValueSeparator,
        csvCollectionSeparator;
    private boolean
        csvReplaceLineFeeds,
        csvUseAlwaysQuotes;
    private OOFilters.Format
        openOfficeOutputFormat = OOFilters.Format.ODT;
    private String
        openOfficeTableName,
        openOfficeTemplate;
    /**
     * Links to header and footer documents; null when unset, and stored as the link values
     * themselves.
     */
    private DocumentLink pageHeader, pageFooter, reportHeader, reportFooter;

    private String defaultFont = "Helvetica", sumsFont = "Helvetica";
    private float defaultFontSize = 10, sumsFontSize = 10;
    private boolean wrapTextInCells = false;
    private boolean fixHeader=true,formatValue = true;
    private float titleFontSize = 12;
    private boolean sumsBold = false, sumsItalic = true;
    /**
     * The two background colors start from hex strings converted by Value.toInt.
     * java.awt.Color(int) keeps only the low 24 bits, so the resulting colors are opaque.
     */
    private Color sumsBackgroundColor = new Color (Value.toInt("#E5E5E5")), alternativeBackgroundColor=new Color (Value.toInt("#FFF0BF")), sumsForegroundColor, headerBackgroundColor, headerForegroundColor;
    private String paperSize;
    private boolean landscapeMode;
    private CollectionDisplay collectionDisplay;
    private CollectionSort collectionSort;

    /**
     * Template of documentType. setDocumentType clears it so a template belonging to the previous
     * type is not kept.
     */
    private DocumentTemplate template;

    /**
     * Chart settings kept as raw numeric codes. The template and document constructors fall back
     * to type 4, file format 0 and a 600 by 400 size.
     */
    private byte chartType, chartFileFormat;
    private int chartWidth, chartHeight;
    private String chartLegend;
    private boolean classicDurationFormat = false;

    /**
     * Resolves caption paths for documentType and is passed to every ReportColumn the add methods
     * create, so it must be set before columns are added. The name-only constructors leave it
     * null.
     */
    private DocumentCaptionPathProcessor captionPathProc;

    /**
     * Document this definition was read from. getExcelTemplate derives the stored definition's key
     * from it; it is null for definitions not built from a document.
     */
    private Document originalDocument;
    private String datastoreName;
    private String user;
    private String note;
    private TimeInterval interval;
    private Double maxAge;
    private String period;
    /**
     * Explicit period bounds. Setting them through setPeriodStart and setPeriodEnd marks the
     * column container dirty.
     */
    private DateTime periodStart, periodEnd;

    private int queryMaxResults;
    private String queryResultsPerPerson;
    private boolean queryStoreResults = true;
    private String queryName;
    private boolean showQueryName;
    private String queryDescription;
    private String showQueryDescription;
    /**
     * Handed to ReportColumns when getColumns creates the container.
     */
    private AppFreeTranslator translator;

    private boolean showTotalsInCharts;
    private boolean showEmptyTables=false;

    private boolean deleteDataBeforeExport=false;
    private boolean persistExportTemplate=true;
    private boolean deleteTemplateAndTableBeforeExport = false;
    private String exportDatastore="ReportExport";
    private ClientAccess exportClientAccess;
    private String biExportId;
    /**
     * Excel template file, set through setExcelTemplate or found lazily by getExcelTemplate.
     */
    private File excelTemplate;
    /**
     * True once a template has been set or a lookup attempted, which stops getExcelTemplate from
     * searching again. It is package-private and copied by the copy constructor.
     */
    boolean templateLoaded = false;
    private boolean showSubTotalsInCharts;

    /** Create an empty report definition with the given name. */

    public ReportDefinition (String name, AppFreeTranslator translator, String clientId) {
        // Leaves columns, template and caption path processor unset; the datastore name defaults
        // to Default.
        this.name=name;
        datastoreName = "Default";
        this.translator=translator;
        this.clientId = clientId;
    }

    /** Create an empty report definition with the given name. */

    public ReportDefinition (String name, Application application) {
        // Wraps the application in a SimpleTranslator and takes the client id from it.
        this.name=name;
        datastoreName = "Default";
        translator=new SimpleTranslator(application);
        clientId = application.getClientId();
    }

    /** Create a report definition auto-customized to the supplied document type. */

    protected ReportDefinition (Application application, String name, DocumentTemplate template, DefaultReport defaultReport) {
        // Chains to the name constructor, which sets datastoreName to Default first; the following
        // lines then override it from the template.
        this (name, application);
        setTemplate(template);
        this.datastoreName = template.getDatastore()!=null ? template.getDatastore() : "Default";
        this.documentType = template.getType();

        // A local that shadows the field, resolved again only to choose the datastore for the
        // TemplateFactory; a template with no datastore yields Default.
        String datastoreName = template.getDatastore();
        if (datastoreName==null)
            datastoreName = "Default";
        TemplateFactory templateContainer = new TemplateFactory (datastoreName);

        // Must exist before the loop below, because each added column receives captionPathProc.
        captionPathProc = new DocumentCaptionPathProcessor (documentType, new SimpleTranslator (application), templateContainer);

        chartType = 4;
        chartFileFormat = 0;
        chartWidth = 600;
        chartHeight = 400;

        // Figures config is where maxAge for reports comes from

        FiguresConfig figuresConfig = application.getComponentOfType (FiguresConfig.class);
        // The report's maxAge comes from the application's FiguresConfig component here, whereas
        // the application-free template constructor takes it as a parameter.
        maxAge = figuresConfig.getMaxAgeInReports();

        // Apply the template

        for (int i=0 ; i<template.size() ; i++) {
            // Column ids are template indexes as strings, so skipped fields leave gaps: if only
            // fields 0 and 2 qualify, the ids are "0" and "2".
            DocumentField field=template.getField(i);

            // Hidden fields are never added. A FULL report takes every visible field; any other
            // choice takes only visible descriptive or key fields.
            if (field.isVisible())
                if (defaultReport==DefaultReport.FULL||field.isDescriptive()||field.isKey())
                    addColumn(field,""+i);
        }

        // then: predefine report title

        setTitle (Loc.name (template.getType()).toString (application));

        // Template-derived definitions are marked as using internal field names, which is stored
        // as HasInternalFieldnames.
        setInternational(true);

    }

    /**add a column in a report definition from a document template*/
   public void addColumn (DocumentField field,String columnId)
    {
              // Aggregation defaults to none; fields whose type code is 2 are summed instead.
              Aggregator.Type aggregate = Aggregator.Type.AGG_NO;

              if (field.getType()==2)
                  aggregate=Aggregator.Type.AGG_SUM;

              String fieldName=field.getName(), fieldCaption=null;
              // Builds a visible, ungrouped column with no page break, formula, caption or chart
              // role, marked imported and auto-translated, with no import key, lookup, mapping,
              // default or pattern.
              add
                  (fieldName, true, aggregate, false, false, null, fieldCaption, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false, true, false, null, null, null, null, null, true, columnId);

    }


    /**
     * Application-free variant: captions come from the supplied translator and maxAge from
     * maxAgeOfFigures. The template's own datastore, possibly null, goes to the TemplateFactory
     * unchanged, without the Default fallback used for datastoreName.
     */
    protected ReportDefinition (String name, DocumentTemplate template, DefaultReport defaultReport, AppFreeTranslator translator, String clientId,double maxAgeOfFigures) {
        this (name,translator,clientId);
        setTemplate(template);
        this.datastoreName = template.getDatastore()!=null ? template.getDatastore() : "Default";
        this.documentType = template.getType();

        captionPathProc = new DocumentCaptionPathProcessor (documentType, translator, new TemplateFactory(template.getDatastore()));


        chartType = 4;
        chartFileFormat = 0;
        chartWidth = 600;
        chartHeight = 400;

        maxAge = maxAgeOfFigures;

        // Apply the template

        for (int i=0 ; i<template.size() ; i++) {
            DocumentField field=template.getField(i);

            if (field.isVisible())
                if (defaultReport==DefaultReport.FULL||field.isDescriptive()||field.isKey()) {
                	
                	// Same column rule as addColumn, written inline: type code 2 is summed,
                	// everything else is unaggregated, and the column id is the template index.
                	Aggregator.Type aggregate = Aggregator.Type.AGG_NO;

                	if (field.getType()==2)
                		aggregate=Aggregator.Type.AGG_SUM;

                    String fieldName=field.getName(), fieldCaption=null;
                    add
                    	(fieldName, true, aggregate, false, false, null, fieldCaption, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false, true, false, null, null, null, null, null, true, ""+i);
                }
        }

        // then: predefine report title

        setTitle (Loc.name (template.getType()).toString (translator));
        setInternational(true);
    }
    
    /** Create a report definition from the given document. */

    public ReportDefinition (Document report) {
        // The name is the stored Id when present, otherwise Name. The presence of Id also decides
        // below whether columns come from linked documents or from flat indexed fields.
        this (report.hasValue( "Id" ) ? report.stringValue ("Id") : report.stringValue ("Name"), report.getApplication());

        Application application = report.getApplication();

        // Kept for getExcelTemplate, which derives the stored definition's key from it.
        originalDocument = report;
        clientId = report.getClientId();

        accessRights = report.getAccessRights ();

        report.checkStructure (true, false);

        // predefine Title

        title=report.hasValue ("Title") ? report.stringValue ("Title") : null;
        documentType=report.hasValue ("DocumentType") ? report.stringValue ("DocumentType") : null;

        // An empty interval name leaves interval null. An unknown name is logged and also leaves
        // it null.
        try {
            String intervalName=report.stringValue ("Interval");
            if (!StringUtils.isEmpty(intervalName))
                interval = TimeInterval.forName (intervalName);
        } catch (ClassNotFoundException ex) {
            BsmLogger.logger.error ("Wrong time interval in report definition", ex);
        }

        // MaxAge is only taken when it has a non-null value; otherwise maxAge stays null, since
        // the chained constructor does not set it.
        if (report.hasValue ("MaxAge") && !report.getValue ("MaxAge").isNull())
        	maxAge = report.doubleValue ("MaxAge");

        // Currency, bulk and period settings keep their field values when absent; bulkSize, for
        // example, stays 20.
        if (report.hasValue("Currency"))
        	currency=report.documentLinkValue("Currency");
        if (report.hasValue("CurrencyDateSource"))
        	currencyDateSource=report.stringValue("CurrencyDateSource");
        if (report.hasValue("BulkOptimizer"))
        	bulkOptimizer=report.booleanValue("BulkOptimizer");
        if (report.hasValue("BulkSize"))
            bulkSize=report.intValue("BulkSize");
        if (report.hasValue("Period"))
        	period=report.stringValue("Period");

        periodStart=report.hasValue("PeriodStart") ? report.dateValue("PeriodStart") : null;
        periodEnd=report.hasValue("PeriodEnd") ? report.dateValue("PeriodEnd") : null;

        // datastoreName keeps the stored name even when no such datastore exists; only the
        // template factory below falls back to the current datastore.
        datastoreName=(report.hasValue ("Datastore") ? report.stringValue ("Datastore") : "Default");
        // From here on each flag uses its own fallback when the key has no value, and several
        // differ from the field initializers: linesPerPage becomes 0 instead of 80, and hideSpaces
        // becomes true instead of false.
        linesPerPage=report.hasValue ("LinesPerPage") ? report.intValue ("LinesPerPage") : 0;
        reportPageBreak=report.hasValue ("ReportPageBreak") ? report.booleanValue("ReportPageBreak") : false;
        newSheetForPageBreak=report.hasValue ("NewSheetForPageBreak") ? report.booleanValue ("NewSheetForPageBreak") : true;
        pageCounter=report.hasValue ("PageCounter") ? report.booleanValue("PageCounter") : false;
        hideSpaces=report.hasValue ("HideSpaces") ? report.booleanValue ("HideSpaces") : true;
        showTitle=report.hasValue("ShowTitle")?report.booleanValue("ShowTitle"):true;
        showAutoringInformation=report.hasValue ("ShowAutoringInformation") ? report.booleanValue ("ShowAutoringInformation") : false;
        sumsOnly=report.hasValue ("SumsOnly") ? report.booleanValue ("SumsOnly") : false;
		groupMode=report.hasValue("GroupMode")?report.booleanValue("GroupMode"):false;

        if (report.hasValue("User"))
            user = report.stringValue("User");
        if (report.hasValue("Note"))
            note = report.stringValue("Note");

        	// SubTotals holds a ShowSums name. When that value is null and the document has a
        	// boolean ShowSubTotals field, true maps to BELOW and false to NONE. An unknown name
        	// falls back to ShowSums.DEFAULT.
        	if (report.getValue ("SubTotals").isNull()&&report.has("ShowSubTotals"))
        		showSubTotals=report.booleanValue("ShowSubTotals") ? ShowSums.BELOW : ShowSums.NONE;
        	else
        		try {showSubTotals=ShowSums.forName(report.stringValue("SubTotals"));} catch (ClassNotFoundException ex) {showSubTotals=ShowSums.DEFAULT;}

        	// Grand totals follow the same two-step rule: the Totals name first, and the boolean
        	// ShowTotals only when Totals is null.
        	if (report.getValue ("Totals").isNull()&&report.has("ShowTotals"))
        		showTotals=report.booleanValue( "ShowTotals" ) ? ShowSums.BELOW : ShowSums.NONE;
        	else
        		try {showTotals=ShowSums.forName(report.stringValue("Totals"));} catch (ClassNotFoundException ex) {showTotals=ShowSums.DEFAULT;}

        showTotalsInCharts=report.hasValue ("ShowTotalsInCharts") ? report.booleanValue ("ShowTotalsInCharts") : false;
        showEmptyTables=report.hasValue ("ShowEmptyTables") ? report.booleanValue ("ShowEmptyTables") : false;
        showSubTotalsInCharts=report.hasValue ("ShowSubTotalsInCharts") ? report.booleanValue ("ShowSubTotalsInCharts") : false;
        showIndex=report.hasValue ("ShowIndex") ? report.booleanValue("ShowIndex") : false;

        showIdAsLink=report.hasValue ("ShowIdAsLink") ? report.booleanValue("ShowIdAsLink") : true;
        linkDocumentLinks=report.hasValue ("LinkDocumentLinks") ? report.booleanValue("LinkDocumentLinks") : true;
        enableRowDocumentOpen = report.hasValue("EnableRowDocumentOpen") ? report.booleanValue("EnableRowDocumentOpen") : true;
        // A missing ShowHeader yields false here, while definitions built without a document start
        // with true.
        showHeader=report.hasValue ("ShowHeader") ? report.booleanValue ("ShowHeader") : false;

        // The CSV separators stay null when absent, and both CSV booleans fall back to false.
        csvValueSeparator = report.hasValue( "CSV_ValueSeparator" ) ? report.stringValue ("CSV_ValueSeparator") : null;
        csvCollectionSeparator = report.hasValue ("CSV_CollectionSeparator") ? report.stringValue( "CSV_CollectionSeparator" ) : null;
        csvReplaceLineFeeds = report.hasValue ("CSV_ReplaceLineFeeds") ? report.booleanValue( "CSV_ReplaceLineFeeds" ) : false;
        csvUseAlwaysQuotes = report.hasValue ("CSV_UseAlwaysQuotes") ? report.booleanValue( "CSV_UseAlwaysQuotes" ) : false;

        if (report.hasValue ("OpenOffice_OutputFormat")&&!report.getValue ("OpenOffice_OutputFormat").isNull()) {
            String format=report.stringValue ("OpenOffice_OutputFormat");

            if (format!=null) {
                format=format.trim().toLowerCase();
                if (format.equals( "rtf" ))
                    openOfficeOutputFormat=OOFilters.Format.RTF;
                else if (format.equals ("pdf"))
                    openOfficeOutputFormat=OOFilters.Format.PDF;
                else if (format.equals ("doc"))
                    openOfficeOutputFormat=OOFilters.Format.WORD97;
                else if (format.equals( "docx" ))
                    openOfficeOutputFormat=OOFilters.Format.DOCX;
                else if (format.equals ("odt"))
                    openOfficeOutputFormat=OOFilters.Format.ODT;
            }
        }

        if (report.hasValue ("OpenOffice_TableName")&&!report.getValue ("OpenOffice_TableName").isNull())
            openOfficeTableName=report.stringValue ("OpenOffice_TableName");

        if (report.hasValue ("OpenOffice_Template")&&!report.getValue ("OpenOffice_Template").isNull())
            openOfficeTemplate=report.stringValue ("OpenOffice_Template");

        pageHeader=report.hasValue ("PageHeader") ? report.documentLinkValue( "PageHeader" ) : null;
        pageFooter=report.hasValue ("PageFooter") ? report.documentLinkValue( "PageFooter" ) : null;
        reportHeader=report.hasValue ("ReportHeader") ? report.documentLinkValue( "ReportHeader" ) : null;
        reportFooter=report.hasValue ("ReportFooter") ? report.documentLinkValue( "ReportFooter" ) : null;

        // Fonts and sizes without stored values become null and 0, replacing the Helvetica and 10
        // or 12 point initializers.
        defaultFont=report.hasValue ("DefaultFont") ? report.stringValue ("DefaultFont") : null;
        defaultFontSize=(float)(report.hasValue ("DefaultFontSize") ? report.floatValue ("DefaultFontSize") : 0.0);
        titleFontSize=(float)(report.hasValue ("TitleFontSize") ? report.floatValue ("TitleFontSize") : 0.0);
        sumsBold=report.hasValue ("SumsBold") ? report.booleanValue ("SumsBold") : true;
        sumsItalic=report.hasValue ("SumsItalic") ? report.booleanValue ("SumsItalic") : true;
        // Colors are stored as ints and rebuilt with Color(int), which ignores the alpha byte. A
        // missing or null value leaves the color null, which also replaces the initial sums
        // background.
        sumsBackgroundColor=report.hasValue ("SumsBackgroundColor") && !report.getValue ("SumsBackgroundColor").isNull() ? new Color (report.intValue ("SumsBackgroundColor")) : null;
        sumsForegroundColor=report.hasValue( "SumsForegroundColor" )&&!report.getValue ("SumsForegroundColor").isNull() ? new Color (report.intValue ("SumsForegroundColor")) : null;
        headerBackgroundColor=report.hasValue ("HeaderBackgroundColor")&&!report.getValue ("HeaderBackgroundColor").isNull() ? new Color (report.intValue ("HeaderBackgroundColor")) : null;
        headerForegroundColor=report.hasValue ("HeaderForegroundColor")&&!report.getValue ("HeaderForegroundColor").isNull() ? new Color (report.intValue ("HeaderForegroundColor")) : null;
        sumsFont=report.hasValue ("SumsFont") ? report.stringValue ("SumsFont") : null;
        sumsFontSize=(float)(report.hasValue ("SumsFontSize") ? report.floatValue ("SumsFontSize") : 0.0);
        wrapTextInCells=report.hasValue ("WrapTextInCells") ? report.booleanValue( "WrapTextInCells" ) : false;
        fixHeader=report.hasValue ("FixHeader") ? report.booleanValue( "FixHeader" ) : true;
        formatValue=report.hasValue("FormatValue")?report.booleanValue("FormatValue"):true;
        // Unlike the neighboring colors, this one is guarded only by isNull, without a hasValue
        // check.
        alternativeBackgroundColor=report.getValue("AlternativeBackgroundColor").isNull()?null:new Color(report.intValue("AlternativeBackgroundColor"));
        paperSize=report.hasValue ("PaperSize") ? report.stringValue ("PaperSize") : null;
        landscapeMode=report.hasValue ("LandscapeMode") ? report.booleanValue( "LandscapeMode" ) : true;
        // Only consulted when CollectionDisplay is empty.
        boolean multiRowCollections=report.hasValue ("MultiRowCollections") ? report.booleanValue ("MultiRowCollections") : true;
        String collectionDisplayName=report.hasValue ("CollectionDisplay") ? report.stringValue ("CollectionDisplay") : null;

        // An empty CollectionDisplay falls back to the MultiRowCollections flag, which defaults to
        // true: true gives MultiRow, false gives Numbered. A non-empty name that is not a constant
        // also gives Numbered.
        if (J.isEmpty (collectionDisplayName))
            collectionDisplay=multiRowCollections ? CollectionDisplay.MultiRow : CollectionDisplay.Numbered;
        else
            try {
                collectionDisplay=CollectionDisplay.valueOf (collectionDisplayName);
            } catch (Exception ex) {
                collectionDisplay=CollectionDisplay.Numbered;
            }

        if (report.isAvailable( "CollectionSort")) {
            String content=report.stringValue ("CollectionSort");
            try {
                collectionSort=CollectionSort.valueOf(content);
            } catch (Exception ex) {
                collectionSort=null;
            }
        }

        // Stored ints are narrowed to bytes. The fallbacks are type 4, file format 0, width 600,
        // height 400, an empty legend and empty chart type strings.
        chartType=report.hasValue ("ChartType") ? (byte)report.intValue ("ChartType") : (byte) 4;
        chartFileFormat=report.hasValue ("ChartFileFormat") ? (byte)report.intValue ("ChartFileFormat") : (byte) 0;
        chartWidth=report.hasValue ("ChartWidth") ? report.intValue ("ChartWidth") : 600;
        chartHeight=report.hasValue ("ChartHeight") ? report.intValue ("ChartHeight") : 400;
        chartLegend=report.hasValue ("ChartLegend") ? report.stringValue ("ChartLegend") : "";
        chart1Type=report.hasValue("Chart1Type")?report.stringValue("Chart1Type"):"";
        chart2Type=report.hasValue("Chart2Type")?report.stringValue("Chart2Type"):"";
        chartListReport=report.hasValue("ChartListReport")?report.booleanValue("ChartListReport"):true;
        classicDurationFormat=report.hasValue ("ClassicDurationFormat") ? report.booleanValue ("ClassicDurationFormat") : false;
        useAccessControl=report.hasValue ("UseAccessControl") ? report.booleanValue ("UseAccessControl") : true;
        translate=report.hasValue ("Translate") ? report.booleanValue ("Translate") : true;
        // Read without a hasValue check, unlike its neighbors.
        hasInternalFieldnames=report.booleanValue ("HasInternalFieldnames");
        deleteDataBeforeExport=report.hasValue("DeleteDataBeforeExport")?report.booleanValue("DeleteDataBeforeExport"):false;
        exportLocalizedCaptions=report.hasValue("ExportLocalizedCaptions")?report.booleanValue("ExportLocalizedCaptions"):true;
        translateColumnCaptions=report.hasValue("TranslateColumnCaptions")?report.booleanValue("TranslateColumnCaptions"):true;
        persistExportTemplate=report.hasValue("PersistExportTemplate")?report.booleanValue("PersistExportTemplate"):true;

        // If the named datastore is unknown, the current datastore supplies the templates for
        // caption paths.
        Datastore datastore=application.getDatastore (datastoreName);

        if (datastore==null)
            datastore=application.getCurrentDatastore();


        TemplateFactory templateContainer = new TemplateFactory(datastore.getName());
        captionPathProc = new DocumentCaptionPathProcessor (documentType, new SimpleTranslator (application), templateContainer);


        // When the document has an Id, each column is a separate document linked from the Columns
        // collection; otherwise columns are read from FieldName_0, FieldName_1, … fields on the
        // report itself.
        if (report.hasValue( "Id" )) {
            // Report definition comes from new Collection column format

            ValueList columns=report.collectionValue ("Columns");

            for (Value columnValue:columns) {
               Document column=null;

                // A column document that fails to load is logged and skipped, as is one that loads
                // as null, so the definition quietly loses that column.
                try {
                    column=application.load (columnValue.documentLinkValue());
                } catch (Exception e) {application.log (e);}

                if (column==null) 
                	continue;

                // -1 means the column has no such chart role.
                int chartIndex=-1, chartData=-1, chartZData = -1, annotation = -1;
                boolean chartDiscriminator=false;
                ValueBasedFormats valueBasedFormats=null;

                // An unparsable value-based format is ignored, and the column gets none.
                if (column.hasValue ("ValueBasedFormat")) {
                    try {
                        valueBasedFormats=ValueBasedFormatsImpl.parse( column.stringValue( "ValueBasedFormat" ) );
                    } catch (Exception ex) {}
                }

                if (column.hasValue ("ChartData")) {
                    String cDValue = column.stringValue( "ChartData" );

                    // cD stays true until the cDValue has been matched

                    boolean cD = cDValue != null;

                    // Tries INDEX, then DATA, z-DATA and ANNOTATION. For i=1 the bare word is
                    // compared, for i=2..5 the word plus "-i". The first hit sets that role's
                    // number and clears cD, which skips every later search. Example: "DATA-3"
                    // misses all INDEX forms, then matches DATA at i=3, so chartData=3 and the
                    // other roles stay -1.
                    if (cD)
                        for (int i = 1; i <= 5; i++) {
                            if (StringUtils.equal("INDEX" + (i > 1 ? "-" + i : ""), cDValue, true, true, true)) {
                                chartIndex = i;
                                cD = false;
                                break;
                            }
                        }

                    if (cD)
                        for (int i = 1; i <= 5; i++) {
                            if (StringUtils.equal("DATA" + (i > 1 ? "-" + i : ""), cDValue, true, true, true)) {
                                chartData = i;
                                cD = false;
                                break;
                            }
                        }

                    if (cD)
                        for (int i = 1; i <= 5; i++) {
                            if (StringUtils.equal("z-DATA" + (i > 1 ? "-" + i : ""), cDValue, true, true, true)) {
                                chartZData = i;
                                cD = false;
                                break;
                            }
                        }

                    if (cD)
                        for (int i = 1; i <= 5; i++) {
                            if (StringUtils.equal("ANNOTATION" + (i > 1 ? "-" + i : ""), cDValue, true, true, true)) {
                                annotation = i;
                                cD = false;
                                break;
                            }
                        }

                    // DISCRIMINATOR is only tested when no numbered role matched.
                    if (cD)
                        chartDiscriminator = StringUtils.equal("DISCRIMINATOR", cDValue, true, true, true);
                }

                // An unknown mode name is logged and DEFAULT kept.
                PeriodicColumnMode periodicColumnMode=PeriodicColumnMode.DEFAULT;
                String periodicColumnModeName=null;

                if (column.hasValue ("PeriodicColumnMode")) {
                    periodicColumnModeName=column.stringValue ("PeriodicColumnMode");

                    if (periodicColumnModeName!=null) {
                        try {periodicColumnMode = PeriodicColumnMode.forName( periodicColumnModeName );}
                        catch (ClassNotFoundException ex) { BsmLogger.logger.error ("Wrong periodic column mode '"+periodicColumnModeName+"'", ex);}
                    }
                }

            String fieldName=column.stringValue( "FieldName" );
            // ReportUtils.isPeriods decides whether this is the periods placeholder; unlike the
            // flat layout, the field name is not normalized first.
            boolean periodicPlaceHolder=ReportUtils.isPeriods (fieldName,application);

            // Fallbacks in this layout are: invisible, not flat, no group or page break, Asc
            // false, not imported and no auto-translate. The flat layout below uses true for Asc,
            // IsImported and AutoTranslate instead. The column id is the column document's own Id.
            add (fieldName,

            	column.hasValue ("Visible") ? column.booleanValue ("Visible") : false,
            	column.hasValue("Flat")?column.booleanValue("Flat"):false,
                aggregate (column.hasValue ("Aggregate") ? column.stringValue ("Aggregate") : null),
                column.hasValue ("Group") ? column.booleanValue ("Group") : false,
                column.hasValue("PageBreak")?column.booleanValue("PageBreak"):false,
                column.hasValue ("Formula") ? column.stringValue ("Formula") : null,
                column.hasValue ("Caption") ? column.stringValue ("Caption") : null,

                chartIndex, chartData, chartZData, annotation, chartDiscriminator,
                valueBasedFormats,
                column.hasValue ("NumberFormat") ? column.stringValue ("NumberFormat") : null,


                column.hasValue ("SortKey") ? column.stringValue ("SortKey") : null,
                column.hasValue ("Asc") ? column.booleanValue ("Asc") : false,

                column.hasValue ("ColumnWidth") ? column.doubleValue ("ColumnWidth") : null,
                column.hasValue ("ColumnWidthPixel") ? column.doubleValue ("ColumnWidthPixel") : null,
                periodicColumnMode, periodicPlaceHolder,

                column.hasValue ("IsImported") ? column.booleanValue ("IsImported") : false,
                column.hasValue ("ImportKey") ? column.booleanValue ("ImportKey") : false,
                column.hasValue("ImportColumn") ? column.stringValue( "ImportColumn" ) : null,
                column.hasValue( "LookupField" ) ? column.stringValue( "LookupField" ) : null,
                column.hasValue("Mapping") ? column.collectionValue("Mapping") : null,
                column.hasValue("DefaultValue")?column.stringValue("DefaultValue"):null,
                column.hasValue( "Pattern" ) ? column.stringValue("Pattern") : null,
                column.hasValue("AutoTranslate")?column.booleanValue("AutoTranslate"):false,column.hasValue("Id")?column.stringValue("Id"):null);

            }

        } else {
            // Report definition comes from old flat definition format

            for (int i=0 ; report.hasValue ("FieldName_"+i) ; i++) {
                // The loop runs while hasValue reports FieldName_i. An index whose value then
                // reads as null is skipped and does not end the loop.
                if (report.getValue ("FieldName_"+i).isNull())
                    continue;

                int chartIndex=-1, chartData=-1, chartZData = -1, annotation = -1;
                boolean chartDiscriminator=false;
                ValueBasedFormats valueBasedFormats=null;
                String numberFormat=null;
                String sortKey=null;
                // These fallbacks differ from the linked layout: Asc, IsImported and AutoTranslate
                // default to true here.
                boolean asc=true;
                Double columnWidthPercent=null;
                Double columnWidthPixel=null;
                boolean isImported = true;
                boolean importKey = false;
                String lookupField = null;
                String importColumn=null;
                ValueList mapping=null;
                String defaultValue=null;
                String pattern=null;
                boolean pageBreak=false;
                boolean autoTranslate = true;

                // Unlike the linked layout, every tag is compared even after a match, so the last
                // matching comparison sets the role. INDEX and INDEX-2 through INDEX-5 map to
                // chartIndex 1 to 5, and DATA, z-DATA and ANNOTATION follow the same pattern.
                if (report.hasValue ("ChartData_"+i)) {
                    if (StringUtils.equal ("INDEX", report.stringValue ("ChartData_"+i), true, true, true))
                        chartIndex=1;

                    if (StringUtils.equal ("INDEX-2", report.stringValue ("ChartData_"+i), true, true, true))
                        chartIndex=2;

                    if (StringUtils.equal ("INDEX-3", report.stringValue ("ChartData_"+i), true, true, true))
                        chartIndex=3;

                    if (StringUtils.equal ("INDEX-4", report.stringValue ("ChartData_"+i), true, true, true))
                        chartIndex=4;

                    if (StringUtils.equal ("INDEX-5", report.stringValue ("ChartData_"+i), true, true, true))
                        chartIndex=5;

                    if (StringUtils.equal ("DATA", report.stringValue ("ChartData_"+i), true, true, true))
                        chartData=1;

                    if (StringUtils.equal ("DATA-2", report.stringValue ("ChartData_"+i), true, true, true))
                        chartData=2;

                    if (StringUtils.equal ("DATA-3", report.stringValue ("ChartData_"+i), true, true, true))
                        chartData=3;

                    if (StringUtils.equal ("DATA-4", report.stringValue ("ChartData_"+i), true, true, true))
                        chartData=4;

                    if (StringUtils.equal ("DATA-5", report.stringValue ("ChartData_"+i), true, true, true))
                        chartData=5;

                    if (StringUtils.equal ("z-DATA", report.stringValue ("ChartData_"+i), true, true, true))
                    	chartZData=1;

                    if (StringUtils.equal ("z-DATA-2", report.stringValue ("ChartData_"+i), true, true, true))
                    	chartZData=2;

                    if (StringUtils.equal ("z-DATA-3", report.stringValue ("ChartData_"+i), true, true, true))
                    	chartZData=3;

                    if (StringUtils.equal ("z-DATA-4", report.stringValue ("ChartData_"+i), true, true, true))
                    	chartZData=4;

                    if (StringUtils.equal ("z-DATA-5", report.stringValue ("ChartData_"+i), true, true, true))
                    	chartZData=5;

                    if (StringUtils.equal ("ANNOTATION", report.stringValue ("ChartData_"+i), true, true, true))
                    	annotation=1;

                    if (StringUtils.equal ("ANNOTATION-2", report.stringValue ("ChartData_"+i), true, true, true))
                    	annotation=2;

                    if (StringUtils.equal ("ANNOTATION-3", report.stringValue ("ChartData_"+i), true, true, true))
                    	annotation=3;

                    if (StringUtils.equal ("ANNOTATION-4", report.stringValue ("ChartData_"+i), true, true, true))
                    	annotation=4;

                    if (StringUtils.equal ("ANNOTATION-5", report.stringValue ("ChartData_"+i), true, true, true))
                    	annotation=5;

                    if (StringUtils.equal ("DISCRIMINATOR", report.stringValue ("ChartData_"+i), true, true, true))
                        chartDiscriminator=true;
                }

                // A null or unparsable format leaves the column without value-based formats.
                if (report.hasValue ("ValueBasedFormat_"+i)) {
                    String formatText=report.stringValue ("ValueBasedFormat_"+i);

                    if (formatText!=null) {
                        try {
                            valueBasedFormats=ValueBasedFormatsImpl.parse (formatText);
                        } catch (Exception ex) {}
                    }
                }

                if (report.hasValue ("NumberFormat_"+i))
                    numberFormat=report.stringValue ("NumberFormat_"+i);

                if (report.hasValue ("SortKey_"+i))
                    sortKey=report.stringValue ("SortKey_"+i);

                if (report.hasValue ("Asc_"+i))
                    asc=report.booleanValue ("Asc_"+i);

                // Optional column values are taken only when present and non-null; otherwise the
                // fallbacks declared above stay.
                if (report.hasValue ("ColumnWidth_"+i)&&!report.getValue ("ColumnWidth_"+i).isNull())
                    columnWidthPercent=report.doubleValue ("ColumnWidth_"+i);

                if (report.hasValue ("ColumnWidthPixel_"+i)&&!report.getValue ("ColumnWidthPixel_"+i).isNull())
                    columnWidthPixel=report.doubleValue ("ColumnWidthPixel_"+i);

                if (report.hasValue ("IsImported_"+i)&&!report.getValue ("IsImported_"+i).isNull())
                    isImported = report.booleanValue ("IsImported_"+i);

                if (report.hasValue ("ImportKey_"+i)&&!report.getValue ("ImportKey_"+i).isNull())
                    importKey = report.booleanValue ("ImportKey_"+i);

                if (report.hasValue ("LookupField_"+i)&&!report.getValue ("LookupField_"+i).isNull())
                    lookupField = report.stringValue ("LookupField_"+i);

                if (report.hasValue("ImportColumn_"+i)&&!report.getValue("ImportColumn_"+i).isNull())
                    importColumn=report.stringValue("ImportColumn_"+i);

                if (report.hasValue("Mapping_"+i)&&!report.getValue("Mapping_"+i).isNull())
                    mapping=report.collectionValue("Mapping_"+i);

                if (report.hasValue("DefaultValue_"+i)&&!report.getValue("DefaultValue_"+i).isNull())
                    defaultValue=report.stringValue("DefaultValue_"+i);

                if (report.hasValue("Pattern_"+i)&&!report.getValue("Pattern_"+i).isNull())
                    pattern=report.stringValue("Pattern_"+i);

                if (report.hasValue("PageBreak_"+i)&&!report.getValue("PageBreak_"+i).isNull())
                    pageBreak=report.booleanValue("PageBreak_"+i);

                if (report.hasValue ("AutoTranslate_"+i)&&!report.getValue ("AutoTranslate_"+i).isNull())
                    autoTranslate=report.booleanValue ("AutoTranslate_"+i);

                PeriodicColumnMode periodicColumnMode=PeriodicColumnMode.DEFAULT;
                String periodicColumnModeName=null;

                if (report.hasValue ("PeriodicColumnMode_"+i)) {
                    periodicColumnModeName=report.stringValue ("PeriodicColumnMode_"+i);

                    if (periodicColumnModeName!=null)
                        try {periodicColumnMode=PeriodicColumnMode.forName (periodicColumnModeName);}
                        catch (ClassNotFoundException ex) {BsmLogger.logger.error ("Wrong periodic column mode '"+periodicColumnModeName+"'", ex);}
                }

                String fieldName = report.stringValue( "FieldName_" + i );
                // Special field names are normalized to fixed tokens such as (Periods) before the
                // periodic check and before the column is created.
                fieldName=retranslateFieldName (fieldName,application);
                boolean periodicPlaceHolder=ReportUtils.isPeriods (fieldName,application);

                //report definition column identifier
                String columnId = null;
                // Uses has rather than hasValue, so a present field is read even when empty;
                // definitions without ColumnId_i get a null id.
                if (report.has("ColumnId_"+i))
                    columnId = report.stringValue("ColumnId_"+i);




                // The flat layout has no column document to take an Id from, so the column id
                // comes from ColumnId_i.
                add
                        (fieldName,
                         	report.hasValue ("Visible_"+i) ? report.booleanValue ("Visible_"+i) : false,
                         	report.hasValue("Flat_"+i)?report.booleanValue("Flat_"+i):false,
                         				aggregate (report.hasValue ("Aggregate_"+i) ? report.stringValue ("Aggregate_"+i) : null),
                                         report.hasValue ("Group_"+i) ? report.booleanValue ("Group_"+i) : false,
                                         pageBreak,
                                         report.hasValue ("Formula_"+i) ? report.stringValue ("Formula_"+i) : null,
                                         report.hasValue ("Caption_"+i) ? report.stringValue ("Caption_"+i) : null,
                                         chartIndex, chartData, chartZData, annotation, chartDiscriminator,
                                         valueBasedFormats,
                                         numberFormat,sortKey,
                                         asc,columnWidthPercent, columnWidthPixel,periodicColumnMode,periodicPlaceHolder,isImported,importKey,importColumn,lookupField,mapping,defaultValue,pattern,
                        				 autoTranslate,
                        				 columnId);

            }
        }
    }

    // clone

    public ReportDefinition (Application application, ReportDefinition reportDefinition)
    {
        this(reportDefinition.toDocument(application));
        // The Excel template is not in the document, so the file reference and the lookup flag are
        // copied directly and both definitions share the same File object.
        this.excelTemplate = reportDefinition.excelTemplate;
        this.templateLoaded = reportDefinition.templateLoaded;
    }
    
    @Deprecated
    public ReportColumn add (String fieldName, boolean visible, byte aggregate, boolean group, String formula, String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, PeriodicColumnMode periodicColumnMode, boolean periodicPlaceHolder) {
    	// Byte-aggregate form: no page break, imported, auto-translated, no import key, lookup,
    	// mapping or column id.
    	return add(fieldName, visible, aggregate, group, false, formula, caption, chartIndex, chartData, chartZData, chartAnnotation, chartDiscriminator, periodicColumnMode, periodicPlaceHolder, true, false, null, null, null, null, null, true,null);
    }

    @Deprecated
    public ReportColumn add (String fieldName, boolean visible, byte aggregate, boolean group, boolean pageBreak, String formula, String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, PeriodicColumnMode periodicColumnMode, boolean periodicPlaceHolder,boolean isImported, boolean importKey, String importColumn,String lookupField,ValueList mapping,String defauleValue,String pattern,boolean autotranslate,String columnId)
    {

        // Converts the byte code with Aggregator.aggregateName and delegates.
        return add (fieldName, visible,Aggregator.aggregateName(aggregate), group, pageBreak, formula, caption, chartIndex, chartData, chartZData, chartAnnotation, chartDiscriminator, periodicColumnMode, periodicPlaceHolder, isImported, importKey, importColumn,lookupField,mapping,defauleValue,pattern,autotranslate,columnId);
    }

    public ReportColumn add (String fieldName, boolean visible, Aggregator.Type aggregate, boolean group, boolean pageBreak, String formula, String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, PeriodicColumnMode periodicColumnMode, boolean periodicPlaceHolder,boolean isImported, boolean importKey, String importColumn, String lookupField, ValueList mapping,String defauleValue,String pattern,boolean autotranslate,String columnId)
    {
        // This overload has no flat flag, formats, sort key or widths; the column is always built
        // non-flat.
        ReportColumn column=new ReportColumn( this, captionPathProc, fieldName, visible, false, aggregate, group, formula, caption, chartIndex, chartData, chartZData, chartAnnotation, chartDiscriminator, periodicColumnMode, periodicPlaceHolder,isImported , importKey, importColumn, lookupField, mapping, defauleValue, pattern, autotranslate, columnId );
        // Appended after the existing columns; getColumns creates the container on first use.
        getColumns().add (column);

        return column;
    }

    /**
     * Creates the container on first use with this definition and the translator; after clear()
     * the next call starts a new, empty one.
     */
    private ReportColumns getColumns() {
        if (reportColumns==null)
            reportColumns=new ReportColumns(this, translator);

        return reportColumns;
    }

    @Deprecated
    public ReportColumn add (String fieldName, boolean visible, byte aggregate, boolean group, boolean pageBreak, String formula, String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, ValueBasedFormats valueBasedFormats, String numberFormat, String sortKey, boolean asc,Double ColumnWidthPercent,Double ColumnWidthPixel, PeriodicColumnMode periodicColumnMode, boolean periodicPlaceHolder,boolean isImported, boolean importKey, String importColumn,String lookupField,ValueList mapping,String defauleValue,String pattern,boolean autotranslate,String columnId) {
        // Adds flat=false and the converted aggregate, then delegates to the full overload.
        return add (fieldName, visible, false, Aggregator.aggregateName(aggregate), group, pageBreak, formula, caption, chartIndex, chartData, chartZData, chartAnnotation, chartDiscriminator, valueBasedFormats, numberFormat, sortKey, asc, ColumnWidthPercent, ColumnWidthPixel, periodicColumnMode, periodicPlaceHolder, isImported, importKey, importColumn, lookupField, mapping, defauleValue, pattern, autotranslate, columnId);
    }


    /**
     * Appends the given instance to the container without building a new column.
     */
    public void add(ReportColumn rc)
    {
        getColumns().add(rc);

    }

    public ReportColumn add (String fieldName, boolean visible, boolean flat,Aggregator.Type aggregate, boolean group, boolean pageBreak, String formula, String caption, int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, ValueBasedFormats valueBasedFormats, String numberFormat, String sortKey, boolean asc,Double ColumnWidthPercent,Double ColumnWidthPixel, PeriodicColumnMode periodicColumnMode, boolean periodicPlaceHolder,boolean isImported, boolean importKey, String importColumn,String lookupField,ValueList mapping,String defauleValue,String pattern,boolean autotranslate,String columnId) {
        // Full form used by the document constructor; the flat and pageBreak flags are passed
        // through to the column.
        ReportColumn column=new ReportColumn (this, captionPathProc, fieldName, visible, flat,aggregate, group, pageBreak, formula, caption, chartIndex, chartData, chartZData, chartAnnotation, chartDiscriminator,valueBasedFormats,  numberFormat, sortKey,asc,ColumnWidthPercent,ColumnWidthPixel, periodicColumnMode, periodicPlaceHolder,isImported,importKey,importColumn,lookupField,mapping,defauleValue,pattern,autotranslate,columnId);
        getColumns().add (column);

        return column;

    }

    /** Return the report definition as a document for persistent storage. */

	public Document toDocument (Application application) {
        // Creates a new Reports/Report document and writes every persisted setting plus the flat
        // per-column layout, whichever layout the definition was read from.
        Document document=application.createDocument ("Reports", "Report");

        document.setAccessRights (accessRights);

        try {
            document.setValue ("Name", name);
            document.setValue ("Title", title);
            document.setValue ("DocumentType", documentType);
            document.setValue ("Datastore", datastoreName);
            document.setValue ("User", user);
            document.setValue ("Note", note);

            // Maximale Aktualität der Figures

            document.setValue( "Interval", interval==null?"":interval.getName() );
            // A null maxAge, period bound or currency is stored as a Value built from a fixed byte
            // code, not as Java null; a missing interval, period or currency date source is stored
            // as an empty string.
            document.setValue( "MaxAge", maxAge==null?new Value((byte)2):new Value(maxAge.doubleValue()) );

            document.setValue( "Period", period==null?"":period );
            document.setValue( "PeriodStart", periodStart==null?new Value((byte)4):new Value(periodStart) );
            document.setValue( "PeriodEnd", periodEnd==null?new Value((byte)4):new Value(periodEnd) );
            document.setValue( "Currency", currency==null?new Value((byte)8):new Value(currency) );
            document.setValue( "CurrencyDateSource", currencyDateSource==null?"":currencyDateSource );
            document.setValue( "BulkOptimizer", bulkOptimizer );
            document.setValue( "BulkSize", bulkSize );

            document.setValue ("LinesPerPage", linesPerPage);
            document.setValue ("ReportPageBreak", reportPageBreak);
            document.setValue ("NewSheetForPageBreak", newSheetForPageBreak);
            document.setValue ("PageCounter", pageCounter);
            document.setValue ("HideSpaces", hideSpaces);
            document.setValue ("ShowTitle", showTitle);
            document.setValue ("ShowAutoringInformation", showAutoringInformation);
            document.setValue ("SumsOnly", sumsOnly);
            document.setValue ("GroupMode", groupMode);
            // Sums settings are stored as ShowSums names, which the constructor reads before
            // falling back to the boolean fields.
            document.setValue ("SubTotals",showSubTotals.getName());
            document.setValue ("Totals",showTotals.getName());
            document.setValue ("ShowSubTotalsInCharts",showSubTotalsInCharts);
            document.setValue ("ShowTotalsInCharts",showTotalsInCharts);
            document.setValue("ShowEmptyTables",showEmptyTables);
            document.setValue ("ShowIndex", showIndex);
            document.setValue ("ShowIdAsLink", showIdAsLink);
            document.setValue ("LinkDocumentLinks", linkDocumentLinks);
            document.setValue("EnableRowDocumentOpen", enableRowDocumentOpen);
            document.setValue ("ShowHeader", showHeader);

            document.setValue ("PageHeader", pageHeader);
            document.setValue ("PageFooter", pageFooter);
            document.setValue ("ReportHeader", reportHeader);
            document.setValue ("ReportFooter", reportFooter);

            document.setValue ("DefaultFont", defaultFont);
            document.setValue ("DefaultFontSize", defaultFontSize);
            document.setValue ("TitleFontSize", titleFontSize);
            document.setValue ("SumsBold", sumsBold);
            document.setValue ("SumsItalic", sumsItalic);
            // Colors are written as getRGB ints, alpha included, and read back through Color(int),
            // which drops the alpha. A null color is stored as a Value built from a fixed byte
            // code.
            document.setValue ("SumsBackgroundColor",sumsBackgroundColor!=null ? new Value( sumsBackgroundColor.getRGB() ) : new Value((byte)1));
            document.setValue ("SumsForegroundColor",sumsForegroundColor!=null ? new Value( sumsForegroundColor.getRGB() ) : new Value((byte)1));
            document.setValue ("HeaderBackgroundColor",headerBackgroundColor!=null ? new Value( headerBackgroundColor.getRGB() ) : new Value((byte)1));
            document.setValue ("HeaderForegroundColor",headerForegroundColor!=null ? new Value( headerForegroundColor.getRGB() ) : new Value((byte)1));
            document.setValue( "AlternativeBackgroundColor",alternativeBackgroundColor!=null ? new Value( alternativeBackgroundColor.getRGB() ) : new Value((byte)1));

            document.setValue ("SumsFont", sumsFont);
            document.setValue ("SumsFontSize",sumsFontSize);
            document.setValue ("WrapTextInCells", wrapTextInCells );
            document.setValue ("FixHeader", fixHeader );
            document.setValue ("FormatValue", formatValue );
            document.setValue ("PaperSize", paperSize);
            document.setValue ("LandscapeMode", landscapeMode);
            // A null CollectionDisplay is written as CommaSeparated, so a reread definition has
            // that display rather than null.
            document.setValue( "CollectionDisplay",collectionDisplay==null?CollectionDisplay.CommaSeparated.name():collectionDisplay.name() );
            document.setValue( "CollectionSort",collectionSort==null?"":collectionSort.name() );
            document.setValue ("CSV_ValueSeparator", csvValueSeparator);
            document.setValue ("CSV_CollectionSeparator", csvCollectionSeparator);
            document.setValue ("CSV_ReplaceLineFeeds", csvReplaceLineFeeds);
            document.setValue( "CSV_UseAlwaysQuotes", csvUseAlwaysQuotes );

            // s is reused below for each column's chart-role suffix.
            String s;

            // Writes the names the constructor accepts (case is ignored there); any other format
            // is written as ODT.
            if (openOfficeOutputFormat==OOFilters.Format.RTF)
                s = "RTF";
            else if (openOfficeOutputFormat==OOFilters.Format.PDF)
                s = "PDF";
            else if (openOfficeOutputFormat==OOFilters.Format.WORD97)
            	s = "DOC";
            else if (openOfficeOutputFormat==OOFilters.Format.DOCX)
                s="DOCX";
            else
                s="ODT";

            document.setValue ("OpenOffice_OutputFormat", s);
            document.setValue ("OpenOffice_TableName", openOfficeTableName);
            document.setValue ("OpenOffice_Template", openOfficeTemplate);

            document.setValue ("ChartType", chartType);
            document.setValue ("ChartFileFormat", chartFileFormat);
            document.setValue ("ChartWidth", chartWidth);
            document.setValue ("ChartHeight", chartHeight);
            document.setValue ("ChartLegend", chartLegend);
            document.setValue("Chart1Type",chart1Type);
            document.setValue("Chart2Type",chart2Type);
            document.setValue("ChartListReport",chartListReport);
            document.setValue( "ClassicDurationFormat", classicDurationFormat );
            document.setValue( "UseAccessControl", useAccessControl );
            document.setValue( "HasInternalFieldnames", hasInternalFieldnames );

            document.setValue( "DeleteDataBeforeExport", deleteDataBeforeExport);
            document.setValue( "ExportLocalizedCaptions", exportLocalizedCaptions);
            document.setValue( "TranslateColumnCaptions", translateColumnCaptions);
            document.setValue( "PersistExportTemplate", persistExportTemplate);

            // Only the internal columns are written, not the expanded ones that size and get
            // return; internal index i becomes the _i suffix.
            ReportColumns columns = getColumns();

            for (int i=0 ; i<columns.internalSize(); i++) {
                ReportColumn column=columns.internalGet (i);

                document.addValue ("FieldName_"+i, new Value (column.getFieldName()), false);
                document.addValue ("Visible_"+i, new Value (column.isVisible()), false);
                document.addValue ("Flat_"+i, new Value (column.isFlat()), false);

                // No aggregation is stored as a Value built from byte 0, any other aggregation by
                // enum name; on reading, aggregate() maps empty or unknown text to AGG_NO.
                if (column.getAggregate() == Aggregator.Type.AGG_NO)
                    document.addValue ("Aggregate_"+i, new Value ((byte) 0), false);
                else
                    document.addValue ("Aggregate_"+i, new Value (column.getAggregate().name()), false);

                document.addValue ("Group_"+i, new Value (column.getGroup()), false);
                document.addValue ("Formula_"+i, new Value (column.getFormula(), (byte) 0), false);
                // Written for every column but not read back by the constructor.
                document.addValue ("FormulaIsValidAndInternalized_"+i, new Value (column.getValidFormula ()), false);
                document.addValue ("Caption_"+i, new Value (column.getCaption(), (byte) 0), false);

                // Only one chart role is written per column, chosen in the order index, data,
                // z-data, annotation, discriminator. Number 1 gets no suffix, so chartIndex 1
                // gives "INDEX" and chartIndex 3 gives "INDEX-3", matching what the constructor
                // parses.
                if (column.getChartIndex()!=-1) {
                    s="-"+column.getChartIndex();

                    if (s.equals ("-1"))
                        s="";

                    document.addValue ("ChartData_"+i, new Value ("INDEX"+s), false);
                }
                else if (column.getChartData()!=-1) {
                    s="-"+column.getChartData();

                    if (s.equals ("-1"))
                        s="";

                    document.addValue ("ChartData_"+i, new Value ("DATA"+s), false);
                } else if (column.getChartZData()!=-1) {
                    s="-"+column.getChartZData();

                    if (s.equals ("-1"))
                        s="";

                    document.addValue ("ChartData_"+i, new Value ("z-DATA"+s), false);
                } else if (column.getChartAnnotation ()!=-1) {
                    s="-"+column.getChartAnnotation();

                    if (s.equals ("-1"))
                        s="";

                    document.addValue ("ChartData_"+i, new Value ("ANNOTATION"+s), false);
                } else if (column.isChartDiscriminator())
                    document.addValue ("ChartData_"+i, new Value ("DISCRIMINATOR"), false);
                else
                    document.addValue ("ChartData_"+i, new Value ((byte)0), false);

                // Optional column values are only added when set, so rereading leaves the
                // constructor fallbacks in place for them.
                if (column.getNumberFormat() != null) {
                    document.addValue ("NumberFormat_"+i, new Value (column.getNumberFormat()), false);
                    document.setProperty ("NumberFormat_"+i, "Tab", new Value ("Common"));
                 }
                
                if (column.getSortKey() != null) {
                    document.addValue ("SortKey_"+i, new Value (column.getSortKey()), false);
                    document.setProperty ("SortKey_"+i, "Tab", new Value ("Common"));
                    document.setProperty ("SortKey_"+i, "CharacterCounter", false);
                 }

                // Asc is always written, so the flat-layout fallback of true only applies to
                // documents that lack the field.
                document.addValue ("Asc_"+i, new Value (column.getAsc()), false);
                document.setProperty ("Asc_"+i, "Tab", new Value ("Common"));
                
				if (column.getColumnWidthPercent() != null) {
					document.addValue("ColumnWidth_" + i, new Value(column.getColumnWidthPercent().doubleValue()), false);
					document.setProperty ("ColumnWidth_"+i,"Tab",new Value ("Common"));
				}
                
				if (column.getColumnWidthPixel() != null) {
                    document.addValue ("ColumnWidthPixel_"+i, new Value(column.getColumnWidthPixel().doubleValue()), false);
                    document.setProperty ("ColumnWidthPixel_"+i,"Tab",new Value ("Common"));
                }
                
                if (column.getValueBasedFormats()!=null) {
                    document.addValue ("ValueBasedFormat_"+i, new Value (column.getValueBasedFormats().toString()), false);
                    document.setProperty ("ValueBasedFormat_"+i, "Tab", new Value ("Common"));
                }

                // Select_i is always written as false and is not read by the constructor.
                document.addValue("Select_"+i, new Value(false), false);
                document.setProperty ("Select_"+i, "Tab", new Value ("Common"));

                if (column.getPeriodicColumnMode ()!=null)
                    document.addValue ("PeriodicColumnMode_"+i, new Value (column.getPeriodicColumnMode ().getName()), false);

                document.addValue ("IsImported_"+i, new Value( column.isImported()), false);
                document.addValue ("ImportKey_"+i, new Value( column.getImportKey()), false);
                document.addValue ("LookupField_"+i,new Value (column.getLookupField()), false);
                document.addValue("ImportColumn_"+i,new Value(column.getImportColumn()),false);
                // A missing mapping is stored as an empty list; the Mapping field is also flagged
                // CopyToDuplicate further down.
                document.addValue("Mapping_"+i, new Value( column.getMapping()==null?new ValueList():column.getMapping()), false);
                document.addValue("DefaultValue_"+i, new Value(column.getDefaultValue()), false);
                document.addValue("Pattern_"+i, new Value(column.getPattern()), false);
                document.addValue("PageBreak_"+i, new Value( column.getPageBreak()), false);
                document.addValue( "AutoTranslate_"+i, new Value( column.getAutoTranslate()),false);

               // Every per-column field is tagged with the Tab property Common; PeriodicColumnMode
               // only when present.
               document.setProperty ("FieldName_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Visible_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Flat_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Aggregate_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Group_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Formula_"+i, "Tab", new Value ("Common"));
                document.setProperty ("Caption_"+i, "Tab", new Value ("Common"));
                document.setProperty ("ChartData_"+i, "Tab", new Value ("Common"));

                if (column.getPeriodicColumnMode ()!=null)
                    document.setProperty ("PeriodicColumnMode_"+i, "Tab", new Value ("Common"));

                document.setProperty ("IsImported_"+i,"Tab", new Value("Common"));
                document.setProperty ("ImportKey_"+i, "Tab", new Value("Common"));
                document.setProperty ("LookupField_"+i, "Tab", new Value("Common"));
                document.setProperty("ImportColumn_"+i,"Tab", new Value("Common"));
                document.setProperty("Mapping_"+i, "Tab", new Value("Common"));
                document.setProperty("Mapping_"+i, "CopyToDuplicate", true);

                document.setProperty("DefaultValue_"+i, "Tab", new Value("Common"));
                document.setProperty("Pattern_"+i, "Tab", new Value("Common"));
                document.setProperty("PageBreak_"+i, "Tab", new Value("Common"));
                document.setProperty( "AutoTranslate_"+i, "Tab", new Value( "Common" ) );
            }
        } catch (DuplicateValueException ex) {
            throw new NullPointerException ("Assertion failed: "+ex.toString());
        }

        return document;
    }

    public void setTitle (String title) {
        this.title=title;
    }

    public void setDefaultFontSize (float defaultFontSize) {
        this.defaultFontSize=defaultFontSize;
    }

    public int getLinesPerPage() {
    	return linesPerPage;
    }

    public boolean getReportPageBreak() {
    	return reportPageBreak;
    }

    public boolean getNewSheetForPageBreak() {
    	return newSheetForPageBreak;
    }
    
    public void setLinesPerPage(int linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public void setReportPageBreak(boolean reportPageBreak) {
        this.reportPageBreak = reportPageBreak;
    }

    public void setNewSheetForPageBreak(boolean newSheetForPageBreak) {
        this.newSheetForPageBreak = newSheetForPageBreak;
    }

    public boolean hasPageCounter() {
        return pageCounter;
    }

    public void setPageCounter (boolean pageCounter) {
        this.pageCounter=pageCounter;
    }

    public boolean showIndex() {
        return showIndex;
    }

    public boolean showHeader() {
        return showHeader;
    }

    public boolean sumsOnly() {
        return sumsOnly;
    }

    public void setSumsOnly (boolean sumsOnly) {
        this.sumsOnly=sumsOnly;
    }

    public boolean groupMode() {
    	return groupMode;
    }

    public void setGroupMode(boolean groupMode) {
    	this.groupMode = groupMode;
    }

    public ShowSums showSubTotals() {
        return showSubTotals;
    }

    public void setShowSubTotals (ShowSums showSubTotals) {
        this.showSubTotals=showSubTotals;
    }

    public void setShowTotals (ShowSums showTotals) {
        this.showTotals=showTotals;
    }

    public ShowSums showTotals() {
        return showTotals;
    }

    public String defaultFont() {
        return defaultFont;
    }

    public float defaultFontSize() {
        return defaultFontSize;
    }

    public float titleFontSize() {
        return titleFontSize;
    }

    public boolean sumsBold() {
        return sumsBold;
    }

    public void setSumsBold (boolean sumsBold) {
        this.sumsBold=sumsBold;
    }

    public String getSumsFont() {
        return sumsFont;
    }

    public float getSumsFontSize() {
        return sumsFontSize;
    }

    public boolean getWrapTextInCells() {
        return wrapTextInCells;
    }

    public boolean getFixHeader() {
        return fixHeader;
    }

    public void setFixHeader (boolean fixHeader) {
        this.fixHeader=fixHeader;
    }

    public boolean getFormatValue() {
        return formatValue;
    }

    public boolean sumsItalic() {
        return sumsItalic;
    }

    public void setSumsItalic (boolean italic) {
        sumsItalic=italic;
    }

    public Color sumsBackgroundColor() {
        return sumsBackgroundColor;
    }

    public void setSumsBackgroundColor (Color color) {
        sumsBackgroundColor=color;
    }

    public Color sumsForegroundColor() {
        return sumsForegroundColor;
    }

    public void setSumsForegroundColor( Color sumsForegroundColor ) {
        this.sumsForegroundColor=sumsForegroundColor;
    }

    public Color headerBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor (Color headerBackgroundColor) {
        this.headerBackgroundColor=headerBackgroundColor;
    }

    public Color headerForegroundColor() {
        return headerForegroundColor;
    }

    public void setHeaderForegroundColor (Color headerForegroundColor) {
        this.headerForegroundColor=headerForegroundColor;
    }
    
    public Color getAlternativeBackgroundColor(){
    	return alternativeBackgroundColor;
    }

    public void setAlternativeBackgroundColor(Color alternativeBackgroundColor){
    	this.alternativeBackgroundColor=alternativeBackgroundColor;
    }

    public String paperSize() {
        return paperSize;
    }

    public boolean landscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode (boolean landscapeMode) {
        this.landscapeMode=landscapeMode;
    }

    public int size() {
        return getColumns().expandedSize();
    }

    /**
     * Counts visible columns among the expanded list, calling size() and get(i) again on each
     * pass.
     */
    public int getVisibleColumns() {
    	int visibleColumns = 0;
    	for (int i = 0 ; i < size() ; i++)
    		if (get(i).isVisible())
    			visibleColumns++;
    	
    	return visibleColumns;
    }
    
    public ReportColumn get (int i) {
        return getColumns().expandedGet (i);
    }

    /**
     * Returns the column of the given field name, or null if there is none.
     */
    public ReportColumn get (String fieldName) {
        // Linear scan that returns the first expanded column with exactly this field name. A null
        // fieldName throws NullPointerException from equals.
        for (int i = 0 ; i < size() ; i++)
            if (fieldName.equals(get(i).getFieldName()))
                return get(i);
        return null;
    }
    
    public List<Integer> getColumns(int internalIndex) {
    	return getColumns().getExternalColumns(internalIndex);
    }

    public int getColumn(int internalIndex, TimePeriod period) {
    	return getColumns().getExternalColumn(internalIndex, period);
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getName() {
        return name;
    }
    
    @Deprecated
    public String getTitle() {
        return title;
    }

    public String getTitle (Translator translator) {
        // A null title gives an empty string; otherwise the title is passed to getCaption under
        // the Report context.
        return title==null ? "" : translator.getCaption( "Report", title );
    }

    public boolean hideSpaces() {
        return hideSpaces;
    }

    public void setHideSpaces(boolean hideSpaces) {
        this.hideSpaces=hideSpaces;
    }

    public boolean showTitle() {
        return showTitle;
    }

    public void setShowTitle (boolean showTitle) {
        this.showTitle=showTitle;
    }

    public boolean showAutoringInformation() {
        return showAutoringInformation;
    }

    public void setShowAutoringInformation (boolean showAutoringInformation) {
        this.showAutoringInformation=showAutoringInformation;
    }

    public String getCSVValueSeparator() {
        return csvValueSeparator;
    }

    public void setCSVValueSeparator (String csvValueSeparator) {
        this.csvValueSeparator=csvValueSeparator;
    }

    public String getCSVCollectionSeparator() {
        return csvCollectionSeparator;
    }

    public boolean getReplaceCSVLineFeed() {
        return csvReplaceLineFeeds;
    }

    public boolean getUseAlwaysQuotes() {
        return csvUseAlwaysQuotes;
    }

    public void setUseAlwaysQuotes (boolean csvUseAlwaysQuotes) {
        this.csvUseAlwaysQuotes= csvUseAlwaysQuotes;
    }

    public OOFilters.Format getOpenOfficeOutputFormat() {
        return openOfficeOutputFormat;
    }

    public String getOpenOfficeTemplate() {
        return openOfficeTemplate;
    }

    public void setOpenOfficeTemplate (String openOfficeTemplate) {
        this.openOfficeTemplate=openOfficeTemplate;
    }

    public String getOpenOfficeTableName() {
        return openOfficeTableName;
    }

    public void setOpenOfficeTableName (String openOfficeTableName) {
        this.openOfficeTableName=openOfficeTableName;
    }

    public boolean getDeleteDataBeforeExport() {
        return deleteDataBeforeExport;
    }
    public void setDeleteDataBeforeExport( boolean deleteDataBeforeExport) {
        this.deleteDataBeforeExport = deleteDataBeforeExport;
    }

    public boolean getPersistExportTemplate() {
        return persistExportTemplate;
    }
    public void setPersistExportTemplate( boolean persistExportTemplate) {
        this.persistExportTemplate = persistExportTemplate;
    }

    public boolean getDeleteTemplateAndTableBeforeExport()
    {
        return deleteTemplateAndTableBeforeExport;
    }
    public void setDeleteTemplateAndTableBeforeExport(boolean deleteTemplateAndTableBeforeExport)
    {
        this.deleteTemplateAndTableBeforeExport = deleteTemplateAndTableBeforeExport;
    }

    public String getExportDatastore() {
        return exportDatastore;
    }

    public void setExportDatastore( String exportDatastore) {
        this.exportDatastore = exportDatastore;
    }

    public ClientAccess getExportClientAccess() {
        return this.exportClientAccess;
    }
    public void setExportClientAccess(ClientAccess exportClientAccess) {
        this.exportClientAccess = exportClientAccess;
    }

    public String getBiExportId()
    {
        return this.biExportId;
    }
    public void setBiExportId(String bexportId)
    {
        this.biExportId = bexportId;
    }

    /**
     * Drops the template because it belonged to the previous type; the caption path processor is
     * not rebuilt.
     */
    public void setDocumentType(String documentType) {
        this.documentType=documentType;
        this.template = null;
    }

    public void setExportLocalizedCaptions (boolean exportLocalizedCaptions) {
        this.exportLocalizedCaptions=exportLocalizedCaptions;
    }

    public void setTranslateColumnCaptions (boolean translateColumnCaptions) {
        this.translateColumnCaptions=translateColumnCaptions;
    }

    /** Return true if there are columns of aggregate type other than AGG_NO. */

    public boolean hasTotals() {
        // Returns true at the first expanded column whose aggregate is not AGG_NO, so a report
        // with no columns has no totals.
        for (int i=0 ; i<size() ; i++)
            if (get (i).getAggregate()!=Aggregator.Type.AGG_NO )
                return true;

        return false;
    }

    /**
     * Parses an Aggregator.Type constant name. Null, empty or unknown text gives AGG_NO, and
     * valueOf is case-sensitive, so "AGG_SUM" gives AGG_SUM while "agg_sum" gives AGG_NO.
     */
    private static Aggregator.Type aggregate( String s ) {
        if (J.notEmpty (s ) )
            try {return Aggregator.Type.valueOf (s);} catch (Exception ex) {}

        return Aggregator.Type.AGG_NO;
    }

    /** Parse all columns. Useful as final test before saving the whole report. */

    public void parseAll (Translator translator, SessionTemplates sessionTemplates)
        throws ParseException{
        // Parses columns in order and stops at the first failure, rethrowing a ParseException
        // prefixed with the 1-based position and field name. A failure in the third column, named
        // Amount, yields a message starting #3: "Amount" followed directly by the original
        // message.
        int size=size();

        for (int i=0 ; i<size ; i++)
            try {
                get (i).parse (translator, sessionTemplates);
            } catch (ParseException ex) {
                BsmLogger.log (ex);
                throw new ParseException ("#"+(i+1)+": \""+get (i).getFieldName()+"\""+ex.getMessage());
            } catch (TokenMgrError ex) {
                // Token errors are converted the same way, so callers only handle ParseException.
                BsmLogger.log (ex);
                throw new ParseException ("#"+(i+1)+": \""+get (i).getFieldName()+"\""+ex.getMessage());
            }
    }

    public DocumentLink getPageHeader() {
        return pageHeader;
    }

    public DocumentLink getPageFooter() {
        return pageFooter;
    }

    public DocumentLink getReportHeader() {
        return reportHeader;
    }

    public DocumentLink getReportFooter() {
        return reportFooter;
    }

    public byte getChartType() {
        return chartType;
    }

    public void setChartType (byte chartType) {
        this.chartType=chartType;
    }

    public byte getChartFileFormat() {
        return chartFileFormat;
    }

    public void setChartFileFormat (byte chartFileFormat) {
        this.chartFileFormat=chartFileFormat;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public void setChartWidth (int chartWidth) {
        this.chartWidth=chartWidth;
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public void setChartHeight (int chartHeight) {
        this.chartHeight=chartHeight;
    }

    public String getChartLegend() {
        return chartLegend;
    }

    public void setChartLegend (String chartLegend) {
        this.chartLegend=chartLegend;
    }

    public void setPageHeader (DocumentLink pageHeader) {
        this.pageHeader=pageHeader;
    }

    public void setPageFooter (DocumentLink pageFooter) {
        this.pageFooter=pageFooter;
    }

    public void setReportHeader (DocumentLink reportHeader) {
        this.reportHeader=reportHeader;
    }

    public void getReportFooter (DocumentLink reportFooter) {
        this.reportFooter=reportFooter;
    }

    public boolean getTranslate() {
    	return translate;
    }

    public void setTranslate(boolean translate) {
    	this.translate = translate;
    }

    /**
     * Both international accessors read and write hasInternalFieldnames, which is persisted as
     * HasInternalFieldnames.
     */
    public boolean getInternational() {

       return hasInternalFieldnames;
    }

    public void setInternational( boolean international )
    {
        hasInternalFieldnames = international;
    }

    public boolean useAccessControl() {
        return useAccessControl;
    }

    public void setAccessControl (boolean useAccessControl) {
        this.useAccessControl=useAccessControl;
    }

    public DocumentTemplate getTemplate() {
        return template;
    }

    public void setTemplate( DocumentTemplate dt ) {
        template=dt;
    }

    @Override
	public String toString( ) {
        return getName();
    }

    public boolean getClassicDurationFormat() {
        return classicDurationFormat;
    }

    public void setClassicDurationFormat( boolean classicDurationFormat )
    {    	
        this.classicDurationFormat=classicDurationFormat;
    }

    public Document getOriginalDocument() {
        return originalDocument;
    }

    public String getDatastore() {
        return datastoreName;
    }

    public TimeInterval getInterval() {
        return interval;
    }

    public Double getMaxAge() {
        return maxAge;
    }
    
    public void setMaxAge(Double maxAge){
    	this.maxAge = maxAge;
    }

    public DateTime getPeriodStart() {
        return periodStart;
    }

    public DateTime getPeriodEnd() {
        return periodEnd;
    }

    public String getQueryName() {
    	return queryName;
    }

    public boolean getShowQueryName() {
    	return showQueryName;
    }

    public String getQueryDescription() {
    	return queryDescription;
    }

    public String getShowQueryDescription() {
    	return showQueryDescription;
    }

    public int getQueryMaxResults() {
    	return queryMaxResults;
    }

    public String getQueryResultsPerPerson() {
    	return queryResultsPerPerson;
    }

    public boolean getQueryStoreResults() {
    	return queryStoreResults;
    }

    private String clientId="0";                                // From 'Document'
    private IndividualAccessRights accessRights;                // From 'Document'

    public boolean getShowSubTotalsInCharts()
    {
    	return showSubTotalsInCharts;
    }
    public void setShowSubTotalsInCharts(boolean showSubTotalsInCharts)
    {
    	this.showSubTotalsInCharts=showSubTotalsInCharts;
    }

    public boolean getShowTotalsInCharts()
    {
    	return showTotalsInCharts;
    }
    public void setShowTotalsInCharts(boolean showTotalsInCharts)
    {
    	this.showTotalsInCharts=showTotalsInCharts;
    }

    /**
     * The interval and period-bound setters store the value, then mark the column container dirty;
     * when no container exists yet, none is created.
     */
    public void setInterval (TimeInterval timeInterval) {
        interval=timeInterval;
        reportColumnsDirty();
    }

    public void setPeriodStart (DateTime periodStart) {
        this.periodStart=periodStart;
        reportColumnsDirty();
    }

    public void setPeriodEnd (DateTime periodEnd) {
        this.periodEnd=periodEnd;
        reportColumnsDirty();
    }

    public void setQueryName( String queryName )
    {
    	this.queryName=queryName;
    }

    public void setShowQueryName( boolean showQueryName )
    {
    	this.showQueryName=showQueryName;
    }

    public void setQueryDescription( String queryDescription )
    {
    	this.queryDescription=queryDescription;
    }

    public void setShowQueryDescription( String showQueryDescription )
    {
    	this.showQueryDescription=showQueryDescription;
    }

    public void setQueryMaxResults( int queryMaxResults )
    {
    	this.queryMaxResults=queryMaxResults;
    }

    public void setQueryResultsPerPerson( String queryResultsPerPerson ) {
    	this.queryResultsPerPerson=queryResultsPerPerson;
    }

    public void setQueryStoreResults( boolean queryStoreResults ) {
    	this.queryStoreResults=queryStoreResults;
    }

    /**
     * Deliberately avoids getColumns(), which would create an empty container only to mark it.
     */
    private void reportColumnsDirty() {
        if (reportColumns!=null)
            reportColumns.setDirty();
    }

    public void setPaperSize (String paperSize) {
        this.paperSize = paperSize;
    }

    /**
     * && binds tighter than ||, so this is true when there are periodic sum columns, or when there
     * are periodic columns together with a periods column.
     */
    public boolean hasFigures() {
        ReportColumns columns= getColumns();

        return columns.hasPeriodicSumColumns() || columns.hasPeriodicColumns() && columns.hasPeriodsColumn();
    }

    public String getPeriod() {
        return this.period;
    }

    public boolean showIdAsLink() {
        return showIdAsLink;
    }

    public void setShowIdAsLink (boolean showIdAsLink) {
        this.showIdAsLink = showIdAsLink;
    }

    public boolean linkDocumentLinks() {
        return linkDocumentLinks;
    }

    public void setLinkDocumentLinks (boolean linkDocumentLinks) {
        this.linkDocumentLinks = linkDocumentLinks;
    }

    public boolean getShowEmptyTables() {
        return showEmptyTables;
    }
    public void setShowEmptyTables( boolean showEmptyTables ) {
        this.showEmptyTables = showEmptyTables;
    }

    /**
     * Discards all columns; the next access through getColumns builds an empty container.
     */
    public void clear() {
    	if (reportColumns!=null)
    		reportColumns=null;
    }

    /**
     * Internal columns are the ones added and persisted; expanded columns are what size and get
     * index.
     */
    public Iterable< ReportColumn > getInternalColumns() {
        return getColumns().getInternalColumns();
    }


    public Iterable< ReportColumn > getExpandedColumns() {
        return getColumns().getExpandedColumns();
    }

   public List< ReportColumn > getPeriodicColumns() {
        return getColumns().getPeriodicColumns();
    }


    /** Apply external chart parameters. */

    public void applyChartParameters( Document parameters ) {
        // Each parameter is applied only when present and non-null, so absent keys leave the
        // current settings; a null parameters document changes nothing.
        if (parameters!=null) {
            DateTime start=null;

            // Start and End go through the setters so the column container is marked dirty.
            if (parameters.has ("Start")&&!parameters.getValue ("Start").isNull()) {
                start=parameters.dateValue ("Start");
                setPeriodStart (start);
            }

            DateTime end=null;

            if (parameters.has ("End")&&!parameters.getValue ("End").isNull()) {
                end=parameters.dateValue ("End");
                setPeriodEnd (end);
            }

            String period=null;

            // Period is parsed into a TimeInterval and set as the interval; the period string
            // field is left unchanged. Unknown names are logged and ignored.
            if (parameters.has ("Period")&&!parameters.getValue ("Period").isNull()) {
                period=parameters.stringValue ("Period");

                try {
                    if (!StringUtils.isEmpty (period)) {
                        TimeInterval timeInterval=TimeInterval.forName (period);
                        setInterval (timeInterval);
                    }
                } catch (ClassNotFoundException ex) {
                    BsmLogger.logger.error ("Wrong time interval in report definition", ex);
                }
            }

            if (parameters.has ("PaperSize")&&!parameters.getValue ("PaperSize").isNull()) {
                setPaperSize (parameters.stringValue ("PaperSize"));
            }

            if (parameters.has ("LandscapeMode")&&!parameters.getValue ("LandscapeMode").isNull()) {
                setLandscapeMode (parameters.booleanValue ("LandscapeMode"));
            }

            // Non-positive sizes are ignored: Width 0 keeps the current chart width, for example
            // 600.
            if (parameters.hasValue ("Width")) {
                int width=parameters.intValue ("Width");

                if (width>0) {
                    setChartWidth (width);
                }
            }

            if (parameters.hasValue ("Height")) {
                int height=parameters.intValue ("Height");

                if (height>0) {
                    setChartHeight (height);
                }
            }
        }
    }


    @Override
    public Iterator< ReportColumn > iterator() {
        // Iterates the container, creating it first if needed.
        return getColumns().iterator();
    }


    public CollectionDisplay getCollectionDisplay() {
        return collectionDisplay;
    }



    public void setCollectionDisplay( CollectionDisplay collectionDisplay ) {
        this.collectionDisplay=collectionDisplay;
    }

    public CollectionSort getCollectionSort() {
        return collectionSort;
    }

    public void setCollectionSort( CollectionSort collectionSort ) {
        this.collectionSort=collectionSort;
    }

    public String getClientId() {
		return clientId;
	}

    private List<ExtraRow> extraRows=new ArrayList<>();
    private DocumentLink currency;
    private String currencyDateSource;

    /**
     * Creates a row at the given position, registers it and returns it so the caller can fill it.
     */
    public ExtraRow insertExtraRow(ExtraRowPosition position) {
        ExtraRow extraRow=new ExtraRow(position);
        extraRows.add(extraRow);

        return extraRow;
    }

    /**
     * Returns a new list holding the rows whose position is the same constant, in insertion order;
     * changing that list does not affect the definition.
     */
    public List<ExtraRow> getExtraRows(ExtraRowPosition position) {
        List<ExtraRow> rows=new ArrayList<>();

        for (ExtraRow row: extraRows)
            if (row.getPosition()==position)
                rows.add(row);

        return rows;
    }

    public DocumentLink getCurrency() {
        return currency;
    }

    public boolean isEnableRowDocumentOpen() {
        return enableRowDocumentOpen;
    }

    public boolean getExportLocalizedCaptions() {
        return exportLocalizedCaptions;
    }

    public boolean getTranslateColumnCaptions() {
        return translateColumnCaptions;
    }

    public void setCurrency(DocumentLink currency) {
        this.currency=currency;
    }

    public String getCurrencyDateSource() {
        return currencyDateSource;
    }

    public void setCurrencyDateSource(String currencyDateSource) {
        this.currencyDateSource = currencyDateSource;
    }

	/**
	 * Both bulk settings are read from and written to the document, defaulting to off and a bulk
	 * size of 20.
	 */
	private boolean bulkOptimizer = false;

	public boolean getBulkOptimizer() {
		return this.bulkOptimizer;
	}

	public void setBulkOptimizer ( boolean bulkOptimizer ){
		this.bulkOptimizer = bulkOptimizer;
	}

	private int bulkSize = 20;

	public int getBulkSize(){
		return this.bulkSize;
	}

	public void setBulkSize( int bulkSize ) {
		this.bulkSize = bulkSize;
	}

	private String chart1Type;
	private String chart2Type;

    // Names of the per-column fields in the flat report document format
    private static final String[] columnFieldsArray = {
    	"FieldName",
    	"Caption" ,
        "ChartData",
        "ValueBasedFormat",
    	"NumberFormat",
    	"SortKey",
    	"Asc",
    	"ColumnWidth",
    	"ColumnWidthPixel",
    	"IsImported",
    	"ImportKey",
    	"LookupField",
    	"ImportColumn",
    	"Mapping",
    	"DefaultValue",
    	"Pattern",
        "PageBreak",
        "AutoTranslate",
    	"Visible",
    	"Flat",
    	"Aggregate",
        "Group",
        "Formula",
    	"PeriodicColumnMode",
    	"FormulaIsValidAndInternalized",
    	"Select"
    };

    /**
     * Compares the part of the name before the first underscore with the column field list, so
     * "Caption_3" gives "Caption" and true, while "Title" gives false.
     */
    public static boolean isColumnField(String name) {
    	return columnFields.contains(StringUtils.beforeFirst(name, "_"));
    }

	public String getChart1Type()
	{
		return this.chart1Type;
	}

	public void setChart1Type( String chart1Type )
	{
		this.chart1Type = chart1Type;
	}

	public String getChart2Type()
	{
		return this.chart2Type;
	}

	public void setChart2Type( String chart2Type )
	{
		this.chart2Type = chart2Type;
	}

    /**
     * Fills columnFields when the class is initialized. Static initializers run in source order,
     * so this block must stay after the declarations of columnFields and columnFieldsArray.
     */
    static
    {

        for (String column : columnFieldsArray)
        {
            columnFields.add(column);
        }
    }

	private boolean chartAnimation = false;

	public boolean getChartAnimation()
	{
    return this.chartAnimation;
	}

	public void setChartAnimation( boolean chartAnimation )
	{
		this.chartAnimation = chartAnimation;
	}

	/**
	 * Unlike the neighboring chart flags, chartListReport is stored in and read from the document,
	 * defaulting to true.
	 */
	private boolean chartListReport= true;

	public boolean getChartListReport() {
    return this.chartListReport;
	}

	public void setChartListReport(boolean chartListReport)
	{
		this.chartListReport = chartListReport;
	}

	private boolean showChartGrid = true;

	public boolean getShowChartGrid() {
    return this.showChartGrid;
	}

	public void setShowChartGrid( boolean showChartGrid) {
		this.showChartGrid = showChartGrid;
	}
	
	private boolean ignoreSumRows = true;

	public boolean getIgnoreSumRows() {
    return this.ignoreSumRows;
	}

	public void setIgnoreSumRows( boolean ignoreSumRows) {
		this.ignoreSumRows = ignoreSumRows;
	}
	
	/**
	 * Read from the system property bsm.gui5.dashboard.report.showPrint each time an instance is
	 * created, and false when the property is unset.
	 */
	private boolean showPrintButton = Value.toBoolean(System.getProperty("bsm.gui5.dashboard.report.showPrint", "false"));
	private String filterGroup;

	public boolean getShowPrintButton() {
		return this.showPrintButton;
	}

	public void setShowPrintButton(boolean showPrintButton) {
		this.showPrintButton = showPrintButton;
	}

	public String getFilterGroup() {
		return this.filterGroup;
	}

	public void setFilterGroup(String dashboardGroup) {
		this.filterGroup = dashboardGroup;
	}
	
	private boolean filterActuator = false;

	public boolean getFilterActuator() {
		return this.filterActuator;
	}

	public void setFilterActuator(boolean filterData) {
		this.filterActuator = filterData;
	}

    public DocumentCaptionPathProcessor getCaptionPathProcessor() {
        return captionPathProc;
    }


    /**
     * Normalizes special field names to fixed tokens, testing in a fixed order and returning the
     * first match; ordinary names come back unchanged. Only the flat layout calls it.
     */
    private String retranslateFieldName (String fieldName, Application application) {

        if (ReportUtils.isPeriods (fieldName, application))
            return "(Periods)";

        if (ReportUtils.isPeriodDays (fieldName, application))
            return "(PeriodDays)";

        if (ReportUtils.isPeriodStart (fieldName, application))
            return "(PeriodStart)";

        if (ReportUtils.isPeriodEnd (fieldName, application))
            return "(PeriodEnd)";

        // AccessRightsInternal is tested before AccessRights, so a name accepted by both checks
        // becomes (AccessRightsInternal).
        if (ReportUtils.isAccessRightsInternal (fieldName, application))
            return "(AccessRightsInternal)";

        if (ReportUtils.isAccessRights (fieldName, application))
            return "(AccessRights)";

        if (ReportUtils.isVoters (fieldName, application))
            return "(RemainingVoters)";

        if (ReportUtils.isVoted (fieldName, application))
            return "(AlreadyVoted)";

        if (ReportUtils.isRelatedDocuments (fieldName, application))
            return "(RelatedDocuments)";

        if (ReportUtils.isWorkflowComment (fieldName, application))
        	return "(WorkflowComment)";
        
        return fieldName;
    }

    private ValueList colorCollection;

    /**
     * Converts every color to a hex string starting with '#' and replaces the collection only
     * after all values are converted. An unsupported value type throws IllegalArgumentException
     * and leaves the previous collection in place.
     */
    public void setColorCollection(ValueList colors) {
        ValueList result = new ValueList();
        for (Value value : colors) {
            String input;
            if (value.getType() == 1) {
                // Values of type code 1 are read as ints, and the first two hex digits are cut
                // off, which removes the alpha byte of a full ARGB value: -1710619 is ffe5e5e5 in
                // hex and becomes e5e5e5.
                input = Integer.toHexString(value.intValue()).substring(2);
            } else if (value.getType() == 0) {
                input = value.stringValue();
            } else {
                throw new IllegalArgumentException("Cannot convert value of type "
                        + Value.typeName(value.getType()) + " to color.");
            }

            // Prefixes '#' unless it is already the first character: "e5e5e5" becomes "#e5e5e5",
            // while "#fff" stays as is.
            if (input.indexOf("#") != 0) {
                input = "#" + input;
            }

            result.add(new Value(input));
        }

        this.colorCollection = result;
    }

    public ValueList getColorCollection() {
        return colorCollection;
    }

    /**
     * Sets the excel template file, if it is an .xlsx file.
     */
    public void setExcelTemplate(File file) {
        // Names not ending in .xlsx (the check is case-sensitive) are ignored and leave the
        // current template and flag. Accepting one also marks the template as loaded, so
        // getExcelTemplate does not search.
        if (file.getName().endsWith(".xlsx")) {
            try {
                this.excelTemplate = file;
                this.templateLoaded = true;
            } catch (LockException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries to load the excel template attached to the report definition.
     */
    public File getExcelTemplate(Application application) {
        // Searches at most once per instance: the flag is set before the search, so a failed
        // search, or a call with a null application, is not retried, and later calls return the
        // current excelTemplate.
        if (!this.templateLoaded) {
            this.templateLoaded = true;
            if (application != null) {
                Document document = null;
                Flyer flyer = Flyer.getInstance(application);
                Folder folder = null;
                List<java.io.File> files = null;
                try {
                    if (flyer != null) {
                        if (this.originalDocument != null) {
                            // The stored definition is addressed by the same key the constructor
                            // used for the name, Id if present else Name, as a
                            // ReportDefinitions/ReportDefinition link.
                            String keyField = this.originalDocument.hasValue("Id") ? "Id" : "Name";
                            Value key = new Value(this.originalDocument.stringValue(keyField));
                            DocumentLink link = new DocumentLink("ReportDefinitions", "ReportDefinition", key);
                            document = application.loadSilent(link);

                            if (document != null) {
                                Folder root = flyer.getFolder(document, false);
                                if (root != null) {
                                    folder = root.getFolder("ExcelTemplate");
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure during the lookup is logged and treated as no template.
                    application.log(ex);
                }
                // The folder is used only if it holds exactly one file and that file ends in
                // .xlsx; otherwise the field value is returned, which is null unless a template
                // was set earlier.
                if (folder != null && folder.countFiles() == 1) {
                    files = folder.getAbsoluteFiles();

                    if (files.get(0).getName().endsWith(".xlsx")) {
                        this.setExcelTemplate(files.get(0));
                        return files.get(0);
                    }
                }
            }
        }
        return this.excelTemplate;
    }
}
