/*
 * Streams report content into a formatter writer as it is produced. The constructor picks a writer
 * for the output format and immediately writes a Document token with orientation, paper size, font
 * and font size. add and addFinalHTML wrap each piece in a Part, whose kind decides whether
 * writeText, writeImage, writePageBreak, writeSpace or the spreadsheet's own formatting emits
 * tokens. write moves the content gathered so far into a new writer for another target and format.
 * flush and close finish the current writer when it is an IOWriter.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Reporting;

import java.awt.Color;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writes results to a document, while the document is being composed.
 */
public class DocumentWriter implements Reporting {

  
  /**
   * Used to log the formatter and application errors, which are caught rather than thrown. It is
   * also passed to spreadsheets when they format themselves.
   */
  private Application application;
  /**
   * Replaced by write, so getWriter and any later parts use the most recent writer.
   */
  private Writer writer;
  
  /**
   * Marker passed to add to request a page break; it carries no data.
   */
  public static class PageBreak {

  }
  
  /**
   * Marker passed to add to request an empty text line.
   */
  public static class Space {
    
  }
  
  
  
  public DocumentWriter( Application application, OutputStream target,
                         ChartResult r ) throws BsmException {
    
    this.application = application;
    
    writer = createWriter( target, OutputFormat.fromLegacy( r.getFormat() ) );
    
    Document doc = new Document();
    
    doc.setLandscape( r.getParameters().getLandscapeMode() );
    doc.setPaperSize( r.getParameters().getPaperSize().toLegacy() );
    doc.setFont( (byte) 2 );
    
    // Default font size. It stays 8 when the property is absent or unparseable: "abc" logs a
    // warning and keeps 8, while "10" gives 10.
    float fsize = 8f;
    
    String fsizeS = System.getProperty( "DefaultReportFontSize" );
    if ( fsizeS != null ) {
      try {
        fsize = Float.parseFloat( fsizeS );
      } catch ( NumberFormatException nfe ) {
        Logger.getLogger("bsm").warn( "DefaultReportFontSize is defined as '"+System.getProperty("DefaultReportFontSize")+"' (Visual_Default), which is not a parseable float number." );
      }
    }
    // A configured "0" would otherwise reach the document, so zero also falls back to 8.
    if ( fsize == 0 ) {
      fsize = 8f;
    }
    
    doc.setFontSize( fsize );
    // Written before any part, so it is the first token the writer receives.
    writer.write( doc );
    
  }
  
  
  
  public void flush() {
    if ( writer instanceof IOWriter ) {
      try {
        IOWriter io = (IOWriter) writer;
        // The writer's current document is passed to autoClose before flushing. A
        // FormatterException is logged, not rethrown.
        io.autoClose( io.getDocument() );
        io.flush();
      } catch ( FormatterException fe ) {
        application.log( fe );
      }
    }
  }
  
  
  
  public void close() {
    // Flushing first makes the auto-closing step run before the writer is closed.
    flush();
    
    if ( writer instanceof IOWriter ) {
      try {
        IOWriter io = (IOWriter) writer;
        io.close();
      } catch ( FormatterException fe ) {
        application.log( fe );
      }
    }
  }
  
  
  
  /**
   * The argument's static type is Object, so this uses Part(Object), which turns a String into a
   * Text part rather than final HTML.
   */
  public void add( Object part ) {
    writePart( new Part( part ) );
  }
  
  
  
  /**
   * A String argument selects Part(String), which marks the content as raw HTML for writeStraight.
   */
  public void addFinalHTML( String finalHTML ) {
    writePart( new Part( finalHTML ) );
  }
  
  
  
  public void write( OutputStream target, byte format ) throws BsmException {
    
    // The current writer must also be a TokenStream. It is written as one token into the new
    // writer, carrying the content added so far to the new target and format.
    TokenStream ts = (TokenStream) writer;
    writer = createWriter( target, OutputFormat.fromLegacy( format ) );
    writer.write( ts );
    
    flush();
  }
  
  
  
  /**
   * Errors from any write step are logged through the application and that part is skipped, so
   * later parts are still written.
   */
  private void writePart( Part part ) {
    try {
      
      // only supported for HTML
      if ( part.isFinalHTML ) {
        ((HtmlWriter) writer).writeStraight( part.getFinalHTML() );
      }
      
      // A final-HTML part holds a plain String, so none of these checks match and nothing more is
      // written for it.
      if ( part.isText() ) {
        writeText( part.getText() );
      } else if ( part.isSpreadSheet() ) {
        writeSpreadSheet( part.getSpreadSheet() );
      } else if ( part.isImage() ) {
        writeImage( part.getImage() );
      } else if ( part.isPageBreak() ) {
        writePageBreak();
      } else if ( part.isSpace() ) {
        writeSpace();
      } else if ( part.isToken() ) {
        writer.write( part.getToken() );
      }
    } catch ( BsmException e ) {
      application.log( e );
    }
  }
  
  
  
