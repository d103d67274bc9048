/*
 * Builds a parameter dialog for one document type, then scans every stored document of that type
 * for records whose chosen field values match or sound alike, and shows those records as a grouped
 * report. getParamView has to run before searchDuplicatesNow, because the search reads the level
 * and the checked fields from the document of the view it creates. Each document's selected values
 * form a compound key, whose text is compared with the keys of all earlier documents, either
 * exactly or through a Soundex score. Pairs reaching the chosen level get a shared group value and
 * are collected for the report.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.phonetics.SoundexWrapper;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Use this node to offer search interface for duplicates in data records.
 * 
 */
public class SearchDuplicatesNode extends AreaSubNode {

	
	
	/**
	 * Used for captions, queries, messages, logging and showing the report.
	 */
	private Application application;
	/**
	 * Supplies the type name for the query and the fields that can be offered and reported.
	 */
	private DocumentTemplate documentType;
	/**
	 * Created on the first call to getParamView and reused afterwards; searchDuplicatesNow reads
	 * its document.
	 */
	private View paramView;
	
	
	
	/**
	 * Alle Resultate, die Ähnlichkeiten von mindestens einer der 
	 * unten konstanten Werten aufweisen, werden als Treffer gezählt.
	 */
	public static int DIFFERENT = 0;
	
	/**
	 * The levels rise from 1 to 5; searchDuplicatesNow counts a pair as a hit when its score is at
	 * least the chosen level, and an exact text match scores 5.
	 */
	public static int SLIGHTLY_SIMILAR = 1;
	
	public static int SOMEWHAT_SIMILAR = 2;
	
	public static int VERY_SIMILAR = 3;
	
	public static int NEARLY_EQUAL = 4;
	
	public static int EQUAL = 5;
	
	
	
	/**
	 * The one child node added here receives this node, so the search action can reach back to it.
	 */
	public SearchDuplicatesNode( Application application, AreaNode parent, DocumentTemplate documentType, BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
		super( parent, key, icon, caption, accessControlKey );
		this.application = application;
		this.documentType = documentType;
		add( new SearchDuplicatesNowNode( this ) );
	}


	

	/**
	 * The build key and the access key are both named after the document type and nested under the
	 * parent's keys.
	 */
	public static SearchDuplicatesNode create(Application application, AreaNode parent, DocumentTemplate documentType ) {
		String name = documentType.getType();
		
        BuildKey key = new SimpleBuildKey( parent.getKey(), name );
		String icon = documentType.getIcon();
		LocalizedString caption = new LocalizedString( "System", "Search duplicates" );
		return new SearchDuplicatesNode( application,
										 parent, 
										 documentType,
										 key, 
										 icon, 
										 caption,
										 new SimpleKey( parent.getAccessControlKey(), name, caption ) );
	}
	
	
	
	protected void beforeAction() {
	}

	

	protected void beforeChildAction() {
	}
	
	
	
