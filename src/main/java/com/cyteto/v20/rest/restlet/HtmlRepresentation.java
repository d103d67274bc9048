/*
 * Renders an object as the HTML body of a Restlet response. When write runs, a Reply whose entity
 * can render itself is unwrapped first; an object implementing CanCreateHTML then writes its own
 * markup, and any other object is shown as a two-column table of property names and values read
 * through a DynaBean view. The expiration and modification dates given to the constructor are set
 * on the representation.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.pojo.CanCreateHTML;
import com.cyteto.v20.util.html.Html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaBean;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

/**
 * Creates the HTML representation of the object. The object might implement
 * the {@code CanCreateHTML} interface, in this case the correct html renderer
 * might implemented by itself. In other case, the object is created out of the properties.
 * this case is suitable for simple data POJOs.
 *
 */
public class HtmlRepresentation extends WriterRepresentation {

    /**
     * Object to render; write replaces it with a Reply's entity when that entity implements
     * CanCreateHTML, so after the first write this field holds the unwrapped entity.
     */
    private Object item;

    public HtmlRepresentation( Object item, Date expires, Date modified ) {
        super( MediaType.TEXT_HTML );
        this.item = item;
        setExpirationDate( expires );
        setModificationDate( modified );
    }


    @Override
    public void write( Writer writer ) throws IOException {

        // Only a Reply whose entity is non-null and implements CanCreateHTML is unwrapped; a Reply
        // holding any other entity falls through to the table and is listed by the Reply's own
        // properties.
        if ( item instanceof Reply ) {
            Reply reply = (Reply) item;
            Object entity = reply.getEntity();
            if ( entity != null ) {
                if ( entity instanceof CanCreateHTML ) {
                    item = entity;
                }
            }
        }

        if ( item instanceof CanCreateHTML ) {

            CanCreateHTML htmlobject = (CanCreateHTML) item;
            htmlobject.createHtml( writer );

        } else {
            // Without a custom renderer the page is a bare document with an empty head and a
            // single table in the body.
            Html html = new Html( new PrintWriter( writer ) );
            html.s( "html" ).tag( "head" ).end();
            html.s( "body" ).s( "table" );

            DynaBean bean = getDynaBean( item );

            // Each dyna property becomes one table row, with its name in the first cell and its
            // value in the second.
            for ( DynaProperty property : bean.getDynaClass()
                    .getDynaProperties() ) {

                html.s( "tr" ).s( "td" );

                String name = property.getName();

                html.text( name );
                html.e( "td" ).s( "td" );

                // A property whose read throws still gets a row, with a message in the value cell,
                // so one failing getter does not stop the whole page.
                try {

                    Object value = bean.get( name );
                    // A null value gives an empty cell; any other value is shown through string
                    // concatenation, which uses its toString.
                    html.text( value == null ? "" : "" + value );

                } catch ( Exception exception ) {
                    html.text( "Cannot read field: " + name );
                }

                html.e( "td" ).e( "tr" );
            }

            html.e( "table" ).e( "body" ).e( "html" );

        }
    }


    /**
     * A DynaBean is used as it is, so its dynamic properties are listed; any other object is
     * wrapped so that its JavaBean getters are read by reflection.
     */
    private static DynaBean getDynaBean( Object entry ) {
        if ( entry instanceof DynaBean ) {
            return (DynaBean) entry;
        } else {
            return new WrapDynaBean( entry );
        }

    }


}
