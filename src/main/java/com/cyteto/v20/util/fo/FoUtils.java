/*
 * Builds, saves, loads, fills and renders XSL-FO documents modelled as a tree of objects under
 * Root. Writing and reading both register the same annotated classes on an XStreamFile, and
 * reading also limits which types the XML may create. replaceRoot walks a template tree region by
 * region and runs its texts, image sources and background images as Velocity templates against a
 * DataProvider. Along the way it stamps out one copy of a table body or list for each data row.
 * render serialises a tree to a temporary .fo file and runs the bundled FOP script on it to
 * produce a PDF or RTF file.
 */
package com.cyteto.v20.util.fo;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.templating.velocity.Utf8MemoryResourceLoader;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SystemUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;

import org.apache.velocity.Template;

public class FoUtils {
    
    
    
    /**
     * Returns a new tree with only the defaults its constructors set: an empty layout master set
     * and a page sequence holding four side regions and a separate body.
     */
    public static Root generateFo() {
        Root root = new Root();
        return root;
    }
    
    
    public static void writeToFile( Root fo,
                                    File file )
            throws IOException {
        // Annotations are registered before writing so that classes are written under their fo:
        // aliases and field settings, and the file can later be read back by readFromInputStream.
        XStreamFile xfile = makeXfile( file );
        xfile.toCompactXml( fo );
    }
    
    
    public static Root readFromFile( File file )
            throws IOException,
                   ClassNotFoundException {
        return readFromInputStream( new FileInputStream( file ) );
    }
    
    
    public static Root readFromInputStream( InputStream inputStream )
            throws IOException,
                   ClassNotFoundException {
        XStreamFile xfile = new XStreamFile( inputStream );
        // Annotations are registered first so that the fo: element names resolve to these classes,
        // and the type whitelist is installed before fromXml runs.
        registerFo( xfile );
        restrictTypes( xfile.getXStream() );
        // The cast throws ClassCastException if the top element maps to an allowed class other
        // than Root.
        return (Root) xfile.fromXml();
    }
    
    
    /**
     * Sets a whitelist for reading: null, primitives, String, any Collection implementation, and
     * classes in this package or its subpackages; XStream refuses any other type named in the XML.
     */
    private static void restrictTypes( XStream xStream ) {
        // NONE clears every permission granted before it, so it has to come first; the following
        // lines then build the whitelist up from nothing.
        xStream.addPermission( NoTypePermission.NONE );
        xStream.addPermission( NullPermission.NULL );
        xStream.addPermission( PrimitiveTypePermission.PRIMITIVES );
        xStream.allowTypes( new Class[] { String.class } );
        xStream.allowTypeHierarchy( Collection.class );
        // The package name is taken from FoUtils itself, and the ** wildcard also matches nested
        // packages, so the rule follows the model classes if the package is renamed.
        xStream.allowTypesByWildcard( new String[] { FoUtils.class.getPackage().getName() + ".**" } );
    }
    
    
    private static XStreamFile makeXfile( File file )
            throws FileNotFoundException {
        XStreamFile xfile = new XStreamFile( file );
        registerFo( xfile );
        return xfile;
    }
    
    
    /**
     * Processes the XStream annotations of the listed classes so that their aliases, attribute
     * fields and implicit lists apply. Writing and reading both go through here, which keeps the
     * two sides agreeing on element names. Returns the same XStreamFile it was given.
     */
    private static XStreamFile registerFo( XStreamFile xfile ) {
        XStream xStream = xfile.getXStream();
        xStream.processAnnotations( Root.class );
        xStream.processAnnotations( SimplePageMaster.class );
        xStream.processAnnotations( PageSequenceMaster.class );
        xStream.processAnnotations( Block.class );
        xStream.processAnnotations( BlockContainer.class );
        xStream.processAnnotations( ListBlock.class );
        xStream.processAnnotations( Table.class );
        xStream.processAnnotations( Inline.class );
        xStream.processAnnotations( ExternalGraphic.class );
        xStream.processAnnotations( PageNumber.class );
        xStream.processAnnotations( PageNumberCitation.class );
        return xfile;
    }
    
    
    /**
     * Substitutes data into the template tree in place, so the tree passed in is changed. The side
     * regions are handled in list order, and the body is handled afterwards because PageSequence
     * keeps it outside that list.
     */
    public static void replaceRoot( Root template,
                                    DataProvider dataProvider,
                                    ReplaceContext replaceContext )
            throws Exception {
        for ( StaticContent region : template.pageSequence.regions ) {
            replaceRegion( region, dataProvider, replaceContext );
        }
        StaticContent body = template.pageSequence.getRegionBody();
        replaceRegion( body, dataProvider, replaceContext );
    }
    
    
    private static void replaceRegion( StaticContent region,
                                       DataProvider dataProvider,
                                       ReplaceContext replaceContext )
            throws Exception {
        // removeHiddenElements runs on the region before the loop, so the loop visits only the
        // elements that call leaves.
        region.removeHiddenElements( dataProvider );
        for ( StaticContentElement element : region.elements ) {
            replaceStaticContentElement( element, dataProvider, replaceContext );
        }
    }
    
    
    /**
     * Dispatches on the element's runtime type and leaves elements of any other type unchanged. A
     * ListBlock is expanded only when the provider has table data under its id; otherwise it stays
     * as written, placeholders included.
     */
    private static void replaceStaticContentElement( StaticContentElement element,
                                                     DataProvider dataProvider,
                                                     ReplaceContext replaceContext )
            throws Exception {
        if ( element instanceof Block ) {
            Block block = (Block) element;
            replaceBlock( block, dataProvider, replaceContext );
        } else if ( element instanceof BlockContainer ) {
            BlockContainer container = (BlockContainer) element;
            replaceBlockContainer( container, dataProvider, replaceContext );
        } else if ( element instanceof Table ) {
            Table table = (Table) element;
            replaceTable( table, dataProvider, replaceContext );
        } else if ( element instanceof ListBlock ) {
            ListBlock listBlock = (ListBlock) element;
            if ( dataProvider.hasTableData( listBlock.id ) ) {
                // setCurrentList returns a new context, so only this list's subtree sees the new
                // name; sibling elements keep the caller's context.
                replaceContext = replaceContext.setCurrentList( listBlock.id );
                replaceList( listBlock, dataProvider, replaceContext );
            }
        } else if ( element instanceof Inline ) {
            replaceInline( (Inline) element, dataProvider, replaceContext );
        }
    }
    
    
    private static void replaceTable( Table table,
                                      DataProvider dataProvider,
                                      ReplaceContext replaceContext )
            throws Exception {
        // If row data exists under the table's id, the body is repeated once per row. Without row
        // data, each section is substituted once, in place, against the same provider.
        if ( dataProvider.hasTableData( table.id ) ) {
            replaceContext = replaceContext.setCurrentTable( table.id );
            replaceTableWithRowData( table, dataProvider, replaceContext );
        } else {
            replaceTableWithoutRowData( table, dataProvider, replaceContext );
        }
    }
    
    
    private static void replaceTableWithRowData( Table table,
                                                 DataProvider dataProvider,
                                                 ReplaceContext replaceContext )
            throws Exception {
        // Header and footer use the outer provider rather than a row provider, so they appear once
        // and can only use data above row level.
        replaceTableHeader( table.tableHeader, dataProvider, replaceContext );
        replaceTableFooter( table.tableFooter, dataProvider, replaceContext );
        replaceTableBody( table, dataProvider, replaceContext );
        
    }
    
    
    private static void replaceTableWithoutRowData( Table table,
                                                    DataProvider dataProvider,
                                                    ReplaceContext replaceContext )
            throws Exception {
        replaceTableRows( table.tableHeader, dataProvider, replaceContext );
        replaceTableRows( table.tableFooter, dataProvider, replaceContext );
        replaceTableRows( table.tableBody, dataProvider, replaceContext );
    }
    
    
    /**
     * The background image is also run as a template, and a null background stays null. Inline,
     * ExternalGraphic, Table and Block children are handled, with recursion for the last two.
     * Other children, such as page numbers, are kept as they are.
     */
    private static void replaceBlock( Block block,
                                      DataProvider dataProvider,
                                      ReplaceContext replaceContext )
            throws Exception {
        block.removeHiddenElements( dataProvider );
        String newText = replaceText( block.backgroundImage, dataProvider, replaceContext );
        block.backgroundImage = newText;
        for ( BlockElement blockElement : block.getElements() ) {
            if ( blockElement instanceof Inline ) {
                replaceInline( (Inline) blockElement, dataProvider, replaceContext );
            } else if ( blockElement instanceof ExternalGraphic ) {
                replaceExternalGraphic( (ExternalGraphic) blockElement, dataProvider, replaceContext );
            } else if ( blockElement instanceof Table ) {
                replaceTable( (Table) blockElement, dataProvider, replaceContext );
            } else if ( blockElement instanceof Block ) {
                replaceBlock( (Block) blockElement, dataProvider, replaceContext );
            }
        }
    }
    
    
    private static void replaceBlockContainer( BlockContainer container,
                                               DataProvider dataProvider,
                                               ReplaceContext replaceContext )
            throws Exception {
        for ( Block block : container.getElements() ) {
            replaceBlock( block, dataProvider, replaceContext );
        }
    }


