package com.cyteto.v20.report.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartConstants;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.jfree.MultiColoredItemRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.HorizontalDateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.axis.VerticalDateAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.DefaultCategoryDataset;

/**
 * A jfreechart based report.
 */
public class ChartReport extends Report implements ChartConstants {

    private static final long serialVersionUID = 1L;

    private DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
    /**
     * Used for the XY chart types. Bubble types 13 and 14 replace it in the constructor.
     */
    private DefaultXYZDataset xyzDataset = new DefaultXYZDataset( false, 1 );
    private boolean dateAxis = false;
    private boolean xIsDateAxis = false;
    private boolean yIsDateAxis = false;
    private String yLegend;
    /**
     * Transient, so after deserialization getIdGenerator recreates it on first use.
     */
    private transient SimpleFastIdGenerator idGenerator;

    public ChartReport( Application application,
						CollectionDocument documents,
						ReportDefinition definition )
        throws ParseException {
        this( application, new DocumentList( documents ), definition );
    }

    public ChartReport( Application application,
						DocumentList documents,
						ReportDefinition definition )
        throws ParseException {
        super( application, documents, definition, OutputFormat.CHART );
        this.yLegend = definition.getChartLegend();
        byte type = definition.getChartType();
        // bubble chart types
        if ( type == 13 || type == 14 ) {
        	// This type test must match the one in printReportFooter that builds the bubble chart,
        	// otherwise the bubble chart would read the default dataset.
        	xyzDataset = new DefaultXYZDataset( true, 0.4 );
        }
    }

    protected void printReportHeader() throws IOException {
    }
    
