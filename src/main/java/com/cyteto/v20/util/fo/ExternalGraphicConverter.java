/*
 * Converts an ExternalGraphic to and from just its src, written as the element's text value.
 * Content width and height are neither written nor read back.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ExternalGraphicConverter implements Converter {

    public boolean canConvert( Class type ) {
        // Requires an exact class match, so subclasses of ExternalGraphic are not handled here.
        return type.equals( ExternalGraphic.class );
    }

    public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context ) {
        ExternalGraphic externalGraphic = (ExternalGraphic)source;
        writer.setValue( externalGraphic.src );
    }

    public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context ) {
        // The no-argument constructor leaves both sizes null.
        ExternalGraphic externalGraphic = new ExternalGraphic();
        externalGraphic.src = reader.getValue();
        return externalGraphic;
    }

}
