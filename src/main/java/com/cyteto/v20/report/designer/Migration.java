/*
 * Collects the static helpers behind the report designer: previewing, resolving the document
 * template and datastore behind a definition, normalising period fields, building pick lists of
 * available fields and date sources, and opening the value-based format editor and the
 * information, field-name and import views. Most helpers resolve the template through getTemplate.
 * It tries ReportUtils.findTemplate on the preview data first, then falls back to the designer's
 * "DocumentType" field and the datastore from getDatastoreName. Field lists are registered as
 * named collections in the application's collection manager, and findAvailableFields also caches
 * the linked and non-linked field names as application data.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.expression.ShowSystemParameters;
import com.cyteto.v20.document.format.ValueBasedFormatEditor;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.base.ImporterImpl;
import com.cyteto.v20.importing.base.ProviderContainerImpl;
import com.cyteto.v20.importing.gui.ImportView;
import com.cyteto.v20.importing.report.ReportBasedImportConfig;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

public class Migration {

	
	
	/**
	 * Routes to the preview data's own view when createsView is true, as ChartPreviewData does.
	 * Otherwise a report is produced from the data's document list.
	 */
	public static void preview( Application application,
			                        ReportDefinition reportDefinition,
			                        Document reportDefinitionDocument,   
	                            PreviewData previewData,
	                            View reportDesigner,
	                            OutputFormat previewFormat ) throws BsmException {

		if( previewData.createsView() ) {

			previewData.createView( previewFormat, reportDesigner, reportDefinition, reportDefinitionDocument );

		} else { // report maker handles the creation of the view

			createPreviewFromList( application,
					                   previewData,
					                   reportDesigner,
					                   reportDefinition,
					                   previewFormat );
		}
	}



	public static void createPreviewFromList( Application application,
			                                   	 PreviewData previewData,
			                                   	 View reportDesigner,
			                                   	 ReportDefinition reportDefinition,
	                                       	 OutputFormat previewFormat ) {
		
		// The definition's document type is used only when no template can be resolved, because a
		// found template's own type takes precedence.
		DocumentTemplate template = getTemplate( application, previewData, reportDesigner );
		
		String documentType = reportDefinition.getDocumentType();
		if( template != null ) {
			documentType = template.getType();
		}
		
		ReportManager reportManager = application.getComponentOfType( ReportManager.class );
		
		// ReportManager.perform receives the list from createData. SimplePreviewData therefore
		// passes its wrapped list, and ChartPreviewData its single-row sample.
		ReportResult reportResult = 
						 reportManager.perform( previewData.createData(), 
						 		                    reportDefinition, 
                                        previewFormat, 
                                        documentType );

		application.show( reportResult.getView() );		
	}
	
	
	
	public static DocumentTemplate getTemplate( Application application,
			                                        PreviewData previewData,
			                                        View reportDesigner ) {

		// With no template found from the preview data, the datastore is resolved and the template
		// is looked up by the designer's "DocumentType" field. The result stays null when neither
		// step yields one.
		DocumentTemplate template = ReportUtils.findTemplate( application, previewData );

		if( template == null ) {
			
			String datastoreName = getDatastoreName( application, previewData, reportDesigner );

			if( datastoreName != null ) {

				String documentType = reportDesigner.getFieldValue( "DocumentType" ).stringValue();

				template = Templates.getTemplate( application, 
						                              datastoreName == null ? "Default" : datastoreName, 
                                          documentType );
			}
		}

		return template;
	}



	public static String getDatastoreName( Application application,
                                         PreviewData previewData,
                                         View reportDesigner ) {

		// ReportUtils interprets the designer's "Datastore" field together with the preview data.
		// When that yields null, the application's current datastore name is returned instead.
		String result = ReportUtils.getDatastoreName( reportDesigner.getFieldValue( "Datastore" ).stringValue(),
	                                        							application,
	                                        							previewData );

		if( result == null ) {

			return application.getCurrentDatastoreName();

		} else {

			return result;
		}
	}



	/**
	 * Overwrites PeriodStart and PeriodEnd with the bounds DateUtils derives from the named Period
	 * and the current dates. With no Period set, the document is left as it is.
	 */
	public static void confirmPeriod( Application application, Document document ) {

		String periodName = document.stringValue( "Period" );

		if( periodName != null ) {
			
			TimePeriod timePeriod = DateUtils.createPeriod( periodName, 
					                                            document.dateValue( "PeriodStart" ), 
					                                            document.dateValue( "PeriodEnd" ) );

			document.setValue( "PeriodStart", timePeriod.getStart() );
			document.setValue( "PeriodEnd", timePeriod.getEnd() );
		}
	}



	/**
	 * Works the other way round from confirmPeriod: it keeps the dates and marks the period as
	 * fixed when they no longer match the named period. For example, if the named period yields
	 * start S and end E but the document holds another end, or either date is missing, Period is
	 * set to the name of NamedPeriod.FIX_PERIOD.
	 */
	public static void confirmTimespan( Application application, Document document ) {

		String periodName = document.stringValue( "Period" );

		if( periodName != null ) {
			
			TimePeriod period = DateUtils.createPeriod( periodName, 
					                                        document.dateValue( "PeriodStart" ), 
					                                        document.dateValue( "PeriodEnd" ) );

			DateTime start = document.dateValue( "PeriodStart" );
			DateTime end = document.dateValue( "PeriodEnd" );

			if( start == null || end == null || !period.getStart().equals( start ) || !period.getEnd().equals( end ) ) {

				// Fixed period
				document.setValue( "Period", NamedPeriod.FIX_PERIOD.getName() );
			}
		}
	}



	/**
	 * Cache available fields in member cache to speed up open column.
	 * 
	 * @param fieldNameCollection
	 *            if not null, collection of available fields will be created with this name
	 */
	public static ValueList findAvailableFields( Application application,
			                                         PreviewData previewData,
                                               View reportDesigner,
                                               String fieldNameCollection,
			                                         Collection<String> columns,
			                                         Collection<String> linkedFieldNames,
			                                         Collection<String> nonLinkedFieldNames ) {

		// Special captions are wrapped in parentheses, and '(' sorts before digits and letters, so
		// these entries land ahead of field names that start with a letter or digit in the sorted
		// map.
		String formulaCaption = "(" + application.getCaption( "Report", "Formula" ) + ")";
		String periodsCaption = "(" + application.getCaption( "Report", "Periods" ) + ")";		
		String periodDaysCaption = "(" + application.getCaption( "Report", "PeriodDays" ) + ")";
		String periodStartCaption = "(" + application.getCaption( "Report", "PeriodStart" ) + ")";
		String periodEndCaption = "(" + application.getCaption( "Report", "PeriodEnd" ) + ")";
		String accessRightsCaption = "(" + application.getCaption( "Report", "AccessRights" ) + ")";
		String accessRightsInternalCaption = "(" + application.getCaption( "Report", "AccessRightsInternal" ) + ")";
		String votersCaption = "(" + application.getCaption( "Report", "RemainingVoters" ) + ")";
		String votedCaption = "(" + application.getCaption( "Report", "AlreadyVoted" ) + ")";
		String relatedDocumentsCaption = "(" + application.getCaption( "Action", "RelatedDocuments" ) + ")";
		String commentCaption = "(" + application.getCaption( "Report", "WorkflowComment" ) + ")";

		Document document = reportDesigner.getDocument();

		DocumentTemplate template = getTemplate( application, previewData, reportDesigner );

		// sort alphabetically
		TreeMap<String, String> fields = ReportUtils.getFieldsForType( application, template );
		
		// Linked and non-linked names are derived only when the caller passes none; otherwise the
		// given collections are stored as they are. When derived here, they come from the template
		// fields alone, before the special entries below are added.
		if( linkedFieldNames == null ) {

			Collection<String> linked = new ArrayList<>();
			Collection<String> nonLinked = new ArrayList<>();
			
			//
			// Sort out linked fields
			//
			for( String field: fields.keySet() ) {
				
				// A trailing "..." marks a linked field; for example, "Customer..." goes into the
				// linked list as "Customer".
				if( field.endsWith( "..." ) ) {
					
					linked.add( field.substring( 0, field.length() - 3 ) );
					
				} else {
					
					nonLinked.add( field );
				}
			}
			
			// The lists are wrapped read-only before being shared through application data.
			linkedFieldNames = Collections.unmodifiableCollection( linked );
			nonLinkedFieldNames = Collections.unmodifiableCollection( nonLinked );
		}

		// Store for subsequent calls
		application.putData( document.getType() + "_linked", linkedFieldNames );
		// Keys combine the designer document's type with "_linked" or "_nonlinked", so each
		// designer document type has one cached pair, replaced on every call.
		application.putData( document.getType() + "_nonlinked", nonLinkedFieldNames );
		
		//
		// Add special fields
		//
		// using null is apparently allowed by list field

		fields.put( formulaCaption, null );
		fields.put( periodsCaption, null );
		fields.put( periodDaysCaption, null );
		fields.put( periodStartCaption, null );
		fields.put( periodEndCaption, null );
		fields.put( accessRightsCaption, null );
		fields.put( accessRightsInternalCaption, null );
		fields.put( votersCaption, null );
		fields.put( votedCaption, null );
		fields.put( commentCaption, null );

	  //
	  // Add workflow
	  //
		fields.put( "(Workflow)", null );

		//
		// Add client
		//
		Credential multiClientAccess = new Credential( "MultiClientAccess", 
				                                           new LocalizedString( "ACL", "MultiClientAccess" ) );
		
	  // "(Client)" is offered only when the ACL enables the MultiClientAccess credential.
	  if( application.getAcl().enabled( multiClientAccess, false ) ) {
	  
	  	fields.put( "(Client)", null );
	  }

	  // "(Flyer)" requires a template that carries a FlyerFolder property. The related-documents
	  // entry requires a template and the bsm.gui.toolbar.showRelatedDocumentsButton property,
	  // which defaults to true.
	  if( template != null
	  	  && template.getProperty( "FlyerFolder" ) != null ) {
	  	
		  fields.put( "(Flyer)", null );
	  }

	  if( template != null
	  		&& BsmProperties.getBoolean( "bsm.gui.toolbar.showRelatedDocumentsButton", true ) ) {
	  	
	  	fields.put( relatedDocumentsCaption, null );
	  }
	  
	  //
	  // Add existing columns
	  //
	  for( String column: columns ) {
	  	
	  	// Existing columns are merged into the same map, so a column that is already a field or
	  	// special entry appears only once.
	  	fields.put( column, null );
	  }

		//
		// Calling this method is time intensive, cache the list in request.
		//
		ValueList collection = new ValueList( application );

		// Only the keys, in sorted order, become entries of the returned list, and the map values
		// are ignored.
		for( String field : fields.keySet() ) {

			collection.add( new Value( field ), (byte)1 );
		}

		// Without a collection name, the list is only returned and not registered.
		if( fieldNameCollection != null ) {

		  application.getCollectionManager().setCollection( fieldNameCollection, collection );
		}

		return collection;
	}



	/**
	 * @param fieldNameCollection
	 *            previously created collection with available values. If null, collection will be
	 *            created
	 * @param collection
	 *            previously created instance of fieldNameCollection, use only if fieldNameCollection
	 *            is undefined
	 */
	public static void moreAvailableFields( Application application,
                                          View reportDesigner,
                                          PreviewData previewData, 
			                                    String localizedFieldName,
			                                    String fieldNameCollection,
			                                    ValueList collection ) {

		// qualified, as linked field
		
		if( localizedFieldName.endsWith( "..." ) ) {

			// The trailing "..." is stripped and the figure suffix removed, and the remaining
			// localized path names the linked template. For "Customer...", a field such as City is
			// appended as "Customer.City".
			localizedFieldName = localizedFieldName.substring( 0, localizedFieldName.length() - 3 );
		}

		localizedFieldName = ReportUtils.removeFigureSuffix( localizedFieldName );
		
		DocumentTemplate template = getTemplate( application, previewData, reportDesigner );

		FieldPath path = new SimpleFieldPath( localizedFieldName );
		
		try {
		
			// If the path does not resolve, NoSuchPathException ends the method without adding
			// anything.
			DocumentTemplate linkedTemplate = template.getLinkedTemplateLocalized( path, application, true );

			TreeMap<String, String> fields = ReportUtils.getFieldsForType( application, linkedTemplate );

			if( fieldNameCollection != null ) {

				// A named collection from the collection manager takes precedence over the passed
				// list, and a fresh ValueList is used when neither exists.
				collection = application.getCollectionManager().getCollection( fieldNameCollection );
			}

			if( collection == null ) {

				collection = new ValueList();
			}
			
			for( String field : fields.keySet() ) {

				collection.add( new Value( localizedFieldName + "." + field ), (byte)1 );
			}
			
		} catch( NoSuchPathException ex ) {
			
			// ignore
		}
	}



	/**
	 * Registers under collectionName the names of the template's date-typed fields, in template
	 * field order. When no template is found, an empty list is registered.
	 */
	public static void findAvailableCurrencyDateSources( Application application, 
			                                                 String datastore, 
			                                                 String documentType, 
			                                                 String collectionName ) {

		ValueList collection = new ValueList();

		DocumentTemplate targetTemplate = application.getTemplate( datastore, documentType );

		if( targetTemplate != null ) {
			
			for( int i = 0; i < targetTemplate.size(); i++ ) {
				
				DocumentField field = targetTemplate.getField( i );
				
				if( Value.isDate( field.getType() ) ) {
					
					collection.add( new Value( field.getName() ) );
				}
			}
		}

		application.getCollectionManager().setCollection( collectionName, collection );
	}



	/**
	 * The designer must be both a ReportDesignerAdapter and a FormatChangeListener, since it is
	 * cast to each. It supplies the column's stored format text and receives the changes from the
	 * editor.
	 */
	public static void valueBasedFormats( Application application,
																		    PreviewData previewData,
																		    View reportDesigner,
                                        Value column ) {
		
		ReportDesignerAdapter adapter = (ReportDesignerAdapter)reportDesigner;
		
		String valueBasedFormatsText = adapter.getValueBasedFormat( column );

		ValueBasedFormats formats = null;
		
		try {
		
			// Text that fails to parse is logged and replaced by an empty format set, so the
			// editor still opens.
			formats = ValueBasedFormatsImpl.parse( valueBasedFormatsText );
			
		} catch( ParseException ex ) {
			
			application.log( ex );
			formats = new ValueBasedFormatsImpl();
		}
		
		ValueBasedFormats defaultFormats = null;

		String localizedFieldName = adapter.getName( column );

		if( localizedFieldName != null ) {

			// Default formats come from the visual format configured for the field that the
			// column's localized name points to, possibly in a linked template. They stay null
			// when the column has no name or the path does not resolve.
			DocumentTemplate template = getTemplate( application, previewData, reportDesigner );

			FieldPath path = new SimpleFieldPath( localizedFieldName );

			try {

			  DocumentTemplate linkedTemplate = template.getLinkedTemplateLocalized( path, application, false );
			  
			  DocumentField linkedField = template.getLinkedFieldLocalized( path, application );

			  ValueFormatContainer valueFormatContainer = ValueFormatContainer.getInstance();

			  defaultFormats = valueFormatContainer.getVisualFormat( application, linkedTemplate, linkedField.getName() );

			} catch( NoSuchPathException e ) {

				// ignore
			}
		}

		application.show( new ValueBasedFormatEditor( application,
				                                          formats,
				                                          (FormatChangeListener)reportDesigner,
				                                          column.stringValue(),
				                                          defaultFormats ) );
	}



	/**
	 * Builds an information view with a report wiki link and with links to date and number format
	 * help, taken from the bsm.link.dateFormat and bsm.link.numberFormat system properties. The
	 * system parameters listed by ShowSystemParameters follow below.
	 */
	public static void showParameters( Application application ) {

		View view = new View( application );

		view.setCaption( "Report maker information" );
		view.setShowInTimeline( false );

		//
		// Assemble info text
		//
		String dateFormatLink = System.getProperty( "bsm.link.dateFormat" );
		String numberFormatLink = System.getProperty( "bsm.link.numberFormat" );

		String caption = "Format: " +
				             "<a href=\"" + dateFormatLink + "\" target=\"help\">" +
				                 application.getCaption( "Report", "DateFormat" ) + "</a>" +
				             "&nbsp/&nbsp" +
				             "<a href=\"" + numberFormatLink + "\" target=\"help\">" +
				                 application.getCaption( "Report", "NumberFormat" ) + "</a>";
		//
		// Construct geometry
		//
		Geometry g = new Geometry();
		
		view.addLabel( g, "<a href=\"wiki/power/report\" target=\"wiki\">Report maker information</a>", (String)null, true );

		g = g.newLine();
		view.addLabel( g, caption, (String)null, true );
		// The second newLine leaves an empty row between the format links and the parameter list.
		g = g.newLine();
		g = g.newLine();

		//
		// Add parameters
		//
		ShowSystemParameters.showParameters( view, g );

		application.show( view );
	}

	
	/**
	 * Lists one line per internal column: the field name without its figure suffix, followed by
	 * its formula when present. If the loop throws, the error is logged and the lines gathered up
	 * to that point are still shown.
	 */
	public static void showInternalFieldNames( Application application, String reportName ) {
		
		ReportDefinition reportDefinition = ReportMaker.getDefinition( application, reportName );

		StringBuilder message = new StringBuilder();

		try {

			for( ReportColumn column : reportDefinition.getInternalColumns() ) {
				
				message.append( ReportUtils.removeFigureSuffix( column.getFieldName() ) );
				if( column.getFormula() != null ) {
					
					message.append( " " ).append( column.getFormula() );
				}
				message.append( "\n" );
			}
			
		} catch( Exception ex ) {

			application.log( ex );
		}

		application.showMessage( message.toString() );
	}



	public static void importData(Application application,
			                          PreviewData previewData,
			                          View reportDesigner,
			                          Document reportDefinitionDocument )
			throws BsmException, IOException, com.cyteto.v20.parser.report.ParseException {
		
    // The import view is built from a ReportBasedImportConfig that combines the definition
    // document with the resolved template. Only the ImportView constructor is called, and the
    // instance is not kept.
    Importer importer = ImporterImpl.getInstance( application );
    ProviderContainer providerContainer = ProviderContainerImpl.getInstance( application );
    
		// Get current template
		DocumentTemplate template = getTemplate( application, previewData, reportDesigner );

		ImportConfig importConfig = new ReportBasedImportConfig( reportDefinitionDocument, 
				                                                     template);
		new ImportView( application,
										null,
				            importConfig, 
				            importer,
				            providerContainer,
				            null,
				            null,
                    null );
	}
}
