/*
 * Base class for charts that runs one chart from its parameters to a stored result. Subclasses
 * supply checkParameters, evaluate, getDurationFormat and optionally format(DocumentWriter).
 * execute calls these in a fixed order: parameter checks, input reload, validation, evaluation
 * with the thread priority possibly lowered, writing the output file, building a view, storing the
 * result and pruning old results. Subclasses build tabular output by registering columns per
 * worksheet with addColumn and then placing values with setFieldValue, which looks columns up by
 * name; values for unregistered names are silently dropped.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.FilesetViewConfiguration;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.time.DurationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * abstract Chart
 */
public abstract class AbstractChart implements Chart, Reporting, ChartConstants{

	/**
	 * Set by execute or setParameters. getParameters, getOutputFile, logDuration and
	 * reloadInputData all read it, so one of those two must run first.
	 */
	protected ChartParameters chartParameters;
	protected Application application;

	protected SpreadSheet spreadSheet;
	/**
	 * Maps a worksheet name to a TreeMap keyed by column index, so iterating its values yields
	 * columns in ascending index order whatever order addColumn was called in.
	 */
	private Hashtable orderedColumnsByWorksheet;//<String,TreeMap<Integer,Column>>
	/**
	 * Holds the same Column objects as the ordered map, keyed by column name per worksheet;
	 * getColumn and therefore setFieldValue resolve names through it.
	 */
	private Hashtable namedColumnsByWorksheet;//<String,Hashtable<String,Column>>
	protected String name;
	protected String title;

	/**
	 * Hilfsattribute
	 */
	private List<File> images = new ArrayList<File>();

	/**
	 * Leaves application, spreadSheet and both column maps unset; only the two-argument
	 * constructor creates them.
	 */
	public AbstractChart() {
	}



	/**
	 * Constructor for AbstractChart.
	 * @param application
	 */
	public AbstractChart(Application application,String name) {
		super();
		this.application = application;
		this.name=name;
		this.spreadSheet=new SpreadSheet(application);
		this.orderedColumnsByWorksheet=new Hashtable();
		this.namedColumnsByWorksheet=new Hashtable();
                // The title is the application caption for this chart name in the "Chart" context;
                // execute copies it onto each result, and setTitle may replace it beforehand.
                this.title=application.getCaption("Chart", name);
	}

	public String getName(){
		return name;
	}

        public String getTitle(){
            return title;
        }

        public void setTitle( String title ) {
            this.title = title;
        }


	/**
	 * Methode evaluate.
	 * @param master
	 * @return boolean
	 */
	public abstract boolean evaluate(Document master,ChartResult result) throws BsmException;


	/**
	 * Methode evaluate.
	 * @param parameters
	 * @return boolean
	 */
        @Override
	public boolean evaluate(ChartParameters parameters,ChartResult result) throws BsmException {
		// Unwraps the parameter document, so a subclass only has to implement the Document-based
		// evaluate.
		return evaluate(parameters.getDocument(),result);
	}
	
	/**
	 * Schreibt die Ausgabe des Charts. Die Basisimplementierung schreibt nichts.
	 * @param output
	 */
	public void format(DocumentWriter output){
    }


	


	/**
	 * Returns the spreadSheet.
	 * @return SpreadSheet
	 */
	public SpreadSheet getSpreadSheet() {
		return spreadSheet;
	}

	/**
	 * Hilfsklasse, die eine Spalte repräsentiert
	 * 
	 */
	public class Column{
		/**
		 * Position of the column in the spreadsheet; it is the x coordinate passed to
		 * spreadSheet.set.
		 */
		public int index;
		public String name;
		public ValueFormat format;
		/**
		 * Non-null only for columns whose format is a DurationFormat; it is copied onto every cell
		 * written into the column as the DURATION_FORMAT property.
		 */
		protected String durationFormat;
		public Column(int index,String name,ValueFormat format,String durationFormat){
			this.index=index;
			this.name=name;
			this.format=format;
			this.durationFormat=durationFormat;
		}
	}

