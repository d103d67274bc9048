/*
 * Shows a color picker view for one color value of a host document and writes the chosen color
 * back into it. The constructor records the host document and index, reads the starting color, and
 * calls install. Install rebuilds the whole view from the current working color: a layout
 * resource, the original and current swatches, red, green and blue fields, and a grid of clickable
 * swatches. Picking a swatch or reloading edited fields changes the working color and calls
 * install again. Confirm stores the color in the host document and closes the view.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * A simple color picker.
 */
public class ColorPicker extends View
    implements ExtendedActionListener {
  
  private ActionListenerHelper actionHelper;
  private Document hostDocument;
  private int index;
  /**
   * originalColor stays at the host value read at construction; color is the working choice shown
   * in the second swatch and written on confirm.
   */
  private Color originalColor, color;

  public ColorPicker( Application application,
                      Document hostDocument,
                      int index ) {
    super( application, new Gui5Ref( ColorPicker.class, new DocumentLink( hostDocument ).toString() ) );
    this.hostDocument = hostDocument;
    this.index = index;
    actionHelper = new ActionListenerHelper( this );
    setActionListener( this );
    getDocument();
    originalColor = hostDocument.colorValue( index );
    color = originalColor;
    install();
  }

  private void install() {
    
    // The view and its document are emptied first so that each call to install starts over, rather
    // than adding fR, fG and fB a second time.
    clear();
    document.clear();
    
    try {
      
      RapidView rapidView = new RapidView( application,
                                           this,
                                           "ColorPicker.rav" );
      rapidView.install( this );
      
      get( "s1" ).setBackgroundColor( originalColor );
      ((LabelComponent)get( "s1" )).setCaption( HtmlUtils.format( originalColor ) );
      get( "s2" ).setBackgroundColor( color );
      ((LabelComponent)get( "s2" )).setCaption( HtmlUtils.format( color ) );

      // Each field is seeded from color and then marked unchanged, so updateModel reacts only to
      // edits the user makes afterwards.
      document.addValue( "fR", new Value( color.getRed() ), false );
      document.setProperty( "fR", "TextColumns", new Value( 6 ) );
      document.getValue( "fR" ).setUnchanged();
      document.addValue( "fG", new Value( color.getGreen() ), false );
      document.setProperty( "fG", "TextColumns", new Value( 6 ) );
      document.getValue( "fG" ).setUnchanged();
      document.addValue( "fB", new Value( color.getBlue() ), false );
      document.setProperty( "fB", "TextColumns", new Value( 6 ) );
      document.getValue( "fB" ).setUnchanged();
      
      // A grid of 39 rows by 40 columns, with YTHIRD = 13 and YTHIRD2 = 26 splitting the rows into
      // three bands.
      final int
        YRES = 39,
        XRES = 40;
      final int
        YTHIRD = YRES / 3,
        YTHIRD2 = YTHIRD * 2;
      
      for( int i = 0; i < YRES; i++ ) {
        // Grey ramp from white to black: i = 0 gives 255, i = 19 gives 255 - (int)127.5 = 128, and
        // i = 38 gives 0.
        int grey = 255 - (int)((float)i / (float)(YRES - 1) * 255.0f);
        Color c = new Color( grey, grey, grey );
        String code = HtmlUtils.format( c );
        // The action command is "Pick_" plus the formatted code without its first character;
        // actionPerformed parses that remainder as base 16.
        ViewComponent component
          = addButton(
              new Geometry( 1, 1, i, 0 ),
              null,
              "new_time_entry.gif",
              code,
              "actionEvent:Pick_" + code.substring( 1 ),
              "MAIN" );
        component.setBackgroundColor( c );
      }
      
      for( int y = 0; y < YRES; y++ ) {
        for( int x = 0; x < XRES; x++ ) {
          float
            h = (float)x / (float)(XRES - 1),
            b,
            s;
          // yInv counts rows from the bottom, so y = 38 gives yInv = 0.
          int yInv = YRES - 1 - y;
          // Bottom band, yInv 0 to 12: brightness falls from 1 to 0 while saturation rises from 0
          // to 1, so it runs from white to black.
          if( yInv < YTHIRD ) {
            b = 1.0f - (float)yInv / (float)(YTHIRD - 1);
            s = (float)yInv / (float)(YTHIRD - 1);
          }
          else if( yInv >= YTHIRD && yInv < YTHIRD2 ) {
            // Middle band, yInv 13 to 25: brightness and saturation both rise from 0 to 1, from
            // black to the full hue.
            b = (float)(yInv - YTHIRD) / (float)(YTHIRD - 1);
            s = (float)(yInv - YTHIRD) / (float)(YTHIRD - 1);
          }
          else {
            b = 1.0f;
            // Top band, yInv 26 to 38: brightness stays at 1 while saturation falls from 1 to 0,
            // from the full hue back to white.
            s = 1.0f - (float)(yInv - YTHIRD2) / (float)(YTHIRD - 1);
          }
          // HSBtoRGB packs the color into an int; the Color(int) constructor ignores the top byte,
          // so the result is opaque.
          Color c = new Color( Color.HSBtoRGB( h, s, b ) );
          String code = HtmlUtils.format( c );
          ViewComponent component
            = addButton(
                new Geometry( 1, 1, y, 1 + x ),
                null,
                "new_time_entry.gif",
                code,
                "actionEvent:Pick_" + code.substring( 1 ),
                "MAIN" );
          component.setBackgroundColor( c );
        }
      }
      
    } catch( DuplicateValueException e ) {
    } catch( IOException ex ) {
      application.log( ex );
    }
    
    redisplay();
  }

  @Override
  public void actionPerformed( ActionEvent actionEvent )
  throws Exception {
    // For example, "Pick_FF8000" parses to 0xFF8000, which is red 255, green 128, blue 0.
    if( actionEvent.getActionCommand().startsWith( "Pick_" ) ) {
      color
        = new Color(
              Integer.parseInt(
                  StringUtils.after( actionEvent.getActionCommand(), "Pick_" ), 16 ) );
      // Reinstalling reseeds the fields from the picked color, so RGB values typed but not
      // reloaded are dropped.
      install();
    }
    else {
      actionHelper.handle( actionEvent );
    }
  }

  public void reload( ActionEvent actionEvent, View source ) throws BsmException {
    // The view is rebuilt only when a field changed; otherwise nothing happens.
    if( updateModel() ) {
      install();
    }
  }

  public void cancel( ActionEvent actionEvent, View source ) throws BsmException {
    application.close( this );
  }

  public void confirm( ActionEvent actionEvent, View source ) throws BsmException {
    // Typed RGB values, when any were edited, replace the last picked color before it is stored.
    updateModel();
    // type 7: the host value is a collection, so the color is appended
    if( hostDocument.getValue( index ).getType() == 7 ) {
      hostDocument.collectionValue( index ).add( Value.create( color.getRGB() ) );
    }
    else {
      // getRGB includes the alpha byte, so an opaque color is stored as a negative int
      // (0xFFRRGGBB).
      hostDocument.setValue( index, color.getRGB() );
    }
    application.close( this );
  }
  
  /**
   * 
   * @return true if model has changed. False otherwise
   **/
  private boolean updateModel() {
    // When none of the three fields changed, color is left as it is. new Color(r, g, b) throws
    // IllegalArgumentException for any component outside 0 to 255.
    if( !document.getValue( "fR" ).hasChanged() &&
        !document.getValue( "fG" ).hasChanged() &&
        !document.getValue( "fB" ).hasChanged() ) {
      return false;
    }
    color = new Color( document.intValue( "fR" ),
                       document.intValue( "fG" ),
                       document.intValue( "fB" ) );
    return true;
  }

}
