/*
 * Keeps an in-memory cache of named report selections, keyed by name and backed by documents of
 * type ReportSelection in the Reports datastore. The cache is filled lazily by initialize on the
 * first lookup or write. reload empties it, so the next such call reads the datastore again.
 * Insert, update and delete write through to the stored document and then adjust the cache.
 * createSelection and setValues convert between a selection and its indexed document fields. The
 * lookup and write methods are synchronized on this instance.
 */
package com.cyteto.v20.report.selection;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.selection.impl.SimpleReportSelection;
import com.cyteto.v20.report.selection.impl.SimpleReportSelectionEntry;
import com.cyteto.v20.util.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportSelectionPersister implements Reloadable, ApplicationComponent {

	
	
	/**
	 * Cache of selections by name; a later add with the same name replaces the earlier entry.
	 */
	protected Map<String,ReportSelection> selections = new HashMap<String,ReportSelection>();



	private final Comparator<ReportSelection> reportSelectionComparator;



	public static final String DOCUMENT_TYPE = "ReportSelection";



	private static final String FIELD_NAME = "Name";



	private static final String FIELD_PREFIX_DOCUMENT_TYPE = "DocumentType_";



	private static final String FIELD_PREFIX_REPORT_DEFINITION = "ReportDefinition_";



	private static final String FIELD_PREFIX_OUTPUT_FORMAT = "Report_";



	/**
	 * Create rights written into each new document; set in initialize, defaulting to fives unless
	 * the access manager config defines rights for this type.
	 */
	private CreateAccessRights createAccessRights;



	/**
	 * False until initialize has run once; reload resets it.
	 */
	private boolean initialized = false;
	
	
	
	public ReportSelectionPersister( Application application ) {

		// Collator from the application's locale, so names sort by that locale's rules.
		final Collator collator = Collator.getInstance( application.getLocale() );
		
		this.reportSelectionComparator = new Comparator<ReportSelection>(){
			
			@Override
			public int compare( ReportSelection rs1, ReportSelection rs2 ) {
				
				// A null selection sorts before any other.
				if( rs1 == null ) {
					return -1;
				}
				
				if( rs2 == null ) {
					return 1;
				}

				return StringUtils.compare( rs1.getName(), rs2.getName(), true, true, true, true, collator );
			}
			
		};
		
		reload();
	}
	
	
	
	/**
	 * Returns the cached selections whose canHandle accepts the given document types, in map
	 * order, or ordered by name with the locale collator when sort is set.
	 */
	public synchronized List<ReportSelection> findSelections( Set<String> documentTypes, boolean sort, Application application ) {
		
		List<ReportSelection> result = new ArrayList<>();
		
		initialize( application );
		
		for( ReportSelection selection : selections.values() ) {
			
			if( selection.canHandle( documentTypes ) ) {
				result.add( selection );
			}

		}
		
		if( sort ) {
			result.sort( this.reportSelectionComparator );
		}
		
		return result;
	}
	
	
	
	
	public synchronized ReportSelection find( String name, Application application ) throws DataNotFoundException, AccessException {
		initialize( application );
		return selections.get( name );
	}
	
	/**
	 * Keyed by the selection's name at the time of the call.
	 */
	protected void add( ReportSelection reportSelection ) {
		selections.put( reportSelection.getName(), reportSelection );
	}

	
	
	
	public synchronized void delete( ReportSelection reportSelection, Application application ) throws DatastoreException, ApplicationException {
		
		initialize( application );

		// The cache entry goes first, so it is gone even if the stored delete below is refused.
		selections.remove( reportSelection.getName() );
		
		Document document = createDocument( reportSelection, application );
		// The document is rebuilt from the selection, not loaded, and marked Saved so it is
		// handled as an already stored record.
		document.setChangeState( ChangeState.Saved );
		
		try {
			document.delete( true, true, "Shredder" );
		}
		catch( AccessException ex ) {
			// A refused delete is only logged, so the caller sees no error.
			application.log( ex );
		}
	}
	
	
	
	/**
	 * Loads every stored selection into the cache once, then resolves the create rights.
	 */
	private void initialize( Application application ) {
		
		if( initialized ) {
			return;
		}
		
		try {
		
			Query query = Query.create( true, DOCUMENT_TYPE );
			
			CollectionDocument documents = application.perform( query, "Reports" );
			
			for( int i = 0; i < documents.getDocumentCount(); i++ ) {
				
				Document document = documents.getDocument( i );
				ReportSelection selection = createSelection( document );
				// Marked saved, as these selections already exist in the datastore.
				selection.markSaved();
				add( selection );
			}
			
			this.createAccessRights = new CreateAccessRights( (byte) 5, (byte) 5, (byte) 5, (byte) 5 );
			
			AccessManagerConfig config = AccessManagerConfig.getInstance( application );
			
			if( config != null ) {
				
				CreateAccessRights definition = config.getCreateAccessRights( "Reports", DOCUMENT_TYPE );
				
				if( definition != null ) {
					this.createAccessRights = definition;
				}
				
			}
			
		}
		finally {
			// Set in finally, so a failed load is not retried until reload is called.
			initialized = true;
		}
		
	}



	public synchronized void insert( ReportSelection reportSelection, Application application ) throws DatastoreException, ApplicationException, AccessException {

		initialize( application );
		
		Document document = null;
		
		// A successful load means the name is taken, so DuplicateKeyException is thrown with the
		// found document; only DataNotFoundException leads to creating a new one.
		try {
			document = loadDocument( reportSelection, application );
			throw new DuplicateKeyException( document );
		}
		catch( DataNotFoundException ex ) {
			document = createDocument( reportSelection, application );
			
			
			// Tries an insert first and falls back to an update if the store reports a duplicate
			// key.
			try {
				document.setChangeState( ChangeState.NeedInsert );
				document.save( true );
			}
			catch( DuplicateKeyException ex1 ) {
				document.setChangeState( ChangeState.NeedUpdate );
				document.save( true );
			}
			
			reportSelection.markSaved();
			add( reportSelection );
		}
		
	}



	/**
	 * Loads the stored document, which must exist, overwrites its fields from the selection and
	 * saves; unlike the other write methods it does not call initialize.
	 */
	public synchronized void update( ReportSelection reportSelection, Application application ) throws DatastoreException, ApplicationException, AccessException {

		Document document = loadDocument( reportSelection, application );
		
		setValues( document, reportSelection );
		
		try {
			document.setChangeState( ChangeState.NeedInsert );
			document.save( true );
		}
		catch( DuplicateKeyException ex1 ) {
			document.setChangeState( ChangeState.NeedUpdate );
			document.save( true );
		}
		
		reportSelection.markSaved();
		add( reportSelection );
		
	}



	/**
	 * Writes Name as the key field and, for the entry at index i, DocumentType_i,
	 * ReportDefinition_i and Report_i; for example, two entries give DocumentType_0 and
	 * DocumentType_1, and so on.
	 */
	private void setValues( Document document, ReportSelection reportSelection ) {
		
		setValue( document, FIELD_NAME, new Value( reportSelection.getName() ), true );
		
		for( int i = 0; i < reportSelection.size(); i++ ) {
			
			ReportSelectionEntry entry = reportSelection.getSelectionEntry( i );
			
			setValue( document, FIELD_PREFIX_DOCUMENT_TYPE + i, new Value( entry.getDocumentType() ), false );
			
			// Default reports are stored by the caption of their default type, other definitions
			// by name.
			if( entry.getReportDefinition().isDefaultReport() ) {
				setValue( document, FIELD_PREFIX_REPORT_DEFINITION + i, new Value( entry.getReportDefinition().getDefaultReportType().getCaption( null, true ) ), false );
			}
			else {
				setValue( document, FIELD_PREFIX_REPORT_DEFINITION + i, new Value( entry.getReportDefinition().getName() ), false );
			}
			
			setValue( document, FIELD_PREFIX_OUTPUT_FORMAT + i, new Value( entry.getOutputFormat().toString() ), false );
			
		}
		
	}



	/**
	 * Updates an existing field or adds a new one, marking it as key only when isKey is set.
	 */
	private void setValue( Document document, String fieldName, Value value, boolean isKey ) {

		if( document.hasValue( fieldName ) ) {
			document.setValue( fieldName, value );
		}
		else {
			document.addValue( fieldName, value, isKey );
		}
		
	}



	@Override
	public void reload() {
		selections.clear();
		initialized = false;
	}
	
	
	
	/**
	 * Rebuilds a selection by reading indices 0, 1, 2, ... until DocumentType_i is absent, so
	 * entries after a missing index are not read.
	 */
	private ReportSelection createSelection( Document document ) {
		
		ReportSelection selection = new SimpleReportSelection( document.stringValue( FIELD_NAME ) );
		
		for( int i = 0; document.hasValue( FIELD_PREFIX_DOCUMENT_TYPE + i ); i++ ) {

			String documentType = document.stringValue( FIELD_PREFIX_DOCUMENT_TYPE + i );
			String reportDefinitionName = document.stringValue( FIELD_PREFIX_REPORT_DEFINITION + i );
			ReportDefinitionAdapter reportDefinition = new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL );
			
			// A missing or blank definition name keeps the MINIMAL default report.
			if( reportDefinitionName != null && reportDefinitionName.trim().length() > 0 ) {
				reportDefinition = new SimpleReportDefinitionAdapter( reportDefinitionName );
			}
			
			OutputFormat outputFormat = OutputFormat.DEFAULT;
			
			try {
				outputFormat = OutputFormat.forName( document.stringValue( FIELD_PREFIX_OUTPUT_FORMAT + i ) );
			}
			catch( ClassNotFoundException exc ) {
				// unknown output format: keep the default
			}
			
			ReportSelectionEntry entry = new SimpleReportSelectionEntry( documentType, reportDefinition, outputFormat );
			selection.addSelectionEntry( entry );
		}
		
		return selection;
	}
	
	
	
	private Document createDocument( ReportSelection reportSelection, Application application ) {
		
		Document document = new Document( application );
		document.setDatastore( application.getDatastore( "Reports" ) );
		document.setType( DOCUMENT_TYPE );
		
		document.setProperty( "UseAccessRights", new Value( true ) );
		document.setProperty( "GeneralAccessRights", new Value( "52" ) );
		// createAccessRights is set only by initialize, so initialize must have run before this
		// call.
		document.setProperty( "CreateAccessRights", new Value( createAccessRights.format() ) );
		
		IndividualAccessRights individualAccessRights = AccessManager.createDefaultRights( document );
		document.setAccessRights( individualAccessRights );
		
		setValues( document, reportSelection );
		
		return document;
	}



	public void editProperties( Application application, ReportSelection reportSelection ) throws ApplicationException, DatastoreException, DataNotFoundException, AccessException {
		
		initialize( application );
		
		Document document = loadDocument( reportSelection, application );
		
		application.show( (new DocumentProperties( application, document, true )
										.getView() ) );
		
	}
	
	
	
	/**
	 * Looks up the stored document by the selection's name in the Reports datastore under the
	 * current client id.
	 */
	private Document loadDocument( ReportSelection reportSelection, Application application ) throws DataNotFoundException, AccessException {
		
		DocumentLink link = new DocumentLink( "Reports", "ReportSelection", new Value( reportSelection.getName() ) );
		return application.getDocument( application.getClientId(), link, false );
	}



	public byte getAccess( ReportSelection reportSelection, Application application ) {
		
		// New selections, and any failure to load the stored document, which is logged, fall back
		// to the access value 5.
		if( ! reportSelection.isNew() ) {
			
			try {
				Document document = loadDocument( reportSelection, application );
				return document.getAccess();
			}
			catch( Exception ex ) {
				application.log( ex );
			}
			
		}
		
		return 5;
	}
	
}
