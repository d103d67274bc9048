/*
 * Builds the only template of the Likes datastore. A document of type "Like" is made without an
 * application and given three fields: "Document" and "User" are added with the flag true, and
 * "Timestamp" with false. Size properties are then set on the two text fields. The document is
 * wrapped in a DocumentBasedTemplate that is bound to the datastore name.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates the template of the "Likes" datastore: one "Like" document per user and liked document.
 */
public class LikesTemplates extends TemplateFactory
{

    public static final String DATASTORE_NAME = "Likes";
    public static final String LIKE_TEMPLATE_NAME = "Like";

    public LikesTemplates()
    {
        // The factory is registered under the same name that LikesDatastoreConfiguration gives the
        // SQL datastore.
        super( DATASTORE_NAME );
    }

    public Collection<DocumentTemplate> create()
    {
        // Each call builds a new list, so callers never share or change one collection.
        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

        // The document only carries the type, fields and properties that make up the template, so
        // it needs no application.
        Document template = new Document( (Application) null );
        template.setType( LIKE_TEMPLATE_NAME );
        // The liked document is stored as the text of its link.
        template.addValue( "Document", new Value( (byte) 0 ), true );
        template.addValue( "User", new Value( (byte) 0 ), true );
        template.addValue( "Timestamp", new Value( (byte) 5 ), false );
        // The sizes 250 and 100 apply to the fields added just above, under the same names.
        template.setProperty( "Document", "Size", new Value( 250 ) );
        template.setProperty( "User", "Size", new Value( 100 ) );
        templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

        return templates;
    }

}