  private void writeText( com.cyteto.v20.gui.cgi.html.Text text )
            throws FormatterException {
    
    Token token = com.cyteto.v20.format.token.Text.line(text.getText());
    
    int size = text.getSize();
    
    // Maps sizes 1 to 7 onto points 8, 10, 12, 16, 24, 36 and 48, so size 4 gives 16. Any other
    // value, such as 0 or 9, keeps 10.
    int us = 10;
    if ( size == 1 ) us = 8;
    if ( size == 2 ) us = 10;
    if ( size == 3 ) us = 12;
    if ( size == 4 ) us = 16;
    if ( size == 5 ) us = 24;
    if ( size == 6 ) us = 36;
    if ( size == 7 ) us = 48;
    token.setFontSize( us );
    
    Color fg = text.getColor();
    if ( fg == null ) fg = Color.black;
    token.setForegroundColor( fg );
    
    token.setBold( text.getBold() );
    token.setUnderline( text.getUnderline() );
    token.setItalic( text.getItalic() );
    
    // Font code 2 is the default. Only a name starting with "courier", compared in lower case,
    // switches to 3.
    token.setFont( (byte) 2 );
    if ( text.getFont() != null ) {
      String fn = text.getFont().toLowerCase();
      if ( fn.startsWith( "courier" ) ) {
        token.setFont( (byte) 3 );
      } else if ( fn.startsWith( "arial" ) ) {
        token.setFont( (byte) 2 );
      } else if ( fn.startsWith( "helvetica" ) ) {
        token.setFont( (byte) 2 );
      }
    }
    
    writer.write( token );
  }

  
  
  private void writePageBreak() throws FormatterException {
    writer.write(new Page());
  }
  
  
  
  private void writeSpace() throws FormatterException {
    writer.write(com.cyteto.v20.format.token.Text.line(""));
  }
  
  
  
  private void writeSpreadSheet( SpreadSheet spreadSheet )
                           throws BsmException {
    // The spreadsheet writes its own tokens into the shared writer, on the worksheet that
    // Part.getSpreadSheet reselected.
    spreadSheet.format( application, writer );
  }
  
  
  
  private void writeImage( com.cyteto.v20.gui.cgi.html.Image image )
                     throws FormatterException {
    writer.write( new com.cyteto.v20.format.token.Image( image.getImage() ) );
  }
  
  
  
  /**
   * XLS and XLSX both use HSSFWriter, with the extra true argument for XLSX. Any format not listed
   * raises a RuntimeException.
   */
  private IOWriter createWriter( OutputStream target, OutputFormat format )
                         throws BsmException {
    
    if ( format == OutputFormat.HTML ) {
      HtmlWriter hw = new HtmlWriter( target );
      // Only a web-based application is handed to the HTML writer.
      if ( application instanceof WebBasedApplication ) {
        hw.setApplication((WebBasedApplication) application );
      }
      return hw;
    } if ( format == OutputFormat.PDF ) {
      return new PdfWriter( target );
    } else if ( format == OutputFormat.RTF ) {
      return new RtfWriter( target );
    } else if ( format == OutputFormat.XLS ) {
      return new HSSFWriter( target );
    } else if ( format == OutputFormat.XLSX ) {
      return new HSSFWriter( target, true );
    } else if ( format == OutputFormat.CSV ) {
      return new CsvWriter( target );
    } else {
      throw new RuntimeException( "Format '" + format
                                + "' is not a supported format." );
    }
    
  }
  
  
  
  /**
   * Wraps one added item and reports its kind. writePart tests the kinds from text to token, and
   * the first match wins.
   */
  private class Part {
    
    
    private Object object;
    /**
     * The spreadsheet's current worksheet when the part was created.
     */
    private String worksheet;
    
    public Part( Object content ) {
      this.object = content;
      if ( content instanceof SpreadSheet ) {
        worksheet = ((SpreadSheet) content).getCurrentWorksheet();
      } else if ( content instanceof String ) {
        // Plain strings become Text, so they get writeText's default styling.
        this.object = new Text( (String) content );
      }
    }
    
    protected boolean isFinalHTML = false;
    
    public Part( String finalHTML ) {
      this.object = finalHTML;
      isFinalHTML = true;
    }
    
    
    public boolean isText() {
      return object instanceof Text;
    }
    
    public Text getText() {
      return (Text) object;
    }
    
    
    public String getFinalHTML() {
      return (String) object;
    }
    
    
    public boolean isSpreadSheet() {
      return object instanceof SpreadSheet;
    }
    
    public SpreadSheet getSpreadSheet() {
      ((SpreadSheet) object).selectWorksheet( worksheet );
      return (SpreadSheet) object;
    }
    
    
    public boolean isImage() {
      return object instanceof Image;
    }
    
    public Image getImage() {
      return (Image) object;
    }
    
    
    public boolean isPageBreak() {
      return object instanceof PageBreak;
    }
    
    
    public boolean isSpace() {
      return object instanceof Space;
    }
    
    
    public boolean isToken() {
      return object instanceof Token;
    }
    
    public Token getToken() {
      return (Token) object;
    }
    
    
  }
  

  /**
   * @return the writer
   */
  public Writer getWriter() {
    // After write has been called, this is no longer the writer created in the constructor.
    return writer;
  }
  
  
}
