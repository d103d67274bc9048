/*
 * Builds a tabular report from a DocumentList according to a ReportDefinition and writes it
 * through abstract print hooks that each concrete subclass implements for its output format. The
 * constructor parses the definition, registers its time periods and builds a chain of group
 * aggregators. generate() then runs generateInit (writer, header/footer blocks, optional secondary
 * CHAMELEON_DATA report), generateMain (sort computes one Row per document, rows are aggregated
 * and laid out into StandardReportData, then printData pages them) and generateExit (closes the
 * writers and bundles the zip). Every *Impl wrapper first forwards its call to chameleonReport
 * when one exists, so both outputs receive the same sequence of hook calls. Static
 * createReport/perform pick the subclass for an OutputFormat and wrap the generated files in a
 * result view.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.chart.QueryResult;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.datastore.sql.EarlyLoadTemplate;
import com.cyteto.v20.document.CircleException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.EvaluationContext;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.expression.EvaluationException;
import com.cyteto.v20.document.format.HiddenMode;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.figures.BulkKey;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.Context;
import com.cyteto.v20.format.block.ViewBasedBlock;
import com.cyteto.v20.format.block.ViewBasedBlockDefinition;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.format.writer.chameleon.ChameleonFile;
import com.cyteto.v20.format.writer.chameleon.ChameleonFileIsNotOpenException;
import com.cyteto.v20.format.writer.chameleon.ChameleonView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.NiceUidRef;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.chart.gui5.DashboardReport;
import com.cyteto.v20.report.data.DataCell;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.GroupFactory;
import com.cyteto.v20.report.data.impl.CompoundDataGroup;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.data.impl.HeaderCell;
import com.cyteto.v20.report.data.impl.IndexCell;
import com.cyteto.v20.report.data.impl.SimpleDataGroup;
import com.cyteto.v20.report.data.impl.StandardReportData;
import com.cyteto.v20.report.data.impl.ValueCell;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.report.export.DatastoreReport;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;
import com.cyteto.v20.report.impl.SimpleReportExecutionContext;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.stream.FileStream;
import com.cyteto.v20.report.stream.InMemoryStream;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.report.stream.Stream;
import com.cyteto.v20.report.watch.WatchReport;
import com.cyteto.v20.util.AlphaNumericValueComparator;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.FilesetViewConfiguration;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.Dependency;
import com.cyteto.v20.util.collections.TopologicalSort;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.thread.ReportProfiler;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.time.DurationUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Template method pattern :-/
 */
