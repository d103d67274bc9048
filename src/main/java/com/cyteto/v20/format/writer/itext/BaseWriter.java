/*
 * Abstract base that renders a tree of format tokens into an iText document; subclasses supply the
 * concrete DocWriter and the header/footer installation. Each write call for a nested token pushes
 * its iText counterpart onto the containers stack, and the matching close call pops it, while
 * add() places an element into whatever sits on top of that stack. writeDocument must run first,
 * since it creates the document, binds the writer through getInstance and pushes the document as
 * the bottom container. Separate stacks track open sections and, for each open table, the column
 * width statistics applied when the table closes.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.Constants;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class BaseWriter extends IOWriter {

    protected Document document;

    /**
     * Set by the subclass in getInstance, which writeDocument calls after the iText document
     * exists and before it is opened.
     */
    protected DocWriter docWriter;

    /**
     * Filled by flushing a header or footer token while the vector is on top of containers, so
     * elements added through add() land here; installHeaderFooter reads them afterwards.
     */
    protected Vector<Element> headerElements;

    protected Vector<Element> footerElements;

    /**
     * Hold the footer parts flushed with selector byte 1 and 2, which PdfWriter places left and
     * right of the page number.
     */
    protected Vector<Element> footerElementsLeftOfPageNumber;

    protected Vector<Element> footerElementsRightOfPageNumber;

    /**
     * Number given to the next level-1 section; it starts at 1 and is incremented each time
     * writeSection creates a Chapter.
     */
    protected int chapterNo = 1;

    /**
     * Open chapter and sections from the outermost down; writeSection trims it before pushing, so
     * its top is the parent of the next subsection.
     */
    protected Stack<Section> sections = new Stack<Section>();

    /**
     * Current targets for add(): the Document, a Chapter or Section, Table, Cell, Paragraph, or a
     * Vector collecting header or footer elements. Pushes and pops must pair up between write and
     * close calls, or later elements land in the wrong container.
     */
    protected Stack<Object> containers = new Stack<Object>();

    /**
     * Tables whose leading run of header cells is still open; the first non-header cell written
     * into such a table ends its header rows.
     */
    private Set<Table> writingTableHeader = new HashSet<Table>();

    /**
     * Shared by all instances and filled by initConstants on first construction; pageSizes maps
     * legacy paper size codes to iText rectangles, fonts maps font codes to FontFactory names.
     */
    protected static Constants pageSizes;

    protected static Constants fonts;

    /**
     * One averager per open table, innermost on top, fed with the text of each cell so closeTable
     * can derive relative column widths.
     */
    private Stack<ColumnWidthAverager> columnWidthAveragers = new Stack<ColumnWidthAverager>();

    public BaseWriter( OutputStream out ) {
        super( out );

        if( pageSizes == null ) {
            initConstants();
        }
    }


    /**
     * A SimpleCell becomes a complete iText cell holding its text and is added at once; any other
     * cell is pushed empty as a container, filled by the tokens written inside it and handed to
     * the table by closeCell. The current container must be the Table pushed by writeTable, or the
     * cast fails.
     */
    public void writeCell( Cell cell )
        throws FormatterException {

        com.lowagie.text.Cell itextCell = null;

        if( cell instanceof SimpleCell ) {
            try {
                Chunk chunk = new Chunk( ((SimpleCell) cell).stringValue() );
                Font font = getItextFont( cell );
                // Leading of 1.0 times the font size, so the line spacing follows the cell's font.
                float leading = font.leading( 1.0f );
                chunk.setFont( font );

                Paragraph paragraph = new Paragraph( leading, chunk );
                paragraph.setAlignment( getHorizontal( cell.getAlign() ) );
                itextCell = new com.lowagie.text.Cell( paragraph );
            }
            catch( BadElementException ex ) {
                Logger.getLogger( "bsm.format" ).error( "Error writing itext cell '" + cell + "'", ex );
                throw new FormatterException( ex );
            }
        }
        else {
            itextCell = new com.lowagie.text.Cell();
        }

        Table itextTable = (Table) containers.peek();

        // Once a table is in the header set, the first ordinary cell calls endHeaders and removes
        // it; a header cell after that puts the table back in the set and starts a new header run.
        if( (writingTableHeader.contains( itextTable )) && !(cell.getHeader()) ) {
            itextTable.endHeaders();
            writingTableHeader.remove( itextTable );
        }

        if( cell.getHeader() ) {
            writingTableHeader.add( itextTable );
        }

        itextCell.setColspan( cell.getColSpan() );
        itextCell.setRowspan( cell.getRowSpan() );
        itextCell.setBackgroundColor( cell.getBackgroundColor() );

        if( cell.getBorder() > 0 ) {
            itextCell.setBorder( Rectangle.BOX );
            itextCell.setBorderColor( cell.getBorderColor() );
            // The iText border width is half the token's border, e.g. a border of 3 gives 1.5; the
            // table border in writeTable is not halved.
            itextCell.setBorderWidth( cell.getBorder() / 2.0F );
        }
        else {
            itextCell.setBorder( Rectangle.NO_BORDER );
        }

        itextCell.setHorizontalAlignment( getHorizontal( cell.getAlign() ) );
        itextCell.setVerticalAlignment( getVertical( cell.getVAlign() ) );

        // Every cell, simple or not, is opened in the innermost table's averager; simple cells are
        // closed here right after their text is recorded, others in closeCell.
        ColumnWidthAverager widths = (ColumnWidthAverager) columnWidthAveragers.peek();
        widths.open( cell );

        if( cell instanceof SimpleCell ) {
            add( itextCell );

            widths.addText( cell, ((SimpleCell) cell).stringValue() );
            widths.close( cell );
        }
        else {
            // Stays on the stack until closeCell pops it and adds it to the table.
            containers.push( itextCell );
        }
    }

    public void writeImage( Image image )
        throws FormatterException {

        // For RtfWriter the image is wrapped in a paragraph with zero leading, pushed as the
        // container so add() puts the image inside it, and added to the enclosing container at the
        // end.
        if( this instanceof RtfWriter ) {
            containers.push( new Paragraph( 0.0f ) );
        }

        try {
            // Sources are tried in the order filename, URL, in-memory image; if none is set
            // nothing is added. Unreadable or malformed sources produce the text no image instead
            // of failing, while a BadElementException aborts the write.
            if( image.getFilename() != null ) {
                add( com.lowagie.text.Image.getInstance( image.getFilename() ) );
            }
            else if( image.getUrl() != null ) {
                add( com.lowagie.text.Image.getInstance( image.getUrl() ) );
            }
            else if( image.getImage() != null ) {
                java.awt.Color backGround = image.getBackgroundColor();

                if( backGround == null ) {
                    // Background used when converting the in-memory image; white when the token
                    // gives none.
                    backGround = Color.white;
                }

                add( com.lowagie.text.Image.getInstance( image.getImage(), backGround ) );
            }
        }
        catch( BadElementException ex ) {
            throw new FormatterException( ex );
        }
        catch( MalformedURLException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error adding image", ex );
            add( new Chunk( "no image" ) );
        }
        catch( IOException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error adding image", ex );
            add( new Chunk( "no image" ) );
        }

        if( this instanceof RtfWriter ) {
            add( (Paragraph) containers.pop() );
        }
    }

    /**
     * Replaces the header and footer with the page's own where given, installs them and starts a
     * new page; a part the page does not define keeps the vector collected earlier.
     */
    public void writePage( Page page )
        throws FormatterException {
        if( page.getHeader() != null ) {
            headerElements = new Vector<Element>();
            containers.push( headerElements );
            page.getHeader().flush( this );
            containers.pop();
        }

        if( page.getFooter() != null ) {
            footerElements = new Vector<Element>();
            containers.push( footerElements );
            page.getFooter().flush( this );
            containers.pop();

            // The footer is flushed three times: whole, then with selector byte 1 and 2 into
            // separate vectors for the parts left and right of the page number.
            footerElementsLeftOfPageNumber = new Vector<Element>();
            containers.push( footerElementsLeftOfPageNumber );
            page.getFooter().flush( this, true, (byte) 1 );
            containers.pop();

            footerElementsRightOfPageNumber = new Vector<Element>();
            containers.push( footerElementsRightOfPageNumber );
            page.getFooter().flush( this, true, (byte) 2 );
            containers.pop();
        }

        installHeaderFooter( page.getShowPageNumber() );

        try {
            // An ExceptionConverter from newPage is only logged, so writing continues on the
            // current page.
            document.newPage();
        }
        catch( ExceptionConverter ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error creating page break", ex );
        }
    }

    /**
     * Must be the first call: it creates the iText document in the requested paper size, rotated
     * for landscape, collects header and footer, lets the subclass bind its writer, installs
     * header and footer and only then opens the document, which stays the bottom container until
     * closeDocument.
     */
    public void writeDocument( com.cyteto.v20.format.token.Document doc )
        throws FormatterException {

        // Looks the paper size up in the shared pageSizes table built by initConstants.
        Rectangle pageSize = (Rectangle) pageSizes.map( doc.getPaperSize() );

        if( doc.getLandscape() )
            this.document = new com.lowagie.text.Document( pageSize.rotate() );
        else
            this.document = new com.lowagie.text.Document( pageSize );

        if( doc.getHeader() != null ) {
            headerElements = new Vector<Element>();
            containers.push( headerElements );
            doc.getHeader().flush( this );
            containers.pop();
        }

        if( doc.getFooter() != null ) {
            footerElements = new Vector<Element>();
            containers.push( footerElements );
            doc.getFooter().flush( this );
            containers.pop();

            footerElementsLeftOfPageNumber = new Vector<Element>();
            containers.push( footerElementsLeftOfPageNumber );
            doc.getFooter().flush( this, true, (byte) 1 );
            containers.pop();

            footerElementsRightOfPageNumber = new Vector<Element>();
            containers.push( footerElementsRightOfPageNumber );
            doc.getFooter().flush( this, true, (byte) 2 );
            containers.pop();
        }

        // A failure to create the writer is only logged; the document is still opened afterwards.
        try {
            getInstance();
        }
        catch( DocumentException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error creating writer", ex );
        }

        // Header and footer are installed before document.open(), so they are in place when the
        // first page begins.
        installHeaderFooter( doc.getShowPageNumber() );

        containers.push( document );
        document.open();
    }

    protected abstract void getInstance()
        throws DocumentException;


    /**
     * Turns a level-1 section into a new numbered Chapter and deeper levels into subsections of
     * the innermost remaining open section. The title is prefixed with the section number when
     * present, e.g. number 2.1 and heading Scope give 2.1 Scope.
     */
    public void writeSection( com.cyteto.v20.format.token.Section s )
        throws FormatterException {

        String titleString = s.getHeading();

        if( s.getNumber() != null ) {
            titleString = s.getNumber() + " " + titleString;
        }

        Paragraph title = new Paragraph( titleString );

        // Keeps at most level - 1 open sections, e.g. with three open, a new level-2 section pops
        // down to the chapter alone. For level 2 and below the stack must not end up empty, or
        // peek fails.
        while( sections.size() > s.getLevel() - 1) {
            sections.pop();
        }

        Object o;

        if( s.getLevel() == 1 ) {
            o = new Chapter( title, chapterNo++ );
            sections.clear();
        }
        else {
            // addSection attaches the new section to its parent, so closeSection never adds
            // subsections itself.
            Section parent = sections.peek();
            o = parent.addSection( title, s.getLevel() );
        }

        // Pushed on both stacks: sections for nesting, containers so following content goes into
        // this section until closeSection.
        sections.push( (Section) o );
        containers.push( o );
    }

    public void writeLineBreak( LineBreak lineBreak )
        throws FormatterException {
        add( new Chunk( "\n" ) );
    }

    /**
     * Creates the iText table with the token's column count, border, spacing, padding and width,
     * and pushes it with a fresh averager; cells then arrive through writeCell until closeTable.
     */
    public void writeTable( com.cyteto.v20.format.token.Table tab )
        throws FormatterException {

        try {
            com.lowagie.text.Table itextTable = new com.lowagie.text.Table( tab.getColumns() );

            if( tab.getBorder() > 0 ) {
                itextTable.setBorder( Table.BOX );
                itextTable.setBorderColor( tab.getBorderColor() );
                itextTable.setBorderWidth( tab.getBorder() );
            }
            else {
                itextTable.setBorder( Table.NO_BORDER );
            }

            itextTable.setAutoFillEmptyCells( true );
            itextTable.setAlignment( "left" );

            if( tab.getCellspacing() > 0 ) {
                itextTable.setSpacing( (float) tab.getCellspacing() );
            }

            if( tab.getCellpadding() > 0 ) {
                itextTable.setPadding( (float) tab.getCellpadding() );
            }

            // A percentage width is applied only when no absolute width is set; an absolute width
            // is not passed to the table here.
            if( (tab.getWidthAbsolute() <= 0) && (tab.getWidthPercent() > 0) ) {
                itextTable.setWidth( (float) tab.getWidthPercent() );
            }

            itextTable.setCellsFitPage( true );

            containers.push( itextTable );
            columnWidthAveragers.push( new ColumnWidthAverager( tab ) );
        }
        catch( BadElementException ex ) {
            throw new FormatterException( ex, "Error creating table" );
        }
    }

    public void writeLink( Link l )
        throws FormatterException {
        writeText( l );
    }


    /**
     * Inside a cell the text becomes its own aligned paragraph and is recorded for column widths;
     * elsewhere it is a phrase added to the current container. The line break flag appends a
     * newline to the chunk text.
     */
    public void writeText( Text s )
        throws FormatterException {

        String nl = (s.getLineBreak()) ? "\n" : "";

        Chunk chunk = new Chunk( s.getText() + nl );
        Font font = getItextFont( s );
        float leading = font.leading( 1.0f );
        chunk.setFont( font );

        Color backgroundColor = getBackgroundColor( s );

        if( backgroundColor != null ) {
            chunk.setBackground( backgroundColor );
        }

        Token currentNestedToken = getCurrentNestedToken();

        // getCurrentNestedToken, inherited from IOWriter, decides whether the text sits in a table
        // cell; that cell's alignment then applies to the paragraph.
        if( currentNestedToken instanceof Cell ) {
            Cell cell = (Cell) currentNestedToken;
            Paragraph paragraph = new Paragraph( leading, chunk );
            paragraph.setAlignment( getHorizontal( cell.getAlign() ) );
            add( paragraph );

            ColumnWidthAverager widths = (ColumnWidthAverager) columnWidthAveragers.peek();
            widths.addText( cell, s.getText() );
        }
        else {
            add( new Phrase( leading, chunk ) );
        }
    }

    /**
     * The new paragraph is added to the current container first and then pushed, so elements
     * written before closeParagraph are added with it on top; see add() for a paragraph lying
     * directly on the document.
     */
    public void writeParagraph( com.cyteto.v20.format.token.Paragraph p )
        throws FormatterException {

        Paragraph itextParagraph = new Paragraph();
        add( itextParagraph );
        containers.push( itextParagraph );
    }


    /**
     * Pops the non-simple cell pushed by writeCell; after the pop the table is back on top, so
     * add() passes the cell to addCell.
     */
    public void closeCell( Cell cell )
        throws FormatterException {

        add( (com.lowagie.text.Cell) containers.pop() );

        ColumnWidthAverager widths = (ColumnWidthAverager) columnWidthAveragers.peek();
        widths.close( cell );
    }

    public void closePage()
        throws FormatterException {
    }

    /**
     * Pops the document pushed by writeDocument and closes it; every other container must already
     * be closed.
     */
    public void closeDocument()
        throws FormatterException {

        containers.pop();
        document.close();
    }

    /**
     * Pops both stacks; only a chapter is added to the container beneath, since subsections
     * already belong to their parent.
     */
    public void closeSection( com.cyteto.v20.format.token.Section section )
        throws FormatterException {
        sections.pop();

        Element element = (Element) containers.pop();

        if( section.getLevel() == 1 ) {
            add( element );
        }
    }

    /**
     * Applies the averaged column widths and places the finished table in the container beneath
     * it.
     */
    public void closeTable()
        throws FormatterException {

        ColumnWidthAverager widths = (ColumnWidthAverager) columnWidthAveragers.pop();
        com.lowagie.text.Table itextTable = (com.lowagie.text.Table) containers.pop();

        float[] _widths = widths.getWidths();

        // Columns that received no width get 1, so every column keeps a share, e.g. {0, 4, 0}
        // becomes {1, 4, 1}.
        for( int i = 0; i < _widths.length; i++ ) {
            if( _widths[i] == 0 ) {
                _widths[i] = 1;
            }
        }

        try {
            itextTable.setWidths( _widths );
        }
        catch( BadElementException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error setting widths of table", ex );
        }

        // Inside a header or footer vector the table is stored as is; elsewhere it is wrapped in a
        // left-aligned paragraph with leading 9.
        if( containers.peek() instanceof Vector ) {
            add( itextTable );
        }
        else {
            Paragraph itextParagraph = new Paragraph( 9.0f );
            itextParagraph.setAlignment( Paragraph.ALIGN_LEFT );
            itextParagraph.add( itextTable );
            add( itextParagraph );
        }
    }

    public void closeParagraph()
        throws FormatterException {
        containers.pop();
    }


    /**
     * Maps token alignment codes to iText constants: 0 undefined, 1 left, 2 and 4 center, 3 right;
     * any other code throws a NullPointerException naming the value.
     */
    private static int getHorizontal( byte align ) {
        if( align == 0 )
            return Element.ALIGN_UNDEFINED;
        if( align == 1 )
            return Element.ALIGN_LEFT;
        if( align == 3 )
            return Element.ALIGN_RIGHT;
        if( align == 2 )
            return Element.ALIGN_CENTER;
        if( align == 4 )
            return Element.ALIGN_CENTER;
        throw new NullPointerException( "Value " + align + " is not a valid horizontal alignment" );
    }

    /**
     * Codes 0 undefined, 1 top, 2 middle, 3 bottom; other codes throw like getHorizontal.
     */
    private static int getVertical( byte align ) {
        if( align == 0 )
            return Element.ALIGN_UNDEFINED;
        if( align == 1 )
            return Element.ALIGN_TOP;
        if( align == 3 )
            return Element.ALIGN_BOTTOM;
        if( align == 2 )
            return Element.ALIGN_MIDDLE;
        throw new NullPointerException( "Value " + align + " is not a valid vertical alignment" );
    }

    /**
     * Builds an iText font from the inherited style getters: flags are combined bitwise, e.g. bold
     * and underline give BOLD | UNDERLINE, a size of zero or below falls back to the default size
     * and a missing colour to the default colour.
     */
    protected Font getItextFont( Token t ) {
        int style = Font.NORMAL;

        if( getBold( t ) )
            style |= Font.BOLD;
        if( getItalic( t ) )
            style |= Font.ITALIC;
        if( getUnderline( t ) )
            style |= Font.UNDERLINE;

        byte font = getFont( t );

        if( font == 0 )
            font = getDefaultFont();

        float fontSize = getFontSize( t );

        if( fontSize <= 0 )
            fontSize = getDefaultFontSize();

        Color foregroundColor = getForegroundColor( t );

        if( foregroundColor == null )
            foregroundColor = getDefaultForegroundColor();

        if( t.getForegroundColor() != null )
            return FontFactory.getFont( (String) fonts.map( font ), fontSize, style, foregroundColor );
        else
            return FontFactory.getFont( (String) fonts.map( getFont( t ) ), fontSize, style, foregroundColor );
    }

    /**
     * Adds an element to the container on top of the stack, choosing the add method by its type; a
     * Table accepts only iText cells, and a container of any other type drops the element
     * silently.
     */
    protected void add( Element element )
        throws FormatterException {

        Object container = containers.peek();
        try {
            if( container instanceof Document ) {
                ((Document) container).add( element );
            }
            else if( container instanceof Table ) {
                ((Table) container).addCell( (com.lowagie.text.Cell) element );
            }
            else if( container instanceof com.lowagie.text.Cell ) {
                ((com.lowagie.text.Cell) container).add( element );
            }
            else if( container instanceof Section ) {
                ((Section) container).add( element );
            }
            else if( container instanceof Paragraph ) {
                // A paragraph lying directly on the document does not receive the element; it goes
                // to the document instead, while nested paragraphs take it themselves.
                if( this.containers.size() > 1 && this.containers.get( this.containers.size() - 2 ) instanceof Document )
                    ((Document) this.containers.get( this.containers.size() - 2 )).add( element );
                else
                    ((Paragraph) container).add( element );
            }
            else if( container instanceof Phrase ) {
                ((Phrase) container).add( element );
            }
            else if( container instanceof Vector ) {
                ((Vector<com.lowagie.text.Element>) container).add( element );
            }
        }
        catch( BadElementException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error writing itext element '" + element + "'", ex );
            throw new FormatterException( ex );
        }
        catch( DocumentException ex ) {
            Logger.getLogger( "bsm.format" ).error( "Error writing itext element '" + element + "'", ex );
            throw new FormatterException( ex );
        }
    }

    protected abstract void installHeaderFooter( boolean showPageNumbers );

    /**
     * Fills the static lookup tables; pageSizes keys are the legacy codes of the PaperSize values.
     */
    private void initConstants() {
        pageSizes = new Constants( PaperSize.A4.toLegacy(), PageSize.A4 );
        pageSizes.add( PaperSize.A0.toLegacy(), PageSize.A0 );
        pageSizes.add( PaperSize.A1.toLegacy(), PageSize.A1 );
        pageSizes.add( PaperSize.A2.toLegacy(), PageSize.A2 );
        pageSizes.add( PaperSize.A3.toLegacy(), PageSize.A3 );
        pageSizes.add( PaperSize.A4.toLegacy(), PageSize.A4 );
        pageSizes.add( PaperSize.A5.toLegacy(), PageSize.A5 );
        pageSizes.add( PaperSize.A6.toLegacy(), PageSize.A6 );
        pageSizes.add( PaperSize.A7.toLegacy(), PageSize.A7 );
        pageSizes.add( PaperSize.A8.toLegacy(), PageSize.A8 );
        pageSizes.add( PaperSize.A9.toLegacy(), PageSize.A9 );
        pageSizes.add( PaperSize.A10.toLegacy(), PageSize.A10 );
        pageSizes.add( PaperSize.B0.toLegacy(), PageSize.B0 );
        pageSizes.add( PaperSize.B1.toLegacy(), PageSize.B1 );
        pageSizes.add( PaperSize.B2.toLegacy(), PageSize.B2 );
        pageSizes.add( PaperSize.B3.toLegacy(), PageSize.B3 );
        pageSizes.add( PaperSize.B4.toLegacy(), PageSize.B4 );
        pageSizes.add( PaperSize.B5.toLegacy(), PageSize.B5 );
        pageSizes.add( PaperSize.Letter.toLegacy(), PageSize.LETTER );
        pageSizes.add( PaperSize.Note.toLegacy(), PageSize.NOTE );
        pageSizes.add( PaperSize.Legal.toLegacy(), PageSize.LEGAL );
        pageSizes.add( PaperSize.Halfletter.toLegacy(), PageSize.HALFLETTER );
        pageSizes.add( PaperSize.Ledger.toLegacy(), PageSize.LEDGER );
        pageSizes.add( PaperSize._11x17.toLegacy(), PageSize._11X17 );
        // Font codes 0 and 1 both resolve to Times.
        fonts = new Constants( (byte) 0, "Times" );
        fonts.add( (byte) 0, "Times" );
        fonts.add( (byte) 1, "Times" );
        fonts.add( (byte) 2, "Helvetica" );
        fonts.add( (byte) 3, "Courier" );
        fonts.add( (byte) 4, "Symbol" );
        fonts.add( (byte) 5, "ZapfDingbats" );
    }

}
