/*
 * Turns spreadsheet data into a JFreeChart category dataset and renders it as a PNG or JPEG image.
 * Each addSeries call adds one series, with labels from the axis selection and numbers from the
 * given selection, both read relative to the sheet's first cell. draw is then called with a
 * numeric chart type that picks the chart kind. It colours each series by index and writes the
 * image file.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.locale.Translator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.DefaultCategoryDataset;

/**
 * Creates a chart image in PNG or JPEG format.
 */
public class GraphicChart implements ChartConstants {
  
  
  private SpreadSheet spreadSheet;
  private Selection axis;
  
  
  /**
   * Holds every added series, keyed by series title and axis label.
   */
  private DefaultCategoryDataset dataset = new DefaultCategoryDataset();
  
  
  
  public GraphicChart( SpreadSheet spreadSheet, Selection axis ) {
    this.spreadSheet = spreadSheet;
    this.axis = axis;
  }
  
  
  
  public void addSeries( Translator translator, Selection selection, String title ) {
    Cell origin = spreadSheet.get( 0, 0 );
    // The axis length decides how many cells are read, so the selection needs at least that many.
    // For an axis Jan, Feb, Mar and the title "Sales", three values are stored under "Sales".
    int size = axis.size();
    
    for ( int i = 0; i < size; i++ ) {
      String rowKey = axis.cellAt( i, origin ).format( translator );
      // Each label is the axis cell formatted with the translator; each value is the selection
      // cell's number as a double.
      Double value = selection.cellAt( i, origin ).getValue().doubleValue();
      dataset.addValue( value, title, rowKey );
    }
  }
  
  
  
  public void draw( String title, String xTitle, String yTitle,
                    int width, int height, byte chartType, boolean legend,
                    File targetFile,
                    byte fileFormat )
                    throws IOException {
    
    JFreeChart chart = null;
    
    // Chart types: 1 area, 12 stacked area, 2 and 3 horizontal bar (flat and 3D), 4 and 5 vertical
    // bar, 6 line, 7 and 8 pie, 9 to 11 stacked bar. Any other value falls back to a horizontal
    // bar chart.
    if ( chartType == 1 ) {
      chart = ChartFactory.createAreaChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
      Plot plot = (Plot) chart.getPlot();
      // Partial transparency keeps overlapping area series visible.
      plot.setForegroundAlpha( 0.65f );
    } else if ( chartType == 12 ) {
      chart = ChartFactory.createStackedAreaChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 2 ) {
      chart = ChartFactory.createHorizontalBarChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 3 ) {
      chart = ChartFactory.createHorizontalBarChart3D(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 4 ) {
      chart = ChartFactory.createVerticalBarChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 5 ) {
      chart = ChartFactory.createVerticalBarChart3D(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 6 ) {
      chart = ChartFactory.createLineChart(
                                title, xTitle, yTitle,
                                dataset, legend, false, false );
    } else if ( chartType == 7 ) {
      // The two pie types differ only in the int argument, 0 or 1, passed to createPieChart.
      chart = ChartFactory.createPieChart(
                                title, dataset, 0, legend, false, false );
    } else if ( chartType == 8 ) {
      chart = ChartFactory.createPieChart(
                                title, dataset, 1, legend, false, false );
    } else if ( chartType == 9 ) {
      chart = ChartFactory.createStackedHorizontalBarChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 10 ) {
      chart = ChartFactory.createStackedVerticalBarChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else if ( chartType == 11 ) {
      chart = ChartFactory.createStackedVerticalBarChart3D(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    } else {
      chart = ChartFactory.createHorizontalBarChart(
                                title, xTitle, yTitle,
      dataset, legend, false, false );
    }
    
    new NiceColors();

    // 7 and 8 are the pie chart types
    if ( chartType != 7
            && chartType != 8 ) {
      // Category charts colour series through the plot's renderer, and pie charts through the pie
      // plot, both with NiceColors.getColor of the series index.
      CategoryPlot plot = chart.getCategoryPlot();
      for ( int i = 0; i < dataset.getRowCount(); i++ ) {
        plot.getRenderer().setSeriesPaint( i, NiceColors.getColor( i ) );
      }
    } else {
      PiePlot plot = (PiePlot) chart.getPlot();
      for ( int i = 0; i < dataset.getRowCount(); i++ ) {
        plot.setPaint( i, NiceColors.getColor( i ) );
      }
    }
    
    BufferedImage img = chart.createBufferedImage( width, height );
    
    // Format code 1 writes PNG; any other code writes JPEG.
    if ( fileFormat == 1 ) {
      ImageIO.write( img, "png", targetFile );
    } else {
      ImageIO.write( img, "jpg", targetFile );
    }

  }

}
