/*
 * Builds up to two charts, an overview and a detail chart, from report rows and passes their JSON
 * to the browser-side dashboard class. The rows are also shown in a read-only, fully selected
 * grid. When the selection changes, the detail chart's active set is replaced by the selected
 * rows, and new chart data is sent back. install runs in the constructor and sets overview and
 * detail; setEntries needs at least one of them, and performSelectionChange needs detail.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.gui.gui5.chart2.Config;
import com.cyteto.v20.gui.gui5.chart2.Data;
import com.cyteto.v20.gui.gui5.chart2.Type;
import com.cyteto.v20.gui.gui5.json.BrdGridData;
import com.cyteto.v20.gui.gui5.json.RowData;
import com.cyteto.v20.gui.gui5.protocol.Event;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.definition.IntervalColumn;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Report View based on an entity list.
 */
public class DashboardReportView extends Gui5JavascriptView {
	
	
	
	static final String GUI5REF_ENTITY = "DashboardReportView";
	
	
	private final List<RowData> data;
	private final DashboardReport report;
	
	private Chart overview;
	private Chart detail;
	
	
	public DashboardReportView(
		Application application,
		DashboardReport report,
		List<RowData> data ) {

		// Each view gets its own ref built from the entity of a fresh uid ref.
		super( application, new Gui5Ref( GUI5REF_ENTITY, View.createUidRef().getEntity() ) );

		this.data = data;
		this.report = report;
		
		this.setType( "dashboardjs2" );
		this.setJavascriptBaseClass( "bsm.view.chartjs.Dashboard2" );

		// Must come after data and report are assigned, because install reads both.
		install();
	}
	
	@SuppressWarnings("deprecation")
	private void install() {
		
		// One chart Data per row, tagged with the row value; this local list shadows the rows
		// field.
		List<Data> data = new ArrayList<>();
		
		List<ReportColumn> columns = CollectionUtils.asList( report.getDefinition() );
		Map<Integer,String> columnNames = ListReport.getColumnNames( report.getDefinition() );
		
		// Figures mode: x comes from chart-index columns and y only from interval columns with
		// chart data, so one column can feed both. No z or annotations are collected.
		if( report.getDefinition().hasFigures() ) {
			
			for( RowData row : this.data ) {
				
				Data chartData = new Data();
				
				data.add( chartData );
				
				chartData.ref = row.getRowValue();
				
				// columnNames is looked up by each column's list position i.
				for( int i = 0; i < columns.size(); i++ ) {
					ReportColumn column = columns.get( i );
					if( column.isVisible() ) {
						String columnName = columnNames.get( i );
		
						if( column.getChartIndex() >= 0 ) {
							Value value = row.getValue( columnName );
							// Null x values are skipped, while y values are kept even when null.
							if( !value.isNull() ) {
								chartData.x.add( value );
							}
						}
						
						if( column instanceof IntervalColumn ) {
							if( column.getChartData() >= 0 ) {
								Value value = row.getValue( columnName );
								chartData.y.add( value );
							}
						}
						
					}
				}
			}
			
		} else {
			
			for( RowData row : this.data ) {
				
				Data chartData = new Data();
				
				data.add( chartData );
				
				chartData.ref = row.getRowValue();
				
				for( int i = 0; i < columns.size(); i++ ) {
					
					ReportColumn column = columns.get( i );
					
					if( column.isVisible() ) {
						
						String columnName = columnNames.get( i );
						
						// The else-if chain lets each visible column feed at most one of x, y, z
						// or annotations, with the chart index taking precedence.
						if( column.getChartIndex() >= 0 ) {
							Value value = row.getValue( columnName );
							if( !value.isNull() ) {
								chartData.x.add( value );
							}
						} else if( column.getChartData() >= 0 ) {
							chartData.y.add( row.getValue( columnName ) );
						} else if( column.getChartZData() >= 0 ) {
							chartData.z.add( row.getValue( columnName ) );
						} else if( column.getChartAnnotation() >= 0 ) {
							chartData.annotations.add( row.getValue( columnName ) );
						}
						
					}
				}
			}
		}
		
		Config config = Config.of( report );
		String chart1Type = report.getDefinition().getChart1Type();
		String chart2Type = report.getDefinition().getChart2Type();
		
		// Overview is built when chart1Type is set or chart2Type is not; detail when chart2Type is
		// set or chart1Type is not. Both null gives a BAR overview and a DOUGHNUT detail; chart1
		// "Pie" alone gives only a Pie overview. An unknown name throws from ChartType.valueOf,
		// and the exception leaves the constructor.
		if( chart1Type != null || chart2Type == null ) {
			config.type = ChartType.toChartType( chart1Type );
			if( config.type == null ) {
				config.type = Type.BAR;
			}
			overview = Chart.of( data, config );
			JsonObject jsonObject = overview.json();
			setJavascriptProperty( "overviewChart", new Value( jsonObject.toString() ) );
		}
		
		if( chart2Type != null || chart1Type == null ) {
			// Detail gets its own Config, built from the overview one, before its type is set.
			config = new Config( config );
			config.type = ChartType.toChartType( chart2Type );
			if( config.type == null ) {
				config.type = Type.DOUGHNUT;
			}
			detail = Chart.of( data, config );
			JsonObject jsonObject = detail.json();
			setJavascriptProperty( "detailChart", new Value( jsonObject.toString() ) );
		}
		
		// Set whether or not any chart was built.
		Value chartListReport = new Value( report.getDefinition().getChartListReport() );
		setJavascriptProperty( "chartListReport", chartListReport );
	}

	
	public void setEntries( BrdGridData data, ColumnConfig config ) {
		
		// Without a chart, only an error label is added and no grid is built.
		if( overview == null && detail == null ) {
			addLabel( new Geometry(), "Unable to create dashboard report due to error." );
			return;
		}
		
		Document document = getDocument();
		
		String field = "Entries";

		document.addValue( field, (byte) 7 );

		document.setProperty( field, FieldProperty.Caption, report.getTitle() );
		document.setProperty( field, FieldProperty.ForceReadOnlyList, new Value( true ) );
		document.setProperty( field, FieldProperty.AllowedDocumentType, report.getDefinition().getDocumentType() );
		
		// Hides the grid's editing and tool buttons, matching the read-only list setting.
		document.setProperty( field, "ShowNew", false );
		document.setProperty( field, "ShowCut", false );
		document.setProperty( field, "ShowRemove", false );
		document.setProperty( field, "ShowInvert", false );
		document.setProperty( field, "ShowFind", false );
		document.setProperty( field, "ShowPaste", false );
		document.setProperty( field, "ShowReport", false );
		
		FieldComponent component = addField( new Geometry(), field );
		
		component.setColumnConfig( config );
		
		ValueList values = document.getValue( field ).collectionValue();
		// Every row starts out selected.
		values.selectAll( true );
		
		setGridData( field, data );
	}
	
	@Override
	protected void performSelectionChange( Gui5Ref ref, String name, Map<String, Value> params, Reply reply ) {
		
		// selected holds the row values picked in the grid. They replace detail's active set, and
		// then a setChartData event aimed at "detail" carries the regenerated data in the reply.
		ValueList selected = params.get( "selected" ).collectionValue();
		
		Set<Value> active = detail.getActive();
		
		active.clear();
		active.addAll( selected.toList() );
		
		Event event = new Event( ref, "setChartData", "detail" );
		
		event.setData( detail.createData() );
		
		reply.getEvents().add( event );
	}
	
}
