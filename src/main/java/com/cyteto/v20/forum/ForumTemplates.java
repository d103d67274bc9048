/*
 * Builds the two document types of the Forum datastore, ForumEntry and Topic, as templates
 * registered under that datastore name. Each type is described by a prototype Document. Its
 * properties set access rights and name the fields that track the last modification, and its
 * values define the fields with their sizes and allowed link targets. Only ForumEntry is wired to
 * BackendListener_ForumEntry. That listener, together with ForumUtils.updateTopic, keeps the Topic
 * summary fields and BranchLastModified up to date.
 */
package com.cyteto.v20.forum;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Document templates for forum data.
 */
public class ForumTemplates extends TemplateFactory {


    /**
     * The same literal "Forum" is also hard-coded in DocumentLink constructions and
     * application.perform calls in this package, so the two must stay equal.
     */
    public final static String DATASTORE_NAME = "Forum";


    public ForumTemplates() {

        super( DATASTORE_NAME );

    }


    @Override
    public Collection<DocumentTemplate> create() {

        Collection<DocumentTemplate> templates = new ArrayList<>();


        // ForumEntry

        Document template = new Document( Server.getServer() );
        template.setType( "ForumEntry" );
        template.setProperty( "UseAccessRights", new Value( true ) );
        template.setProperty( "CreateAccessRights", new CreateAccessRights( (byte)5, (byte)2, (byte)2, (byte)2 ).toString() );
        template.setProperty( "GeneralAccessRights", new GeneralAccessRights( (byte)5, (byte)2 ).toString() );
        template.setProperty( DocumentProperty.LastModified, "LastModified" );
        template.setProperty( DocumentProperty.LastModifiedBy, "LastModifiedBy" );
        // The listener is registered by class name, so renaming or moving
        // BackendListener_ForumEntry requires updating this reference.
        template.setProperty( DocumentProperty.DocumentActionListener, BackendListener_ForumEntry.class.getName() );
        // Each event property routes that event to the listener; ValidityChecking, AfterInsert,
        // AfterUpdate and AfterDelete are the ones BackendListener_ForumEntry overrides.
        template.setProperty( DocumentProperty.ValidityChecking, "actionEvent:ValidityChecking" );
        template.setProperty( DocumentProperty.AfterInsert, "actionEvent:AfterInsert" );
        template.setProperty( DocumentProperty.AfterUpdate, "actionEvent:AfterUpdate" );
        template.setProperty( DocumentProperty.AfterDelete, "actionEvent:AfterDelete" );
        template.setProperty( DocumentProperty.BeforeInsert, "actionEvent:BeforeInsert" );
        template.setProperty( DocumentProperty.BeforeUpdate, "actionEvent:BeforeUpdate" );
        template.setProperty( DocumentProperty.BeforeDelete, "actionEvent:BeforeDelete" );
        
        // Entry Ids are generated as $UID after creation and are limited to 50 characters.
        // InReplyTo and Topic.LastEntry store these Ids, which is why they have the same size.
        template.addValue( "Id", (byte)0, true );
        template.setProperty( "Id", "Size", 50 );
        template.setProperty( "Id", "AutoNumber", "$UID" );
        template.setProperty( "Id", "AutoNumberAfterCreate", true );

        // InReplyTo holds the parent entry's Id as a plain string rather than a link; the listener
        // and findChildEntries build or match on that string.
        template.addValue( "InReplyTo", (byte)0, false );
        template.setProperty( "InReplyTo", "Size", 50 );

        // The Topic link is limited to Forum.Topic documents. It is copied from the parent by
        // inheritTopic and filled by ForumUtils.updateTopic when it is empty.
        template.addValue( "Topic", (byte)8, false );
        template.setProperty( "Topic", FieldProperty.AllowedDocumentType, "Forum.Topic" );

        template.addValue( "Text", new Value( (byte)0 ), false );
        // Text can be up to 4000 characters, while Topic.LastEntryText holds only 255, so
        // updateTopic truncates when copying.
        template.setProperty( "Text", "Size", 4000 );
        template.setProperty( "Text", "TextRows", 30 );
        template.setProperty( "Text", "TextColumns", 100 );
        template.setProperty( "Text", "Null", false );

        template.addValue( "LastModified", new Value( (byte)5 ), false );

        // BranchLastModified is written only by the listener's updateMainEntry, never by user
        // input in the shown code.
        template.addValue( "BranchLastModified", new Value( (byte)5 ), false );

        template.addValue( "LastModifiedBy", new Value( (byte)8 ), false );
        template.setProperty( "LastModifiedBy", FieldProperty.AllowedDocumentType, "Employee" );
        
        // This is a copy of the modifying employee's display name, refreshed by the listener and
        // then copied to the topic.
        template.addValue( "LastModifiedByName", new Value( (byte)0 ), false );
        template.setProperty( "LastModifiedByName", FieldProperty.Size, 255 );
        
        template.addValue( "Links", (byte)7, false );
        template.setProperty( "Links", "DefaultType", "STRING" );
        
        templates.add( new DocumentBasedTemplate( template, "Forum", true ) );


        // Topic

        template = new Document( Server.getServer() );
        // Topic has no action listener, so saving or deleting a topic triggers none of the entry
        // hooks.
        template.setType( "Topic" );
        template.setProperty( "UseAccessRights", new Value( true ) );
        template.setProperty( "CreateAccessRights", new CreateAccessRights( (byte)5, (byte)2, (byte)2, (byte)2 ).toString() );
        template.setProperty( "GeneralAccessRights", new GeneralAccessRights( (byte)5, (byte)2 ).toString() );
        template.setProperty( DocumentProperty.LastModified, "LastModified" );
        template.setProperty( DocumentProperty.LastModifiedBy, "LastModifiedBy" );
        
        template.addValue( "Id", (byte)0, true );
        template.setProperty( "Id", FieldProperty.Size, 50 );
        template.setProperty( "Id", FieldProperty.AutoNumber, "$UID" );
        template.setProperty( "Id", FieldProperty.AutoNumberAfterCreate, true );
        template.setProperty( "Id", FieldProperty.Descriptive, false );
        
        template.addValue( "Title", (byte)0, false );
        template.setProperty( "Title", FieldProperty.Size, 255 );
		// Title is marked unique, so getTopicByTitle returning the first match finds the only
		// match.
		template.setProperty( "Title", FieldProperty.Unique, true );
        template.setProperty( "Title", FieldProperty.Descriptive, true );

        // Link may point to a document of any type and is marked unique.
        template.addValue( "Link", (byte)8, false );
        template.setProperty( "Link", FieldProperty.Unique, true );
		template.setProperty( "Link", FieldProperty.UnspecifiedLinkType, true );
        template.setProperty( "Link", FieldProperty.Descriptive, true );

        // Size is the entry count written by updateTopic.
        template.addValue( "Size", new Value( (byte)1 ), false );

        template.addValue( "LastModified", new Value( (byte)5 ), false );

        template.addValue( "LastModifiedBy", new Value( (byte)8 ), false );
        template.setProperty( "LastModifiedBy", FieldProperty.AllowedDocumentType, "Employee" );
        
        template.addValue( "LastModifiedByName", new Value( (byte)0 ), false );
        template.setProperty( "LastModifiedByName", FieldProperty.Size, 255 );
        
        // LastEntry holds the Id of the most recently modified entry, hence the 50-character size
        // matching ForumEntry.Id.
        template.addValue( "LastEntry", new Value( (byte)0 ), false );
        template.setProperty( "LastEntry", FieldProperty.Size, 50 );

        template.addValue( "LastEntryText", new Value( (byte)0 ), false );
        template.setProperty( "LastEntryText", FieldProperty.Size, 255 );
        template.setProperty( "LastEntryText", FieldProperty.TextRows, 5 );
        template.setProperty( "LastEntryText", FieldProperty.TextColumns, 100 );

        templates.add( new DocumentBasedTemplate( template, "Forum", true ) );

        return templates;

    }


}
