package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The drop-down options sent to the client, per view ref and field. Additional columns of an
 * option list go into the structure of the view, under "_options_" plus the field name.
 */
public class Options extends LinkedHashMap<Gui5Ref,ValuesForRef> {

    private static final long serialVersionUID = 1L;

    private transient final Structures structures;


    public Options( Structures structures ) {
        this.structures = structures;
    }


    public synchronized void addOptions( Gui5Ref ref, Value options, List<Column> additionalColumns ) {
        ValuesForRef values = get( ref );
        if ( values == null ) {
            values = new ValuesForRef();
            put( ref, values );
        }
        values.add( options );

        if ( additionalColumns != null && !additionalColumns.isEmpty() ) {
            structures.getView( ref, true ).put( "_options_" + options.name, additionalColumns );
        }
    }


    /**
     * Sends the options of the given fields of the view. A field whose options cannot be built is
     * reported as a problem and the other fields are still sent.
     */
    public static void sendOptions( Application application, Gui5EnabledView view, Gui5Ref ref, Iterable<String> fields, Reply reply ) {
        for ( String field : fields ) {
            try {
                DropDownOptions dropDownOptions = view.getDropDownOptions( field );
                Value json = JSONMaker.createJSON( view, field, view.getGridColumns( field ), dropDownOptions,
                    reply, view.getGridData( field ) );
                json.name = field;
                reply.getOptions().addOptions( ref, json, dropDownOptions.getAdditionalColumns() );
            } catch ( RuntimeException ex ) {
                reply.addProblem( new Problem( ex, ref, application ) );
            }
        }
    }

}