    private static void replaceInline( Inline inline,
                                       DataProvider dataProvider,
                                       ReplaceContext replaceContext )
            throws Exception {
        // The text is replaced with the merged result, which is empty if the template failed
        // before any output was written.
        String newText = replaceText( inline.text, dataProvider, replaceContext );
        inline.text = newText;
    }


    private static void replaceExternalGraphic( ExternalGraphic externalGraphic,
                                                DataProvider dataProvider,
                                                ReplaceContext replaceContext )
            throws Exception {
        String newText = replaceText( externalGraphic.src, dataProvider, replaceContext );
        externalGraphic.src = newText;
    }
    
    
    private static void replaceTableHeader( TableRows tableHeader,
                                            DataProvider dataProvider,
                                            ReplaceContext replaceContext )
            throws Exception {
        replaceTableRows( tableHeader, dataProvider, replaceContext );
    }
    
    
    private static void replaceTableFooter( TableRows tableFooter,
                                            DataProvider dataProvider,
                                            ReplaceContext replaceContext )
            throws Exception {
        replaceTableRows( tableFooter, dataProvider, replaceContext );
    }
    
    
    /**
     * The original body becomes the template for each row. The table gets a clone of it with the
     * rows emptied. Then, for each data row i, a fresh clone of the template is substituted with
     * that row's provider and its rows are appended. For example, a body with 2 template rows and
     * 3 data rows ends up with 6 rows, and the first two come from data row 0. With 0 data rows
     * the body is left empty.
     */
    private static void replaceTableBody( Table table,
                                          DataProvider dataProvider,
                                          ReplaceContext replaceContext )
            throws Exception {
        TableRows rowsTemplate = table.tableBody;
        // The clone is cleared, not rowsTemplate, so every data row starts from the unsubstituted
        // rows.
        table.tableBody = rowsTemplate.deepClone();
        table.tableBody.rows.clear();
        for ( int i = 0; i < dataProvider.getTableRowCount( table.id ); i++ ) {
            DataProvider tableDataProvider = dataProvider.getRowData( table.id, i );
            // Each row needs a new clone because replaceTableRows rewrites text in place; reusing
            // one copy would carry the first row's values into every later row.
            TableRows row = rowsTemplate.deepClone();
            replaceTableRows( row, tableDataProvider, replaceContext );
            table.tableBody.rows.addAll( row.rows );
        }
    }
    
    
    /**
     * Null sections, null row lists and cells without content are skipped, so a table without a
     * header or footer passes through. Each cell element goes back through
     * replaceStaticContentElement, so nested tables and lists inside cells are expanded as well.
     */
    private static void replaceTableRows( TableRows tableRows,
                                          DataProvider dataProvider,
                                          ReplaceContext replaceContext )
            throws Exception {
        if ( tableRows != null && tableRows.rows != null ) {
            for ( TableRow row : tableRows.rows ) {
                for ( TableCell cell : row.cells ) {
                    if ( cell.content != null ) {
                        for ( StaticContentElement element : cell.content ) {
                            replaceStaticContentElement( element, dataProvider, replaceContext );
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Takes a deep copy of the whole list as the template and clears the real list. Then, for each
     * data row, it clones the template, substitutes every item with that row's provider and
     * appends the item. For example, a template with 2 items and 3 data rows yields 6 items in row
     * order, and 0 rows leaves the list empty.
     */
    private static void replaceList( ListBlock listBlock,
                                     DataProvider dataProvider,
                                     ReplaceContext replaceContext )
            throws Exception {
        // The copy must be taken before clear(), which empties the item list the template is
        // copied from.
        ListBlock template = listBlock.deepClone();
        listBlock.listItems.clear();
        for ( int i = 0; i < dataProvider.getTableRowCount( listBlock.id ); i++ ) {
            DataProvider rowDataProvider = dataProvider.getRowData( listBlock.id, i );
            // A fresh copy is made per row because substitution rewrites items in place; reusing
            // one copy would repeat the same objects with the first row's text.
            ListBlock newRow = template.deepClone();
            for ( ListItem listItem : newRow.listItems ) {
                replaceListItem( listItem, rowDataProvider, replaceContext );
                listBlock.listItems.add( listItem );
            }
        }
    }
    
    
    /**
     * Both label and body must be set and hold a block, or this throws NullPointerException.
     */
    private static void replaceListItem( ListItem listItem,
                                         DataProvider rowDataProvider,
                                         ReplaceContext replaceContext )
            throws Exception {
        replaceBlock( listItem.label.block, rowDataProvider, replaceContext );
        replaceBlock( listItem.body.block, rowDataProvider, replaceContext );
    }
    
    
    /**
     * Runs the text as a Velocity template against the provider's context and returns the merged
     * output. Null text returns null without touching the engine.
     */
    private static String replaceText( String text,
                                       DataProvider dataProvider,
                                       ReplaceContext replaceContext )
            throws Exception {
        if ( text == null ) return null;
        // Every call stores its text under the same resource name and fetches it straight away, so
        // that entry holds only the current text until the next call.
        Utf8MemoryResourceLoader.put( "template1", text );
        StringWriter out = new StringWriter();
        try {
            Template template = replaceContext.getVelocityEngine().getTemplate( "template1" );
            template.merge( dataProvider.getVelocityContext(), out );
        } catch ( Exception e ) {
            // template errors are ignored; whatever was merged so far is returned
        }
        return out.toString();
    }
    
    
    /**
     * Writes the tree to a temporary .fo file and runs the FOP script on it, blocking until the
     * process ends. The output file has the given filename and sits in a newly created temporary
     * directory.
     */
    public static File render( Root fo,
                               String filename,
                               Fullname appDir,
                               FopOutputFormat outputFormat )
            throws IOException,
                   InterruptedException {
        File foFile = File.createTempFile( "out-", ".fo" );
        writeToFile( fo, foFile );
        // Setting the fopdebug system property to any value keeps a copy of the FO input as
        // tmp/last.fo, with the path resolved through Fullname.
        if ( System.getProperty( "fopdebug" ) != null ) {
            FileUtils.copy( foFile, Fullname.fullname( new File( "tmp/last.fo" ) ) );
        }
        String fop = Fullname.fullname( "thirdparty/fop/fop/fop" );
        // On Windows the .bat form of the script is run instead.
        if ( OsUtils.WINDOWS ) {
            fop = Fullname.fullname( "thirdparty/fop/fop/fop.bat" );
        }
        String config = Fullname.fullname( "thirdparty/fop/fop/conf/fop.xconf" );
        // PDF is the default, and only RTF changes the flag, so a null outputFormat also produces
        // PDF.
        String format = "-pdf";
        if ( outputFormat == FopOutputFormat.RTF ) {
            format = "-rtf";
        }
        File outDir = FileUtils.createTempDir( "fo-generator-", "-tmp" );
        File outFile = new File( outDir, filename );
        // Runs the command as: script, -c, config, input .fo path, format flag, output path.
        Process process = OsUtils.exec( fop,
                "-c", config,
                foFile.getAbsolutePath(),
                format,
                outFile.getAbsolutePath() );
        // The process output is collected and logged before waitFor is called.
        String output = SystemUtils.getAllOutput( process );
        BsmLogger.log( output, null );
        process.waitFor();
        return outFile;
    }


}