	/**
	 * Fügt der Tabelle eine Spalte hinzu. 
	 * @param worksheet
	 * @param index
	 * @param name
	 * @param format
	 */
	public void addColumn(String worksheet, int index,String name,ValueFormat format){
		// getDurationFormat is read once here, so columns that already exist keep the duration
		// format that was current when they were added.
		String durationFormat=null;
		if(format instanceof DurationFormat){
			durationFormat=this.getDurationFormat();
		}
			
		Column column=new Column(index,name,format,durationFormat);
		// The per-worksheet maps are created lazily on the first column of each worksheet.
		TreeMap orderedColumns=(TreeMap)orderedColumnsByWorksheet.get(worksheet);
		if(orderedColumns==null){
			orderedColumns=new TreeMap();
			orderedColumnsByWorksheet.put(worksheet,orderedColumns);
		}
		// A second column with the same index replaces the first in the ordered map only; e.g.
		// adding "A" then "B" at index 2 leaves just "B" at index 2 for headers, while both names
		// still resolve by name to index 2.
		orderedColumns.put(index,column);
		Hashtable namedColumns=(Hashtable)namedColumnsByWorksheet.get(worksheet);
		if(namedColumns==null){
			namedColumns=new Hashtable();
			namedColumnsByWorksheet.put(worksheet,namedColumns);
		}
		// A repeated name replaces the earlier lookup entry, so setFieldValue then writes to the
		// newer column's index.
		namedColumns.put(name,column);
	}

	/**
	 * Liefert eine bestimmte Spalte zurück.
	 * @param column
	 * @return Spalte
	 */
	public Column getColumn(String column){
		// Resolves against whichever worksheet the spreadsheet currently has selected.
		return getColumn(spreadSheet.getCurrentWorksheet(),column);
	}
	/**
	 * Liefert eine bestimmte Spalte zurück.
	 * @param worksheet
	 * @param column
	 * @return Spalte
	 */
	public Column getColumn(String worksheet,String column){
		// Returns null both when the worksheet has no columns yet and when the name is unknown.
		Hashtable namedColumns=(Hashtable)namedColumnsByWorksheet.get(worksheet);
		if(namedColumns!=null){
			return (Column)namedColumns.get(column);
		}
		return null;
	}
	/**
	 * Setzt einen Field-Wert für die aktuelle Spalte (current worksheet)
	 * @param name
	 * @param row Zeilenindex
	 * @param value
	 */
	public void setFieldValue(String name,int row,Value value){
		// All current-worksheet overloads funnel into the worksheet-specific versions below.
		setFieldValue(spreadSheet.getCurrentWorksheet(),name,row,value);
	}
	/**
	 * Setzt einen Field-Wert für die aktuelle Spalte (current worksheet)
	 * @param name
	 * @param row Zeilenindex
	 * @param value
	 */
	public void setFieldValue(String name,int row,String value){
		// Wraps the String in a Value before placement; the double overload below does the same
		// for numbers.
		setFieldValue(spreadSheet.getCurrentWorksheet(),name,row,Value.create(value));
	}
	/**
	 * Setzt einen Field-Wert für die aktuelle Spalte (current worksheet)
	 * @param name
	 * @param row Zeilenindex
	 * @param value
	 */
	public void setFieldValue(String name,int row,double value){
		setFieldValue(spreadSheet.getCurrentWorksheet(),name,row,Value.create(value));
	}
	/**
	 * Setzt einen Field-Wert
	 * @param worksheet
	 * @param name
	 * @param row Zeilenindex
	 * @param value
	 */
	public void setFieldValue(String worksheet,String name,int row,Value value){
		// An unknown column name drops the value without any error.
		Column column=getColumn(worksheet,name);
		if(column==null){
			return;
		}
		// A new cell is built with the column's format, so formatting follows the column rather
		// than the caller.
		Cell cell=new Cell(value,column.format);
		if(column.durationFormat!=null){
			cell.setProperty("DURATION_FORMAT",column.durationFormat);
		}
		// generateColumnHeaders writes captions into row 0 of the current worksheet, so a value
		// set at row 0 shares the header cell.
		spreadSheet.set(worksheet,column.index,row,cell);
	}
	/**
	 * Setzt einen Field-Wert für die aktuelle Spalte
	 * @param fieldname
	 * @param row Zeilenindex
	 * @param cell
	 */
	public void setFieldValue(String fieldname,int row,Cell cell){
		setFieldValue(spreadSheet.getCurrentWorksheet(),fieldname,row,cell);
	}
	/**
	 * Setzt einen Field-Wert
	 * @param worksheet
	 * @param fieldname
	 * @param row Zeilenindex
	 * @param cell
	 */
	public void setFieldValue(String worksheet,String fieldname,int row,Cell cell){
		// Unlike the Value overload, this one changes the caller's Cell object in place before
		// storing it.
		Column column=getColumn(worksheet,fieldname);
		if(column==null){
			return;
		}
		// A null cell is passed to the spreadsheet as it is, with no format or property applied.
		if(cell!=null){
			if(column.durationFormat!=null){
				cell.setProperty("DURATION_FORMAT",column.durationFormat);
			}
			cell.setFormat(column.format);
		}
		spreadSheet.set(worksheet,column.index,row,cell);
	}