    /**
     * The chart is built only here, after printColumn has collected every cell into the two
     * datasets. Width, height, type and file format come from the definition.
     */
    protected void printReportFooter() throws IOException {
        // Create new image and write data.
        boolean showLegend = true;
        boolean showTooltip = true;
        boolean showUrls = false;
        int width = definition.getChartWidth();
        int height = definition.getChartHeight();
        JFreeChart chart = null;

        byte type = definition.getChartType();
        if ( type == 1 ) {
            chart = ChartFactory.createAreaChart( definition.getTitle( application ),
												  getIndexName(),
												  yLegend,
												  categoryDataset,
												  showLegend,  // legend?
												  showTooltip, // tooltips?
												  showUrls );  // url generator?
            Plot plot = chart.getPlot();
            // Areas are drawn partly transparent so that overlapping series stay visible.
            plot.setForegroundAlpha (0.65f);
        }
        else if ( type == 12 ) {
            chart = ChartFactory.createStackedAreaChart( definition.getTitle( application ),
														 getIndexName(),
														 yLegend,
														 categoryDataset,
														 showLegend,  // legend?
														 showTooltip, // tooltips?
														 showUrls );  // url generator?
        }
        else if ( type == 2 ) {
            chart = ChartFactory.createHorizontalBarChart( definition.getTitle( application ), 
														   getIndexName(),
														   yLegend,
														   categoryDataset,
														   showLegend,  // legend?
														   showTooltip, // tooltips?
														   showUrls );  // url generator?
        }
        else if ( type == 3 ) {
            chart = ChartFactory.createHorizontalBarChart3D( definition.getTitle( application ), 
															 getIndexName(),
															 yLegend,
															 categoryDataset,
															 showLegend,  // legend?
															 showTooltip, // tooltips?
															 showUrls );  // url generator?
        }
        else if ( type == 4 ) {
            chart = ChartFactory.createVerticalBarChart( definition.getTitle( application ), 
														 getIndexName(),
														 yLegend,
														 categoryDataset,
														 showLegend,  // legend?
														 showTooltip, // tooltips?
														 showUrls );  // url generator?
        }
        else if ( type == 5 ) {
            chart = ChartFactory.createVerticalBarChart3D( definition.getTitle( application ), 
														   getIndexName(),
														   yLegend,
														   categoryDataset,
														   showLegend,  // legend?
														   showTooltip, // tooltips?
														   showUrls );  // url generator?
        }
        else if ( type == 6 ) {
            chart = ChartFactory.createLineChart( definition.getTitle( application ), 
												  getIndexName(),
												  yLegend,
												  categoryDataset,
												  showLegend,  // legend?
												  showTooltip, // tooltips?
												  showUrls );  // url generator?
        }
        else if ( type == 7 ) {
            // Types 7 and 8 differ only in this third argument.
            chart = ChartFactory.createPieChart( definition.getTitle( application ), 
												 categoryDataset,
												 0,
												 showLegend,  // legend?
												 showTooltip, // tooltips?
												 showUrls );  // url generator?
        }
        else if ( type == 8 ) {
            chart = ChartFactory.createPieChart( definition.getTitle( application ), 
												 categoryDataset,
												 1,
												 showLegend,  // legend?
												 showTooltip, // tooltips?
												 showUrls );  // url generator?
        }
        else if ( type == 9 ) {
            chart = ChartFactory.createStackedHorizontalBarChart( definition.getTitle( application ), 
																  getIndexName(),
																  yLegend,
																  categoryDataset,
																  showLegend,  // legend?
																  showTooltip, // tooltips?
																  showUrls );  // url generator?
        }
        else if ( type == 10 ) {
            chart = ChartFactory.createStackedVerticalBarChart( definition.getTitle( application ), 
																getIndexName(),
																yLegend,
																categoryDataset,
																showLegend,  // legend?
																showTooltip, // tooltips?
																showUrls );  // url generator?
        }
        else if ( type == 11 ) {
            chart = ChartFactory.createStackedVerticalBarChart3D( definition.getTitle( application ), 
																  getIndexName(),
																  yLegend,
																  categoryDataset,
																  showLegend,  // legend?
																  showTooltip, // tooltips?
																  showUrls );  // url generator?
        }
        else if ( type == 13 || type == 14 ) {
            chart = ChartFactory.createBubbleChart( definition.getTitle( application ), 
													getIndexName(),
													yLegend,
													xyzDataset,
													showLegend,  // legend?
													showTooltip, // tooltips?
													showUrls );  // url generator?
        }
        else if ( type == 15 ) {
            chart = ChartFactory.createAreaXYChart( definition.getTitle( application ), 
													getIndexName(),
													yLegend,
													xyzDataset,
													showLegend,  // legend?
													showTooltip, // tooltips?
													showUrls );  // url generator?
        }
        else if ( type == 16 ) {
            chart = ChartFactory.createLineXYChart( definition.getTitle( application ), 
													getIndexName(),
													yLegend,
													xyzDataset,
													showLegend,  // legend?
													showTooltip, // tooltips?
													showUrls );  // url generator?
        }
        else if ( type == 17 ) {
            chart = ChartFactory.createXYStepChart( definition.getTitle( application ), 
													getIndexName(),
													yLegend,
													xyzDataset,
													showLegend,  // legend?
													showTooltip, // tooltips?
													showUrls );  // url generator?
        }
        else if ( type == 18 || type == 19 ) {
            chart = ChartFactory.createScatterPlot( definition.getTitle( application ), 
													getIndexName(),
													yLegend,
													xyzDataset,
													showLegend,  // legend?
													showTooltip, // tooltips?
													showUrls );  // url generator?
        }
        else {
            // default
            chart = ChartFactory.createHorizontalBarChart( definition.getTitle( application ), 
														   getIndexName(),
														   yLegend,
														   categoryDataset,
														   showLegend,  // legend?
														   showTooltip, // tooltips?
														   showUrls );  // url generator?
        }
        // Colors are applied after the chart is created, so every chart type uses the NiceColors
        // sequence by series index.
        Plot plot = chart.getPlot();
        if ( plot instanceof PiePlot ) {
            PiePlot piePlot = (PiePlot) chart.getPlot();
            for ( int i = 0; i < categoryDataset.getRowCount(); i++ ) {
                piePlot.setPaint( i, NiceColors.getColor( i ) );
            }
        }
        else if ( plot instanceof CategoryPlot ) {
            CategoryPlot categoryPlot = chart.getCategoryPlot();
            // printColumn sets dateAxis when a category data value was a date or date time.
            if ( dateAxis == true ) {
                // Is this really used? The axis should be OK this way.
                if ( type == 2 || type == 3 ) {
                    categoryPlot.setRangeAxis( new HorizontalDateAxis( getIndexName() ) );
                }
                else {
                    categoryPlot.setRangeAxis( new VerticalDateAxis( yLegend ) );
                }
            }
            for ( int i = 0; i < categoryDataset.getRowCount(); i++ ) {
                categoryPlot.getRenderer().setSeriesPaint( i, NiceColors.getColor( i ) );
            }
	    }
        else if ( plot instanceof XYPlot ) {
            XYPlot xyPlot = (XYPlot) plot;
            if ( xIsDateAxis == true ) {
                // Is this really used? The axis should be OK this way.
                xyPlot.setDomainAxis( new HorizontalDateAxis( getIndexName() ) );
            }
            if ( yIsDateAxis == true ) {
                // Is this really used? The axis should be OK this way.
                xyPlot.setRangeAxis( new VerticalDateAxis( yLegend ) );
            }
            ValueAxis xAxis = xyPlot.getDomainAxis();
            // A margin of 0.3 of the axis range on each side keeps bubbles and labels near the
            // data edges inside the plot.
            xAxis.setLowerMargin( 0.3 );
            xAxis.setUpperMargin( 0.3 );
            ValueAxis yAxis = xyPlot.getRangeAxis();
            yAxis.setLowerMargin( 0.3 );
            yAxis.setUpperMargin( 0.3 );
            
            if (xyPlot.getRenderer() instanceof MultiColoredItemRenderer) {
                // draw items in colors specified explicitly for each item ...
                for ( int i = 0; i < xyzDataset.getSeriesCount(); i++ ) {
                    // default color for this series (unless specified otherwise)
                    Color seriesColor = NiceColors.getColor(i);
                    
                    // Items without their own color fall back to the color of their series.
                    for (int j=0; j < xyzDataset.getItemCount(i); j++) {
                        Color itemColor = xyzDataset.getItemColor(i, j);
                        if (itemColor == null) itemColor = seriesColor;
                        ((MultiColoredItemRenderer)xyPlot.getRenderer()).setItemPaint( 0, i, j, itemColor);
                    }
                }
            }
            else {
                // color series according to specified series color
                for ( int i = 0; i < xyzDataset.getSeriesCount(); i++ ) {
                    Color color = null;
                    // A series without an explicit color falls back to the palette entry with the
                    // same index.
                    color = xyzDataset.getSeriesColor( i );
                    if ( color == null ) {
                        color = NiceColors.getColor( i );
                    }
                    xyPlot.getRenderer().setSeriesPaint( i, color );
                }
            }
            
            // Draw annotations = item descriptor (if existing) -----------------
            for (int iSeries = 0; iSeries < xyzDataset.getSeriesCount(); iSeries++) {
                for (int jItem = 0; jItem < xyzDataset.getItemCount(iSeries); jItem++) {
                    // Only items that received a value from an annotation column get a text label,
                    // placed at the item's x and y.
                    String annotation = xyzDataset.getAnnotation( iSeries, jItem );
                    if (annotation != null) {
                        double x = xyzDataset.getXValue(iSeries, jItem).doubleValue();
                        double y = xyzDataset.getYValue(iSeries, jItem).doubleValue();
                        xyPlot.addAnnotation( new XYTextAnnotation( annotation, x, y ) );
                    }
                }
            }
            // Draw lines between subsequent items in a bubble or scatter plot.
            if (type == 14 || type == 19) {
                // This array is changed for each segment before the stroke is built.
                final float dash[] = { 5.0f, 5.0f };
                for ( int i = 0; i < xyzDataset.getSeriesCount(); i++ ) {
                    Color setColor = NiceColors.getColor( i ).darker();
                    // Starts at 1 because each segment joins item j-1 to item j, so a series with
                    // one item draws no line. The gap length is (count - j) * 3 + 2; with 4 items
                    // the gaps are 11, 8 and 5, so older segments look more broken.
                    for (int j=1; j<xyzDataset.getItemCount(i); j++) {
                        // Give newer line segments (regarding time) a solid 
                        // look and older line segments a dashed look, 
                        // to indicate increasing age.
                        dash[1] = (xyzDataset.getItemCount(i) - j)*3 + 2;
                        double x0 = xyzDataset.getXValue(i, j-1).doubleValue();
                        double y0 = xyzDataset.getYValue(i, j-1).doubleValue();
                        double x1 = xyzDataset.getXValue(i, j).doubleValue();
                        double y1 = xyzDataset.getYValue(i, j).doubleValue(); 
                        xyPlot.addAnnotation(new XYLineAnnotation(x0, y0, x1, y1,
                             new BasicStroke(1f, BasicStroke.CAP_SQUARE,
                                BasicStroke.JOIN_ROUND, 0, dash, 0), setColor));
                    }
                }
            }
        }
        // Create the graphics - -------------------------------------------------------------
        BufferedImage image = chart.createBufferedImage( width, height );
        // Save the image
        File file = out.getNextFile();
        // File format 1 writes PNG and any other value writes JPEG. This must stay consistent with
        // getFileSuffix.
        if ( definition.getChartFileFormat() == 1 ) {
            ImageIO.write( image, "png", file );
        }
        else {
            ImageIO.write( image, "jpg", file );
        }
    }

