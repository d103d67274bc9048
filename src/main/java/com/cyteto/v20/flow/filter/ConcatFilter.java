package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

/**
 * Joins the texts of two fields with a separator into a target field. A missing or empty field
 * adds nothing, and the separator stands only between two texts.
 */
public class ConcatFilter extends PostFixFilter {

    private String field1;
    private String field2;
    private String targetField;
    private String separator;


    public ConcatFilter( Target target, String field1, String field2, String targetField, String separator ) {
        super( target );
        this.field1 = field1;
        this.field2 = field2;
        this.targetField = targetField;
        this.separator = separator;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        String text1 = text( result, field1 );
        String text2 = text( result, field2 );

        String text;
        if ( text1.isEmpty() ) {
            text = text2;
        }
        else if ( text2.isEmpty() ) {
            text = text1;
        }
        else {
            text = text1 + separator + text2;
        }

        result.set( targetField, new Value( text ) );
    }


    private static String text( DataItem item, String field ) {
        Value value = item.get( field );
        if ( Value.isNull( value ) || value.stringValue() == null ) {
            return "";
        }
        return value.stringValue();
    }

}
