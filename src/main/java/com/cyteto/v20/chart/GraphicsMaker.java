package com.cyteto.v20.chart;

import com.cyteto.v20.application.BsmLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.io.File;
import java.io.IOException;

/**
 * Drawing operations shared by image and vector output; save picks the file format from the
 * implementing type.
 */
public interface GraphicsMaker {

   void drawString( String string, int i, int align );
   void drawOval( int x, int y, int width, int height );
   void fillOval( int x, int y, int width, int height );
   void drawRect( int x, int y, int width, int height );
   void fillRect( int x, int y, int width, int height );
   void drawLine( int x1, int y1, int x2, int y2 );
   void setColor( int a, int c, int b );
   void setColor( Color color );
   Color getColor();
   void setPaint( Paint paint );
   void setStroke( BasicStroke stroke );
   void fillPolygon( Polygon square );
   void fillPolygon( int[] x, int[] y, int length );
   void drawPolygon( Polygon shadow );
   void drawPolygon( int[] x, int[] y, int length );
   void setFont( String name, int font, int fontSizePx );
   void setFont( Font font );
   void setClip( int x, int y, int width, int height );
   void unsetClip();

  
  
  /**
   * Saves the image to the graphic file that is specified by the targetFile.
   * The implementation class decides how to save the file. If ImageMaker is provided,
   * then an image file of the graphics result can be produced. If VectorMaker is provided,
   * then a scalable vector image is written to the targetFile.
   * @param gm the supplied GraphicsMaker implementation.
   * @param targetFile the location and filename where the file shall be written to.
   * @return true if the file was saved successfully.
   */
  static boolean save( GraphicsMaker gm, File targetFile ) {
  
    // VectorMaker is checked first, so an implementation of both writes SVG. VectorMaker receives
    // a File and ImageMaker a path string.
    boolean fileWasSaved = true;
    
    try {
      if (gm instanceof VectorMaker) {
        VectorMaker vectorMaker = ( VectorMaker ) gm;
        vectorMaker.saveSvg( targetFile.getAbsoluteFile() );
      } else if (gm instanceof ImageMaker) {
        ImageMaker imageMaker = (ImageMaker) gm;
        imageMaker.save( targetFile.getAbsolutePath() );
      } else {
        // An unsupported implementation throws instead of returning false; only an IOException
        // yields false.
        throw new UnsupportedOperationException( "Cannot write file ("
                  + targetFile + ") for GraphicsMaker implementation ("
                  + gm.getClass() + ")." );
      }
    } catch ( IOException ioe ) {
      BsmLogger.log( "Could not save GraphicsMaker result to file (" + targetFile + ").", ioe );
      fileWasSaved = false;
    }
    
    return fileWasSaved;
  }
  
}