    protected void printPageHeader(int page) throws IOException {
    }
    protected void printTableHeader(int page ) throws IOException {
    }
    protected void printTableFooter(int page) throws IOException {
    }
    protected void printPageFooter(int page) throws IOException {
    }
    protected void printPageCounter(int page) throws IOException {
    }
    protected void printColumnHeader(int column) throws IOException {
    }
    protected void printLineStart(boolean isHeader, DataRow row) throws IOException {
    }
    protected void printLineEnd(boolean isHeader) throws IOException {
    }
    protected void printIndex(byte id) throws IOException {
    }
    protected void printIndex(String caption) throws IOException {
    }
    /**
     * Collects one cell into the category dataset, the XY dataset, or both, depending on the chart
     * roles of its column. Nothing is drawn here, and the method always returns 1.
     */
    protected int printColumn( ReportCell cell, 
							   boolean strong, 
							   Value rowIndexValue, 
							   List<Value> discriminatorValues,
							   byte cellType,
							   boolean isSubTotal, 
							   boolean isTotal ) 
		throws IOException {
        // rowIndexValue = the x-axis value
        // cell = the y-axis value
        ReportColumn column = definition.get( cell.getColumn() );
        // Strange column filter
        if ( column.getChartIndex() == -1 && column.getChartData() == -1
			 && column.getChartZData() == -1 && column.getChartAnnotation() == -1
			 && ! column.isChartDiscriminator() ) {
            // A column with no chart index, data, z data, annotation or discriminator role adds
            // nothing to any dataset.
            return 1;
        }
        Number v = null;
        Value value = cell.getValue();
        if (value==null || value.isNull() ) {
            // Missing values count as zero, so the cell still takes its place in its category.
            v = Double.valueOf( 0 );
        }
        else if (value.getType() == 4 ||
				value.getType() == 5 ) {
            // date and date time values are charted as milliseconds
            v = Long.valueOf( value.dateTimeValue().getTime().getTime() );
        }
        else {
            // Every other type is charted through its double value.
            v = Double.valueOf( value.doubleValue() );
        }
		ValueBasedFormats formats = cell.getValueBasedFormats();
		ValueBasedFormat format = null;
		if ( formats != null ) {
			// The format is evaluated only when the cell has value-based formats. It supplies the
			// item color to the XY dataset and the series color for discriminator columns.
			format = formats.evaluate( cell.getValue(), application.getApplicationValues() );
		}
        String discriminator = null;
        // Several discriminator values are joined into one series name, e.g. values A and B give
        // the series "A, B".
        if (discriminatorValues != null) {
	        // Evaluate discriminator
	        StringBuffer discriminatorsString = new StringBuffer();
		    for ( int i = 0; i < discriminatorValues.size(); i++ ) {
		        if ( i > 0 ) {
		            discriminatorsString.append( ", " );
		        }
		        Value discriminatorValue = (Value) discriminatorValues.get( i );
	    	    // createString turns null values into an empty string, so a null discriminator
	    	    // leaves an empty part between the commas.
	    	    discriminatorsString.append( "" + createString( discriminatorValue ) );
		    }
		    discriminator = discriminatorsString.toString();
        }
        
        // row legend = what you see at the x-axis
        String rowKey = createString( rowIndexValue );
        if ( column.getTimePeriod() != null ) {
            // Time period columns use their sub caption as row key
            rowKey = column.getSubCaption();
        }
        // An empty row key is replaced by a fresh id, so rows without an index value do not
        // collapse into one category.
        if (StringUtils.isEmpty(rowKey)) {
            rowKey = getIdGenerator().newId();
        }
        byte type = definition.getChartType();
        // column seriesName = how to name the line/bar/area/pie/bubble
        String seriesName = column.getSeriesName();
        if ( seriesName == null ) {
	        // Without a configured series name, the column header names the series.
	        seriesName = getColumnHeader( cell.getColumn(), false );
        }
        if ( discriminator != null ) {
            // Discriminator overwrites series name!
            seriesName = discriminator;
        }
        if ( column.getChartData() != -1 ) {
    	    // Except for the bubble types, repeated values for the same series and row key are
    	    // summed; e.g. 3 and then 4 are stored as 7.
    	    if ( ! ( type == 13 || type == 14 ) ) {
                // Check if there's already an value for this column and this row.
                // If yes, add value.
                Number existingValue = (Number)categoryDataset.getValue( seriesName, rowKey );
                if ( existingValue != null ) {
                    v = Double.valueOf( v.doubleValue() + existingValue.doubleValue() );
                }
    	    }
            categoryDataset.addValue( v, seriesName, rowKey );
            // A date or date time data value makes printReportFooter use a date range axis.
            if ( value.getType() == 4 ||
				 value.getType() == 5 ) {
                dateAxis = true;
            }
        }
        // The category dataset above is filled for any data column, but only the first matching
        // role below feeds the XY dataset. The roles are 1-based in the column, so role 1 goes to
        // slot 0.
        if ( column.getChartIndex() != -1 ) {
    	    // Index can be considered data as well - for XY plots this is the x value.
            int chartIndex = column.getChartIndex();
            // The first argument selects the dimension: 0 for the index column, 1 for data, 2 for
            // z data.
            xyzDataset.setValue( 0, discriminator, chartIndex-1, seriesName, v, format );
            if ( value.getType() == 4 || value.getType() == 5 ) {
                xIsDateAxis = true;
            }
        }
        else if ( column.getChartData() != -1 ) {
            // This value is available only with xy plots - it's the y value.
            int chartData = column.getChartData();
            xyzDataset.setValue( 1, discriminator, chartData-1, seriesName, v, format );
            if ( value.getType() == 4 ||
				value.getType() == 5 ) {
                xIsDateAxis = true;
            }
            // The first data column's header becomes the y legend when the definition gave none.
            if ( yLegend == null ) {
                yLegend = getColumnHeader( cell.getColumn(), false );
            }
        }
        else if ( column.getChartZData() != -1 ) {
            // This value is available only with xy plots - it's the z value for bubble charts.
            int chartZData = column.getChartZData();
            xyzDataset.setValue( 2, discriminator, chartZData-1, seriesName, v, format );
        }
        else if ( column.getChartAnnotation() != -1 ) {
            // Annotations are available only with xy plots. Annotations do not need numeric values!
            int chartAnnotation = column.getChartAnnotation();
            // Annotations use text rather than numbers. A non-null document link is shown by its
            // caption.
            String caption = value.stringValue();
            if (value.getType()==8 && ! value.isNull()) {
                caption = application.getCaption( value.documentLinkValue(), false );
            }
            xyzDataset.setAnnotation( chartAnnotation-1, discriminator, caption );
        }
        else if ( column.isChartDiscriminator() ) {
            // Discriminators are available only with xy plots.
            Color color = format == null ? null : format.getBackgroundColor();
            // The series color is the background color of the evaluated format, or null when no
            // format applies, which leaves the palette color in place.
            xyzDataset.setSeriesColor( 0, discriminator, color );
        }
        return 1;
    }

