/*
 * PDF flavour of the writer: getInstance binds an iText PDF writer to the document and the
 * inherited output stream, and installHeaderFooter turns the element vectors collected by
 * BaseWriter into iText HeaderFooter objects. Header elements are joined into one unnumbered
 * header, footer parts flank the page number, and a bare centred page number is used when only
 * numbering is requested. startPage can repeat the header elements into the open document.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class PdfWriter extends BaseWriter {

    /**
     * Shared empty phrase used for a missing side of the footer and as the text of a bare
     * page-number footer.
     */
    private static Phrase empty = new Phrase( "" );

    public PdfWriter( OutputStream out ) {
        super( out );
    }


    protected void getInstance()
        throws DocumentException {

        docWriter = com.lowagie.text.pdf.PdfWriter.getInstance( document, stream );
    }

    /**
     * Elements a Phrase rejects are logged by class and skipped, so one bad element does not lose
     * the rest of the header or footer.
     */
    protected void installHeaderFooter( boolean showPageNumbers ) {

        com.lowagie.text.Phrase phrase = null;

        for( int i = 0; headerElements != null && i < headerElements.size(); i++ ) {
            try {
                if( phrase == null ) {
                    phrase = new Phrase();
                }

                // A single space goes only between header elements, e.g. three elements give A
                // space B space C.
                if( i > 0 ) {
                    phrase.add( new Chunk( " " ) );
                }

                phrase.add( (Element) headerElements.get( i ) );
            }
            catch( Exception ex ) {
                Logger.getLogger( "bsm.format.itext.pdf" ).error( headerElements.get( i ).getClass() + " is currently not supported in pdf header", ex );
            }
        }

        if( phrase != null ) {
            HeaderFooter headerFooter = new HeaderFooter( phrase, false );
            headerFooter.setBorder( com.lowagie.text.Rectangle.NO_BORDER );
            document.setHeader( headerFooter );
        }

        com.lowagie.text.Phrase phraseLeft = null;

        // Left parts are each followed by a space and right parts preceded by one, so both sides
        // keep a gap to the page number between them.
        for( int i = 0; footerElementsLeftOfPageNumber != null && i < footerElementsLeftOfPageNumber.size(); i++ ) {
            try {
                if( phraseLeft == null ) {
                    phraseLeft = new Phrase();
                }

                phraseLeft.add( (Element) footerElementsLeftOfPageNumber.get( i ) );
                phraseLeft.add( new Chunk( " " ) );
            }
            catch( Exception ex ) {
                Logger.getLogger( "bsm.format.itext.pdf" ).error( footerElementsLeftOfPageNumber.get( i ).getClass() + " is currently not supported in pdf footer", ex );
            }
        }

        com.lowagie.text.Phrase phraseRight = null;

        for( int i = 0; footerElementsRightOfPageNumber != null && i < footerElementsRightOfPageNumber.size(); i++ ) {
            try {
                if( phraseRight == null ) {
                    phraseRight = new Phrase();
                }

                phraseRight.add( new Chunk( " " ) );
                phraseRight.add( (Element) footerElementsRightOfPageNumber.get( i ) );
            }
            catch( Exception ex ) {
                Logger.getLogger( "bsm.format.itext.pdf" ).error( footerElementsRightOfPageNumber.get( i ).getClass() + " is currently not supported in pdf footer", ex );
            }
        }

        // With no footer parts, a footer is set only when page numbers are wanted, and it then
        // holds just the centred number.
        if( phraseLeft == null && phraseRight == null ) {
            if( showPageNumbers ) {
                HeaderFooter headerFooter = new HeaderFooter( empty, true );
                headerFooter.setBorder( com.lowagie.text.Rectangle.NO_BORDER );
                headerFooter.setAlignment( com.lowagie.text.Paragraph.ALIGN_CENTER );
                document.setFooter( headerFooter );
            }
        }
        else {
            // When either part exists, the two-phrase HeaderFooter places the page number between
            // them whatever showPageNumbers says.
            if( phraseLeft == null ) {
                phraseLeft = PdfWriter.empty;
            }

            if( phraseRight == null ) {
                phraseRight = PdfWriter.empty;
            }

            HeaderFooter headerFooter = new HeaderFooter( phraseLeft, phraseRight );
            headerFooter.setBorder( com.lowagie.text.Rectangle.NO_BORDER );
            document.setFooter( headerFooter );
        }
    }

    /**
     * Acts only on an open document; each header element is added to the current container, and
     * failures are logged per element.
     */
    public void startPage( com.lowagie.text.pdf.PdfWriter pdfWriter, Document pdfDocument ) {


        if( document.isOpen() ) {
            for( int i = 0; headerElements != null && i < headerElements.size(); i++ ) {
                try {
                    add( (Element) headerElements.get( i ) );
                }
                catch( FormatterException ex ) {
                    Logger.getLogger( "bsm.format" ).error( "Error creating header", ex );
                }
            }
        }
    }

}
