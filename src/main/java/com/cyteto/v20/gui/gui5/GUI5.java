package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.image.ImageUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helpers shared by the gui5 views: icon URLs, the date format of the gui5 protocol, and pushing
 * changed grids, drop downs and the column layout to the client.
 */
public class GUI5 {

    /** Date format of the protocol. */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /** Date and time format of the protocol, without milliseconds. */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /** Date and time formats accepted by parseDate, tried in this order. */
    private static final String[] DATE_TIME_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS", DATE_TIME_PATTERN, "yyyy-MM-dd'T'HH:mm", DATE_PATTERN };


    private GUI5() {
    }


    //-------------------------------------------------------------------------
    // Icons
    //-------------------------------------------------------------------------

    /**
     * Returns the URL of an icon, relative to the web application. With gui5Icon the name is one
     * of the client's own icons in "images/icons/" (".png" is added to a name without extension);
     * otherwise it is a legacy icon name, mapped to its image file by ImageUtils.imageFromIcon
     * ("fff_add" becomes "images/famfamfam/add.png"). Names that already are a path below
     * "images/" or a full URL are kept; an empty name gives null.
     */
    public static String iconUrl( String icon, boolean gui5Icon ) {

        if( J.isEmpty( icon ) ) {
            return null;
        }
        if( icon.startsWith( "images/" ) || icon.startsWith( "/" ) || icon.contains( "://" ) ) {
            return icon;
        }
        if( gui5Icon ) {
            return "images/icons/" + ( icon.indexOf( '.' ) < 0 ? icon + ".png" : icon );
        }
        return "images/" + ImageUtils.imageFromIcon( icon );
    }


    //-------------------------------------------------------------------------
    // Dates
    //-------------------------------------------------------------------------

    /**
     * Formats a date for the client: "2017-02-06" or, withTime, "2017-02-06T13:27:51". With local
     * the fields are those of the server's time zone; otherwise they are UTC and a "Z" is added.
     * A null date gives null.
     */
    public static String formatDate( Date date, boolean local, boolean withTime ) {

        if( date == null ) {
            return null;
        }
        String text = createFormat( withTime ? DATE_TIME_PATTERN : DATE_PATTERN, local ).format( date );
        return local ? text : text + "Z";
    }


    /**
     * Parses a date sent by the client, in the form formatDate writes it. Without withTime only
     * the date part is read and the result is midnight of that day; with it, milliseconds or
     * seconds may be present or missing, and a date alone gives midnight. With local the text is
     * read in the server's time zone, otherwise in UTC (a trailing "Z" is then allowed).
     */
    public static Date parseDate( String text, boolean local, boolean withTime ) throws ParseException {

        if( J.isEmpty( text ) ) {
            throw new ParseException( "Empty date", 0 );
        }
        text = text.trim();
        if( !local && text.endsWith( "Z" ) ) {
            text = text.substring( 0, text.length() - 1 );
        }

        if( !withTime ) {
            int t = text.indexOf( 'T' );
            return parse( t < 0 ? text : text.substring( 0, t ), DATE_PATTERN, local );
        }

        for( String pattern : DATE_TIME_PATTERNS ) {
            try {
                return parse( text, pattern, local );
            } catch( ParseException ignore ) {
                // try the next pattern
            }
        }
        throw new ParseException( "Unparseable date: \"" + text + "\"", 0 );
    }


    private static Date parse( String text, String pattern, boolean local ) throws ParseException {

        ParsePosition position = new ParsePosition( 0 );
        Date date = createFormat( pattern, local ).parse( text, position );
        // The whole text must match the pattern.
        if( date == null || position.getIndex() != text.length() ) {
            throw new ParseException( "Unparseable date: \"" + text + "\"",
                position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex() );
        }
        return date;
    }


    private static DateFormat createFormat( String pattern, boolean local ) {

        SimpleDateFormat format = new SimpleDateFormat( pattern );
        format.setLenient( false );
        if( !local ) {
            format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        }
        return format;
    }


    //-------------------------------------------------------------------------
    // Updates sent to the client
    //-------------------------------------------------------------------------

    /**
     * Sends the column layout to the client: the mode is stored in the GlobalDataView and its
     * value is added to the current reply.
     */
    public static void setColumnSizeMode( Gui5Application application, ColumnSizeMode mode ) {

        GlobalDataView globalDataView = application.getGlobalDataView();
        globalDataView.setColumnSizeMode( mode );
        JSONMaker.formatValuesForGui5( application, globalDataView, GlobalDataView.REF,
            Collections.singletonList( "ColumnSizeMode" ), application.getCurrentTransaction() );
    }


    /**
     * The column layout as the GlobalDataView holds it.
     */
    public static ColumnSizeMode getColumnSizeMode( Gui5Application application ) {
        return application.getGlobalDataView().getColumnSizeMode();
    }


    /**
     * Sends a grid whose rows changed from before to after: the grid value and its selection are
     * added to the current reply, problems shown for document rows that are no longer in the grid
     * are cleared, and with reloadDropDowns the options of the grid are sent again.
     */
    public static void updateGrid( Gui5Application application, Gui5EnabledView view, String gridName,
                                   ValueList before, ValueList after, boolean reloadDropDowns ) {

        Reply reply = application.getCurrentTransaction();
        Gui5Ref ref = view.getRef();

        if( before != null ) {
            Set<Gui5Ref> removed = new HashSet<>();
            for( Value row : before ) {
                if( row.getType() == Type.DOCUMENT_LINK && !row.isNull()
                        && ( after == null || !after.contains( row ) ) ) {
                    removed.add( new Gui5Ref( row.documentLinkValue() ) );
                }
            }
            if( !removed.isEmpty() ) {
                reply.clearProblems( removed );
            }
        }

        JSONMaker.formatValuesForGui5( application, view, ref, Collections.singletonList( gridName ), reply );
        application.updateSelection( view, gridName );

        if( reloadDropDowns ) {
            application.reloadDropdowns( view, gridName );
        }
    }


    /**
     * Sends the options of a drop down field of the view again.
     */
    public static void updateDropdown( Gui5EnabledView view, String field ) {
        ( (Gui5Application) view.getApplication() ).updateDropdown( view, field );
    }
}