	/**
	 * Methode generateColumnHeaders.
	 */
	protected void generateColumnHeaders() {
		// Headers are written only for the current worksheet, which must already have columns from
		// addColumn.
		String worksheet= spreadSheet.getCurrentWorksheet();
		TreeMap columns= (TreeMap)orderedColumnsByWorksheet.get(worksheet);
		Iterator i = columns.values().iterator();
		while (i.hasNext()){
			Column column=(Column)i.next();
			// Each header caption is looked up by column name in the "Chart" context and placed at
			// row 0 of the column's index.
			Cell cell= new Cell(application.getCaption("Chart",column.name));
			this.spreadSheet.set(column.index,0,cell);
		}
		// Marks exactly one header row, matching the single row 0 filled above.
		this.spreadSheet.setWorksheetProperty("HEADERLINES","1");
	}

	/**
	 * Gestaltet die Zeilen und Spalten im Spreadsheet entsprechend der
	 * Angaben der Selection. Style ist einer der Werte: CELL_GREY1, CELL_GREY2, FONT_TITLE
	 * @param selection
	 * @param style
	 */
	public void format(Selection selection,byte style) {
		// Properties are set relative to the spreadsheet's base cell. Styles 1 and 2 get the same
		// background. Style 4 and any value not listed leave the selection unchanged.
		Cell base= spreadSheet.getBase();
		if (style==3) {
			selection.setProperty("FONT.SIZE","4",base);
		} else if (style==1) {
			selection.setProperty("BGCOLOR","#EEEEEE",base);
		} else if (style==2) {
			selection.setProperty("BGCOLOR","#EEEEEE",base);
		} else if (style==4) {
			// keine Gestaltung
		} else if (style==5) {
			selection.setProperty("FONT.STYLE","ITALIC",base);
		}

	}

	/**
	 * Methode format.
	 * Gestaltet ein Textobjekt so, dass Überschriften erkannt werden können.
	 * @param text
	 * @param style
	 */
	public void format(Text text, byte style){
		// Only style 3 changes the text; every other style leaves it as it is.
		if (style==3) {
			text.setBold(true);
			text.setSize(4);
		}
	}

       	public boolean supportsFormat(byte format){
               // Because the base accepts every format, execute falls back to defaultFormat only
               // in subclasses that override this.
               return true;
       	}

	public byte defaultFormat(){
		return 0;
	}
	
	/**
	 * Returns the number of columns.
	 * @return the number of columns
	 */
	public int getColumnCount(){
		// Counts distinct column indices on the current worksheet; two columns added at the same
		// index count once.
		return ((TreeMap)orderedColumnsByWorksheet.get(spreadSheet.getCurrentWorksheet())).size();
	}
        
	/**
	 * Returns the name of the column at a given index, or null if there is no column at that index.
	 * @param columnIndex the column index
	 * @return the columnName
	 */
        public String getColumnName(int columnIndex){
		// Looks the column up by index in the ordered map, not by name.
		Column column = (Column) ((TreeMap)orderedColumnsByWorksheet.get(spreadSheet.getCurrentWorksheet())).get(columnIndex);
		return column != null ? column.name : null;
        }

        @Override
	public void setPerformingSource(String source){
	}

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean prepared;

    public boolean getPrepared() {
        return prepared;
    }

    @Override
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
	
	/**
	 * Liefert die Parameter des Charts, die bei execute übergeben worden sind.
	 * @return
	 */
        public Document getParameters(){
            // Needs execute or setParameters to have run first.
            return chartParameters.getDocument();
        }
        
        public void setParameters(Document parameters){
			// Replaces any parameters stored by an earlier execute.
			this.chartParameters = new DocumentBasedChartParameters(parameters);
        }

