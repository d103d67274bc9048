/*
 * Post-filter that replaces one field of each result with a mapped value taken from its
 * MappingConfig. Lookup is by exact key, or by regular expressions built from the mapping's keys.
 * When nothing maps, the configured default is used, or else the original value is kept.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MappingFilter extends PostFixFilter {

    protected MappingConfig config;
    /**
     * Built on the first regex lookup from config.mapping and reused after that; null until then.
     */
    public Map<Pattern,Value> regexMapping;


    @Deprecated
    public MappingFilter( Target target, String field, Map<Value, Value> mapping, Value defaultValue ) {
        this( target, field, mapping, defaultValue, false );
    }


    @Deprecated
    public MappingFilter( Target target, String field, Map<Value, Value> mapping, Value defaultValue, boolean regex ) {
        super( target );

        config = new MappingConfig();
        config.field = field;
        config.mapping = mapping;
        config.defaultValue = defaultValue;
        config.regex = regex;
    }

    public MappingFilter( Target target, MappingConfig config ) {
        super( target );
        this.config = config;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        Value source = result.get( config.field );

        Value target = map( source );

        if ( J.isNull( target ) ) {

            if ( config.defaultValue != null ) {
                target = config.defaultValue;
            }
            else {
                target = source;
            }
        }

        // When the stored value's type differs from the new value's type, the field is dropped
        // first, so set starts from an absent field.
        if (result.has(config.field) && result.get(config.field).getType()!=target.getType()) {
            result.removeField(config.field);
        }

        result.set( config.field, target );
    }


    protected Value map( Value source ) {

        if (config.regex) {

            for (Map.Entry<Pattern,Value> entry : getRegexMapping().entrySet()) {
                // matches() needs the whole string to match, so pattern "A.*" accepts "Apple" but
                // not "xA".
                if (entry.getKey().matcher( ""+source ).matches()) {
                    return entry.getValue();
                }
            }

            return null;

        }
        else {
            // The looked-up object, null for a key the map does not hold, is turned into a Value
            // by BSM.makeValue.
            return BSM.makeValue( config.mapping.get( source ) );
        }
    }


    private Map<Pattern,Value> getRegexMapping() {
        if (regexMapping==null) {
            regexMapping = new HashMap<>();
            for (Map.Entry<?,?> entry : config.mapping.entrySet()) {
                Pattern key = Pattern.compile( ""+entry.getKey() );
                regexMapping.put( key, BSM.makeValue( entry.getValue() ) );
            }
        }

        return regexMapping;
    }
}
