package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * Parses the text of the source field with the format and stores the date and time in the
 * target field. A source that is no text, or is empty, is left as it is; a text that does not
 * parse is logged and the target is not set.
 */
public class ParseDateTimeFilter extends PostFixFilter {

    private String sourceField;
    private String targetField;
    private DateFormat format;


    public ParseDateTimeFilter( Target target, String sourceField, String targetField, DateFormat format ) {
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
            result.set( targetField, new Value( format.parse( text ) ) );
        }
        catch ( ParseException ex ) {
            context.getLog().log( new LogMessage( LogLevel.WARNING,
                    new LocalizedString( "Flow", "Cannot parse '$0' of field $1 as date", text, sourceField ), ex ) );
        }
    }

}