		@Override
		public ChartResult execute(ChartParameters chartParameters, boolean foreground) {
            // Start time for logDuration, which runs only on paths that reach the end of execute.
            long chartStart = System.currentTimeMillis();
			this.chartParameters = chartParameters;
                    
            // Result erstellen		
 			ChartResult result=ChartResult.create(chartParameters);
			// The title is copied before checks, so even early-returned invalid results carry it.
			result.setTitle(getTitle());

			// Kept so the finally block after evaluate can put the original inputs back, whatever
			// evaluate does to them.
			CollectionDocument inputdata = chartParameters.getInputs();
			// Subclass hook that records problems into result. An invalid result is returned
			// before anything is reloaded or evaluated.
			checkParameters(result);

			if (!result.getValid() ) {
				return result;
			}

      // A MaxResults of 0 or less ends execution with an error. Pruning runs first: with 0, every
      // stored result of the chart is removed, since each count exceeds 0. A negative value skips
      // pruning, because removeChartResults only prunes for values of 0 or more.
      if (chartParameters.has("MaxResults") && J.notNull(chartParameters.get("MaxResults")) && chartParameters.get("MaxResults").intValue() <= 0){
        removeChartResults(chartParameters, result);
        result.setErrorMessage(new LocalizedString("Chart", "MaxResults has to be greater than 0"));
        result.setValid( false );

        return result;
      }

			// Reload failures are recorded in the result as a datastore message instead of being
			// thrown.
			try {
				reloadInputData();
			} catch ( DatastoreException ex ) {
				result.setValid( false );
				result.setErrorMessage( ex.getMessageObject() );
			}
			result.setFormat(chartParameters.getDisplayFormat());
                        
			// The requested display format is kept only if supportsFormat accepts it; otherwise
			// defaultFormat applies, which the base gives as 0.
			if (! supportsFormat(result.getFormat())) {
				result.setFormat(defaultFormat());
			}

			// check document, at least it must be valid
			DocumentValidity validity = chartParameters.validate();
			// validate returns null for a valid document; otherwise its log, rendered through the
			// application, becomes the error message.
			if (validity != null) {
				result.setErrorMessage(new LocalizedString(null,
						validity.createLog(chartParameters.getDocument()).toString(application)));
				result.setValid( false );
				return result;
			}

            // Den Thread umpriorisieren, wenn der Lastmanager aktiv ist.
			int priority = Thread.currentThread().getPriority();
            // When the server property LoadManager is true, priority drops by one and is clamped
            // at Thread.MIN_PRIORITY; e.g. 5 becomes 4, 1 stays 1. The finally block below
            // restores the saved value.
            if (Server.getServer().hasServerProperty("LoadManager")) {
                if (Server.getServer().getServerProperty("LoadManager").booleanValue()) {
                    // Priorität umsetzen
                    int newPriority = priority - 1;
                    if (newPriority < Thread.MIN_PRIORITY) {
                        newPriority = Thread.MIN_PRIORITY;
                    }
                    Thread.currentThread().setPriority(newPriority);
                }
            }

			// Bei Bedarf wird der Chart ins Log geschrieben
			if (Value.toBoolean(System.getProperty("bsm.log.chart","0"))){
				// Runs only when the system property bsm.log.chart is true; its default "0"
				// disables it.
				Logger logger=Logger.getLogger("usage");
				// The entry holds client and user id, then the parameter info written
				// tab-separated through a CsvWriter. If that info cannot be built, a fixed note is
				// appended instead.
				String log="chart performed: "+application.getClientId()+":"+application.getUserId();
				try{
					StringWriter parameterInfo=new StringWriter();
					CsvWriter writer=new CsvWriter(parameterInfo);
					writer.setColSep("\t");
					ChartUtils.createDefaultParameterInfo(chartParameters.getDocument(),true).format(application,writer);
					log+="\n"+parameterInfo.toString();
				}catch (BsmException exception) {
					log+="\ncould not create parameter info";
				}
				logger.info(log);
			}
					    
					
			// Der Chart wird ausgeführt
			boolean ok = true;
            // The finally block restores the thread priority and the original inputs whether
            // evaluate returns or throws.
            try {
				ok = evaluate(chartParameters,result);
            } catch ( BsmException ex ) {
                application.show( ex );
            } finally {
                // Priorität wieder zurücksetzen
                Thread.currentThread().setPriority(priority);

                // Eingabedaten wiederherstellen
                chartParameters.setInputs(inputdata);
            }
			result.setValid(ok);

			// A false result from evaluate ends execution here, before any file is written or any
			// result is stored.
			if (!ok) {
				return result;
			}

			// Für TabularCharts wird der Output aufbereitet
			if (getType()==1){
				// Only charts of type 1 get an output file. The subclass's format(DocumentWriter)
				// writes into a file in the user's charts subdirectory, named by getOutputFile.
				try{
					String path = application.getUserSubDirectory("./charts/");
					
					File file = getOutputFile(path, result.getFormat());
					FileOutputStream out = new FileOutputStream(file);
					
					DocumentWriter documentWriter = new DocumentWriter( application, out, result );
					format(documentWriter);
					documentWriter.close();
					out.close();

					// The main file is added first, then every non-null image. Images get flag
					// true only for formats 0 and 5.
					result.addFile(file,false);
					for (File f:getImages()){
						if (f!=null){
								result.addFile(f,(result.getFormat()==0 || result.getFormat()==5));
						}
					}

				} catch ( IOException ex ) {
					// Write failures are logged and mark the result invalid, but view building and
					// result storing below still run.
					application.log( ex );
					result.setValid(false);
					result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
				} catch (BsmException ex) {
					application.log( ex );
					result.setValid(false);
					result.setErrorMessage( ex.getMessageObject() );
				}
			}

			// Anzeige für Local und Server Charts erzeugen
			if (foreground){
				// The view depends on getType: types 1 and 2 use a FilesetView configuration, type
				// 3 the shorter constructor, and any other type gets no view. Type 2 previews HTML
				// only for format 0 and passes the fileset's chameleon zip file.
				if (getType()==1) {
					boolean showPreviews=true;
					boolean previewOnlyIfHtml=true;
					boolean showDependentFilesInPreview=false;
					boolean showPrint = true;
					FilesetViewConfiguration configuration= new FilesetViewConfiguration(result.getTitle(),"charts",showPreviews,showDependentFilesInPreview,previewOnlyIfHtml,showPrint,null);
					FilesetView filesetView= new FilesetView(application,result.getFiles(),configuration);
					result.setView(filesetView);

				} else if(getType()==2) {
					boolean previewHTML = result.getFormat() == 0;
					FilesetViewConfiguration configuration = new FilesetViewConfiguration(result.getTitle(),
							"charts", true, false, previewHTML, true, null);
					configuration.setChameleonZipFile(result.getFiles().getChameleonZipFile());
					FilesetView filesetView = new FilesetView(application, result.getFiles(), configuration);
					result.setView(filesetView);
				} else if (getType() == 3) {
					FilesetView filesetView = new FilesetView(application, result.getTitle(), result.getFiles(),
						"charts", true, false);
					result.setView(filesetView);
				}
			}

			// Type 4 never stores results. Other types store only when the parameter document has
			// a "Results" value.
			if (getType() != 4){				
				// Das Ergebniss wird in die Datenbank eingetragen
				if (chartParameters.getDocument().hasValue("Results")){

					try {
						// Optional target path and name come from ChartResultPath and
						// ChartResultName; each is null when absent.
						String path = chartParameters.has("ChartResultPath")?chartParameters.get("ChartResultPath").stringValue():null;
						String name = chartParameters.has("ChartResultName")?chartParameters.get("ChartResultName").stringValue():null;
						// Store failures are only logged, and pruning below runs either way.
						result.store(application,path,name);
					} catch (IOException ex) {
						application.log(ex);
					} catch (DatastoreException ex) {
						application.log(ex);
					}
	
					removeChartResults(chartParameters,result);
				}
			}
			
            logDuration(chartStart);
			return result;
		}

