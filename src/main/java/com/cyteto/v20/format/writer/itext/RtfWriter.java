/*
 * Turns formatter tokens into an RTF document by running them through an iText document that the
 * base writer drives, with an iText RTF writer attached to the output stream. Header and footer
 * element lists collected by the base writer are wrapped into one table each and installed for
 * every page slot. An empty footer with the page-number flag can stand in when no footer elements
 * exist. Tables open here are pushed on the shared container stack, and page-number tokens become
 * RTF page-number fields instead of plain text.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.PageNumber;
import com.cyteto.v20.format.token.Text;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfHeaderFooter;
import com.lowagie.text.rtf.RtfHeaderFooters;
import com.lowagie.text.rtf.RtfPageNumber;

import java.io.OutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RtfWriter extends BaseWriter {
	
	/**
	 * One phrase with no text, shared by every instance, used as the content of the
	 * page-number-only footer.
	 */
	private static Phrase empty = new Phrase( "" );

	
	/**
	 * A rtf writer is based on an itext document.
	 */
	public RtfWriter( OutputStream stream ) {
	
		super( stream );
	
	}	
	
	protected void getInstance() throws DocumentException {
	
		// Binds the inherited document to the output stream; docWriter, document and stream are
		// inherited fields, so this must run before content is added to the document.
		docWriter = com.lowagie.text.rtf.RtfWriter.getInstance( document, stream );
	
	}
	
	
	protected void installHeaderFooter( boolean showPageNumbers ) {
		
		// Header:
		RtfHeaderFooters headerFooters = createHeaderFooters( headerElements, false );
		// The header is installed from the result as it is, including null when there are no
		// header elements or the table could not be built.
		document.setHeader( headerFooters );
		
		// Footer:
		headerFooters = createHeaderFooters( footerElements, showPageNumbers );
		if ( headerFooters != null ) {
			
			document.setFooter( headerFooters );
			
		}
		
		// Show page numbers?
		else if ( showPageNumbers ) {
			
			// Reached only when there are no footer elements but page numbers are wanted: a
			// borderless, centred footer holding the empty phrase, built with the true flag.
			RtfHeaderFooter headerFooter = new RtfHeaderFooter( empty, true );
			headerFooter.setBorder( 0 );
			headerFooter.setAlignment( Element.ALIGN_CENTER );
			document.setFooter( headerFooter );
			
		}
		
	}
	
	@SuppressWarnings( "unchecked" )
	private RtfHeaderFooters createHeaderFooters( Vector elements, boolean pageNumbers ) {
		
		if ( elements == null ) {
			
			return null;
			
		}
		else if ( elements.size() == 0 ) {
			
			return null;
			
		}
		
		try {
			
			Table table = null;
			// A list holding exactly one Table uses that table as it is; any other list is stacked
			// into a single borderless cell of a new one-column table.
			if ( elements.size() == 1 && elements.get( 0 ) instanceof Table ) {
				
				table = (Table)elements.get( 0 );
				
			}
			else {
				
				table = new Table( 1 );
				table.setBorderWidth( 0 );
				
				Cell cell = new Cell();
				cell.setBorderWidth( 0 );
				for ( int i=0; i<elements.size(); ++i ) {
				
					if ( elements.get( i ) instanceof Table ) {
						
						// A table among several elements aborts with an unchecked exception, which
						// the BadElementException handler below does not catch, so it leaves
						// installHeaderFooter.
						throw new NullPointerException( "Multiple tables or nested tables are not allowed in rtf header" );
						
					}
					
					cell.addElement( (Element)elements.get( i ) );
				
				}
				
				table.addCell( cell );
				
			}
			RtfHeaderFooter rtfHeader = new RtfHeaderFooter( table );
			rtfHeader.setBorderWidth( 0 );
			rtfHeader.setBorder( 0 );
			
			// Same header/footer for all page types
			RtfHeaderFooters headerFooters = new RtfHeaderFooters();
			// The same header/footer object goes into all four slots, 0 through 3.
			headerFooters.set( 3, rtfHeader );
			headerFooters.set( 0, rtfHeader );
			headerFooters.set( 1, rtfHeader );
			headerFooters.set( 2, rtfHeader );
			
			return headerFooters;
			
		}
		
		catch ( BadElementException ex ) {
		
			Logger.getLogger( "bsm.format.itext" ).error( "Error setting rtf header", ex );
			return null;
			
		}
		
	}
	
	
	public void _writeTable( com.cyteto.v20.format.token.Table table ) throws FormatterException {
				
		try {
			
		// Opens an iText table with the token's column count, border, colour, spacing and padding;
		// later cell tokens are added through the container stack.
		Table itextTable = new Table( table.getColumns() );
		itextTable.setBorder( Table.LEFT | Table.RIGHT | Table.TOP | Table.BOTTOM );
		itextTable.setBorderColor( table.getBorderColor() );
		itextTable.setBorderWidth( table.getBorder() );
		itextTable.setAutoFillEmptyCells( true );
		itextTable.setSpacing( table.getCellspacing() );
		itextTable.setPadding( table.getCellpadding() );
		
		// A percentage width is applied only when no positive absolute width is given; for example
		// absolute 0 and percent 80 give setWidth(80), while absolute 300 sets no width here.
		if ( table.getWidthAbsolute() <= 0 && table.getWidthPercent() > 0 ) {
			
			itextTable.setWidth( table.getWidthPercent() );
			
		}
		
		// The pushed table stays on the container stack and receives the following content until
		// it is closed.
		containers.push( itextTable );
		
		}
		
		catch ( BadElementException ex ) {
			
			throw new FormatterException( ex, "Error creating table" );
			
		}
		
	}
	
	
	/**
	 * Writes a text or "page number string" token.
	 */
	public void writeText( Text text ) throws FormatterException {
		
		// Page-number tokens become an RTF page-number field in the token's font, so the number is
		// filled in by the reader for each page; other text takes the base path.
		if ( text instanceof PageNumber ) { 
			
			Font font = getItextFont( text );
			add( new RtfPageNumber( text.getText(), font ) );
			
		}
		else {
			
			super.writeText( text );
			
		}
		
	}
	
	
}
