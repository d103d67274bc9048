package com.cyteto.v20.document;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Translator;

/**
 * Formats the values of a field as the field of the template does. The field is looked up on every
 * use, so changes of the template are seen. For a field the template lacks, values are shown as
 * their plain text and input is taken as text.
 */
public class TemplateBasedValueFormat implements ValueFormat {

    private final DocumentTemplate template;

    private final String field;


    public TemplateBasedValueFormat( DocumentTemplate template, String field ) {
        this.template = template;
        this.field = field;
    }


    private DocumentField getField() {
        return template != null && template.hasValue( field ) ? template.getField( field ) : null;
    }


    @Override
    public String format( Translator translator, Value value ) {
        DocumentField documentField = getField();
        if ( documentField != null ) {
            return documentField.format( translator, value );
        }
        return value == null || value.isNull() ? "" : value.stringValue();
    }


    @Override
    public Value parse( Translator translator, String userInput, int gridRow ) {
        DocumentField documentField = getField();
        if ( documentField != null ) {
            return documentField.parse( translator, userInput, gridRow );
        }
        return new Value( userInput );
    }


    @Override
    public boolean showDocumentTypes() {
        DocumentField documentField = getField();
        return documentField != null && documentField.showDocumentTypes();
    }

}
