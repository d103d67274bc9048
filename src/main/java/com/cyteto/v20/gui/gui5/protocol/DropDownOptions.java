/*
 * Base class for drop-down option sources. Each constructor reads the options, either from the
 * view or as a given ValueList, inserts an empty value first when showEmpty allows it, and stores
 * the resulting count for size(). The helper methods read display values and values from a row
 * Document and look up captions through the Application. Subclasses can override showEmpty and
 * fill the extra columns returned by getAdditionalColumns.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class DropDownOptions {

    protected List< Column > cols;

    private ValueList options;

    protected final Application application;

    private int size;

    private String captionsCategory;


    public DropDownOptions( View view, String field ) {

        captionsCategory = view.getCaptionsCategory( field );
        application = view.getApplication();

        options = new ValueList( view.getOptions( field ) );

        if ( options != null ) {

            // showEmpty runs inside the constructor, so a subclass override runs before that
            // subclass's own fields are initialized.
            if ( showEmpty( view, field ) ) {

                // The empty value goes to index 0 and counts in size: 3 options give a size of 4.
                options.add( 0, new Value( (byte) 0 ) );

            }

            // The size is fixed here; later changes to the list returned by getOptions do not
            // change size().
            size = options.size();

        }

    }


    protected boolean showEmpty( Gui5EnabledView view, String field ) {
        // By default every drop-down starts with an empty entry.
        return true;
    }


    public DropDownOptions( View view, String field, ValueList options ) {

        captionsCategory = view.getCaptionsCategory( field );
        application = view.getApplication();
        // The given list is used directly, so the empty entry is inserted into the caller's list;
        // null options leave size at 0.
        this.options = options;

        if ( options != null ) {

            if ( showEmpty( view, field ) ) {

                options.add( 0, new Value( (byte) 0 ) );

            }

            size = options.size();

        }

    }


    public List< Column > getAdditionalColumns() {

        if ( cols == null ) {

            cols = new ArrayList< Column >();

        }

        return cols;

    }


    public final int size() {
        return size;
    }


    public ValueList getOptions() {
        return options;
    }


    /**
     * Matches each CR or LF on its own, so "a\r\nb" becomes "a  b" with two spaces.
     */
    private final static Pattern crlf = Pattern.compile( "[\\r\\n]" );


    public LocalizeableObject getDisplayValue( Document row, String field ) {

        // The pseudo field "_Caption" shows the row's caption on one line and without translation.
        if ( "_Caption".equals( field ) ) {

            return Loc.untranslated( crlf.matcher( row.getCaption( false ) ).replaceAll( " " ) );

        }

        int idx = row.getIndex( field );

        if ( idx != -1 ) {

            // Whether the field has a "Figure" property selects the display variant.
            boolean figure = row.getProperty( idx, "Figure" ) != null;
            return row.getDisplayValue( idx, figure );

        }

        // Fields the row does not have give null.
        return null;

    }


    public Value getValue( Document row, String field ) {

        int idx = row.getIndex( field );

        if ( idx != -1 ) {

            boolean figure = row.getProperty( field, "Figure" ) != null;
            // Fields with a "Figure" property return the value prepared for the view, others the
            // raw value.
            return figure ? row.getValueForView( idx ) : row.getValue( idx );

        }

        return null;

    }


    public boolean hasDisplayValue( Document row, String name ) {

        if ( !row.hasValue( name ) ) {

            // A field without a value counts as displayable.
            return true;

        }

        byte type = row.getType( name );

        // only value types 1 and 2 depend on a collection property
        if ( type == 1 || type == 2 ) {

            Value collection = row.getProperty( name, FieldProperty.Collection );
            // For those types a display value exists only when the field has a Collection
            // property.
            return collection != null;

        }

        return true;

    }


    public String getCaption( Value value ) {

        // type 8 is a document link
        if ( value.getType() == 8 ) {
            return application.getCaption( value.documentLinkValue(), false );
        }

        // All other values are looked up as captions in the field's captions category.
        return application.getCaption( captionsCategory, value.toString() );

    }

}
