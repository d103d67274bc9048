package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class GraphicsUtils {

  private static Logger logger = Logger.getLogger( "bsm.graphics" );
  

  /**
   * Determines the font with the given name and font style
   * whose height does not exceed the given height.
   * @param fontName Font name, e.g. Liberation Serif
   * @param height Desired font height in pixels
   * @param style Font style
   * @return Font metrics, or null if no matching size was found
   */
  public static FontMetrics findFont( String fontName, int height, int style ) {

    // Point size starts at the requested pixel height and shrinks by one until the metrics' line
    // height, which includes ascent, descent and leading, fits.
    Font f = new Font( fontName, style, height );
    int startFontSize = height;
    
    // Size 0 is never tried. A height of 0 or less, or no size down to 1 that fits, returns null.
    while ( startFontSize > 0 ) {

      FontMetrics m = Toolkit.getDefaultToolkit().getFontMetrics( f );
      if ( m.getHeight() <= height ) {
        return m;
      } else {
        -- startFontSize;
        // Uses the resolved font name from f, not the fontName argument.
        f = new Font( f.getName(), style, startFontSize );
      }
      
    }    
        
    return null;

  }


  /**
   * Saves an image as jpg/jpeg
   * @param image Image to be saved
   * @param filename Filename for the jpg file be written
   * @throws IOException
   */
  public static void saveJpg( Image image, String filename ) throws IOException {
    
    String FORMAT = "jpg";

    File out = new File( filename );

    try {
      
      // RenderedImage instances such as BufferedImage are written unchanged. Other images are
      // first drawn into an opaque BGR buffer, which drops any alpha.
      if ( image instanceof RenderedImage ) {
        ImageIO.write( (RenderedImage) image, FORMAT, out );
      } else {

        // These return -1 while the image is not yet loaded, and the BufferedImage constructor
        // then throws.
        int width = image.getWidth( null );
        int height = image.getHeight( null );

        BufferedImage bi = new BufferedImage( width, height,
            BufferedImage.TYPE_3BYTE_BGR );
        Graphics2D g = bi.createGraphics();
        g.drawImage( image, 0, 0, width, height, null );
        ImageIO.write( bi, FORMAT, out );
      }
      
    } catch ( IOException e ) {
      logger.error( "Could not create jpg image.", e );
      throw e;
    }

  }
  
  
  
  
  public static Paint createStripedPaint( Color background, Color foreground ) {
    
    // Vector output gets a plain colour at alpha 179 of 255 (about 70%) instead of a texture. The
    // background colour is unused here.
    if ( BsmProperties.getBoolean( "bsm.chart.vector_gfx.enabled", true ) ) {   
      return new Color( foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 179 );
    } else {

      BufferedImage texImg = new BufferedImage( 3, 3, BufferedImage.TYPE_INT_ARGB );
      Graphics2D g2d2 = texImg.createGraphics();
      // With composite alpha 0 this fill leaves the new ARGB image fully transparent, so only the
      // diagonal pixels show.
      g2d2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0f ) );
      g2d2.setColor( background );
      g2d2.fillRect( 0, 0, 3, 3 );
      g2d2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1f ) );
      g2d2.setColor( foreground );
      //x..
      //.x.
      //..x
      g2d2.fillRect( 0, 0, 1, 1 );
      g2d2.fillRect( 1, 1, 1, 1 );
      g2d2.fillRect( 2, 2, 1, 1 );
  
      // The 3x3 tile is anchored at the origin and repeats, so the diagonals join into continuous
      // stripes across the filled area.
      Rectangle r = new Rectangle( 0, 0, 3, 3 );
      TexturePaint paint = new TexturePaint( texImg, r );
  
      return paint;
      
    }
    
  }
  
  
  public static FontMetrics getFontMetrics( Font font ) {
    return Toolkit.getDefaultToolkit().getFontMetrics( font );
  }

}
