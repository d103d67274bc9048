package com.cyteto.v20.bean.util;

import com.cyteto.v20.bean.TwoWayConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties, named by their external name, whose values are converted between their external
 * and internal type.
 */
public class Retyper {

    private Map<String,TwoWayConverter> converters = new HashMap<String,TwoWayConverter>();

    public void retype( String externalFieldName, TwoWayConverter converter ) {
        converters.put( externalFieldName, converter );
    }

    /**
     * The internal value of an external property; values of properties without a converter stay.
     */
    public Object toInternal( String externalFieldName, Object value ) {
        TwoWayConverter converter = converters.get( externalFieldName );
        return converter == null ? value : converter.toInternal( value );
    }

}