    /**
     * Created lazily because the field is transient.
     */
    private SimpleFastIdGenerator getIdGenerator() {
        if ( idGenerator == null ) {
            idGenerator = new SimpleFastIdGenerator();
        }
        return idGenerator;
    }
    
    /**
     * Returns the file suffix.
     * @return the file suffix.
     */
    protected String getFileSuffix() {
        // Must match the format choice in printReportFooter.
        if ( definition.getChartFileFormat() == 1 ) {
            return ".png";
        }
        return ".jpg";
    }

    /**
     * Returns the file header.
     * @return the file header.
     */
    protected String getFileHeader() {
        return "";
    }

    /**
     * Returns the file footer.
     * @return the file footer.
     */
    protected String getFileFooter() {
        return "";
    }

    /**
     * Gets if this produces multiple pages.
     * @return true if this produces multiple pages.
     */
    protected boolean multiPage() {
        return false;
    }

    /**
     * Null values give an empty string, document links give their caption, and collections are
     * flattened recursively with ", ", e.g. A and a nested list of B and C give "A, B, C".
     */
    private String createString(Value value) {
		if ( value == null || value.isNull() )
			return "";

		byte type = value.getType();
		// document link
		if ( type == 8 ) {
			return application.getCaption( value.documentLinkValue() );
		}
		// collection
		if ( type == 7 ) {
			ValueList collection = value.collectionValue();
			StringBuffer result = new StringBuffer();
			for ( int i = 0; i < collection.size(); i++ ) {
				if ( i > 0 ) {
					result.append( ", " );
				}
				Value element = collection.get(i);
				result.append( createString( element ) );
			}
			return result.toString();
		}
		return value.stringValue();
	}

