/*
 * Builds an import screen where the user uploads a file, picks one of its tables and an import
 * configuration, then previews the raw rows, previews the configuration, or runs the import. Every
 * action handler first calls upload(), which moves a newly uploaded file into a private temp
 * directory, picks a RowDataProvider for it and refills the table collection. The handler then
 * clears the HTML preview before acting. Options live as fields of the view's document; doImport
 * copies them into the ImportConfig and passes the provider to the Importer. The CompoundLog of
 * the last real import is kept in currentLog and feeds the log summary and the log report.
 */
package com.cyteto.v20.importing.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.importing.EmptyCellImport;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.ImportMessageTag;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.PostProcessor;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.CompoundLog;
import com.cyteto.v20.log.gui.ReportLogView;
import com.cyteto.v20.log.gui.ReportLogViewConfig;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.FilesetViewConfiguration;
import com.cyteto.v20.util.HSBColor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides a view for importing files.
 */
public class ImportView extends View implements ApplicationComponent, InstantiatingComponent {
	
	/**
	 * Shared with ImportViewAction, which returns this ref, ICON and CAPTION as the name, icon and
	 * caption of its timeline entry.
	 */
	public static final Gui5Ref REF = new Gui5Ref( ImportView.class );
	public static final String ICON = "importing";
	public static final LocalizeableObject CAPTION = Loc.name( "Import" );
	
