package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Parses the text of the source field with the number format and stores the number in the
 * target field: a whole number as an integer value, any other as a decimal. A source that is no
 * text, or is empty, is left as it is; a text that does not parse is logged and the target is
 * not set.
 */
public class ParseNumberFilter extends PostFixFilter {

    private String sourceField;
    private String targetField;
    private NumberFormat format;


    public ParseNumberFilter( Target target, String sourceField, String targetField, NumberFormat format ) {
        super( target );
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.format = format;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        Value source = result.get( sourceField );
        if ( Value.isNull( source ) || source.getType() != Type.STRING || source.stringValue().trim().isEmpty() ) {
            return;
        }

        String text = source.stringValue().trim();
        try {
            Number number = format.parse( text );
            if ( number instanceof Long ) {
                result.set( targetField, new Value( number.longValue() ) );
            }
            else {
                result.set( targetField, new Value( number.doubleValue() ) );
            }
        }
        catch ( ParseException ex ) {
            context.getLog().log( new LogMessage( LogLevel.WARNING,
                    new LocalizedString( "Flow", "Cannot parse '$0' of field $1 as number", text, sourceField ), ex ) );
        }
    }

}