        private void logDuration(long chartStart) {
            
            // Threshold in seconds from bsm.status.logChartAfterSeconds, default 60; 0 or less
            // disables logging. With 60, a chart taking 60000 ms or more is logged.
            int logAfter = Value.toInt(System.getProperty("bsm.status.logChartAfterSeconds", "60")); // Logging higher than x seconds
            if (logAfter > 0) {
                long chartEnd = System.currentTimeMillis();
                long duration = chartEnd - chartStart;
                if (duration >= (logAfter * 1000)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Chart: ")
                            .append(" Start: ").append(new DateTime(chartStart).getDateTimeString())
                            .append(" / End: ").append(new DateTime(chartEnd).getDateTimeString())
                            .append(" / Duration: ").append(DurationUtils.format(duration, ChronoUnit.SECONDS))
                            .append(" / User Id: ").append(application.getUserId())
                            .append(" / Client: ").append(application.getClientId())
                        .append(" / Name: ").append(name);
                    // A document link is added only when the parameter document is persistent;
                    // otherwise a fixed note stands in its place.
                    if (chartParameters.getDocument() != null && chartParameters.getDocument().isPersistent()) {
                        sb.append(" / Link: ").append(new DocumentLink(chartParameters.getDocument()));
                    } else {
                        sb.append(" / Link: chart is not persistent");
                    }

                    // Slow charts are reported at fatal level on UsageLog.logger.
                    UsageLog.logger.fatal(sb.toString());
                }
            }            
        }

