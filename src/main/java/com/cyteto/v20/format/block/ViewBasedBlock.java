/*
 * Turns a laid-out view into a fixed token stream once, while the block is being constructed. The
 * stream is a full-width, borderless table with one column per grid column and one cell per view
 * component. Each cell is filled from the template context, using the component's numeric name as
 * the field index, and evaluate hands back that same stream whatever context it gets. createNew
 * first loads the view from the definition's rav file, then passes the definition in as the
 * template context.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.format.Context;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.PageNumber;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ViewBasedBlock extends TemplateBlock {

    /**
     * Built completely by the constructor and returned unchanged by evaluate, so the block's
     * content is fixed when the block is created.
     */
    private TokenStream tokenStream;


    public ViewBasedBlock( View _view,
            TemplateContext _templateContext )
            throws FormatterException {

        super( _templateContext );

        Grid grid = _view.getComponents();
        Application application = _view.getApplication();
        tokenStream = new TokenStream();

        // The column count is the grid width and each cell spans its geometry width, so a
        // component two grid columns wide fills two table columns.
        Table table = new Table( grid.getWidth() );
        table.setWidthPercent( 100 );
        table.setBorder( 0 );
        tokenStream.write( table );

        // Cells are written in whatever order the grid's key set yields its geometries.
        Iterator i = grid.keySet().iterator();
        while( i.hasNext() ) {

            Geometry geometry = (Geometry) i.next();
            ViewComponent component = (ViewComponent) grid.get( geometry );

            // get the field index according to component name
            int index = -1;
            // A name that is not an integer leaves index at -1, which also fails the range check
            // below, and the cell is then written empty.
            try {
                index = Integer.parseInt( component.getName() );
            } catch( NumberFormatException e ) {
                Logger.getLogger( "bsm" ).warn(
                        "Only components named '1' to '10' are allowed in view based block. Ignoring component: " + component );
            }
            if( index < 1 || index > 10 ) {
                Logger.getLogger( "bsm" ).warn(
                        "Only components named '1' to '10' are allowed in view based block. Ignoring component: " + component );
            } 

            // Every component gets a cell, including one left at index -1.
            Cell cell = new Cell();
            cell.setBorder( 0 );

            cell.setColSpan( geometry.getW() );
            
            // A trailing '%' gives a percentage width, for example ' 40% ' becomes 40.0 percent.
            // Anything else is read as an absolute integer width, such as '120'. An unparsable
            // value is logged and leaves the cell without a width.
            String width = component.getWidth();
            if( width != null && width.trim().length() > 0 ) {
                if( width.trim().endsWith( "%" ) ) {
                    width = width.trim();
                    width = width.substring( 0, width.length() - 1 );
                    try {
                        cell.setWidthPercent( Float.parseFloat( width ) );
                    } catch( NumberFormatException e ) {
                        Logger.getLogger( "bsm" ).error( e.getMessage(), e );
                        e.printStackTrace();
                    }
                } else {
                    width = width.trim();
                    try {
                        cell.setWidthAbsolute( Integer.parseInt( width ) );
                    } catch( NumberFormatException e ) {
                        Logger.getLogger( "bsm" ).error( e.getMessage(), e );
                        e.printStackTrace();
                    }
                }
            }
            
            tokenStream.write( cell );

            // The cell is still written with the default row span of 1.
            if( geometry.getH() > 1 ) {
                Logger
                        .getLogger( "bsm" )
                        .warn(
                                "A row span > 1 is currently not supported in view based block. Ignoring row span. Warning: this "
                                        + " may lead to incorrect rendering of the block." );
            }

            if( index != -1 ) {

                // get the field type according to component name
                String type = _templateContext.getType( index );
                // A missing type falls back to text, and a missing value falls back to the label's
                // caption, so the view can supply fixed text that the context overrides. The casts
                // here and below require the component to be a LabelComponent.
                if( type == null || type.trim().length() == 0 ) {
                    type = "text";
                }
                String value = _templateContext.getValue( index );
                if( value == null || value.trim().length() == 0 ) {
                    value = ((LabelComponent) component).getCaption();
                }

                if( type.equals( "text" ) ) {
                    Text text = new Text( value );
                    // The font size is copied only when it is positive; 0 leaves the token's size
                    // unset.
                    if( ((LabelComponent) component).getFontSize() > 0 ) {
                        text.setFontSize( ((LabelComponent) component).getFontSize() );
                    }
                    tokenStream.write( text );

                } else if( type.equals( "image" ) ) {
                    // The value must be a complete URL. A malformed one is logged and the cell
                    // stays empty.
                    if( value != null && value.trim().length() > 0 ) {
                        try {
                            tokenStream.write( new Image( new URL( value ) ) );
                        } catch( MalformedURLException e ) {
                            Logger.getLogger( "bsm" ).error( "Error creating image in block", e );
                        }
                    }

                } else if( type.equals( "pagenumber" ) ) {
                    PageNumber pageNumber = new PageNumber( value );
                    if( ((LabelComponent) component).getFontSize() > 0 ) {
                        pageNumber.setFontSize( ((LabelComponent) component).getFontSize() );
                    }
                    tokenStream.write( pageNumber );

                } else if( type.equals( "creator" ) ) {
                    // The display name comes from the directory entry the user is remapped to. It
                    // falls back to the user's name, and to an empty text if both are null.
                    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
                    User user = application.getUser();
                    Object userEntity = directoryService.remapUser( user );
                    String entityDisplayName = directoryService.getProperty( user.getClientId(), userEntity, "DisplayName" );
                    if( entityDisplayName == null ) entityDisplayName = user.getName();
                    tokenStream.write( new Text( entityDisplayName == null ? "" : entityDisplayName ) );

                } else if( type.equals( "date" ) ) {
                    // Uses the application's local time at construction, so the date is frozen in
                    // the stream.
                    tokenStream.write( new Text( new DateTime( application.getLocalTime().now() ).getDateString() ) );

                } else if( type.equals( "datetime" ) ) {
                    tokenStream.write( new Text( new DateTime( application.getLocalTime().now() ).getDateTimeString() ) );

                }
            } // if index != -1

            // Closing the cell after its content ends that cell in the stream; the table is closed
            // only after the last cell. A type not matched above writes nothing, so its cell stays
            // empty.
            tokenStream.close( cell );

        }
        tokenStream.close( table );

    }


    /**
     * The context is not used; every call returns the stream built in the constructor.
     */
    public TokenStream evaluate( Context _context ) {
        return tokenStream;
    }


    public static ViewBasedBlock createNew(
            Application _application,
            ViewBasedBlockDefinition _definition
            ) throws FileNotFoundException, IOException, FormatterException {

        View view = new View( _application );
        String ravFile = _definition.getRavFile();
        // A missing or blank rav file name fails before any view is loaded.
        if( ravFile == null || ravFile.trim().isEmpty() ) {
            throw new FileNotFoundException( "no rav file defined in block definition '" + _definition.getName() + "'" );
        }
        // The name is resolved with Fullname.fullname, and RapidView installs the file's
        // components into the fresh view for the constructor to read.
        String filename = Fullname.fullname( ravFile );
        RapidView rapidView = new RapidView( _application, filename );
        rapidView.install( view );

        return new ViewBasedBlock( view, _definition );

    }

}