	public View getParamView() {
		if ( paramView == null ) {
			paramView = new View( application, new Gui5Ref( SearchDuplicatesNode.class, "Params_" + documentType ) );
			paramView.setCaption( caption );
		}
		
		
		/* init
		 */
		Geometry g = new Geometry();
		// The cached view is rebuilt on each call: its document and layout are cleared, so values
		// and fields from an earlier opening do not remain.
		Document document = paramView.getDocument();
		document.clear();
		paramView.clear();
		
		
		/* level
		 */
		
		document.addValue( "Level", new Value( "" + EQUAL ), false );
		// Level starts at EQUAL (5), so by default only exact matches count.
		document.setProperty( "Level", "Caption", new Value( "Similarity" ) );
		document.setProperty( "Level", "Collection", new Value( "StringSimilarity" ) );
		document.setProperty( "Level", "CaptionsCategory", new Value( "Value.StringSimilarity" ) );
		paramView.addLabel( g, application.getCaption( "Document", "Similarity" ) );
		g = g.newLine();
		paramView.addField( g, "Level" );
		g = g.newLine();
		paramView.addSpace( g );
		g = g.newLine();
		
		
		/* fields
		 */
		SortedMap<Value, String> sortMap = new TreeMap<Value, String>();
		// Only fields with a non-null SearchDuplicates property are offered, and that property's
		// value sets their position in the dialog.
		for ( int i=0; i<documentType.size(); i++ ) {
			DocumentField field = documentType.getField( i );
			Value searchForDuplicates = field.getProperty( "SearchDuplicates" );
			if ( searchForDuplicates != null && !searchForDuplicates.isNull() ) {
				boolean foundUnused = false;
				while ( !foundUnused ) {
					// Equal position values are resolved by counting up until a free one is found:
					// two fields both marked 2 land at 2 and 3, in template order.
					if ( sortMap.get( searchForDuplicates ) == null ) {
						sortMap.put( searchForDuplicates, field.getName() );
						foundUnused = true;
					} else {
						int index = searchForDuplicates.intValue();
						index++;
						searchForDuplicates = new Value( index );
					}
					
				}
			}
		}
		// The TreeMap yields ascending position values, so fields appear in that order, each as a
		// label and an input on one line.
		for ( Iterator <Value> iterator = sortMap.keySet().iterator(); iterator.hasNext(); ) {
			Value sortKey = iterator.next();
			String field = sortMap.get( sortKey );
			
			// Every offered field is switched on, so all of them start selected.
			document.addValue( field, new Value( ( byte ) 3 ), false );
			document.setValue( field, true );
			paramView.addLabel( g, application.getCaption( "Document", field ) );
			g = g.next();
			paramView.addField( g, field );
			g = g.newLine();
			
		}

		
		paramView.addSpace( g );
		g = g.newLine();

		
		return paramView;
	}
	

	
	/**
	 * Reads the level and the selected fields from paramView, queries all documents of the type
	 * and reports the similar ones, or shows a message when nothing is found.
	 */
	public void searchDuplicatesNow() {
		Document dialogData = paramView.getDocument();
		SoundexWrapper soundexWrapper = new SoundexWrapper( application.getLanguage() );
		
		// The null check comes after the read, but a null Level still stops the search with a
		// message before any query runs.
		int similarityThreshold = dialogData.intValue( "Level" );
		if ( dialogData.getValue( "Level" ).isNull() ) {
			application.getCurrentView().showInfo( new LocalizedString( "System", "Level of required String similarity has to bes set" ) );
			return;
		}
		
		// Every dialog field whose value reads as true counts as selected; the same list later
		// decides which report columns are shown.
		List<String> checkFieldsList = new ArrayList <String>();
		for ( int i=0; i<dialogData.size(); i++ ) {
			DocumentField field = dialogData.getField( i );
			if ( dialogData.booleanValue( field.getName() ) ) {
				checkFieldsList.add( field.getName() );
			}
		}
		
		int max = checkFieldsList.size();
		
		// Two entries are needed because one of them is expected to be Level, which is never
		// compared.
		if ( max < 2 ) {
			application.getCurrentView().showInfo( new LocalizedString( "System", "At least one field has to be selected" ) );
			return;
		}
		
		CollectionDocument duplicates = new CollectionDocument( application, false );
		// Holds each earlier document under its compound key; every new document is compared with
		// all keys seen so far, so the work grows with the square of the document count.
		Map<SimpleCompoundKey, Document> compareMap = new HashMap <SimpleCompoundKey, Document>();
		
		Query query = new Query();
		query.setDocumentType( documentType.getType() );
		
		CollectionDocument allDocs = application.performQuery( query );
		for (int docIndex=0 ; docIndex<allDocs.getDocumentCount(); docIndex++ ) {
			Document doc = allDocs.getDocument( docIndex );
			
			// One slot fewer than the selected names, since the name Level is skipped; a null
			// value becomes an empty string so positions stay aligned across documents.
			String[] fieldValues = new String[ max - 1 ];

			int arrayIndex = 0;
			for ( int fieldIndex=0; fieldIndex<max; fieldIndex++ ) {
				
				String fieldName = checkFieldsList.get( fieldIndex );
				String fieldValue = "";
				if ( !fieldName.equals( "Level" ) ) {
					if ( !doc.getValue( fieldName ).isNull() ) {
						fieldValue = doc.stringValue( fieldName );
					}
					fieldValues[ arrayIndex ] = fieldValue;
					arrayIndex ++;
				}
			}

			SimpleCompoundKey sck = new SimpleCompoundKey( (Object[]) fieldValues );
			String matchString = sck.toString();
			for ( Iterator <SimpleCompoundKey> iterator = compareMap.keySet().iterator(); iterator.hasNext(); ) {
				SimpleCompoundKey sck2 = iterator.next();
				String compareString = sck2.toString();
				int similarity = 0;
				
				// An exact text match scores 5, the EQUAL level, without asking Soundex.
				if ( compareString.equals( matchString ) ) {
					similarity = 5;
				} else {
					similarity = soundexWrapper.getSoundexDiff(
							compareString, 
							matchString );
				}
				
				// Example: with the level at 3, a Soundex score of 3 or more makes a hit; both
				// documents get the newer key text as group value, so a document matching several
				// later ones keeps the last value it was given.
				if ( similarity >= similarityThreshold ) {
					Document firstDoc = compareMap.get( sck2 );
					
					firstDoc.setValue( "GroupDuplicateField", new Value( matchString ) );
					doc.setValue( "GroupDuplicateField", new Value( matchString ) );
					
					duplicates.addDocument( firstDoc, ( byte ) 1 );
					duplicates.addDocument( doc, ( byte ) 1 );
				}
			}
			// Stored only after the comparisons, so a document is never compared with itself.
			compareMap.put( sck, doc );
		}
		
		
		if ( duplicates.getDocumentCount() > 0 ) {
			// The report is built only when there is at least one hit.
			ReportDefinition reportDefinition = new ReportDefinition( 
					application.getCaption( 
							"Application", 
							"Duplicates" ), 
					application );
			
			reportDefinition.setDocumentType( application.getCaption( "Document", "Customer" ) );
			reportDefinition.setTemplate( documentType );
			
			reportDefinition.setInternational( true );
			reportDefinition.setShowSubTotals( ShowSums.BELOW );
			reportDefinition.setSumsBold( true );
			reportDefinition.setGroupMode( false );
			reportDefinition.setShowTotalsInCharts( true );
			// Sum rows get a light grey background.
			reportDefinition.setSumsBackgroundColor( new Color( Value.toInt( "#E5E5E5" ) ) );
			reportDefinition.setSumsItalic( true );
			
			// A template field becomes a plain column without aggregation when it is descriptive,
			// a key, among the selected names, or flagged true by SearchDuplicates.
			for ( int ti=0; ti < documentType.size(); ti++ ) {
				DocumentField df = documentType.getField( ti );
				
				boolean showField = false;
				
				Value searchForDuplicates = df.getProperty( "SearchDuplicates" );
				if ( searchForDuplicates != null && searchForDuplicates.booleanValue() ) {
					showField = true;
				}
				
				String name = df.getName();

				boolean isSearchField = false;
				for ( int fieldIndex=0; fieldIndex<max; fieldIndex++ ) {
					String fieldName = checkFieldsList.get( fieldIndex );
					if ( fieldName.equals( name ) ) {
						isSearchField = true;
					}
				}

				if ( df.isDescriptive() || df.isKey() || isSearchField || showField ) {
					boolean group = false;
					String sortKey = null;
					
					reportDefinition.add(
							name, 
							true, 
							false, 
							Aggregator.Type.AGG_NO, 
							group, 
							false, 
							null, 
							application.getCaption( "Document", name ),
							1, 
							-1, 
							-1, 
							-1, 
							false, 
							null, 
							null, 
							sortKey, 
							true,
							null, 
							null, 
							PeriodicColumnMode.DEFAULT,
							false,
							true, 
							false, 
							null, 
							null, 
							null, 
							null, 
							null, 
							true, 
							null );
				}
			}
			
			// The group column carries sort key A, so documents that share a group value are
			// listed together.
			reportDefinition.add(
					"GroupDuplicateField", 
					false, 
					false, 
					Aggregator.Type.AGG_SUM, 
					true, 
					false, 
					null, 
					application.getCaption( "Document", "GroupDuplicateField" ),
					1, 
					-1, 
					-1, 
					-1, 
					false, 
					null, 
					null, 
					"A",
					true,
					null, 
					null, 
					PeriodicColumnMode.DEFAULT,
					false,
					true, 
					false, 
					null, 
					null, 
					null, 
					null, 
					null, 
					true, 
					null );
			
			reportDefinition.setDocumentType( "Customer" );
			reportDefinition.setTemplate( documentType );
		
			// Report failures are only logged, and in that case the user sees no view.
			try {
				ReportResult reportResult = ReportMaker.createReportResultWithoutApplication(
						application, 
						reportDefinition, 
						new DocumentList( duplicates ), 
						OutputFormat.VIEW, 
						null );
				
				application.show( reportResult.getView() );
				
			} catch ( ApplicationException ex ) {
				application.log( ex );
			} catch ( IOException ex ) {
				application.log( ex );
			} catch ( ParseException ex ) {
				application.log( ex );
			}
		} else {
			application.getCurrentView().showInfo( new LocalizedString( "System", "No data found" ) );
		}
		
		
	}
	
	
}