	/**
	 * Installed as the action listener in the constructor; the public methods taking an
	 * ActionEvent and a View are the handlers reached through it, as with the
	 * "actionEvent:ConfirmConfig" binding set on the Config field.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	private ImportConfigContainer importConfigs;
	/**
	 * Shared collection that reloadConfig refills with the configuration names from importConfigs,
	 * backing the Config chooser.
	 */
	private static final String CONFIG_COLLECTION_NAME = "ImportingConfigurations";
	/**
	 * Shared collection that upload refills with the table names of the current file, backing the
	 * CurrentTable field.
	 */
	private static final String TABLE_COLLECTION_NAME = "ImportingTables";
	private Importer importer;
	private ProviderContainer providerContainer;
	/**
	 * Per-view directory holding at most the latest upload, because upload calls deleteUploads
	 * before moving a new file in.
	 */
	private File tempDir;
	/**
	 * Stays null until a file is uploaded, and is reset to null when an uploaded file has no
	 * matching provider; doImport refuses to run while it is null.
	 */
	private RowDataProvider currentProvider;
	/**
	 * Null until the first non-preview import; each import replaces it with a fresh log.
	 */
	private CompoundLog currentLog;
	private PostProcessor postProcessor;
	/**
	 * Fixed configuration; when it is set, no Config field or chooser is created and loadConfig
	 * always returns it.
	 */
	private ImportConfig importConfig;

	
	public ImportView(
		Application application,
		ImportConfigContainer importConfigs,
		Importer importer,
		ProviderContainer providerContainer ) throws IOException {
		
		// Delegates without a post-processor.
		this( application, importConfigs, importer, providerContainer, null );
		
	}
	
	
	public ImportView(
		Application application,
		ImportConfigContainer importConfigs,
		Importer importer,
		ProviderContainer providerContainer,
		PostProcessor postProcessor ) throws IOException {
		
		// Delegates with no fixed configuration and no start or end row, so the user chooses the
		// configuration and both line fields start at 1.
		this( application, importConfigs, null, importer, providerContainer, postProcessor, null, null );
		
	}
	
	
	public ImportView(
		Application application,
		ImportConfigContainer importConfigs,
		ImportConfig importConfig,
		Importer importer,
		ProviderContainer providerContainer,
		PostProcessor postProcessor,
		Integer startRow,
		Integer endRow ) throws IOException {
		
		// Fields are assigned before the view definition is installed, because the feature set
		// chosen below depends on importConfig.
		super( application, REF );
		
		this.importConfigs = importConfigs;
		this.importConfig = importConfig;
		this.importer = importer;
		this.providerContainer = providerContainer;
		this.postProcessor = postProcessor;

		setActionListener( actionHelper );
		setShowInTimeline( true );
		
		// createTempFile only supplies a unique name; the file is then deleted and recreated as a
		// directory at the same path.
		this.tempDir = File.createTempFile( "ImporterUploads", "" );
		tempDir.delete();
		tempDir.mkdirs();
		
		try {
			
			Set<String> features = new HashSet<String>();
			
			if ( importConfig == null ) {
				// The configuration chooser is requested from the view definition only when no
				// fixed configuration was given.
				features.add( "ChooseConfig" );
			}
			
			RapidView rv = new RapidView( application, this, "ImportView.rav", features );
			rv.install( this );
			
		} catch ( IOException ex ) {
			
			application.log( ex );
			// The IOException is logged and rethrown unchecked, so it escapes the constructor even
			// though the constructor only declares IOException.
			throw new RuntimeException( "Cannot load view definition file 'ImportView.rav'" );
			
		}
		
		Document document = getDocument();
		
		document.setProperty( "Multipart", new Value( true ) );		
		document.addValue( "Upload", new Value( (byte)0 ), false );
		document.setProperty( "Upload", "ShowLoadButton", new Value( true ) );		
		document.addValue( "CurrentTable", new Value( (byte)0 ), false );
		document.setProperty( "CurrentTable", "Collection", new Value( TABLE_COLLECTION_NAME ) );
		
		if ( importConfig == null ) {
			document.addValue( "Config", new Value( (byte)0 ), false );
			document.setProperty( "Config", "Collection", new Value( CONFIG_COLLECTION_NAME ) );
			document.setProperty( "Config", "OnConfirm", new Value( "actionEvent:ConfirmConfig" ) );
		}
		
		document.addValue( "OnlyFirst", new Value( true ), false );
		document.addValue( "SaveImports", new Value( false ), false );
		document.addValue( "CreateDocuments", new Value( true ), false );
		document.addValue( "UpdateDocuments", new Value( true ), false );
		// A null start or end row gives the default 1; for example, passing startRow 5 and endRow
		// null yields StartLine 5 and EndLine 1.
		document.addValue( "StartLine", ( startRow != null ? new Value( startRow.intValue() ) : new Value( (byte)1 ) ), false );
		document.addValue( "EndLine", ( endRow != null ? new Value( endRow.intValue() ) : new Value( (byte)1 ) ), false );
		// These option values are overwritten by setDefaultConfig two steps later, and later by
		// confirmConfig.
		document.addValue( "EmptyCellImport", new Value( (byte)0 ) );
		document.setProperty( "EmptyCellImport", "Collection", "EmptyCellImport" );
		document.addValue( "PlaceholderIgnore", new Value( (byte)0 ) );
		document.addValue( "PlaceholderImport", new Value( (byte)0 ) );
		document.addValue( "ImportQuietly", new Value( (byte)3) );
		
		// Defaults must be set before any import reads them; updateLogDisplay runs while
		// currentLog is still null, so in non-gui5 mode it hides the LOG part.
		setDefaultConfig();
		reloadConfig();
		updateLogDisplay();
		
		application.show( this );
		
	}
	
	
	/**
	 * Runs the same sequence as upload, so any pending file is taken in and the configuration list
	 * is refreshed.
	 */
	public void reload( ActionEvent ae, View v ) throws IOException {
		
		upload();
		clearPreview();
		reloadConfig();
		redisplay();
		
	}
	
	
	public void upload( ActionEvent ae, View v ) throws IOException {
		
		upload();
		clearPreview();
		reloadConfig();
		redisplay();
		
	}
	
	
	/**
	 * Rebuilds the configuration collection by clearing it and adding every name from the reloaded
	 * container, so removed configurations vanish from the chooser; a fixed configuration is
	 * reloaded as well.
	 */
	private void reloadConfig() {
		
		if ( importConfigs != null ) {
			
			importConfigs.reload();
			
			ValueList list = application.getCollectionManager().get( CONFIG_COLLECTION_NAME );
			list.clear();
			
			for ( String name : importConfigs.getNames() ) {
				list.add( new Value( name ) );
			}
			
		}
		
		if ( importConfig != null ) {
			importConfig.reload();
		}
		
	}
	
	
	/**
	 * If loadConfig finds nothing it returns null, and since it already returns importConfig when
	 * that is set, doImport then returns without showing a preview.
	 */
	public void preview( ActionEvent ae, View v ) throws IOException {
		
		upload();
		clearPreview();
		doImport( true, loadConfig( true ) );
		redisplay();
		
	}
	
	
	public void showLog( ActionEvent ae, View v ) throws IOException {
		
		showLog( false );
		
	}
	
	
	public void showLogErrors( ActionEvent ae, View v ) throws IOException {
		
		showLog( true );
		
	}
	
	
	/**
	 * Without a prior import only the upload, preview clearing and redisplay happen; no report
	 * view is opened.
	 */
	private void showLog( boolean errorsOnly ) throws IOException {
		
		upload();
		clearPreview();
	
		if ( currentLog != null ) {

			ReportLogViewConfig config = new ReportLogViewConfig();
			config.setShowExceptionColumn( true );
			config.setShowStackTraceColumn( false );
			
			ReportLogView view = new ReportLogView( application, config );
			
			// Index 0 is the MemoryLog that doImport places first in the CompoundLog; the FlowLog
			// second is not shown here.
			MemoryLog memoryLog = (MemoryLog)currentLog.getLogs().get( 0 );
			
			if ( errorsOnly ) {
				// With errorsOnly the report is narrowed to the WARNING and ERROR levels.
				memoryLog = memoryLog.filter( LogLevel.WARNING, LogLevel.ERROR );
			}
			
			// Each format colours a row's background when its tag equals the enum name, for
			// example "WAS_SAVED" in green.
			ValueBasedFormatsImpl tagColors = new ValueBasedFormatsImpl();

			tagColors.add( createFormat( ImportMessageTag.CREATE_DOCUMENT, fix( Color.CYAN ) ) );
			tagColors.add( createFormat( ImportMessageTag.UPDATE_DOCUMENT, fix( Color.BLUE ) ) );
			tagColors.add( createFormat( ImportMessageTag.SET_VALUE, fix( Color.ORANGE ) ) );
			tagColors.add( createFormat( ImportMessageTag.GET_VALUE, fix( Color.YELLOW ) ) );
			tagColors.add( createFormat( ImportMessageTag.NOT_UNIQUE, fix( Color.RED ) ) );
			tagColors.add( createFormat( ImportMessageTag.VALIDITY, fix( Color.RED ) ) );
			tagColors.add( createFormat( ImportMessageTag.WAS_SAVED, fix( Color.GREEN ) ) );
			tagColors.add( createFormat( ImportMessageTag.WAS_NOT_SAVED, fix( Color.RED ) ) );
			// Unlike the other tags, NO_CHANGES keeps its colour without passing through fix.
			tagColors.add( createFormat( ImportMessageTag.NO_CHANGES, Color.LIGHT_GRAY ) );

			memoryLog.setTagColors( tagColors );

			view.showLog( memoryLog );
			
		}
		
		redisplay();
		
	}
	
	
	/**
	 * Softens a colour by adding -0.6 to its HSB saturation, so the tag backgrounds above are
	 * paler than the plain AWT constants.
	 */
	private Color fix( Color color ) {
		HSBColor hsbColor = new HSBColor( color );
		return hsbColor.addSaturation( -0.6f );
	}
	
	
	/**
	 * Builds an equality rule on tag.name(), so matching depends on the exact enum constant name.
	 */
	private ValueBasedFormat createFormat( ImportMessageTag tag, Color color ) {
		
		ValueBasedFormatImpl format = new ValueBasedFormatImpl();
		format.setBackgroundColor( color );
		format.setComparator( Comparator.Type.Equal );
		format.setValue( tag.name() );
		
		return format;
		
	}
	
	
	/**
	 * Renders only the configuration's HTML preview into lblPreview; nothing is imported and no
	 * config means nothing is shown.
	 */
	public void previewConfig( ActionEvent ae, View v ) throws IOException {
		
		upload();
		clearPreview();

		ImportConfig config = loadConfig( true );
		
		if ( config != null ) {
			showConfig( config );
		}
		
		redisplay( false, true );
		
	}
	
	
	/**
	 * Column names come from the loaded file when there is one; otherwise null is passed and the
	 * preview is generated without them.
	 */
	private void showConfig( ImportConfig config ) {
		
		final List<String> colNames;
		
		if ( currentProvider != null ) {
			colNames = currentProvider.getColumnNames();
		} else {
			colNames = null;
		}
		
		final StringBuffer html = new StringBuffer();
		config.generateHtmlPreview( html, application, colNames );
		
		HtmlComponent c = (HtmlComponent)getFromTab( null, "lblPreview" );
		c.setRawHTML( html.toString() );
		
	}
	
	
	public void start( ActionEvent ae, View v ) throws IOException {
		
		upload();
		clearPreview();
		ImportConfig config = loadConfig( true );
		
		if ( config != null ) {
			doImport( false, config );
		}

		redisplay();
		
	}
	
	
	/**
	 * Copy the settings of the selected configuration into the form fields,
	 * or fall back to the defaults if none can be loaded.
	 */
	public void confirmConfig( ActionEvent ae, View v ) {
		
		final Document d = getDocument();
		// showMessage is false, so an empty or unknown selection silently falls back to the
		// defaults instead of showing an error.
		final ImportConfig c = loadConfig( false );
		
		if ( c != null ) {
			d.setValue( "EmptyCellImport", new Value( c.getEmptyCellImport().name() ) );
			d.setValue( "PlaceholderIgnore", new Value( c.getPlaceholderIgnoreEmptyCell() ) );
			d.setValue( "PlaceholderImport", new Value( c.getPlaceholderImportEmptyCell() ) );
			// The form field is the inverse of the configuration flag: notifyChange true shows
			// ImportQuietly as false.
			d.setValue( "ImportQuietly", new Value( !c.getNotifyChange() ) );
		} else {
			setDefaultConfig();
		}

	}
	
	
	/**
	 * No configuration set. Populate default values from properties.
	 */
	private void setDefaultConfig() {
		
		// Each option can be preset through a system property, with the literal second argument
		// used when the property is absent.
		final String cellImport = System.getProperty( "bsm.import.emptyCellImport", "Import" );
		final String placeHolderIgnore = System.getProperty( "bsm.import.placeholderIgnoreEmptyCell", "#IGNORE#" );
		final String placeHolderImport = System.getProperty( "bsm.import.placeholderImportEmptyCell", "#IMPORT#" );
		// Converted through Value.toBoolean, so the default "0" maps to a quiet-import value of
		// false.
		final boolean importQuietly = Value.toBoolean( System.getProperty( "bsm.import.importQuietly", "0" ) );
		final Document d = getDocument();
		d.setValue( "EmptyCellImport", new Value( cellImport ) );
		d.setValue( "PlaceholderIgnore", new Value( placeHolderIgnore ) );
		d.setValue( "PlaceholderImport", new Value( placeHolderImport ) );
		d.setValue( "ImportQuietly", new Value( importQuietly ) );
		// Marks the document unchanged and untouched after filling the defaults, so they are not
		// recorded as user edits.
		d.setUnchanged();
		d.setUntouched();
		
	}
	
	
	private void clearPreview() {
		
		// Setting null raw HTML empties the preview pane that previewConfig fills.
		HtmlComponent c = (HtmlComponent)getFromTab( null, "lblPreview" );
		c.setRawHTML( null );
		
	}
	
	
	/**
	 * Start the actual Import.
	 */
	private void doImport(
		boolean preview,
		ImportConfig config ) {
		
		// A null argument falls back to the fixed configuration; when both are null the method
		// does nothing.
		if ( config == null ) {
			config = importConfig;
		}

		if ( config == null ) {
			return;
		}
		
		// Thrown before the try block, so unlike errors from loading or importing it is not passed
		// to application.show and leaves the calling handler.
		if ( config != null && !config.hasImportKeys() ) {
			throw new RuntimeException( application.getCaption( "Import", "No import keys defined" ) );
		}
		
		final Document document = getDocument();
		// A cleared line field gives a null row bound, which is passed on to importAll unchanged
		// unless OnlyFirst overrides it.
		Integer startRow = J.notNull( document.get( "StartLine" ) ) ? Integer.valueOf( document.intValue( "StartLine" ) ) : null;
		Integer endRow = J.notNull( document.get( "EndLine" ) ) ? Integer.valueOf( document.intValue( "EndLine" ) ) : null;
		final boolean onlyOne = document.booleanValue( "OnlyFirst" );
		final boolean saveNow = document.booleanValue( "SaveImports" );
		final boolean addNew = document.booleanValue( "CreateDocuments" );
		final boolean update = document.booleanValue( "UpdateDocuments" );
		final String emptyCellImport = document.stringValue( "EmptyCellImport" );
		
		if ( emptyCellImport != null ) {
			// valueOf throws IllegalArgumentException for any text that is not an EmptyCellImport
			// constant name, including values from the system property, and this also happens
			// outside the try block.
			config.setEmptyCellImport( EmptyCellImport.valueOf( emptyCellImport ) );
		}
		
		final String placeholderIgnore = document.stringValue( "PlaceholderIgnore" );
		
		if ( placeholderIgnore != null ) {
			config.setPlaceholderIgnoreEmptyCell( placeholderIgnore );
		}
		
		final String placeholderImport = document.stringValue( "PlaceholderImport" );
		
		if ( placeholderImport != null ) {
			config.setPlaceholderImportEmptyCell( placeholderImport );
		}
		
		// The form values are written into the configuration object itself, so they stay on it for
		// later calls.
		config.setNotifyChange( !document.booleanValue( "ImportQuietly" ) );
		
		try {
			
			// Exceptions from table loading, preview writing or importing are shown through
			// application.show instead of being thrown.
			String sheetName = document.stringValue( "CurrentTable" );
		
			if ( currentProvider == null ) {
				
				showError( new LocalizedString( "Importing", "Please load a file" ) );
				return;				
				
			}
			
			if ( sheetName == null ) {
				
				showError( new LocalizedString( "Importing", "Please select a table" ) );
				return;
				
			}
			
			// get table first
			currentProvider.loadTable( sheetName );
			
			if ( preview ) {
				
				// The preview goes to a temp HTML file deleted at JVM exit and is opened as a
				// fileset in the "preview" target.
				final File previewFile = File.createTempFile( "importing-preview", ".html" );
				previewFile.deleteOnExit();
				PrintWriter pw = new PrintWriter( new FileWriter( previewFile ) );
				// The returned row count decides below whether previews are enabled; for example,
				// 999 rows shows them and 1000 does not.
				int count = currentProvider.generateHtmlPreview( pw );
				pw.close();
				
				Fileset fileset = new Fileset( previewFile );
				FilesetViewConfiguration c = new FilesetViewConfiguration();
				// Do not include previews if there are 1000 rows or more.
				c.setShowPreviews( count < 1000 );
				c.setTarget( "preview" );
				
				FilesetView filesetView = new FilesetView( application, fileset, c );
				application.show( filesetView );
				
			} else {
				
				final FlowLog flowLog = application.getComponentOfType( FlowLog.class );
				// A fresh MemoryLog per import feeds showLog and updateLogDisplay, while the
				// FlowLog found among the application components receives the same entries.
				currentLog = new CompoundLog( application, new MemoryLog( application ), flowLog );
				
				if ( onlyOne ) {
					// OnlyFirst replaces both bounds with 0, ignoring StartLine and EndLine.
					startRow = 0;
					endRow = 0;
				}
				
				List<ImportResult> results = importer.importAll( currentProvider, config, currentLog, addNew, update, saveNow, startRow, endRow );
				
				show( results );
				
				// The post-processor runs after the results are opened and receives the
				// SaveImports flag with them.
				if ( postProcessor != null ) {
					postProcessor.process( saveNow, results );
				}
				
				updateLogDisplay();
				
			}
		
		} catch ( Exception ex ) {
			
			application.show( ex );
			
		}
		
	}
	
	
	/**
	 * Zero results give a failure message, one result opens its document directly, and more are
	 * gathered into one CollectionDocument; for example, three results open as a collection of
	 * three documents.
	 */
	private void show( List<ImportResult> results ) {
		
		if ( results.size() == 0 ) {
			
			application.showMessage( Loc.local( "Importing", "Import failed, see log for more details" ) );
			
		} else if ( results.size() == 1 ) {
			
			show( results.get( 0 ) );
			
		} else {
			
			CollectionDocument collectionDocument = new CollectionDocument( application, false );
			
			for ( ImportResult r : results ) {
				collectionDocument.addDocument( r.getDocument() );
			}
			
			try {
				
				application.show( collectionDocument );
				
			} catch ( ApplicationException ex ) {
				
				application.show( ex );
				
			}
			
		}
		
	}
	
	
	private void show( ImportResult result ) {
		
		try {
			
			application.show( result.getDocument() );
			
		} catch ( ApplicationException ex ) {
			
			application.show( ex );
			
		}
		
	}
	
	
	/**
	 * Builds the same "$0 log entries ($1 errors)" text for both modes; for example, a memory log
	 * with 12 entries of which 2 are errors reads "12 log entries (2 errors)". gui5 shows it as a
	 * bubble, the other mode in lblLog.
	 */
	private void updateLogDisplay() {
		
		LocalizedString bubbleMessage = null;
		
		if ( currentLog != null ) {
			
			MemoryLog memoryLog = (MemoryLog)currentLog.getLogs().get( 0 );

			bubbleMessage = new LocalizedString(
				"System",
				"$0 log entries ($1 errors)",
				"" + memoryLog.size(),
				"" + CollectionUtils.count( memoryLog.getMessages( LogLevel.ERROR ) )
			);
			
		}
		
		if ( application.gui5() ) {
			
			if ( bubbleMessage != null ) {
				application.bubble( bubbleMessage );
			}
			
		} else {
			
			if ( currentLog == null ) {
				// Outside gui5 the LOG part stays hidden until an import has produced a log.
				getFromTab( null, "LOG" ).setVisible( false );
			} else {
				
				MemoryLog memoryLog = (MemoryLog)currentLog.getLogs().get( 0 );
				getFromTab( null, "LOG" ).setVisible( true );
				LabelComponent c = (LabelComponent)getFromTab( null, "lblLog" );
	
				c.setCaption( new LocalizedString(
						"System",
						"$0 log entries ($1 errors)",
						"" + memoryLog.size(),
						"" + CollectionUtils.count( memoryLog.getMessages( LogLevel.ERROR ) )
					).toString( application )
				);
					
			}
		
		}
		
	}
	
	
	/**
	 * Try to load the provided file. Optionally show an error message on failure.
	 */
	private RowDataProvider loadProvider(
		File file,
		boolean showMessage )
		throws FileNotFoundException, IOException {
		
		// The container chooses the provider from the file; null means the file type is not
		// supported.
		RowDataProvider provider = providerContainer.getProvider( file );
		
		if ( provider == null ) {
			
			if ( showMessage ) {
				showError( new LocalizedString( "Importing", "This type of file cannot be imported" ) );
			}
			
			return null;
			
		} else {
			return provider;
		}
		
	}
	
	
	/**
	 * Load currently selected configuration.
	 */
	private ImportConfig loadConfig( boolean showMessage ) {
		
		// A fixed configuration always wins and is reloaded on every call, so edits to it are
		// picked up before each import.
		final Document document = getDocument();
		
		if ( importConfig != null ) {
			importConfig.reload();
			return importConfig;
		}
		
		String name = document.stringValue( "Config" );
		
		// Null or whitespace-only names count as no selection.
		if ( name == null || name.trim().length() == 0 ) {
			
			if ( showMessage ) {
				
				showError( new LocalizedString( "Importing", "Please select a configuration" ) );
				
			}
			
			return null;
			
		}
		
		ImportConfig config = importConfigs.get( name );
		
		if ( config == null ) {
			
			if ( showMessage ) {
				
				showError( new LocalizedString( "Importing", "Configuration cannot be loaded" ) );
				
			}
			
			return null;
			
		}
		
		return config;
		
	}
	
	
	/**
	 * Acts only when the document carries a new upload; otherwise the previously loaded file and
	 * provider stay in use.
	 */
	private void upload() throws IOException {
		
		Document d = getDocument();
		File[] files = Server.getServer().getFileManager().getFileObjects( d, "Upload" );
		
		if ( files != null && files.length > 0 ) {
			
			// Earlier uploads are removed first, so tempDir holds only the file loaded now.
			deleteUploads();
			
			// The file keeps its uploaded name inside tempDir, which is also shown in
			// lblCurrentFileName.
			File file = new File( tempDir, files[ 0 ].getName() );
			file.deleteOnExit();
			FileUtils.move( files[ 0 ], file );
			
			LabelComponent c = (LabelComponent)getFromTab( null, "lblCurrentFileName" );
			c.setCaption( files[ 0 ].getName() );
			
			// An unsupported file shows an error and leaves currentProvider null, so the table
			// list stays empty and CurrentTable is reset.
			currentProvider = loadProvider( file, true );
			
			ValueList tableList = application.getCollectionManager().get( TABLE_COLLECTION_NAME );
			tableList.clear();
			
			Value currentTableName = new Value( (byte)0 );
			
			if ( currentProvider != null ) {
				
				List<String> tablesNames = currentProvider.getTablesNames();
				
				for ( String tableName : tablesNames ) {
					tableList.add( new Value( tableName ) );
				}
				
				// The first table of the file is preselected.
				currentTableName = tableList.get( 0 );
				
			}
			
			d.setValue( "CurrentTable", currentTableName );
			
		}
		
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Garbage collection of the view also removes the uploaded files from tempDir.
		deleteUploads();
	}
	
	
	private void deleteUploads() {
		
		// Only files inside tempDir are deleted, and any failure is ignored so cleanup never
		// interrupts an upload.
		if ( tempDir != null && tempDir.exists() ) {
			
			File[] files = tempDir.listFiles();
			
			for ( int i = 0; files != null && i < files.length; i++ ) {
				
				try {
					files[ i ].delete();
				} catch ( Exception ex ) {
					// ignore failures to delete
				}
				
			}
			
		}
		
	}
	
	
}
