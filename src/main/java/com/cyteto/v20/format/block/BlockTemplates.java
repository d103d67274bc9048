/*
 * Builds the single document template of type "Block" for the "Blocks" datastore. create assembles
 * a prototype Document field by field: an auto-numbered Id, the Name and RavFile fields of size
 * 255, and numbered Type/Value pairs. It then wraps the prototype in a DocumentBasedTemplate for
 * that datastore.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the document type "Block" of the Blocks datastore, which report definitions use for
 * page and report headers and footers.
 */
public class BlockTemplates extends TemplateFactory {

    public final static String DATASTORE_NAME = "Blocks";

    public final static String NAME = "Name";
    public final static String RAV_FILE = "RavFile";
    /**
     * Prefixes of the numbered fields, e.g. Type1 and Value1.
     */
    public final static String TYPE = "Type";
    public final static String VALUE = "Value";

    /**
     * Components named "1" to "10" of the block's view can be filled.
     */
    public final static int FIELDS = 10;


    public BlockTemplates() {
        // The factory is registered under the datastore whose templates it creates.
        super( DATASTORE_NAME );
    }


    @Override
    public Collection<DocumentTemplate> create() {

        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

        // The prototype has no application; it only describes the fields and their properties.
        Document template = new Document( (Application) null );
        template.setType( "Block" );
        template.addValue( "Id", new Value( (byte) 1 ), true );
        template.addValue( NAME, new Value( (byte) 0 ), false );
        template.addValue( RAV_FILE, new Value( (byte) 0 ), false );
        // Ids are drawn from the auto-number sequence "Blocks_BlockId".
        template.setProperty( "Id", "AutoNumber", Value.create( "Blocks_BlockId" ) );
        template.setProperty( NAME, "Size", new Value( 255 ) );
        template.setProperty( RAV_FILE, "Size", new Value( 255 ) );

        // The bound is inclusive, so i runs from 1 to 10 and adds Type1 to Type10 and Value1 to
        // Value10: twenty fields, twenty-three with Id, Name and RavFile.
        for( int i = 1; i <= FIELDS; i++ ) {
            template.addValue( TYPE + i, new Value( (byte) 0 ), false );
            template.addValue( VALUE + i, new Value( (byte) 0 ), false );
            // Each Type field takes its choices from the "BlockValueTypes" collection and is
            // limited to 50, while its Value partner allows 4000.
            template.setProperty( TYPE + i, "Collection", "BlockValueTypes" );
            template.setProperty( TYPE + i, "Size", new Value( 50 ) );
            template.setProperty( VALUE + i, "Size", new Value( 4000 ) );
        }

        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
        // The returned collection always holds exactly this one template.
        return templates;
    }

}