    /**
     * Deletes surplus stored ChartResult documents for this chart according to MaxResults and
     * ResultsPerPerson. It also saves a refreshed copy of the chart definition and afterwards
     * restores the non-key parameter values that existed on entry.
     */
    public void removeChartResults(ChartParameters chartParameters, ChartResult result) {
        Document parameters = chartParameters.getDocument();
        // copy is a fresh document of the same type. temp is built from parameters before the
        // reload, so its values can be written back at the end.
        Document copy = application.createDocument(parameters.getType());
        Document temp = new Document(parameters);
        // ChartDescription is carried over explicitly into both copy and temp.
        if (parameters.hasValue("ChartDescription")) {
            copy.setValue("ChartDescription", parameters.getValue("ChartDescription"));
            temp.setValue("ChartDescription", parameters.getValue("ChartDescription"));
        }
        
        try {
            // Parameters are reloaded only when their state is not 0. A reload failure is logged
            // and the current values are used.
            if (parameters.getState() != 0) {
                parameters.reload();
            }
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        // copy takes the reloaded content, name and state, so the save below persists the stored
        // definition rather than runtime changes.
        copy.cloneFrom(parameters, true, false);
        copy.setValue("Name", parameters.getValue("Name"));
        copy.setState( parameters.getState() );

        String property = null;
        if (parameters.hasValue("ResultsPerPerson")) {
            property = parameters.stringValue("ResultsPerPerson");
        }
        // Per-person pruning applies only when ResultsPerPerson is exactly "Per person".
        boolean resultPerPerson = property != null && property.equals("Per person");

        Query query = Query.create(false, "ChartResult");
        query.add("Chart", "=", new Value(parameters));
        query.sort("Id", false);
        if (resultPerPerson) {
            // Owner is loaded early only when results are grouped per person, which needs it.
            SQLDatastore.earlyLoad(query, "Owner");
        }

        ValueList results = application.perform(query).getCollection();

        List<DocumentLink> removed = new ArrayList<DocumentLink>();

        // Pruning happens only when MaxResults is set and at least 0. Without per-person grouping,
        // entries are removed from the end of the list in the query's Id order until max remain;
        // e.g. 7 results with max 5 lose the last two.
        if (!parameters.getValue("MaxResults").isNull() && parameters.intValue("MaxResults") >= 0) {
            int max = parameters.intValue("MaxResults");
            if (!resultPerPerson) {
                while (results.size() > max) {
                    removed.add(results.remove(results.size() - 1).documentLinkValue());
                }
            } else {
                // Counts results per owner in list order; results without an owner share the null
                // key. Every result past the max-th of its owner is marked; e.g. with max 2, an
                // owner's third and later results are removed. Results that cannot be loaded are
                // skipped and not counted.
                Map<Value, Integer> userResults = new HashMap<Value, Integer>();
                for (Value value : results) {
                    DocumentLink link = value.documentLinkValue();

                    Document chartResult = application.loadSilent(link);
                    if (chartResult == null) {
                        continue;
                    }
                    
                    Value user = chartResult.getValue("Owner");
                    if (user.isNull()) {
                        user = null;
                    }
                    Integer size = userResults.getOrDefault(user, 0);

                    userResults.put(user, ++size);
                    if (size > max) {
                        removed.add(link);
                    }
		}
                
                // Entries are removed after the loop rather than inside it, because the for-each
                // over results is still running there.
                for (DocumentLink link : removed) {                    
                    results.remove(new Value(link));
                }
            }
        }

        // copy is saved unless its state is 0; save failures are only logged.
        if (copy.getState() != 0) {
            try {
                copy.save(true);
            } catch (ApplicationException ex) {
                application.log(ex);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
		}

        // Each marked result is fetched with access control switched off. Fetch errors are ignored
        // and the entry skipped. Deletion goes through delete(true, true, "Shredder"), and then
        // the result's files are removed.
        for (DocumentLink link : removed) {
            Document deletable = null;
            try {
                link.setAccessControl(false);
                deletable = application.getDocument(link);
            } catch (Exception ex) {
            }
            if (deletable != null) {
                try {
                    deletable.delete(true, true, "Shredder");
                    ChartResult.load(deletable).removeFiles();
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }

        // Every non-key field of parameters gets back its value from temp, undoing the reload for
        // those fields, while key fields keep their reloaded values.
        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.isKey(i)) {
                // skip
            } else {
                parameters.setValue( i, temp.getValue( i ) );
		}
			}
	}


	/**
	 * Ueberpruefe, ob die Übergebenen Daten fuer diesen Chart gültig sind.
	 * Wenn nicht, sollten im result die entsprechenden Fehlermeldungen gespeichert werden.
	 * @param result
	 */
    @Override
    public abstract void checkParameters(ChartResult result);

	/**
	 * Lädt alle Dokumente, die als Input dienen sollen neu aus der Datenbank.
	 */
	private void reloadInputData() throws DatastoreException {
          // Delegates to the parameters object, which decides which input documents are reloaded.
          chartParameters.reloadInputs();
        }

        public byte getType(){
            // Base type 1 selects the output-file step and the type-1 view in execute; subclasses
            // override it to change that path.
            return 1;
        }

		public View createSpecialView() {
			return null;
		}

        @Deprecated
        protected File getOutputFile(String path,byte format) {
            // Delegates with a null suffix.
            return getOutputFile(path, null, format);
        }        
        
        /**
         * Generiert einen Dateinamen für eine Ausgabedatei
         * @param path Pfadangabe
         * @param format
         * @return Ergebnisdatei
         */
        protected File getOutputFile(String path,OutputFormat format) {
            return getOutputFile(path, null, format);
        }

        @Deprecated
        protected File getOutputFile(String path, String suffix, byte format){
			// The name is built from the chart name with spaces turned into underscores, plus the
			// suffix, purified, then prefixed with the document type and "_". For example, name
			// "Sales Report", format 2 and document type "X" give "X_Sales_Report.csv" if
			// purifyFileName leaves it unchanged.
			String filename=chartParameters.getName();
			filename=filename.replace(' ','_');
            if(suffix != null){
                    filename += suffix;
            }
			filename=StringUtils.purifyFileName(filename);
			String extension="html";
			// Any format not listed keeps the "html" extension.
			if (format==4)	
				extension="rtf";
			else if (format==3) 
				extension="pdf";
			else if (format==2) 
				extension="csv";
		    else if (format==8) 
				extension="jpg";
			else if (format==7) 
				extension="xls";
			else if (format==9) 
				extension="xlsx";

			filename=chartParameters.getDocumentType()+"_"+filename+"."+extension;
			return new File(path+"/"+filename);
		}
        /**
         * Generiert einen Dateinamen.
         * @param path Pfadangabe
         * @param suffix Anhang an den Dateinamen
         * @param format Dateiformat für die Extension
         * @return Ergebnisdatei
         */
        protected File getOutputFile(String path, String suffix, OutputFormat format){
			// Same naming as the byte variant. OutputFormat constants are compared by identity,
			// and a null or unlisted format gives "html".
			String filename=chartParameters.getName();
			filename=filename.replace(' ','_');
            if(suffix!=null){
                    filename+=suffix;
            }
			filename=StringUtils.purifyFileName(filename);
			String extension="html";
			if (format==OutputFormat.RTF)
				extension="rtf";
			else if (format==OutputFormat.PDF)
				extension="pdf";
			else if (format==OutputFormat.CSV)
				extension="csv";
		    else if (format==OutputFormat.CHART)
				extension="jpg";
			else if (format==OutputFormat.XLS)
				extension="xls";
			else if (format==OutputFormat.XLSX)
				extension="xlsx";

			filename=chartParameters.getDocumentType()+"_"+filename+"."+extension;
			return new File(path+"/"+filename);
		}

        public View fullScreen(ChartResult result){

                // The view refers to the result's document by its string form.
                View view = new View( application, new Gui5Ref("FullscreenChartResult",result.getDocument(application).toString()));
                view.setCaption(result.getTitle());

                // In a servlet application the desktop view mode is set to 1 before the view is
                // shown.
                if (application instanceof ServletApplication){
                        ((ServletApplication)application).getDesktop().setViewmode((byte) 1);
                }
                Geometry geometry=new Geometry(1,1,0,0);
                for (int i=0;i<result.getFileCount();i++){
                    File file = result.getFile(i);
                    String filename = file.getName().toLowerCase();
                    // Image files (.jpg, .jpeg, .png, .gif, any case) get no web page, but
                    // geometry still advances a line for them, so each file takes one line
                    // position.
                    if (!(filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".gif"))){
                        view.addWebPage(geometry, new WebPage(file),null);
                    }
                    geometry=geometry.newLine();
                }
                return view;
        }

    /**
     * Methode CreateTimedAction.
     * @param chartDocument
     * @return Document
     */
    public static Document createTimedAction( Document chartDocument ) {
        // Builds an unsaved TimedAction named after the chart. The current user, remapped through
        // DirectoryService, is its recipient, and its configuration links back to the chart
        // document.
        Application application = chartDocument.getApplication();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

        Document timedAction = application.create( "Default","TimedAction" );
        String name =chartDocument.getDisplayName( false );
        timedAction.setValue( "TimedAction", name );
        timedAction.setValue( "Description", name );
        timedAction.setValue( "DocumentType", chartDocument.getType() );
        timedAction.collectionValue( "Recipient" ).add( new Value( new DocumentLink( directoryService.remapUser( application.getUser() )) ) );
        timedAction.setValue( "Configuration", new Value( new DocumentLink( chartDocument ) ) );

        return timedAction;
    }

        @Override
    public Set getSortableFields() {
        // The base chart offers no sortable fields and returns null rather than an empty set.
        return null;
    }

	/**
	 * Erzeugt ein Bild für den Chart. Die Basisimplementierung liefert null.
	 * @param filename
	 * @return
	 */
	public ImageFile createImage(String filename){
		// Subclasses override this to produce an image.
		return null;
	}

	/**
	 * Gibt die Bilddateien eines Charts zurück
	 * @return
	 */
	public List<File> getImages(){
		// Returns the live list, so callers' changes affect what execute attaches.
		return images;
	}

	public void setImage(File image){
		// Replaces the list with a one-element list, dropping earlier images; addImage appends
		// instead. A null image is stored, and execute skips it.
		images=new ArrayList<File>();
                images.add(image);
	}

	public void addImage(File image){
		images.add(image);
	}


	/**
	 * Liefert das Format der Durationwerte für den Export.
	 * DURATION_FORMAT_DEFAULT, DURATION_FORMAT_TIME,
	 * DURATION_FORMAT_HOURS
	 * DURATION_FORMAT_TEDILU
	 * DURATION_FORMAT_TEDILU_SHORT
	 * DURATION_FORMAT_DAYS
	 * @return
	 */
	public abstract String getDurationFormat();

	/**
	 * Ermittelt den Parameterdokumenttyp für einen Tabular Chart
	 * anhand einer Menge von unterstützten Parameterdokumenttypen und dem Chart selbst.
	 * Da einem Dokumenttyp mehrere Charts zugeordnet sein können, muss
	 * der Chart geprüft werden, ob er zu einem Dokument einer unterstützten 
	 * Gruppe passt.
	 * @param preferred
	 * @return
	 */
	private String getParameterDocumentType(Set preferred){
		// Returns the first type in the registry's iteration order for this chart class that is
		// also in preferred. Failing that, it returns the first supported type, or null if none is
		// registered.
		Set supported=ChartRegistry.getDocumentTypes(getClass());
		Iterator i=supported.iterator();
		while (i.hasNext()){
			String documentType=(String)i.next();
			if (preferred.contains(documentType)){
				return documentType;
			}
		}
		if (supported.size()>0) {
		    return (String)supported.iterator().next(); // default			
		}
		return null;
	}
}