public abstract class Report implements Reporting, GroupFactory, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Supplies the currency, translator, session templates, transaction, temp directory and the
   * chameleon-bundle flag; it is assigned in the main constructor and read throughout generation.
   */
  protected ReportExecutionContext reportExecutionContext;

  /**
   * Not serialized, so it is null after deserialization or with the no-arg constructor; log,
   * profilerEnter/Leave, sort and getGlobalVariables check it for null, while most other methods
   * dereference it directly.
   */
  protected transient Application application;

  /**
   * Taken from the definition or, if that has none, found by ReportUtils.findTemplate; cell
   * creation and caption lookup resolve target templates and field captions against it.
   */
  protected DocumentTemplate template;

  /**
   * The input documents; Row.getOriginalIndex is an index into this list, which generateMain uses
   * to build the row link and client id.
   */
  protected DocumentList documents;

  /**
   * Starts as true; performAction reads it to choose between re-running the stored query in the
   * new format and duplicating this report in memory.
   */
  protected boolean documentsLoaded = true;

  protected ReportDefinition definition;

  /**
   * Created in generateInit, so generateMain and generateExit require generateInit to have run
   * first; generateExit returns its fileset.
   */
  protected ReportWriter out;

  private int currentDocumentIndex;

  /**
   * One aggregator per grouping column, in column order, each constructed with the previous one as
   * parent; filled only when the definition has totals and there is at least one document.
   * createSubGroupFor sizes the DataGroup tree from its length.
   */
  protected List<Aggregator> aggregators = new ArrayList<Aggregator>();

  /**
   * Stays null unless the definition has totals and there are documents; getTotal dereferences it,
   * so generateMain calls getTotal only after a null check.
   */
  protected Aggregator totalAggregator;

  /**
   * The four blocks are loaded by loadHeaderFooterBlocks during generateInit and copied onto a
   * duplicate by duplicate().
   */
  private Block pageHeader;

  private Block pageFooter;

  private Block reportHeader;

  private Block reportFooter;

  /**
   * Holds the document.title, author, created and formatted entries set in the constructor;
   * setContext replaces the whole map.
   */
  protected Context context;

  /**
   * Der Index der Spalte, die als Indexspalte in den Grafiken verwendet werden sollte.
   * 
   * FIXME Dieser Index ist nicht 1-basiert sondern auf den internen Spaltenindex bezogen
   */
  protected int indexColumn = -1;

  /**
   * The columns that are used within the chart or anywhere else to discriminate
   * different kinds of data into separate data groups.
   */
  private List<Integer> discriminatorColumns;

  /**
   * Earliest figures timestamp seen while computing cells; makeColumn lowers it through
   * DateUtils.getMin, generateMain and printData reset it to null, and createResultView turns a
   * non-null value into a caption.
   */
  private Date figuresTimestamp;

  /**
   * Filled lazily by getGlobalVariables, either from the application or as an empty
   * ApplicationValues when there is no application.
   */
  private ApplicationValues globalVariables;

  private EarlyLoadTemplate earlyLoadTemplate;
  
  /**
   * Pattern for the timestamp part of output file names; it is static, so all reports share the
   * one instance used by getDateString.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMddhhmmss" );
  
  /**
   * Copied from the execution context at the start of generateMain; when true, rows whose cells
   * all carry the access-denied flag are skipped.
   */
  private boolean hideRowsWhereAllCellsAccessDenied;

  /**
   * Built on first use by getCollator for the application locale; transient, so it is rebuilt
   * lazily after deserialization.
   */
  private transient Collator collator;
  
  /**
   * Read from the execution context in the constructor and handed to each EvaluationContext in
   * makeColumn for currency conversion.
   */
  private String currency;

  /**
   * Both caches are shared by every cell of this report and passed to ReportCell formatting, so
   * format objects are reused across cells instead of being rebuilt per value.
   */
  protected Map<String, NumberFormat> numberFormatCache = new HashMap<String, NumberFormat>();
  protected Map<String, DateFormat> dateFormatCache = new HashMap<String, DateFormat>();

  /**
   * Secondary report that writes CHAMELEON_DATA alongside the main output; while it is non-null,
   * every *Impl hook calls it before the subclass hook.
   */
  private FormatingReport chameleonReport;
  
  /**
   * Set by generateExit once the bundle is written; addFormatSelector shows a single "Other
   * formats" button when it is non-null, and disableChameleon clears it.
   */
  protected File chameleonZipFile;
  
  /**
   * Static pair used by getDateString: the counter restarts whenever the formatted timestamp
   * differs from the last one, so names created within the same timestamp get increasing suffixes.
   */
  private static String lastDateAndTime;
  
  private static AtomicInteger fileNameCounter = new AtomicInteger();

  private OutputFormat outputFormat;

  public File getChameleonZipFile() {
    return chameleonZipFile;
  }

  /**
   * Turns off bundle creation in the context so a later generateInit creates no secondary report,
   * and drops the zip reference so views fall back to one download button per format.
   */
  protected void disableChameleon() {
    if ( reportExecutionContext != null ) {
      reportExecutionContext.setCreateChameleonBundle( false );
    }
    chameleonZipFile = null;
  }
  
  /**
   * Keys passed to ReportModule.getReplacementForInvalidValues by getInvalidValueReplace when a
   * formula column yields NaN or an infinity.
   */
  public static enum InvalidTypes {
    NaN,
    POSITIVE_INFINITY,
    NEGATIVE_INFINITY };
  
  /**
   * Leaves every field at its declared initializer: no application, definition or documents, an
   * empty aggregator list and a null totalAggregator.
   */
  public Report() {
  }

  /**
   * Delegates with an ApplicationBasedReportExecutionContext built from the same application and
   * definition.
   */
  public Report( Application application, DocumentList documents, ReportDefinition definition, OutputFormat format )
      throws ParseException {
    this( application, documents, definition, format, new ApplicationBasedReportExecutionContext( application, definition ) );
  }
  
  public Report( Application application, DocumentList documents, ReportDefinition definition, OutputFormat format,
      ReportExecutionContext reportExecutionContext )
          throws ParseException {
    this.application = application;
    this.documents = documents;
    this.definition = definition;
    this.outputFormat = format;
    this.reportExecutionContext = reportExecutionContext;
    // The currency is captured once here; later changes to the context do not reach makeColumn.
    this.currency = reportExecutionContext.getCurrency();
    this.template = definition.getTemplate();
    // Definitions without an explicit template get one resolved from their datastore, document
    // type and the documents themselves.
    if ( this.template == null ) {
      this.template = ReportUtils.findTemplate( application, definition.getDatastore(), definition.getDocumentType(), documents );
    }

    // Parses the definition before the loops below read column periods, groups and chart settings.
    definition.parseAll( reportExecutionContext.getTranslator(), reportExecutionContext.getSessionTemplates() );
    // Registers each interval column's period with the transaction's ReportPeriods and tracks the
    // overall bounds; e.g. interval columns for January and March give min January start and max
    // March end, and the covering January–March period is added as well.
    ReportPeriods reportPeriods = ReportPeriods.getInstance( reportExecutionContext.getTransaction(), true );
    DateTime min = null;
    DateTime max = null;
    for ( int i = 0; i < definition.size(); i++ ) {
      ReportColumn column = definition.get( i );
      if ( column instanceof IntervalColumn ) {
        TimePeriod timePeriod = ((IntervalColumn) column).getTimePeriod();
        if ( min == null || timePeriod.getStart().compare( min ) < 0 ) {
          min = timePeriod.getStart();
        }
        if ( max == null || timePeriod.getEnd().compare( max ) > 0 ) {
          max = timePeriod.getEnd();
        }
        reportPeriods.add( timePeriod );
      }
    }
    if ( min != null && max != null ) {
      // This is always a valid period
      reportPeriods.add( new TimePeriod( min, max ) );
    }

    // Aggregators exist only when totals are requested and there is data; e.g. group flags on
    // columns 1 and 3 give aggregators[0] for column 1 with no parent and aggregators[1] for
    // column 3 with aggregators[0] as parent.
    if ( definition.hasTotals() && documents.size() > 0 ) {
      this.totalAggregator = new Aggregator( application, null, definition );
      for ( int i = 0; i < definition.size(); i++ ) {
        if ( definition.get( i ).getGroup() ) {
          boolean pageBreak = definition.get( i ).getPageBreak();
          if ( this.aggregators.size() == 0 ) {
            this.aggregators.add( new Aggregator( application, null, definition, i, pageBreak ) );
          } else {
            this.aggregators.add( new Aggregator( application, this.aggregators.get( this.aggregators.size() - 1 ), definition, i, pageBreak ) );
          }
        }
      }
    }
    // Both timestamps are taken at construction time, not when the report is printed.
    this.context = new Context();
    this.context.put( "document.title", definition.getName() );
    this.context.put( "document.author", reportExecutionContext.getUserName() );
    this.context.put( "document.created", new DateTime().getDateTimeString() );
    this.context.put( "document.formatted", new DateTime().getDateTimeString() );
    // The first column with chart index 1 becomes indexColumn, since the -1 check ignores later
    // matches; the discriminator list is created lazily and so stays null when no column
    // discriminates, which generateMain tests.
    for ( int i = 0; i < definition.size(); i++ ) {
      if ( definition.get( i ).getChartIndex() == 1 && this.indexColumn == -1 ) {
        this.indexColumn = i;
      }
      if ( definition.get( i ).isChartDiscriminator() ) {
        if ( this.discriminatorColumns == null ) {
          this.discriminatorColumns = new ArrayList<Integer>();
        }
        this.discriminatorColumns.add( i );
      }
    }
  }

  /**
   * Lazily creates the collator for the application locale; it needs a non-null application on
   * first call.
   */
  public Collator getCollator() {
    if ( this.collator == null ) {
      this.collator = Collator.getInstance( application.getLocale() );
    }
    return this.collator;
  }

  public String getTitle() {
    return definition.getTitle( application );
  }

  public void setTitle( String title ) {
    definition.setTitle( title );
  }

  /**
   * Runs the three phases in their required order; the fileset receives a reference to this report
   * before generateExit closes the writers and may attach the chameleon zip.
   */
  public Fileset generate( String path ) throws ApplicationException, IOException {
    generateInit( path );
    generateMain();
    out.getFileset().setReport( this );
    return generateExit();
  }

  /**
   * The writer is created before anything else so later hooks have a target; the prefix call here
   * also consumes one getDateString counter value.
   */
  protected void generateInit( String path ) throws ApplicationException, IOException {
    this.out = new ReportWriter( path, getFilePrefix(), getFileSuffix(), getFileHeader(), getFileFooter() );

    loadHeaderFooterBlocks();

    // The secondary report gets a copied context with the flag off, so it does not try to create a
    // bundle of its own; a parse failure is logged and generation continues without a bundle.
    if ( this.reportExecutionContext.getCreateChameleonBundle() ) {
      SimpleReportExecutionContext secondContext = new SimpleReportExecutionContext( reportExecutionContext );
      secondContext.setCreateChameleonBundle( false );
      try {
        chameleonReport = new FormatingReport( application, documents, definition, OutputFormat.CHAMELEON_DATA, secondContext );
        // The secondary report's own generateInit opens its writer and document, which is why
        // openWriterImpl and openDocumentImpl below do not forward to it.
        chameleonReport.generateInit( path );
      }
      catch ( ParseException ex ) {
        application.log( ex );
      }
    }

    // Opens only this report's writer and document; the closing methods, unlike these, also close
    // the secondary report.
    openWriterImpl();
    openDocumentImpl();
  }

  /**
   * Closes in the reverse order of opening (document, then writer), both for this report and the
   * secondary one, before the files are read.
   */
  public Fileset generateExit() throws ApplicationException, IOException {
    closeDocumentImpl();
    closeWriterImpl();
    Fileset fileset = out.getFileset();
    if ( chameleonReport != null ) {
      // The data file is taken as the first file of the secondary report's fileset.
      File cdataFile = chameleonReport.out.getFileset().get( 0 );
      // getFilePrefix is evaluated again here, so the timestamp and counter in the zip name come
      // from a new getDateString call and may differ from the main output file name.
      chameleonZipFile = new File( Fullname.fullname( reportExecutionContext.getTempDir() + "/" + getFilePrefix() + ".chameleon.zip" ) );
      ChameleonFile chameleonFile = new ChameleonFile( chameleonZipFile, true, true );
      try {
        chameleonFile.addFile( WriterFileFormat.CHAMELEON_DATA, cdataFile );
        // The main output is added only when there is at least one file and the format maps to a
        // writer format; the zip is closed in finally even if adding fails.
        WriterFileFormat writerFileFormat = outputFormat.toWriterFormat();
        if ( fileset.size() > 0 && writerFileFormat != null ) {
          chameleonFile.addFile( writerFileFormat, fileset.get( 0 ) );
        }
      }
      catch ( ChameleonFileIsNotOpenException ex ) {
        application.log( ex );
      }
      finally {
        chameleonFile.close();
      }
      fileset.setChameleonZipFile( chameleonZipFile );
    }
    return fileset;
  }

  /**
   * Drives the full layout: rows are computed and sorted by sort, walked once, fed to aggregators,
   * and emitted into StandardReportData as header, data rows, subtotals and totals; printData then
   * pages that structure through the print hooks. The finally block balances the profiler points
   * and thread report state even if generation throws or is stopped.
   */
  protected void generateMain() throws ApplicationException, IOException {
    long reportStart = System.currentTimeMillis();
    int reportGenerate = profilerEnter( application, ProfilePoint.REPORT_GENERATE, 0 );
    int reportGeneratePrepare = profilerEnter( application, ProfilePoint.REPORT_GENERATE_PREPARE, 0 );
    ReportProfiler.start( this.definition.getName() );
    ThreadInfo.startReport( this );

    try {
      DataGroup topGroup = null;
      // Without aggregators a flat group is enough; otherwise the top compound group starts at id
      // -1 and asks this report, as GroupFactory, for nested groups.
      if ( this.aggregators == null || this.aggregators.size() == 0 ) {
        topGroup = new SimpleDataGroup();
      } else {
        topGroup = new CompoundDataGroup( -1, this );
      }
      StandardReportData reportData = new StandardReportData( topGroup );
      Row row = null;
      this.figuresTimestamp = null;
      // The header row is built into reportData here but printed later by printHeader on each
      // page.
      if ( definition.showHeader() ) {
        if ( definition.showIndex() ) {
          reportData.printHeaderIndex( (byte) 2 );
        }
        for ( int c = 0; c < definition.size(); c++ ) {
          if ( definition.get( c ).isVisible() ) {
            reportData.printColumnHeader( c );
          }
        }
      }

      // Counts emitted documents only; skipped rows do not increment it, so index numbers stay
      // contiguous.
      int currentDocumentIndex = -1;
      
      CollectionDisplay collectionDisplay = definition.getCollectionDisplay();
      CollectionSort collectionSort = definition.getCollectionSort();
      AlphaNumericValueComparator comparator = new AlphaNumericValueComparator( application );
      // A document may occupy several display lines (collection values); isNewDocument is true
      // only on the first line of a document.
      MultiRowIterator multiRowIterator = new MultiRowIterator( collectionDisplay, collectionSort, comparator );
      // All rows are computed and sorted up front, before anything is aggregated or printed.
      Stream rows = sort( documents );

      hideRowsWhereAllCellsAccessDenied = reportExecutionContext.getHideReportRowsWhereAllCellsAccessDenied();
      
      int counter = 0;
      long time = System.currentTimeMillis();
      // Keeps looping while rows remain or while the iterator still has continuation lines for the
      // current document.
      while ( rows.hasNext() || ! multiRowIterator.isNewDocument() ) {
        ThreadUtils.checkForStopRequest();

        // A skipped row continues without multiRowIterator.next(), so isNewDocument stays true and
        // the next document is fetched on the following pass.
        if ( multiRowIterator.isNewDocument() ) {
          row = rows.next();
          if( allCellsHidden( row ) ) {
            continue;
          }
          if( hideRowsWhereAllCellsAccessDenied && allCellsDenied( row ) ) {
            continue;
          }
          currentDocumentIndex++;
        }

        // Uses the configured index column's value, otherwise the zero-based running document
        // number.
        Value indexValue = null;
        if ( indexColumn != -1 ) {
          indexValue = row.get( indexColumn ).getValue();
        } else {
          indexValue = new Value( currentDocumentIndex );
        }
        
        // Discriminator values are recorded for every display line, including continuation lines.
        for ( int i = 0; discriminatorColumns != null && i < discriminatorColumns.size(); i++ ) {
          int discriminatorColumn = discriminatorColumns.get( i );
          reportData.addDiscriminator( row.get( discriminatorColumn ).getValue() );
        }

        // Aggregation runs once per document, so continuation lines of a multi-line document are
        // not counted twice.
        if ( multiRowIterator.isNewDocument() ) {
          if ( totalAggregator != null ) {
            totalAggregator.aggregate( row, this );
          }
          for ( int a = 0; a < aggregators.size(); a++ ) {
            Aggregator aggregator = aggregators.get( a );
            aggregator.aggregate( row, this );
          }
        }

        // Cells are collected before subtotals so getCell can update the iterator state for this
        // document first.
        List<ReportCell> cells = new ArrayList<ReportCell>();
        for ( int c = 0; c < definition.size(); c++ ) {
          if ( definition.get( c ).isVisible() ) {
            cells.add( getCell( row, c, multiRowIterator ) );
          }
        }

        // Runs from the innermost group outwards; an aggregator reporting hasTotal after this row
        // has its subtotal emitted before the row itself, so a closed group's sum precedes the
        // first row of the next group.
        if ( multiRowIterator.isNewDocument() ) {
          for ( int a = aggregators.size() - 1; a >= 0; a-- ) {
            Aggregator aggregator = aggregators.get( a );
            if ( aggregator.hasTotal() && showSubTotals() != ShowSums.NONE ) {
              if ( definition.showIndex() ) {
                reportData.printSubTotalIndex( (byte) 1 );
              }
              for ( int c = 0; c < definition.size(); c++ ) {
                if ( definition.get( c ).isVisible() ) {
                  ReportCell totalCell = this.getSubTotal( a, c, definition.groupMode() );
                  reportData.printSubTotal( totalCell, !definition.groupMode() );
                }
              }
              reportData.setSubTotalIndexValue( aggregator.getTotalGroupValue() );
              reportData.finishGroup( a );
              if ( aggregator.getPageBreak() ) {
                // The page-break flag goes onto the current row of the current group, which
                // printData turns into a page break before that row.
                reportData.getCurrentGroup().getCurrentRow().setPageBreak( true );
              }
            }
          }
        }

        // In sums-only mode data rows are suppressed and only subtotals and totals remain.
        if ( !definition.sumsOnly() ) {
          if ( definition.showIndex() ) {
            if ( multiRowIterator.isNewDocument() ) {
              // Only the first line of a document gets its 1-based number; continuation lines get
              // an empty index.
              reportData.printIndex( "" + (currentDocumentIndex + 1) );              
            }
            else {
              reportData.printIndex( "" );
            }
          }

          // The link keeps only the reference: its document is cleared before it is attached to
          // the row.
          Document document = documents.get( row.getOriginalIndex() );
          DocumentLink link = document.createDocumentLink();
          link.setDocument( null );
          reportData.setRowRef( link );
          reportData.setClientId( document.getClientId() );
          // The row's index value is set once, right after the first cell has been placed into the
          // row.
          boolean indexSet = false;
          for ( ReportCell cell : cells ) {
            reportData.printColumn( cell, false );
            if ( ! indexSet ) {
              indexSet = true;
              reportData.setIndexValue( indexValue );
            }
          }
          reportData.finishRow();
        }
        
        multiRowIterator.next();
        
        counter++;
      }
      // All aggregators are ended first, then the final subtotal of every level is emitted
      // innermost first, without the hasTotal check used inside the loop.
      for ( int a = aggregators.size() - 1; a >= 0; a-- ) {
        Aggregator aggregator = aggregators.get( a );
        aggregator.end();
      }

      for ( int a = aggregators.size() - 1; a >= 0; a-- ) {
        if ( showSubTotals() != ShowSums.NONE ) {
          if ( definition.showIndex() ) {
            reportData.printSubTotalIndex( (byte) 1 );
          }
          for ( int c = 0; c < definition.size(); c++ ) {
            if ( definition.get( c ).isVisible() ) {
              ReportCell totalCell = getSubTotal( a, c, definition.groupMode() );
              reportData.printSubTotal( totalCell, !definition.groupMode() );
            }
          }
          Aggregator aggregator = aggregators.get( a );
          reportData.setSubTotalIndexValue( aggregator.getTotalGroupValue() );
          reportData.finishGroup( a );          
        }
      }

      // The grand-total line is added only when a total aggregator exists and the report type
      // allows totals.
      if ( totalAggregator != null && showTotals() != ShowSums.NONE ) {
        if ( definition.showIndex() ) {
          reportData.printTotalIndex( (byte) 0 );
        }
        for ( int c = 0; c < definition.size(); c++ ) {
          if ( definition.get( c ).isVisible() ) {
            ReportCell totalCell = getTotal( c );
            reportData.printTotal( totalCell, true );
          }
        }
      }
      // The prepare profiling point is closed before printing so print time is measured
      // separately.
      profilerLeave( application, reportGeneratePrepare );
      printData( reportData );
      try {
        // A failed cleanup is logged instead of thrown, so it does not abort a report whose data
        // is already printed.
        rows.cleanup();
      }
      catch (Exception ex) {
        application.log( ex );
      }
    } finally {
      ThreadInfo.endReport();

      profilerLeave( application, reportGenerate );
      ReportProfiler.end();
      logDuration( reportStart );
    }
  }

  /**
   * Logs slow reports to the usage log at fatal level; the threshold comes from a system property
   * in seconds (default 60), and a value of 0 or less disables it. E.g. with 60, a run of 61000 ms
   * is logged and one of 59000 ms is not.
   */
  private void logDuration( long reportStart ) {
    int logAfter = Value.toInt( System.getProperty( "bsm.status.logReportAfterSeconds", "60" ) );
    if ( logAfter > 0 ) {
      long reportEnd = System.currentTimeMillis();
      long duration = reportEnd - reportStart;
      if ( duration >= logAfter * 1000 ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "Report:" );
        sb.append( " Start: " ).append( new DateTime( reportStart ).getDateTimeString() );
        sb.append( " / End: " ).append( new DateTime( reportEnd ).getDateTimeString() );
        sb.append( " / Duration: " ).append( DurationUtils.format(duration, ChronoUnit.SECONDS) );
        sb.append( " / User Id: " ).append( application.getUserId() );
        sb.append( " / Client: " ).append( application.getClientId() );
        sb.append( " / Name: " ).append( definition.getName() );
        sb.append( " / Type: " ).append( definition.getDocumentType() );
        sb.append( " / Size: " ).append( documents.size() );
        // Only a persistent original report document can be linked; otherwise a fixed text is
        // logged.
        if ( definition.getOriginalDocument() != null && definition.getOriginalDocument().isPersistent() ) {
          sb.append( " / Link: " ).append( new DocumentLink( definition.getOriginalDocument() ) );          
        }
        else {
          sb.append( " / Link: report is not persistent" );
        }
        UsageLog.logger.fatal( sb.toString() );
      }
    }
  }

  /**
   * Returns true for a row with no cells, and false as soon as any cell lacks the access-denied
   * flag.
   */
  private boolean allCellsDenied( Row row ) {
    for ( ReportCell cell : row ) {
      if( ! cell.getAccessDenied() ) {
        return false;
      }
    }
    return true;
  }

  /**
   * ShowRow on any cell wins over HideRow anywhere in the row, since it returns at once; e.g.
   * cells with HideRow then ShowRow give false, HideRow alone gives true, and no hidden mode at
   * all gives false.
   */
  private boolean allCellsHidden( Row row ) {
    boolean hideRow = false;
    for ( ReportCell cell : row ) {
      if( cell.getFormat() != null ) {
        String hidden = cell.getFormat().getHidden();
        if ( hidden != null ) {
          if ( hidden.equals( HiddenMode.HideRow.toString() ) ) {
            hideRow = true;
          }
          else if ( hidden.equals( HiddenMode.ShowRow.toString() ) ) {
            return false;
          }
        }
      }
    }
    return hideRow;
  }

  /**
   * Chart reports suppress totals unless the definition enables them for charts; all other reports
   * use the definition setting directly.
   */
  private ShowSums showTotals() {
    if ( this instanceof ChartReport && ! definition.getShowTotalsInCharts() ) {
      return ShowSums.NONE;
    }
    return definition.showTotals();
  }

  private ShowSums showSubTotals() {
    if ( this instanceof ChartReport && ! definition.getShowSubTotalsInCharts() ) {
      return ShowSums.NONE;
    }
    return definition.showSubTotals();
  }

  /**
   * Pages the laid-out rows through the print hooks. The page counter starts at -1 and is
   * incremented right after each page's header hooks, so header hooks receive one less than the
   * footer and counter hooks of the same page.
   */
  private void printData( StandardReportData reportData ) throws ApplicationException, IOException {
    List<DataRow> rows = null;
    int linecounter = 0;
    int pagecounter = -1;
    boolean headerPrinted = false;

    figuresTimestamp = null;

    printReportHeaderImpl();

    // With no printable rows a single empty page is still produced; here the report footer is
    // printed after the page footer, while the normal path prints it before.
    if ( reportData.size( showTotals(), showSubTotals() ) == 0 ) {
      // print empty page
      printPageHeaderImpl( pagecounter );
      printTableHeaderImpl( pagecounter );
      pagecounter++;
      if ( definition.showHeader() ) {
        printHeader( reportData );
      }

      printExtraRows( ExtraRowPosition.BELOW_FOOTER );

      printTableFooterImpl( pagecounter );
      printPageFooterImpl( pagecounter );
      if ( definition.hasPageCounter() ) {
        printPageCounterImpl( pagecounter );
      }

      printReportFooterImpl();
      return;
    }

    rows = reportData.getRows( showTotals(), showSubTotals() );

    int printDataPrint = profilerEnter( application, ProfilePoint.REPORT_PRINT, 0 );
    try {

      // Skip printing of tables in case there are no documents to show,
      // unless empty tables are requested by the definition.
      boolean showTable = documents.size() > 0 || definition.getShowEmptyTables();
      
      if( ! showTable ) {
        if( ! (this instanceof ListReport) ) {
          // In case of a list report we do nothing
          // Otherwise we show the translated String "No data found"
          printTextImpl( Loc.system( "No data found" ).toString( application ) );
        }
      }
      else {

        // print regular page
        int size = rows.size();
        // A page break happens before a row that carries the flag, or when the line limit is
        // reached and this row is not the last; e.g. with 40 lines per page and 41 one-line rows,
        // the 41st row is the last and is printed on the first page.
        for ( int r = 0; r < size; r++ ) {
          DataRow row = rows.get( r );
          boolean hasMoreRows = r < size-1; // are there more rows to be printed? For page break this is important!
          if ( row.getPageBreak() || (
              multiPage() 
              && definition.getReportPageBreak() 
              && definition.getLinesPerPage() > 0 
              && linecounter >= definition.getLinesPerPage()
              && hasMoreRows
              ) ) {
            linecounter = 0;
            headerPrinted = false;

            printExtraRows( ExtraRowPosition.BELOW_FOOTER );

            printTableFooterImpl( pagecounter );
            printPageFooterImpl( pagecounter );
            if ( definition.hasPageCounter() ) {
              printPageCounterImpl( pagecounter );
            }

            printPageBreakImpl();
          }
          // The page and table headers and the column header row open every page, including the
          // first.
          if ( linecounter == 0 && !headerPrinted ) {
            headerPrinted = true;
            printPageHeaderImpl( pagecounter );
            printTableHeaderImpl( pagecounter );
            pagecounter++;
            if ( definition.showHeader() ) {
              printHeader( reportData );
            }
            headerWasPrinted();
          }

          // A row counts as many lines as its tallest cell; rows without cells print nothing and
          // add no lines.
          int maxlines = 1;
          if ( row.getCells().size() > 0 ) {
            printLineStartImpl( false, row );
            for ( DataCell cell : row.getCells() ) {
              int linesused = printDataCell( row, cell );
              maxlines = Math.max( linesused, maxlines );
            }
            printLineEndImpl( false );
            linecounter += maxlines;
          }
        }
      }

      // Table footer and trailing extra rows are printed only when the table was shown.
      if ( showTable ) {
        printExtraRows( ExtraRowPosition.BELOW_FOOTER );
        printTableFooterImpl( pagecounter );
      }

      printReportFooterImpl();
      printPageFooterImpl( pagecounter );
      if ( definition.hasPageCounter() ) {
        printPageCounterImpl( pagecounter );
      }
    } finally {
      profilerLeave( application, printDataPrint );
    }
  }

  /**
   * Callback to notify the report that a new page has started
   * and a header row (column names row!) was printed.
   */
  protected void headerWasPrinted() {
  }

  /**
   * Both profiler helpers do nothing without an application; profilerEnter then returns -1 as the
   * handle.
   */
  private void profilerLeave( Application application, int profilePoint ) {
    if( application != null ) {
      application.profilerLeave( profilePoint );
    }
  }

  private int profilerEnter( Application application, ProfilePoint profilePoint, int customIndex ) {
    if ( application != null ) {
      return application.profilerEnter( profilePoint, customIndex );
    }
    return -1;
  }

  /**
   * Each *Impl wrapper follows this pattern: the secondary chameleon report receives the call
   * first, then the subclass hook.
   */
  protected void printTextImpl( String text ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printTextImpl( text );
    }
    printText( text );
  }

  protected abstract void printText( String text ) throws IOException;

  /**
   * The header row is wrapped by the extra rows configured above and below it, printed as header
   * lines.
   */
  private void printHeader( StandardReportData reportData ) throws IOException {
    printExtraRows( ExtraRowPosition.ABOVE_HEADER );

    DataRow headerRow = reportData.getHeaderRow();
    printLineStartImpl( true, headerRow );
    for ( DataCell cell : headerRow.getCells() ) {
      printDataCell( headerRow, cell );
    }
    printLineEndImpl( true );

    printExtraRows( ExtraRowPosition.BELOW_HEADER );
  }

  /**
   * Extra rows without cells are skipped so no empty lines are written.
   */
  private void printExtraRows( ExtraRowPosition position ) throws IOException {
    List<ExtraRow> extraRows = definition.getExtraRows( position );
    if ( J.notEmpty( extraRows ) ) {
      for ( ExtraRow row : extraRows ) {
        if ( ! row.getCells().isEmpty() ) {
          printLineStartImpl( true, row );
          for ( DataCell cell : row.getCells() ) {
            printDataCell( row, cell );
          }
          printLineEndImpl( true );
        }
      }
    }
  }

  /**
   * Dispatches on the cell's type byte: 3 is cast to ValueCell, 1 to IndexCell, 2 to HeaderCell,
   * anything else to ExtraRowCell. Only value cells report a line count; all others count as one
   * line.
   */
  private int printDataCell( DataRow row, DataCell cell ) throws IOException {
    int linesUsed = 1;
    byte cellType = cell.getType();
    if ( cellType == 3 ) {
      ValueCell valueCell = (ValueCell) cell;
      linesUsed = printColumnImpl( valueCell.getOriginalCell(), valueCell.getFormatAsSum(), row.getIndexValue(), row.getDisciminatorValues(), cellType, valueCell.isSubTotal(), valueCell.isTotal() );
    } else if ( cellType == 1 ) {
      IndexCell indexCell = (IndexCell) cell;
      // An index cell with text prints that text; otherwise its index-type byte is passed to the
      // byte overload.
      if ( indexCell.getText() != null ) {
        printIndexImpl( indexCell.getText() );
      } else {
        printIndexImpl( indexCell.getIndexType() );
      }
    } else if ( cellType == 2 ) {
      HeaderCell headerCell = (HeaderCell) cell;
      printColumnHeaderImpl( headerCell.getColumnIndex() );
    } else {
      ExtraRowCell headerCell = (ExtraRowCell) cell;
      printExtraHeaderImpl( headerCell );
    }
    return linesUsed;
  }

  protected void printReportHeaderImpl() throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printReportHeader();
    }
    printReportHeader();
  }

  protected abstract void printReportHeader() throws IOException;

  protected void printReportFooterImpl() throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printReportFooter();
    }
    printReportFooter();
  }

  protected abstract void printReportFooter() throws IOException;

  protected void printPageHeaderImpl( int page ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printPageHeader( page );
    }
    printPageHeader( page );
  }

  protected abstract void printPageHeader( int page ) throws IOException;

  protected void printPageFooterImpl( int page ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printPageFooter( page );
    }
    printPageFooter( page );
  }

  protected abstract void printPageFooter( int page ) throws IOException;

  protected void printTableHeaderImpl( int page ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printTableHeader( page );
    }
    printTableHeader( page );
  }

  protected abstract void printTableHeader( int page ) throws IOException;

  protected void printTableFooterImpl( int page ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printTableFooter( page );
    }
    printTableFooter( page );
  }

  protected abstract void printTableFooter( int page ) throws IOException;

  protected void printPageBreakImpl() throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printPageBreak();
    }
    printPageBreak();
  }

  protected abstract void printPageBreak() throws IOException;

  protected void printPageCounterImpl( int page ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printPageCounter( page );
    }
    printPageCounter( page );
  }

  protected abstract void printPageCounter( int page ) throws IOException;

  protected void printColumnHeaderImpl( int column ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printColumnHeader( column );
    }
    printColumnHeader( column );
  }

  protected abstract void printColumnHeader( int column ) throws IOException;

  protected void printExtraHeaderImpl( ExtraRowCell cell ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printExtraHeader( cell );
    }
    printExtraHeader( cell );
  }

  protected abstract void printExtraHeader( ExtraRowCell cell ) throws IOException;

  protected void printLineStartImpl( boolean isHeader, DataRow row ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printLineStart( isHeader, row );
    }
    printLineStart( isHeader, row );
  }

  protected abstract void printLineStart( boolean isHeader, DataRow row ) throws IOException;

  protected void printLineEndImpl( boolean isHeader ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printLineEnd( isHeader );
    }
    printLineEnd( isHeader );
  }

  protected abstract void printLineEnd( boolean isHeader ) throws IOException;

  protected void printIndexImpl( byte id ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printIndex( id );
    }
    printIndex( id );
  }

  protected abstract void printIndex( byte id ) throws IOException;

  protected void printIndexImpl( String index ) throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printIndex( index );
    }
    printIndex( index );

  }

  protected abstract void printIndex( String index ) throws IOException;

  /**
   * The secondary report's line count is discarded; only this report's count drives paging.
   */
  protected int printColumnImpl( ReportCell cell, boolean formatAsSum, Value rowIndexValue, List<Value> discriminatorValues, byte cellType, boolean isSubTotal, boolean isTotal )
      throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.printColumn( cell, formatAsSum, rowIndexValue, discriminatorValues, cellType, isSubTotal, isTotal );
    }
    return printColumn( cell, formatAsSum, rowIndexValue, discriminatorValues, cellType, isSubTotal, isTotal );
  }

  /**
   * Returns how many lines the cell used; printData takes the maximum over a row to advance its
   * line counter.
   */
  protected abstract int printColumn( ReportCell cell, boolean formatAsSum, Value rowIndexValue, List<Value> discriminatorValues, byte cellType, boolean isSubTotal, boolean isTotal )
      throws IOException;

  /**
   * Each call appends a fresh getDateString result, so two calls on the same report can yield
   * different prefixes.
   */
  protected String getFilePrefix() {
    String prefix = FileUtils.purifyFileNameNoUmlauts( definition.getName() );
    prefix = prefix + getDateString();
    return prefix;
  }

  /**
   * With a server the text is "_" + timestamp + "-" + counter, the counter restarting at 1
   * whenever the timestamp string changes; e.g. two calls in the same second give suffixes -1 and
   * -2, and a call in the next second gives -1 again. Without a server no counter is added.
   */
  protected String getDateString() {
    String text = "";
    if (Server.getServer() != null) {
      String dateAndTime = dateFormat.format( Server.getServer().getLocalTime().now().getTime() );
      if ( ! J.equal( lastDateAndTime, dateAndTime ) ) {
        fileNameCounter = new AtomicInteger();
      }
      int number = fileNameCounter.incrementAndGet();
      text = text + "_" + dateAndTime + "-" + number;
      lastDateAndTime = dateAndTime;
    }
    else {
      text = text + "_" + dateFormat.format( new java.util.Date() );
    }
    return text;
  }

  protected abstract String getFileSuffix();

  protected abstract String getFileHeader();

  protected abstract String getFileFooter();

  /**
   * Line-count page breaks in printData apply only when this returns true.
   */
  protected abstract boolean multiPage();

  /**
   * Builds a subtotal cell for a group level and column. A null result on the group column shows
   * the group value (total, else current) or the "Sum" caption; in group mode other null results
   * defer to the next outer level, and at level 0 a typed empty value is used. E.g. at level 2, a
   * column null at levels 2 and 1 but set at level 0 returns the cell built for level 0, including
   * its formatting.
   */
  protected ReportCell getSubTotal( int groupIndex, int index, boolean groupMode ) throws ApplicationException {
    ReportCell result = createCell( template, index );
    Aggregator aggregator = aggregators.get( groupIndex );
    Value total = aggregator.getResults()[ index ];
    byte totalType = aggregator.getColumnType( index );
    Value formattedTotal = aggregator.getFormattedResults()[ index ];
    if ( total == null ) {
      if ( aggregator.getGroupColumn() == index ) {
        Value groupValue = aggregator.getTotalGroupValue();
        if ( groupValue == null ) {
          groupValue = aggregator.getCurrentGroupValue();
        }
        if ( groupValue != null && groupValue.isNull() == false ) {
          result.setValue( new Value( groupValue ) );
        } else {
          result.setValue( Value.create( application.getCaption( "Report", "Sum" ) ) );
        }
      } else if ( groupMode ) {
        if ( groupIndex > 0 ) {
          return getSubTotal( groupIndex - 1, index, groupMode );
        } else {
          result.setValue( new Value( totalType ) );
        }
      } else {
        result.setValue( new Value( totalType ) );
      }
    } else {
      result.setValue( total );
    }
    // A preformatted aggregator result is preferred; otherwise the value is formatted with the
    // shared caches.
    if ( formattedTotal != null ) {
      result.createFormattedValue( formattedTotal, application, dateFormatCache, numberFormatCache );
    } else {
      result.createFormattedValue( application, dateFormatCache, numberFormatCache );
    }
    return result;
  }

  /**
   * Grouping columns show the "Sum" caption and get no formatted value; other columns take the
   * total aggregator's result, or a typed empty value when it is null.
   */
  protected ReportCell getTotal( int index ) throws ApplicationException {
    ReportCell result = createCell( template, index );
    if ( definition.get( index ).getGroup() ) {
      result.setValue( Value.create( application.getCaption( "Report", "Sum" ) ) );
    } else {
      Value value = totalAggregator.getResults()[ index ];
      Value formattedValue = totalAggregator.getFormattedResults()[ index ];
      if ( value == null ) {
        byte type = totalAggregator.getColumnType( index );
        result.setValue( Value.create( type ) );
      } else {
        result.setValue( value );
      }
      if ( formattedValue != null ) {
        result.createFormattedValue( formattedValue, application, dateFormatCache, numberFormatCache );
      } else {
        result.createFormattedValue( application, dateFormatCache, numberFormatCache );
      }
    }
    return result;
  }

  /**
   * True only for a non-null value whose type code is one of those listed here.
   */
  protected static boolean alignRight( Value value ) {
    return value != null && (value.getType() == 1 || value.getType() == 1 || value.getType() == 2
        || value.getType() == 4 || value.getType() == 5 || value.getType() == 6);
  }

  /**
   * An unknown name yields VIEW instead of an exception.
   */
  public static OutputFormat getOutputFormat( String name ) {
    try {
      return OutputFormat.forName( name );
    } catch ( ClassNotFoundException ex ) {
      // fall back to a valid format
    }
    return OutputFormat.VIEW;
  }

  /**
   * An unknown name yields the fixed fallback code instead of an exception.
   */
  public static byte outputFormat( String name ) {
    try {
      return OutputFormat.toLegacy( OutputFormat.forName( name ) );
    } catch (ClassNotFoundException ex ) {
      // fall back to a valid format
    }
    return 5;
  }

  protected ReportCell createCell( DocumentTemplate document, int index ) {
    return createCell( document, index, null );
  }

  /**
   * When the column path cannot be resolved the cell is built with a null target template and
   * index -1.
   */
  private ReportCell createCell( DocumentTemplate template, int index, MultiRowIterator multiRowIterator ) {
    ReportColumn reportColumn = definition.get( index );
    DocumentTemplate targetTemplate = null;
    int targetIndex = -1;
    try {
      targetTemplate = reportColumn.getTargetTemplate( template, definition.getInternational(), application );
      targetIndex = reportColumn.getTargetIndex( template, definition.getInternational(), application );
    } catch ( NoSuchPathException e ) {
      // the path may not be resolvable; the cell is then created without target template
    }
    ReportCell cell = new ReportCell( index, targetTemplate, targetIndex, reportColumn );
    return cell;
  }

  /**
   * Mutates the row's own cell: on a document's first line its value is stored in the iterator,
   * and on every line the cell takes the iterator's value for that column.
   */
  protected ReportCell getCell( Row row, int index, MultiRowIterator multiRowIterator ) {
    ReportCell cell = row.get( index );

    if ( multiRowIterator != null ) {
      if ( multiRowIterator.isNewDocument() ) {
        multiRowIterator.setValue( index, cell.getValue() );
      }
      cell.setValue( multiRowIterator.getValue( index ) );
    }
    return cell;
  }

  /**
   * Delegates with this report's definition flags, template, translator and session templates.
   */
  public String getColumnHeader( int index, boolean includeSubCaption ) {
    return getColumnHeader( definition.get( index ), definition.getTranslate(), index, includeSubCaption, definition.getInternational(), template, reportExecutionContext.getTranslator(),
        reportExecutionContext.getSessionTemplates(), definition.getTranslateColumnCaptions() );
  }

  /**
   * Special field names get fixed localized captions, checked in this order with the first match
   * winning. Without a caption, the field's template caption is used when translating, or "Column
   * n" with a 1-based n when the field cannot be found (index 4 gives " 5"). A subcaption and a
   * periodic-mode suffix are appended on new lines; e.g. "Revenue" with subcaption "EUR" in
   * ACCUMULATED mode becomes three lines ending with the "(acc)" caption.
   */
  public static String getColumnHeader( ReportColumn column, boolean translate, int index, boolean includeSubCaption, boolean international, DocumentTemplate template,
      final Translator translator, final SessionTemplates sessionTemplates, boolean translateColumnCaptions ) {
    String caption = column.getCaption();
    if ( ReportUtils.isClient( column.getFieldName() ) ) {
      caption = Loc.name( "Client" ).toString( translator );
    } else if ( ReportUtils.isFlyer( column.getFieldName() ) ) {
      caption = Loc.name( "Flyer" ).toString( translator );
    } else if ( ReportUtils.isRelatedDocuments( column.getFieldName(), translator ) ) {
      caption = Loc.action("RelatedDocuments").toString( translator );
    } else if ( ReportUtils.isWorkflow( column.getFieldName() ) ) {
      caption = Loc.name( "Workflow" ).toString( translator );
    } else if ( ReportUtils.isVoters( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "RemainingVoters" );
    } else if ( ReportUtils.isVoted( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "AlreadyVoted" );
    } else if ( ReportUtils.isWorkflowComment( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "WorkflowComment" );
    } else if ( ReportUtils.isAccessRightsInternal( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "AccessRightsInternal" );
    } else if ( ReportUtils.isAccessRights( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "AccessRights" );
    } else if ( ReportUtils.isPeriodDays( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "PeriodDays" );
    } else if ( ReportUtils.isPeriodStart( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "PeriodStart" );
    } else if ( ReportUtils.isPeriodEnd( column.getFieldName(), translator ) ) {
      caption = translator.getCaption( "Report", "PeriodEnd" );
    }
    if ( caption == null ) {
      String fieldName = column.fieldName( sessionTemplates, false );
      caption = fieldName;
      if ( translate ) {
        DocumentField field = null;
        try {
          // International definitions look the field up directly on the template; otherwise the
          // localized lookup via the translator is used.
          if ( template != null && international ) {
            field = template.getLinkedField( new SimpleFieldPath( fieldName ) );
          } else {
            field = template.getLinkedFieldLocalized( new SimpleFieldPath( fieldName ), translator );
          }
        } 
        catch ( NoSuchPathException ex ) {
          BsmLogger.logger.warn( ex.getMessage() );
        }
        if ( field != null ) {
          caption = field.getCaption().toString( translator );
        } else {
          caption = translator.getCaption( "Report", "Column" ) + " " + (index + 1);
        }
      }
    }
    else if ( translate && translateColumnCaptions ) {
      caption = translator.getCaption( "Document", caption );
    }
    if ( includeSubCaption ) {
      String subCaption = column.getSubCaption();
      if ( ! StringUtils.isEmpty( subCaption ) ) {
        caption = caption + "\n" + subCaption;
      }
    }
    if ( column.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED ) {
      caption = caption + "\n" + translator.getCaption( "Report", "(acc)" );
    }
    else if ( column.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED_START ) {
      caption = caption + "\n" + translator.getCaption( "Report", "(acc_start)" );
    }
    else if ( column.getPeriodicColumnMode() == PeriodicColumnMode.TOTAL ) {
      caption = caption + "\n" + translator.getCaption( "Report", "Total" );
    }
    else if ( column.getPeriodicColumnMode() == PeriodicColumnMode.SUM ) {
      caption = caption + "\n" + translator.getCaption( "Report", "Sum" );
    }
    return caption;
  }

  /**
   * Both short overloads supply an ApplicationBasedReportExecutionContext built from the
   * application and definition.
   */
  public static Report createReport( Application application, ReportDefinition definition, DocumentList data, OutputFormat outputFormat, Document parameters ) throws ParseException {
    return createReport( application, definition, data, outputFormat, parameters, null, new ApplicationBasedReportExecutionContext( application, definition ) );
  }
  
  public static Report createReport( Application application, ReportDefinition definition, DocumentList data, OutputFormat outputFormat, Document parameters,
      String reportSubTitle ) throws ParseException {
    return createReport( application, definition, data, outputFormat, parameters, reportSubTitle, new ApplicationBasedReportExecutionContext( application, definition ) );
  }  

  /**
   * Chart parameters are applied to the definition before the subclass is chosen. Only the
   * FormatingReport branches receive the subtitle and execution context; EDIT is rejected,
   * DASHBOARD needs the Dashboard module and DATASTORE needs the ReportExport or BI feature, and
   * any format not matched falls through to the final exception.
   */
  public static Report createReport( Application application, ReportDefinition definition, DocumentList data, OutputFormat outputFormat, Document parameters, 
      String reportSubTitle, ReportExecutionContext reportExecutionContext )
      throws ParseException {
    definition.applyChartParameters( parameters );
    if ( outputFormat == OutputFormat.HTML ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.XML ) {
      return new XMLReport( application, data, definition );
    } else if ( outputFormat == OutputFormat.VIEW ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.CSV ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.PDF ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.RTF ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.XLS ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.XLSX ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    } else if ( outputFormat == OutputFormat.CHART ) {
      return new ChartReport( application, data, definition );
    } else if ( outputFormat == OutputFormat.EDIT ) {
      throw new RuntimeException( "Cannot create edit reports with createReport(...), use perform(...)." );
    } else if ( outputFormat == OutputFormat.OPENOFFICE ) {
      return new OpenOfficeReport( application, data, definition, outputFormat );
    } else if ( outputFormat == OutputFormat.LIST ) {
      return new ListReport( application, data, definition );
    } 
    else if ( outputFormat == OutputFormat.WATCH ) {
      return new WatchReport( application, data, definition );
    } 
    else if ( outputFormat == OutputFormat.CHAMELEON_DATA ) {
      return new FormatingReport( application, data, definition, reportSubTitle, outputFormat, reportExecutionContext );
    }
    else if( outputFormat == OutputFormat.DASHBOARD && application.hasModule( "Dashboard" ) ) {
      return new DashboardReport( application, data, definition );
    }
    else if( outputFormat == OutputFormat.DATASTORE 
          && ( application.getAccessManager().hasFeature( "ReportExport" ) || application.getAccessManager().hasFeature( "BI" ) ) ) {
      return new DatastoreReport( application, data, definition );
    }

    throw new RuntimeException("Unknown report format '" + outputFormat + "'");
  }

  /**
   * Wraps the collection document in a DocumentList and uses its application with a default
   * execution context.
   */
  public static ReportResult perform( ReportDefinition definition, CollectionDocument data, OutputFormat outputFormat, String outputDirectory, String downloadDirectory,
      Document parameters ) throws ParseException, ApplicationException, IOException {
    Application application = data.getApplication();
    return perform( application, definition, new DocumentList( data ), outputFormat, outputDirectory, downloadDirectory, parameters, null,
        new ApplicationBasedReportExecutionContext( application, definition ) );
  }

  public static ReportResult perform( Application application, ReportDefinition definition, DocumentList data, OutputFormat outputFormat, String outputDirectory, String downloadDirectory, 
      Document parameters,
      String reportSubTitle, ReportExecutionContext reportExecutionContext )
      throws ParseException, ApplicationException, IOException {
    // EDIT reports are returned without generating any files.
    if ( outputFormat == OutputFormat.EDIT ) {
      return new ReportResult( new EditReport( application, data, definition ) );
    }
    Report report = createReport( application, definition, data, outputFormat, parameters, reportSubTitle, reportExecutionContext );
    ReportResult result = report.createResultView( outputDirectory, downloadDirectory );
    // Query results are stored only when the definition asks for it and generation produced files.
    if ( definition.getQueryStoreResults() && result.getFiles() != null ) {
      QueryResult.save( definition.getQueryName(), definition.getQueryMaxResults(), definition.getQueryResultsPerPerson(), definition.getTemplate(), result.getFiles(),
          outputFormat, application );
    }
    return result;
  }

  /**
   * Generates the files into outputDirectory, makes them downloadable under downloadDirectory and
   * builds the view for the format. LIST, WATCH, DASHBOARD and DATASTORE cast this report to the
   * subclass createReport makes for that format, so the format and the concrete class must match.
   */
  protected ReportResult createResultView( String outputDirectory, String downloadDirectory ) throws ApplicationException, IOException {
    View view = null;
    // The timestamp is read before generate runs, so it reflects the state left by any earlier
    // generation.
    Date figuresTimestamp = getFiguresTimestamp();
    LocalizedString creationTimeComment = null;
    if ( figuresTimestamp != null ) {
      creationTimeComment = new LocalizedString( "System", "Figures calculated at $0", new DateTime( figuresTimestamp ).getDateTimeString() );
    }
    // The target stays null for formats not listed, such as VIEW or HTML.
    String target = null;
    if ( outputFormat == OutputFormat.CSV ) {
      target = "csv";
    } else if ( outputFormat == OutputFormat.PDF ) {
      target = "pdf";
    } else if ( outputFormat == OutputFormat.RTF ) {
      target = "rtf";
    } else if ( outputFormat == OutputFormat.XLS) {
      target = "xls";
    } else if ( outputFormat == OutputFormat.XLSX) {
      target = "xlsx";
    } else if ( outputFormat == OutputFormat.CHART ) {
      target = "chart";
    }

    Fileset files = generate( outputDirectory );
    DownloadableFileset fileset = new DownloadableFileset( downloadDirectory, application, files, true );

    if ( outputFormat == OutputFormat.VIEW ) {
      view = createView( fileset, creationTimeComment );
    } else if ( outputFormat == OutputFormat.LIST ) {
      return ((ListReport) this).createView( fileset );
    }
    else if ( outputFormat == OutputFormat.WATCH ) {
      return ((WatchReport) this).createView( fileset );
    }
    else if ( outputFormat == OutputFormat.DASHBOARD ) {
      return ((DashboardReport) this).createView( fileset );
    }
    else if ( outputFormat == OutputFormat.DATASTORE ) {
      return ((DatastoreReport) this).createView();
    }
    else {
      FilesetViewConfiguration filesetViewConfiguration = new FilesetViewConfiguration();
      filesetViewConfiguration.setTitle( definition.getName() );
      filesetViewConfiguration.setTarget( target );
      filesetViewConfiguration.setPreviewOnlyIfHtml( outputFormat == OutputFormat.CHART );
      filesetViewConfiguration.setDataCreationTimeComment( creationTimeComment );
      filesetViewConfiguration.setChameleonZipFile( chameleonZipFile );
      view = new FilesetView( application, fileset, filesetViewConfiguration );
    }
    view.keepReference( fileset );
    return new ReportResult( view, fileset, chameleonZipFile );
  }

  /**
   * Embeds the first generated file as a web page, so the fileset must contain at least one file;
   * the uid ref replaces brackets in the report name with underscores.
   */
  private View createView( Fileset fileset, LocalizedString creationTimeComment ) {
    String ref = "ReportResult_" + StringUtils.replaceAny( definition.getName(), "[]", "_" );
    View view = new View( application, new NiceUidRef( ref ) );
    view.setComponentSpacing( 10 );
    view.setName( definition.getName() );
    view.setCaption( definition.getName() );
    addActionListener( view );
    ViewComponent c;
    Geometry g = new Geometry( 1, 1, 0, 0 );
    // The optional timestamp label and the format selector each push the web page one line down.
    if ( creationTimeComment != null ) {
      c = view.addLabel( g, creationTimeComment );
      ((LabelComponent) c).setFontSize( 1 );
      g = g.newLine();
    }
    if ( addFormatSelector( view ) ) {
      g = g.newLine();
    }
    view.addWebPage( g, new WebPage( fileset.get( 0 ) ), null );
    return view;
  }

  /**
   * Returns false and adds nothing when no download formats are configured. Without a chameleon
   * zip one text button per format is added, with a command naming Download_ and the format; with
   * a zip a single "Other formats" button is added instead.
   */
  protected boolean addFormatSelector( View view ) {
    List<String> downloadFormats = ReportManagerPlus.getDownloadFormats( application );
    if ( J.isEmpty( downloadFormats ) ) {
      return false;
    }
    ViewComponent c;
    Geometry g = new Geometry( 1, 1, 0, 0 );
    c = view.addTable( "Formats", g );
    ((TableComponent) c).setComponentSpacing( 5 );
    g = new Geometry();
    if( chameleonZipFile == null ) {
      for ( String format : downloadFormats ) {
        c = view.addButton( g, format, null, null, "actionEvent:Download_" + format, "Formats" );
        ((ButtonComponent) c).setShowButtonAsText( true );
        ((ButtonComponent) c).setFontSize( 1 );
        g = g.next();
      }
    }
    else {
      view.addButton( g, Loc.system("Other formats"), null, null, "actionEvent:Chameleon", "Formats" ).setShowButtonAsText( true );
      g = g.newLine();
      view.addSpace( g, "Formats" );
    }
    return true;
  }

  /**
   * Routes every view action to performAction on this report instance, with the view as the event
   * source.
   */
  protected void addActionListener( View view ) {
    view.setActionListener( new ExtendedActionListener() {
      @Override
      public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        String cmd = actionEvent.getActionCommand();
        View view = (View) actionEvent.getSource();
        Report.this.performAction( cmd, view );
      }
    } );
  }

  /**
   * Handles the two commands added by addFormatSelector. Download_ with an unknown format name
   * throws from OutputFormat.forName. When documents are not loaded the stored IDQL query is
   * loaded, switched to the new format and shown as a search result; otherwise this report is
   * duplicated in the new format, generated into the first downloadable directory and shown in a
   * new target.
   */
  protected void performAction( String action, View view ) throws Exception {
    if ( action.startsWith( "Download_" ) ) {
      String format = action.substring( "Download_".length() );
      if ( format != null ) {
        OutputFormat outputFormat = OutputFormat.forName( format );
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDirectory = fileNames[ 0 ];
        if ( ! documentsLoaded ) {
          // again automatically load a query here, if necessary
          SearchConfig searchConfig = new SearchConfig();
          searchConfig.onSingleResult = QueryManager.OnSingleResult.List;
          searchConfig.showTools = false;
          Document idql = application.load( new DocumentLink( "Settings", "IDQLQuery", new Value( definition.getQueryName() ) ) );
          // change to selected output format
          idql.setValue( "Format", format ); 
          application.show( QueryManager.createSearchResult( idql, searchConfig ) ); 
        }
        else {
          // duplicate report with new format
          Report copy = duplicate( application, outputFormat );
          Fileset fileset = copy.generate( outputDirectory );
          FilesetViewConfiguration filesetViewConfiguration = new FilesetViewConfiguration();
          filesetViewConfiguration.setTitle( getTitle() );
          filesetViewConfiguration.setTarget( "new" );
          FilesetView filesetView = new FilesetView( application, fileset, filesetViewConfiguration );
          application.show( filesetView );
        }
      }
    }
    else if ( action.equals( "Chameleon" ) && application instanceof WebBasedApplication ) {
      application.show(new ChameleonView( ( WebBasedApplication ) application, chameleonZipFile) );
    }
  }

  public Date getFiguresTimestamp() {
    return figuresTimestamp;
  }

  /**
   * Each block loads independently; a missing access right leaves that block null silently, other
   * failures are logged. The report header is loaded only if none is set yet, while the other
   * three are reloaded and replace blocks set through the setters, e.g. by duplicate.
   */
  protected void loadHeaderFooterBlocks() {
    if ( definition.getPageHeader() != null ) {
      try {
        Document blockDefinitionDocument = application.getDocument( definition.getPageHeader() );
        ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );
        pageHeader = ViewBasedBlock.createNew( application, blockDefinition );
      } catch ( AccessException ex ) {
        // kommt das vor, wenn man privileges hat zu dem Query/Report, aber nicht zu dem Block?
      } catch ( Exception ex ) {
        // TODO warum nicht gleich throwen oder zumindest dem user ne Meldung anzeigen?
        log(ex, "Error loading page header/footer block");
      }
    }
    if ( definition.getPageFooter() != null ) {
      try {
        Document blockDefinitionDocument = application.getDocument( definition.getPageFooter() );
        ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );
        pageFooter = ViewBasedBlock.createNew( application, blockDefinition );
      } catch ( AccessException ex ) {
        // kommt das vor, wenn man privileges hat zu dem Query/Report, aber nicht zu dem Block?
      } catch ( Exception ex ) {
        // TODO warum nicht gleich throwen oder zumindest dem user ne Meldung anzeigen?
        log(ex, "Error loading page header/footer block");
      }
    }
    if ( definition.getReportHeader() != null && reportHeader == null ) {
      try {
        Document blockDefinitionDocument = application.getDocument( definition.getReportHeader() );
        ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );
        reportHeader = ViewBasedBlock.createNew( application, blockDefinition );
      } catch ( AccessException ex ) {
        // kommt das vor, wenn man privileges hat zu dem Query/Report, aber nicht zu dem Block?
      } catch ( Exception ex ) {
        // TODO warum nicht gleich throwen oder zumindest dem user ne Meldung anzeigen?
        log(ex, "Error loading report header/footer block");
      }
    }
    if ( definition.getReportFooter() != null ) {
      try {
        Document blockDefinitionDocument = application.getDocument( definition.getReportFooter() );
        ViewBasedBlockDefinition blockDefinition = new ViewBasedBlockDefinition( blockDefinitionDocument );
        reportFooter = ViewBasedBlock.createNew( application, blockDefinition );
      } catch ( AccessException ex ) {
        // kommt das vor, wenn man privileges hat zu dem Query/Report, aber nicht zu dem Block?
      } catch ( Exception ex ) {
        // TODO warum nicht gleich throwen oder zumindest dem user ne Meldung anzeigen?
        log(ex, "Error loading report header/footer block");
      }
    }
  }

  // TODO was ist der Unterschied zwischen Context und ApplicationValues?
  public Context getContext() {
    return context;
  }

  public void setContext( Context context ) {
    this.context = context;
  }

  public Block getPageHeader() {
    return pageHeader;
  }

  public void setPageHeader( Block pageHeader ) {
    this.pageHeader = pageHeader;
  }

  public Block getPageFooter() {
    return pageFooter;
  }

  public void setPageFooter( Block pageFooter ) {
    this.pageFooter = pageFooter;
  }

  public Block getReportHeader() {
    return reportHeader;
  }

  public void setReportHeader( Block reportHeader ) {
    this.reportHeader = reportHeader;
  }

  public Block getReportFooter() {
    return reportFooter;
  }

  public void setReportFooter( Block reportFooter ) {
    this.reportFooter = reportFooter;
  }

  /**
   * Falls back to "#" when no index column is configured.
   */
  public String getIndexName() {
    if ( indexColumn != -1 ) {
      return getColumnHeader( indexColumn, true );
    }
    return "#";
  }

  /**
   * Not forwarded to the secondary report, whose own generateInit already opened its writer.
   */
  protected void openWriterImpl() throws IOException {
    openWriter();
  }

  protected abstract void openWriter() throws IOException;

  /**
   * Closing is forwarded, so the secondary report's files are complete before generateExit zips
   * them.
   */
  protected void closeWriterImpl() throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.closeWriter();
    }
    closeWriter();
  }

  protected abstract void closeWriter() throws IOException;

  protected void openDocumentImpl() throws IOException {
    openDocument();
  }

  protected abstract void openDocument() throws IOException;

  protected void closeDocumentImpl() throws IOException {
    if ( chameleonReport != null ) {
      chameleonReport.closeDocument();
    }
    closeDocument();
  }

  protected abstract void closeDocument() throws IOException;

  /**
   * Computes one Row per document and collects them into a sorting stream. A file-backed stream is
   * used only when the subclass supports it, the system property enables it, and visible columns ×
   * documents reaches the threshold (default 500000); e.g. 20 visible columns × 30000 documents =
   * 600000 cells selects the file stream.
   */
  protected Stream sort( DocumentList documents ) throws IOException {
    SortColumns sorting = new SortColumns( definition );
    
    // Determine the number of visible cells for all documents in the data set;
    // used to decide whether a file based stream is used
    int cellCount = 0;
    for ( int i = 0; i < definition.size(); i++ ) {
      ReportColumn column = definition.get( i );
      if ( column.isVisible() ) cellCount++;
    }
    cellCount *= documents.size();
    boolean useFileStream = supportFileStream() && Value.toBoolean( System.getProperty( "bsm.report.stream.file", "false" ) );
    if ( useFileStream ) {
      int minimum = Value.toInt( System.getProperty( "bsm.report.stream.file.whenMoreCellsThan", "500000" ) );
      if ( cellCount < minimum ) {
        useFileStream = false;
      }
    }

    // The split size is read from its property only for file streams; in-memory streams use 2000.
    int splitSize = 2000;
    if ( useFileStream ) {
      splitSize = Value.toInt( System.getProperty( "bsm.report.stream.file.split", "2000" ) );
    }
    Stream result = useFileStream ? new FileStream( sorting, application, splitSize, this ) : new InMemoryStream( sorting, application );

    // Without an application there is no figures manager.
    FiguresManager figuresManager = application == null ? null : FiguresManager.getInstance();
    
    // bulk optimizer
    Collection<BulkKey> figures = new HashSet<BulkKey>();
    Collection<TimePeriod> timePeriodsWithInterval = new TreeSet<TimePeriod>();
    Collection<TimePeriod> timePeriodsWithoutInterval = new TreeSet<TimePeriod>();
    int bulkSize = definition.getBulkSize();
    if ( definition.getBulkOptimizer() && documents.size() > 0 ) {

      // if bulk size is not set for report, we set it to a small value
      if ( bulkSize == 0 ) {
        bulkSize = 20;
      }

      // here we assume, that all documents use the same formula and have basically
      // identical columns. We use the first document to anticipate which figures
      // would be used for all subsequent documents.
      Document document = documents.get( 0 );

      // here we get the basic information (figure, range, time interval, time period
      // and accumulation time)
      for ( int i = 0; i < definition.size(); i++ ) {
        ReportColumn column = definition.get( i );
        if ( column.isVisible() ) {

          // The first document's parameters are used to gather time periods, split by whether the
          // column has a time interval.
          BasicParam param = getParam( column, document );
          TimeInterval interval = param.getInterval();
          Date date1 = param.getDate1();
          Date date2 = param.getDate2();
          if ( date1 != null && date2 != null ) {
            TimePeriod timePeriod = new TimePeriod( date1, date2 );
            if ( interval != null ) {
              timePeriodsWithInterval.add( timePeriod );
            } else {
              timePeriodsWithoutInterval.add( timePeriod );
            }
          }

          // Only plain field names (no dot) that hold a value and carry a "Figure" property become
          // bulk keys; invalid figure ids are logged and skipped.
          Expression expression = column.getExpression();
          if ( expression != null ) {
            Collection<String> fields = expression.getFields();
            for ( String field : fields ) {
              // only figures are resolved by the bulk calculator!
              if ( field.indexOf( '.' ) == -1 && document.hasValue( field ) ) {
                Value figureName = document.getProperty( field, "Figure" );
                if ( J.notNull( figureName ) ) {
                  try {
                    // get the correct id for the figure
                    FigureId figureId = figuresManager.getId( figureName.toString() );
                    BulkKey resultId = new BulkKey( figureId, param.getRange(), param.getInterval(), param.isFlat() );
                    figures.add( resultId );
                  } catch ( InvalidIdException ex ) {
                    log(ex);
                  }
                }
              }
            }
          }
        }
      }
    }

    FigureAgeDefinition maxAge = getMaxAge();
    // Periods with an interval are preferred; the others are used only when there are none with an
    // interval.
    Collection<TimePeriod> timePeriods = timePeriodsWithInterval;
    if ( timePeriodsWithInterval.isEmpty() && !timePeriodsWithoutInterval.isEmpty() ) {
      timePeriods = timePeriodsWithoutInterval;
    }

    // The dependency order of formula columns is computed once and reused for every document.
    List<ColumnInfo> sortedColumns = getSortedColumns();

    ThreadInfo.start( documents.size() );
    for ( int i = 0; i < documents.size(); i++ ) {
      // Every bulkSize documents the figures for the next slice are prefetched; e.g. with size 20
      // prefetches run at 0, 20, 40. A bulk size of 0 was replaced by 20 above, and the modulo is
      // only evaluated with the optimizer on.
      if ( definition.getBulkOptimizer() && i % bulkSize == 0 ) {
        DocumentList bulk = getNextBulk( documents, i, bulkSize );
        figuresManager.getBulk( application.getClientId(), figures, timePeriods, bulk, maxAge );
      }

      ThreadUtils.checkForStopRequest();

      Document document;
      Document softDocumentAdapter = documents.get( i );
      try {
        document = softDocumentAdapter.getDocument( application );
        // Only the first document is checked against the definition's document type, and a
        // mismatch is only logged.
        if ( i == 0 && ( document == null || ! document.getType().equals( definition.getDocumentType() ) ) ) {
          log("Report not suitable for documents of type: '" + document.getType() + "'. Should be '" + definition.getDocumentType() + "'" );
        }
        
        Row row = createRow( document, i, getGlobalVariables(), sortedColumns );
        
        // The subclass decides whether each computed row enters the stream.
        if ( rowWasCreated( row, document ) ) {
          result.add( row );          
        }
      }
      catch( DataNotFoundException ex ) {
        // documents that cannot be loaded are skipped
      }
      // The progress count advances even for documents that could not be loaded.
      ThreadInfo.count();
    }

    ThreadInfo.stop();
    
    return result;
  }

  /**
   * Allow subclasses to process the created row.
   * 
   * @param row
   * @param document 
   * @return whether the row is added to the result
   */
  protected abstract boolean rowWasCreated( Row row, Document document );

  /**
   * Subclasses that need every row in memory can return false to rule out the file stream.
   */
  protected boolean supportFileStream() {
    return true;
  }

  /**
   * Copies up to n documents starting at index, clamped at the list end; e.g. 45 documents, index
   * 40, n 20 gives documents 40 to 44.
   */
  private static DocumentList getNextBulk( DocumentList documents, int index, int n ) {
    DocumentList nextN = new DocumentList();
    for ( int i = index; i < index + n && i < documents.size(); i++ ) {
      nextN.add( (Document) documents.get( i ) );
    }    
    return nextN;
  }

  /**
   * The three log helpers write through the application when present and to standard error
   * otherwise.
   */
  private void log( String message ) {
    if ( application != null ) {
      application.log( message );
    }
    else {
      System.err.println( message );
    }
  }

  private void log( Throwable ex ) {
    if ( application != null ) {
      application.log( ex );
    }
    else {
      ex.printStackTrace( System.err );
    }
  }

  private void log( Throwable ex, String message ) {
    if ( application != null ) {
      application.log( message );
      application.log( ex );
    }
    else {
      System.err.println( message );
      ex.printStackTrace( System.err );
    }
  }

  /**
   * Here the list of columns is sorted in such a way, so that calculated columns
   * are only calculated AFTER all columns they depend on have been calculated.
   */
  private Row createRow( Document document, int originalIndex, ApplicationValues variables, List<ColumnInfo> sortedColumns ) {
    Row row = new Row( originalIndex );

    List<Integer> usedColumns = new ArrayList<Integer>();
    for ( ColumnInfo columnInfo : sortedColumns ) {
      for ( int i : columnInfo.dependsOnColumns ) {
        makeColumn( i, document, row, variables, true );
        usedColumns.add( i );
      }
    }

    for ( int i = 0; i < definition.size(); i++ ) {
      if ( ! usedColumns.contains( i ) ) {
        makeColumn( i, document, row, variables, false );
      }
    }

    return row;
  }

  /**
   * Node for the topological sort: a formula column index and the external column indexes its
   * formula references.
   */
  class ColumnInfo {
    int column;
    
    // column indexes this column depends on
    Set<Integer> dependsOnColumns = new HashSet<Integer>();

    public ColumnInfo( int column ) {
      this.column = column;
    }

    public void add( int dependsOnColumn ) {
      dependsOnColumns.add( dependsOnColumn );
    }
    
    @Override
    public String toString() {
      return column + " -> " + dependsOnColumns;
    }
  }
  
  /**
   * A column depends on another when the other's index is in its reference set, so referenced
   * columns sort before their users.
   */
  class ColumnDependency implements Dependency<ColumnInfo> {

    @Override
    public boolean depends( ColumnInfo item, ColumnInfo master ) {
      return item.dependsOnColumns.contains( master.column );
    }
    
  };

  /**
   * Only formula columns reachable from visible columns are collected. If the references form a
   * cycle the list is empty, and createRow then computes all columns in plain index order.
   */
  private List<ColumnInfo> getSortedColumns() {
    
    // collect all columns that are referenced in formulas and which reference columns
    Map<Integer, ColumnInfo> columnInfos = new HashMap<Integer, ColumnInfo>();

    for ( int i = 0; i < definition.size(); i++ ) {
      ReportColumn column = definition.get( i );
      if ( column.isVisible() ) {
        getFormulaColumns( i, columnInfos );
      }
    }
    
    List<ColumnInfo> sortedColumns = new ArrayList<Report.ColumnInfo>();
    try {
      sortedColumns = TopologicalSort.sort( columnInfos.values(), new ColumnDependency() );
    }
    catch ( CircleException ex ) {
      // ignore
    }
    return sortedColumns;
  }

  /**
   * Records the columns referenced by column i as "column_N", where N is 1-based, so "column_3"
   * becomes internal index 2. Out-of-range references are skipped, the internal index is mapped
   * through definition.getColumns to its external indexes, and referenced formulas are followed
   * recursively unless a column references itself; any exception drops that reference.
   */
  private void getFormulaColumns( int i, Map<Integer, ColumnInfo> columnInfos ) {
    ReportColumn column = definition.get( i );
    Expression expression = column.getExpression();
    if ( expression != null ) {
      Set<String> usedVariables = expression.getVariables();
      for ( String variable : usedVariables ) {
        if ( variable.startsWith( "column_" ) ) {
          try {
            int internalIndex = Value.toInt( J.after( variable, "column_" ) ) - 1;
            if ( internalIndex < 0 || internalIndex > definition.size() - 1 ) {
              // references to non-existing columns are ignored
              continue;
            }
            List<Integer> columns = definition.getColumns( internalIndex );
            ColumnInfo columnInfo = columnInfos.get( i );
            if ( columnInfo == null ) {
              columnInfo = new ColumnInfo( i );
              columnInfos.put( i, columnInfo );
            }
            columnInfo.dependsOnColumns.addAll( columns );
            
            // recurse (may be a formula column as well :()
            if ( i != internalIndex ) {
              getFormulaColumns( internalIndex, columnInfos );
            }
          } catch ( Exception ex ) {
            // TODO darf man hier ignorieren?
          }
        }
      }
    }   
  }

  /**
   * Should be called first for FormulaColumns that reference other columns,
   * afterwards for all other columns.
   */
  private void makeColumn( int i, Document document, Row row, ApplicationValues variables, boolean usedInFormula ) {
    ReportColumn column = null;
    if ( definition.size() > i ) {
      column = definition.get( i );
    }

    boolean calculateColumn = column != null && ( column.isVisible() || usedInFormula );
    if ( ! calculateColumn ) {
      // create an "empty" cell
      row.set( i, ReportCell.EMPTY_CELL );
    }
    else {
      BasicParam param = getParam( column, document );
      FigureAgeDefinition maxAge = getMaxAge();

      DocumentTemplate targetTemplate = null;
      int targetIndex = -1;
      try {
        targetTemplate = column.getTargetTemplate( template, definition.getInternational(), application );
        targetIndex = column.getTargetIndex( template, definition.getInternational(), application );
      } catch ( NoSuchPathException e ) {
        // the path may not be resolvable; the cell is then created without target template
      }
      ReportCell cell = new ReportCell( i, targetTemplate, targetIndex, column );
      try {
        Value value = getSpecialValue( document, column );
        boolean valid = true;

        DatedValue datedValue = null; 
        Expression expression = column.getExpression();
        if ( value == null && expression != null ) {
          EvaluationContext context = new EvaluationContext();
          context.setCurrency( currency, definition.getPeriodStart(), definition.getCurrencyDateSource() );
          // The variables resolve other columns of this row lazily, and the last argument switches
          // localized evaluation on for non-international definitions.
          datedValue = expression.eval( context, param, definition.useAccessControl(), maxAge, new LazyVariables( row, i ), ! definition.getInternational() );
        }

        if( datedValue != null ) {
          value = datedValue.getValue();
          valid = datedValue.isValid();
          // Non-formula columns with a resolved target field keep that field's type; the value is
          // converted when the evaluated type differs.
          if ( valid && targetIndex != -1 && column.getFormula() == null ) {
            // keep the logical type of the target field
            byte type = targetTemplate.getType( targetIndex );
            if( value.getType() != type ) {
              value = new Value( value, type );
            }
          }
          figuresTimestamp = DateUtils.getMin( figuresTimestamp, datedValue.getTimestamp() );
        }

        // Invalid dated values skip modification and value-based formatting.
        if ( valid ) {
          value = modifyValue( document, column, value );
          value = applyValueBasedFormat( cell, document, value, variables );
        }
        
        DocumentField field = null;
        String fieldName = column.getFieldName();
        // Dotted field names are followed through links and the last segment is looked up on the
        // linked document.
        if ( fieldName != null && !fieldName.isEmpty() ) {
          if (fieldName.contains(".")) {
            Document followed = document.followLinks(fieldName, false, false, false, false);
            String followedField = StringUtils.afterLast(fieldName, ".");
            if (followed != null && followed.has(followedField)) {
              field = followed.getField(followedField);
            }
          } else if (document.has(fieldName)) {
            field = document.getField(fieldName);
          }
        }
        
        if ( Value.notNull( value ) && field != null && field.getType() == 0 ) {
          Value property = field.getProperty( "HtmlEditor" );
          boolean isHtmlEditor = Value.notNull( property ) && property.booleanValue(); 
          if( isHtmlEditor ) {
            // Removes everything between angle brackets and mutates the value in place; e.g.
            // "<b>Hi</b>" becomes "Hi".
            String content = value.toString().replaceAll( "</?[^>]+>", "" );
            value.setValue( content );          
          }
        }
        cell.setValue( value );

        formatCell( cell, document, column );

        // A cell whose format says HideCell gets an empty formatted value of the same type;
        // otherwise an invalid-number replacement wins over normal formatting.
        if ( cell.getFormat() != null && cell.getFormat().getHidden() != null && cell.getFormat().getHidden().equals( HiddenMode.HideCell.toString() ) ) {
          cell.setFormattedValue( new Value( value.getType() ) );
        }
        else {
          Value invalid = getInvalidValueReplace( value, column );
          if ( invalid != null ) {
            cell.setFormattedValue( invalid );
          }
          else {
            cell.createFormattedValue( application, dateFormatCache, numberFormatCache );
          }
        }

        // For XLS and XLSX with the definition's format-value flag, the cell value is replaced by
        // the value parsed back from its formatted text.
        boolean formatInternalValue = definition.getFormatValue() && ( outputFormat == OutputFormat.XLS || outputFormat == OutputFormat.XLSX );
        if ( formatInternalValue ) {
          Value parsedValue = cell.getFormattedInternalValue( application, numberFormatCache );
          cell.setValue( parsedValue );
        }
      }
      catch ( AccessException ex ) {
        // The text passes through value-based formatting before being localized, and the cell is
        // flagged so allCellsDenied can hide the row.
        Value value = new Value( "Access denied" );
        value = applyValueBasedFormat( cell, document, value, variables );
        value = new Value( application.getCaption( "Access", value.stringValue() ) );
        cell.setValue( value );
        cell.setAccessDenied( true );
      }
      catch ( DataNotFoundException ex ) {
        // Error text goes into the cell only when the system property allows it; it defaults to
        // enabled.
        if( Value.toBoolean( System.getProperty( "bsm.report.printErrorMessageIntoCell", "1" ) ) ) {
          cell.setValue( new Value( application.getCaption( "System", "Error" ) ) );
        }
      }
      catch ( EvaluationException ex ) {
        cell.setValue( new Value( ex.getLocalizedMessage( application ) ) );
      }
      catch ( RuntimeException ex ) {
        Throwable cause = ExceptionUtils.findRootCause( ex );
        if( cause == null || cause instanceof DataNotFoundException == false ) throw ex;
        if( Value.toBoolean( System.getProperty( "bsm.report.printErrorMessageIntoCell", "1" ) ) ) {
          cell.setValue( new Value( application.getCaption( "System", "Error" ) ) );
        }
      }
      row.set( i, cell );

      // The expression's first field decides the cell's document link, or the localized
      // access-denied text when the document gives access level 1 and the field is neither
      // descriptive nor readable with existence.
      String fieldName = definition.get( i ).getExpression().getFirstField();
      if ( fieldName != null ) {
        AccessManager accessManager = application == null ? null : application.getAccessManager();
        int fieldIndex = document.getIndex( fieldName );
        if ( accessManager != null && document.getApplication() != null && document.hasValue( fieldName ) && accessManager.getAccess( document ) == 1
            && !document.isDescriptive( fieldIndex ) && !document.isReadableWithExistence( fieldIndex ) ) {
          Value value = new Value( "Access denied" );
          value = applyValueBasedFormat( cell, document, value, variables );
          value = new Value( application.getCaption( "Value.AccessRights", value.stringValue() ) );
          cell.setValue( value );
        } else {
          try {
            boolean isTemplate = false;
            // Failures to follow the link leave the cell's document untouched.
            Document linkedDocument = document.followLinks( fieldName, isTemplate, ! definition.getInternational(), false, true );
            if ( linkedDocument == null ) {
              cell.setDocument( null );             
            } else {
              cell.setDocument( new DocumentLink( linkedDocument ).unlink() );
            }
          } catch ( DataNotFoundException ex ) {
            // ignore
          } catch ( AccessException ex ) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * Variable source for formula evaluation, bound to one row and the column being computed.
   * "column_N" resolves to the cell of the referenced column; for an interval column the
   * referenced column of the same time period is used. E.g. a Q2 interval column referencing
   * column_1 reads column_1's Q2 cell. ChartStart and ChartEnd give the report period bounds as
   * dates, and everything else, including unresolved column references, falls through to the
   * global variables.
   */
  class LazyVariables extends ApplicationValues {
    private Row row;
    private int i;

    /**
     * @param row current row so we can resolve variables
     * @param i current column to not use it as results depend on it (that should not be included anyways)
     */
    public LazyVariables(Row row, int i) {
      this.row = row;
      this.i = i;
    }

    @Override
    public Value get(String name) {
      if (name.startsWith("column_")) {
        int internalIndex = Value.toInt(J.after(name, "column_")) - 1;
        int externalIndex = -1;
        ReportColumn column = definition.get(i);
        if( column instanceof IntervalColumn ) {
          externalIndex = definition.getColumn( internalIndex, column.getTimePeriod() );
        }
        else {
          externalIndex = definition.getColumns( internalIndex ).get( 0 );          
        }
        if( externalIndex != -1 ) {
          ReportCell cell = row.get( externalIndex );
          // A cell not yet computed yields null rather than an error.
          return cell != null ? cell.getValue() : null;
        }
      }
      if ( name.equals( "ChartStart" ) ) {
        DateTime date = definition.getPeriodStart();
        if ( date != null ) {
          return new Value( new PureDate( date ) );
        }
      }
      if ( name.equals( "ChartEnd" ) ) {
        DateTime date = definition.getPeriodEnd();
        if ( date != null ) {
          return new Value( new PureDate( date ) );
        }
      }
      return getGlobalVariables().get(name);
    }
  }

  /**
   * Maps the column's periodic mode to the figure range and dates. SUM uses the whole report
   * period with no interval, and an open start or end becomes now minus or plus 10 years.
   * ACCUMULATED runs from the system's begin of time and ACCUMULATED_START from the report start;
   * both dereference the definition's period start, so it must be set.
   */
  private BasicParam getParam( ReportColumn column, Document document ) {
    TimePeriod timePeriod = column.getTimePeriod();
    PeriodicColumnMode periodicColumnMode = column.getPeriodicColumnMode();
    FigureRange range = FigureRange.TOTAL;
    TimeInterval timeInterval = column.getTimeInterval();
    Date accumulationBegin = null;
    Date reportBegin = null;
    if ( periodicColumnMode == PeriodicColumnMode.TOTAL ) {
      range = FigureRange.TOTAL;
    } else if( periodicColumnMode == PeriodicColumnMode.SUM ) {
      range = FigureRange.PERIOD;
      
      // So the complete period is used for the SUM.
      DateTime start = definition.getPeriodStart();
      DateTime end = definition.getPeriodEnd();
      if ( start == null ) {
        // Values before "now" are included	
        start = new DateTime();
        start.add( Calendar.YEAR, -10 );
      }

      if ( end == null ) {
        // Values from now on to whenever are included 	
        end = new DateTime();
        end.add( Calendar.YEAR, +10 );
      }
      timePeriod = new TimePeriod( start, end );
      timeInterval = null;
    }
    else if ( periodicColumnMode == PeriodicColumnMode.PERIODIC ) {
      range = FigureRange.PERIOD;
    } else if ( periodicColumnMode == PeriodicColumnMode.ACCUMULATED ) {
      range = FigureRange.ACCUMULATED;
      // from the beginning of time till the end of the report display time
      SystemConfig systemConfig = DefaultSystemConfig.getInstance();
      accumulationBegin = systemConfig.getBeginOfTime().getTime();
      reportBegin = definition.getPeriodStart().getTime();
    } else if ( periodicColumnMode == PeriodicColumnMode.ACCUMULATED_START ) {
      range = FigureRange.ACCUMULATED;
      // from the start of the report period
      accumulationBegin = definition.getPeriodStart().getTime();
      reportBegin = definition.getPeriodStart().getTime();
    }
    BasicParam param = new BasicParam( document, range, timeInterval, timePeriod, column.isFlat() );
    param.setAccumulationBegin( accumulationBegin );
    param.setReportBegin( reportBegin );
    return param;
  }

  /**
   * Without a configured maximum age, Double.MAX_VALUE hours places no age limit on figures.
   */
  private FigureAgeDefinition getMaxAge() {
    double maxAgeInHours = Double.MAX_VALUE;
    if ( definition.getMaxAge() != null ) {
      maxAgeInHours = definition.getMaxAge().doubleValue();
    }
    return new FigureAgeDefinition( maxAgeInHours, FigureAgeMode.REPORT_DISPLAY );
  }

  /**
   * Lazily creates the values once and reuses them for every row; without an application an empty
   * set is used.
   */
  public ApplicationValues getGlobalVariables() {
    if(globalVariables == null) {
      if(application == null) {
        globalVariables = new ApplicationValues();
      } else {
        globalVariables = application.getApplicationValues();
      }
    }
    return globalVariables;
  }

  /**
   * Every special field check runs independently, so if several match, the last assignment wins;
   * null means the column has no special value and the expression is evaluated. Workflow columns
   * list one entry per open ballot of the document.
   */
  private Value getSpecialValue( Document document, ReportColumn column ) {
    Value value = null;
    if ( ReportUtils.isClient( column.getFieldName() ) ) {
      value = new Value( document.getClientId() );
    }
    if ( ReportUtils.isFlyer( column.getFieldName() ) ) {
      Flyer flyer = Flyer.getInstance( application );
      try {
        Folder folder = flyer.getFolder( document, false );
        value = new Value( getFileNames( folder ) );
      } catch ( Exception e ) {
        // access rights not allowed null is ok here
      }
    }
    if ( ReportUtils.isRelatedDocuments( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      value = new Value( DocumentUtils.getRelatedDocuments( application, document ) );
    }
    if ( ReportUtils.isWorkflow( column.getFieldName() ) ) {
      BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
      ValueList ballots = new ValueList();
      for ( Ballot ballot : ballotManager.getOpenBallotsForDocument( document ) ) {
        ballots.add( BallotStatus.getWorkflowInformation( application, ballot ) );
      }
      value = new Value( ballots );
    }
    if ( ReportUtils.isVoters( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
      ValueList ballots = new ValueList();
      for ( Ballot ballot : ballotManager.getOpenBallotsForDocument( document  ) ) {
        ballots.add( BallotStatus.getVoterInformation( application, ballot ) );
      }
      value = new Value( ballots );
    }
    if ( ReportUtils.isVoted( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
      ValueList ballots = new ValueList();
      for ( Ballot ballot : ballotManager.getOpenBallotsForDocument( document  ) ) {
        ballots.add( BallotStatus.getVotedInformation( application, ballot ) );
      }
      value = new Value( ballots );
    }
    if ( ReportUtils.isWorkflowComment( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
      ValueList ballots = new ValueList();
      for ( Ballot ballot : ballotManager.getOpenBallotsForDocument( document  ) ) {
        ballots.add( BallotStatus.getCommentInformation( application, ballot ) );
      }
      value = new Value( ballots );
    }
    if ( ReportUtils.isAccessRights( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      value = new Value( getAccessInfo( document, ReportUtils.isAccessRightsInternal( column.getFieldName(), application ) ) );
    }
    if ( ReportUtils.isPeriodDays( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      value = new Value( getPeriodDays( column ) );
    }
    if ( ReportUtils.isPeriodStart( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      value = new Value( getPeriodStart( column ) );
    }
    if ( ReportUtils.isPeriodEnd( column.getFieldName(), reportExecutionContext.getTranslator() ) ) {
      value = new Value( getPeriodEnd( column ) );
    }
    return value;
  }

  /**
   * If the field path resolves to an index, flyer folder info and auto-fill collections may
   * replace the value; a missing linked document is logged and the value is kept.
   */
  private Value modifyValue( Document document, ReportColumn column, Value value ) throws AccessException {
    try {
      String fieldName = column.fieldName( reportExecutionContext.getSessionTemplates(), false );
      Document linkedDocument = document.followLinks( fieldName, false, false, false, false );
      int index = document.getLinkedIndex( null, fieldName, false, false );
      if ( index != -1 ) {
        value = getFieldFlyerInfo( value, linkedDocument, index );
        value = getAutoFillCollection( value, linkedDocument, index );
      }
    } catch ( DataNotFoundException ex ) {
      log(ex);
    }
    return value;
  }

  /**
   * Only formula columns are considered; a NaN or infinite result is replaced by the Report
   * module's configured text, localized. Null means no replacement, and normal formatting follows.
   */
  private Value getInvalidValueReplace(Value value, ReportColumn column) {
    if(column.getFormula() != null && column.getExpression() != null) {
      if(value != null && !value.isNull()) {
        if(value.getType() == 2) {
          boolean nan = value.equals(new Value(Double.NaN));
          boolean pInfinity = value.equals(new Value(Double.POSITIVE_INFINITY));
          boolean nInfinity = value.equals(new Value(Double.NEGATIVE_INFINITY));
          if(nan || pInfinity || nInfinity) {
            ReportModule reportModule = (ReportModule) application.getModule("Report");
            if(reportModule != null) {
              Value result = null;
              if(nan) {
                result = reportModule.getReplacementForInvalidValues(InvalidTypes.NaN);
              } else if(pInfinity) {
                result = reportModule.getReplacementForInvalidValues(InvalidTypes.POSITIVE_INFINITY);
              } else if(nInfinity) {
                result = reportModule.getReplacementForInvalidValues(InvalidTypes.NEGATIVE_INFINITY);
              }
              if(result != null) {
                return new Value( Loc.system(result.stringValue() ).toString(application));
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * NaN and infinite values are evaluated as their string form so format conditions see text. A
   * matching format is stored on the cell; its text replaces the value, parsed as a number of the
   * original type when the emergency flag is set and kept as text if parsing fails. A HideCell
   * format on a value of type code 8 gets a placeholder byte value.
   */
  @SuppressWarnings("deprecation")
  private Value applyValueBasedFormat( ReportCell cell, Document document, Value value, ApplicationValues variables ) {
    Value v = new Value( value );
    if ( value != null && !value.isNull() && value.getType() == 2 && ( Double.isNaN( value.doubleValue() ) || Double.isInfinite( value.doubleValue() ) ) ) {
      v = new Value( value.stringValue() );
    }
    ValueBasedFormats formats = cell.getValueBasedFormats();
    ValueBasedFormat format = null;
    if ( formats != null ) {
      format = formats.evaluate( v, variables, document );
      if ( format != null ) {
        cell.setFormat( format );
        if ( format.getText() != null ) {
          String text = format.getText();
          Value result = new Value(text);
          if (EmergencyFlags.useValueBasedFormatTextAsNumber) {
            try {
              if (value.getType() == 1 ) {
                result = new Value( Integer.valueOf(text).intValue() );
              } else if (value.getType() == 2 ) {
                result = new Value( Double.valueOf(text).doubleValue() );
              }
            } catch (NumberFormatException ex) {
              // TODO logging
            }
          }
          return result;
        } else {
          if ( HiddenMode.HideCell.toString().equals( format.getHidden() ) && value.getType() == 8 ) {
            // create a dummy value for hidden empty cells
            return new Value((byte) 0);
          }
        }
      }
    }
    return value;
  }

  /**
   * Field-level properties apply first, then document-level ones; colors are set only where
   * nothing set them earlier, such as a value-based format, while bold and italic can only be
   * switched on.
   */
  private void formatCell( ReportCell cell, Document document, ReportColumn column ) {
    ValueBasedFormat cellFormat = cell.getFormat();
    if ( cellFormat == null ) {
      cellFormat = new ValueBasedFormatImpl();
      cell.setFormat( cellFormat );
    }
    String fieldName = column.fieldName( reportExecutionContext.getSessionTemplates(), false );
    if ( document.hasValue( fieldName ) ) {
      Value bgColor = document.getProperty( fieldName, "BackgroundColor" );
      if ( bgColor != null && !bgColor.isNull() && cellFormat.getBackgroundColor() == null ) {
        cellFormat.setBackgroundColor( bgColor.colorValue() );
      }
      Value fgColor = document.getProperty( fieldName, "ForegroundColor" );
      if ( fgColor != null && !fgColor.isNull() && cellFormat.getForegroundColor() == null ) {
        cellFormat.setForegroundColor( fgColor.colorValue() );
      }
      Value bold = document.getProperty( fieldName, "Bold" );
      if ( bold != null && bold.booleanValue() ) {
        cellFormat.setBold( true );
      }
      Value italic = document.getProperty( fieldName, "Italic" );
      if ( italic != null && italic.booleanValue() ) {
        cellFormat.setItalic( true );
      }
    }

    // document level properties apply where the field did not set a format
    Value bgColor = document.getProperty( "BackgroundColor" );
    if ( bgColor != null && !bgColor.isNull() && cellFormat.getBackgroundColor() == null ) {
      cellFormat.setBackgroundColor( bgColor.colorValue() );
    }
    Value fgColor = document.getProperty( "ForegroundColor" );
    if ( fgColor != null && !fgColor.isNull() && cellFormat.getForegroundColor() == null ) {
      cellFormat.setForegroundColor( fgColor.colorValue() );
    }
    Value bold = document.getProperty( "Bold" );
    if ( bold != null && bold.booleanValue() ) {
      cellFormat.setBold( true );
    }
    Value italic = document.getProperty( "Italic" );
    if ( italic != null && italic.booleanValue() ) {
      cellFormat.setItalic( true );
    }
  }

  /**
   * A field marked FlyerFolderInfo is replaced by the file list of its own subfolder; any failure
   * keeps the original value.
   */
  private Value getFieldFlyerInfo( Value value, Document linkedDocument, int index ) {
    try {
      // flyer used, return file list
      if ( linkedDocument.getProperty( index, "FlyerFolderInfo", new Value( false ) ).booleanValue() ) {
        Flyer flyer = application.getComponentOfType( Flyer.class );
        Folder folder = flyer.getFolder( linkedDocument, false );
        Folder fieldFolder = folder.getFolder( linkedDocument.getName( index ) );
        if ( fieldFolder != null ) {
          value = new Value( getFileNames( fieldFolder ) );
        }
      }
    } catch (Exception ex) {
      // do nothing
    }
    return value;
  }

  /**
   * Non-persistent fields of type code 7 marked AutoFillCollection show their available values
   * instead of the stored value.
   */
  private Value getAutoFillCollection( Value value, Document linkedDocument, int index ) {
    // collection field may return mixed collection, if field is filled automatically
    if ( linkedDocument.getType( index ) == 7 && ! linkedDocument.isPersistent( index ) &&
        linkedDocument.getProperty( index, "AutoFillCollection", new Value( false ) ).booleanValue() ) {
      value = new Value( linkedDocument.getField( index ).getAvailableValues( application ) );
    }
    return value;
  }

  /**
   * Group ids start at -1 for the top group; the innermost level is a simple group. E.g. with 3
   * aggregators the children of -1 and 0 are compound groups 0 and 1, and the child of 1 (2 ≥ 2)
   * is simple; with 1 aggregator the child of -1 is already simple.
   */
  @Override
  public DataGroup createSubGroupFor( int parentGroupId ) {
    int groupId = parentGroupId + 1;
    if ( groupId >= aggregators.size() - 1 ) {
      return new SimpleDataGroup();
    }
    return new CompoundDataGroup( groupId, this );
  }

  public ReportDefinition getDefinition() {
    return definition;
  }

  public DocumentList getDocuments() {
    return documents;
  }
  
  /**
   * Lists the folder's files and then recursively those of its subfolders, comma-separated; the
   * separator is added only when the list so far is non-empty and the subfolder contains files.
   */
  private String getFileNames( Folder folder ) {
    String fileNames = CollectionUtils.toString( folder.getFiles(), ", " );
    Folder[] folders = folder.getFolders( false );
    for ( int i = 0; i < folders.length; i++ ) {
      if ( J.notEmpty( fileNames ) && folders[ i ].hasFiles( true ) ) {
        fileNames = fileNames + ", ";
      }
      fileNames = fileNames + getFileNames( folders[ i ] );
    }
    return fileNames;
  }

  /**
   * Null when the document has no rights. Internal mode returns the rights' own text; otherwise
   * owner, relatives, friends and other users are named, falling back to raw ids, as "owner:
   * access | relatives: access | friends: access | Other users: access".
   */
  private String getAccessInfo( Document document, boolean internal ) {
    String info = null;
    IndividualAccessRights rights = document.getAccessRights();
    if( rights != null ) {
      info = rights.toString();
      if(!internal) {
        AccessManager accessManager = application.getAccessManager();
        String clientId = application.getClientId();
        String owner = null;
        User currentOwner = accessManager.getUserById( clientId, rights.getOwner() );
        if( currentOwner != null ) {
          owner = currentOwner.getDescription();
        }
        else {
          owner = rights.getOwner().toString();
        }
        String relatives =accessManager.getGroupName( clientId, rights.getRelatives() );
        if( relatives == null ) {
          relatives = rights.getRelatives().toString();
        }
        String friends =accessManager.getGroupName( clientId, rights.getFriends() );
        if( friends == null ) {
          friends = rights.getFriends().toString();
        }
        String others = Loc.name("Other users").toString(application);
        info = owner + ": " + getAccessName( rights.getOwnerAccess() );
        info = info + " | " + relatives + ": " + getAccessName( rights.getRelativesAccess() );
        info = info + " | " + friends+ ": " + getAccessName( rights.getFriendsAccess() );
        info = info + " | " + others + ": " + getAccessName( rights.getOthersAccess() );
      }
    }
    return info;
  }

  /**
   * Returns null for an access byte the AccessManager cannot name.
   */
  private String getAccessName( byte access ) {
    String name = AccessManager.getAccessName( access );
    if ( name != null ) {
      return application.getCaption( "Value.AccessRights", name );
    }
    return null;
  }

  /**
   * Counts days inclusively; e.g. January 1 to January 31 gives 30 + 1 = 31. Interval columns use
   * their own period end, and in the accumulated modes start at the report start; interval columns
   * in other modes and open periods give 0.
   */
  private long getPeriodDays( ReportColumn column ) {
    long days = 0l;
    DateTime periodStart = null;
    DateTime periodEnd = null;
    if( column instanceof IntervalColumn ) {
      if ( column.getPeriodicColumnMode() == PeriodicColumnMode.PERIODIC ) {
        periodStart = column.getTimePeriod().getStart();
        periodEnd = column.getTimePeriod().getEnd();
      }
      else if ( column.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED ) {
        periodStart = column.getDefinition().getPeriodStart();
        periodEnd = column.getTimePeriod().getEnd();
      }
      else if ( column.getPeriodicColumnMode() == PeriodicColumnMode.ACCUMULATED_START ) {
        periodStart = column.getDefinition().getPeriodStart();
        periodEnd = column.getTimePeriod().getEnd();
      }
    }
    else {
      periodStart = column.getDefinition().getPeriodStart();
      periodEnd = column.getDefinition().getPeriodEnd();      
    }
    if( periodStart != null && periodEnd != null ) {
      LocalDate start = periodStart.getLocalDate();
      LocalDate end = periodEnd.getLocalDate();
      days = start.until( end, ChronoUnit.DAYS ) + 1;
    }
    return days;
  }
  
  /**
   * Interval columns use their own period start, all others the report's start; getPeriodEnd below
   * follows the same rule for the end.
   */
  private DateTime getPeriodStart( ReportColumn column ) {
    DateTime start = null;
    if( column instanceof IntervalColumn ) {
      start = column.getTimePeriod().getStart();
    }
    else {
      start = column.getDefinition().getPeriodStart();
    }
    return start;
  }

  private DateTime getPeriodEnd( ReportColumn column ) {
    DateTime end = null;
    if( column instanceof IntervalColumn ) {
      end = column.getTimePeriod().getEnd();
    }
    else {
      end = column.getDefinition().getPeriodEnd();
    }
    return end;
  }

  public OutputFormat getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat( OutputFormat outputFormat ) {
    this.outputFormat = outputFormat;
  }
  
  /**
   * Builds a new report in the given format without chart parameters and carries over the four
   * blocks; loadHeaderFooterBlocks in the copy's generateInit may still replace those the
   * definition names.
   */
  public Report duplicate( Application application, OutputFormat outputFormat ) throws ParseException {
    Report copy = createReport( application, getDefinition(), getDocuments(), outputFormat, null );
    copy.setReportHeader( getReportHeader() );
    copy.setReportFooter( getReportFooter() );
    copy.setPageHeader( getPageHeader() );
    copy.setPageFooter( getPageFooter() );
    return copy;
  }

  @Deprecated
  public static Report createReport( ReportDefinition reportDefinition, CollectionDocument collectionDocument, OutputFormat format, String urlBase, Document parameters )
          throws ParseException {
    return createReport( collectionDocument.getApplication(), reportDefinition, new DocumentList( collectionDocument ), format, parameters );
  }

  /**
   * The legacy byte format is converted with OutputFormat.fromLegacy before delegating.
   */
  @Deprecated
  public static Report createReport( ReportDefinition reportDefinition, CollectionDocument reportData, byte format, String urlBase, Document parameters )
          throws ParseException {
    return createReport( reportData.getApplication(), reportDefinition, new DocumentList( reportData ), OutputFormat.fromLegacy(format), parameters );
  }

  /**
   * Exposes the application through its Translator type.
   */
  public Translator getApplication() {
    return application;
  }

  public DocumentTemplate getTemplate() {
    return template;
  }
  
}
