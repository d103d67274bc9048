package com.cyteto.v20.format.block;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * A block definition document of type "Blocks.Block": its name, the rav file whose layout the block
 * takes, and the fields Type1 to Type10 and Value1 to Value10 for the numbered view components.
 */
public class ViewBasedBlockDefinition implements TemplateContext {

    private Document document;


    public ViewBasedBlockDefinition( Document _document ) {
        document = _document;
    }


    public String getName() {
        return getString( BlockTemplates.NAME );
    }


    public String getRavFile() {
        return getString( BlockTemplates.RAV_FILE );
    }


    @Override
    public String getType( int index ) {
        return getString( BlockTemplates.TYPE + index );
    }


    @Override
    public String getValue( int index ) {
        return getString( BlockTemplates.VALUE + index );
    }


    /**
     * A missing or empty field gives null.
     */
    private String getString( String field ) {
        Value value = document.getValue( field );
        if( value == null || value.isNull() ) return null;
        return value.stringValue();
    }

}
