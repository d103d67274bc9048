/*
 * Runs a list report whose result is shown as a dashboard inside a GUI5 application. createView
 * reads the report rows from the first file of the fileset and builds a DashboardReportView over
 * them, taking column types from the first row. When no rows are found it shows a message view
 * instead. Outside GUI5 it returns a message saying the format is not available.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.json.BrdGridData;
import com.cyteto.v20.gui.gui5.json.RowData;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.LifetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class DashboardReport extends ListReport {



	private static final long serialVersionUID = 1L;

	
	public DashboardReport( Application application, DocumentList source, ReportDefinition definition )
	throws ParseException {
		super( application, source, definition );
		// Only this constructor forces DASHBOARD output; the other keeps whatever format the
		// parent sets.
		setOutputFormat( OutputFormat.DASHBOARD );
	}

	public DashboardReport( Application application, ReportDefinition definition, LocalizeableObject createdOn )
	throws ParseException {
		super( application, definition, createdOn );
	}
	
	@Override
	public ReportResult createView( Fileset files ) {
		
		// display within GUI5
		if( application instanceof Gui5Application ) {

			try {
				
				// The first file of the fileset holds the report rows.
				final File source = files.get( 0 );
				
				Map<Integer, String> names = ListReport.getColumnNames( definition );
				// Numbers the columns in the order the names map yields them, so {3:"Amount",
				// 7:"Date"} becomes Amount→0 and Date→1.
				int index = 0;
				Map<String, Integer> indices = new HashMap<String, Integer>();
				for( Map.Entry<Integer, String> entry : names.entrySet() ) {
					indices.put( entry.getValue(), index++ );
				}
				
				final BrdGridData gridData = new BrdGridData( source, indices );
				
				ArrayList<RowData> rowData = new ArrayList<RowData>();
				// All rows are loaded into memory so emptiness can be checked and the dashboard
				// gets the complete list.
				CollectionUtils.addAll( rowData, gridData.iterator() );
				
				final View view;
				
				if( !rowData.isEmpty() ) {
					
					DashboardReportView dashboard = new DashboardReportView( application, this, rowData );
					
					RowData first = rowData.get( 0 );
					
					Map<String,ValueType> types = new HashMap<String,ValueType>();
					// Column types come from the first row alone and are converted from legacy
					// type codes.
					for( String name : names.values() ) {
						Value value = first.getValue( name );
						@SuppressWarnings("deprecation")
						ValueType type = ValueType.forLegacy( value.getType() );
						types.put( name, type );
					}
					
					ColumnConfig columnConfig = createColumnConfig( types );
					
					dashboard.setEntries( gridData, columnConfig );
					
					view = dashboard;
					
					LifetimeUtils.setLifetime( files, view );
					
				} else {
					LocalizedString message = Loc.system( "No data found" );
					view = application.createMessageView( message );
				}

				// The fileset and chameleonZipFile are returned with the message view too, not
				// just with the dashboard.
				return new ReportResult( view, files, chameleonZipFile );

			} catch( Exception ex ) {
				// Any failure while reading rows or building the view is rethrown unchecked.
				throw new RuntimeException( ex );
			}
			
		// display outside GUI5 (not supported)
		} else {
			LocalizeableChain message = Phrase.notAvailable( "Format: DASHBOARD" ).append( "-> GUI5" );
			final View view = application.createMessageView( message );
			return new ReportResult( view );
		}
	}

	
	
}