	/**
	 * Callback method that is called by opening a writer.
	 * @throws IOException in case of an IO error.
	 */
    protected void openWriter() throws IOException {
    }

	/**
	 * Callback method that is called by closing a writer.
	 * @throws IOException in case of an IO error.
	 */
    protected void closeWriter() throws IOException {
	}

	/**
	 * Callback method that is called by opening a document.
	 * @throws IOException in case of an IO error.
	 */
    protected void openDocument() throws IOException {
    }

	/**
	 * Callback method that is called by closing a document.
	 * @throws IOException in case of an IO error.
	 */
    protected void closeDocument() throws IOException {
	}

	/**
	 * Callback method that is called when a row was created.
	 * @param row the created row.
	 * @param document the document, on which the row was based.
	 * @return whether the report should continue to be created.
	 */
    protected boolean rowWasCreated( Row row, Document document ) {
		return true;
	}

	/**
	 * Callback method that performs printing of text.
	 * @param text text to print.
	 * @throws IOException in case of an IO error.
 	 */
    protected void printText( String text ) throws IOException {
	}

	/**
	 * Callback method that performs printing of a page break.
	 * @throws IOException in case of an IO error.
	 */
    protected void printPageBreak() throws IOException {
	}

	@Override
	protected void printExtraHeader(ExtraRowCell cell) throws IOException {
	}
	
}
