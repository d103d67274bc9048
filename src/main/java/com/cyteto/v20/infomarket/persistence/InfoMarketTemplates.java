/*
 * Builds the three document templates of the InfoMarket datastore, Keyword, InfoNode and SoftLink,
 * each declared on a fresh Document and wrapped in a DocumentBasedTemplate under the same
 * datastore name. An InfoNode points back to its key word through its Keyword field, which accepts
 * only Keyword documents. A key word's InfoNodes and Context fields are left open to any document
 * type.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the document types of the InfoMarket datastore: key words, the info nodes written on
 * them and the soft links between key words.
 */
public class InfoMarketTemplates extends TemplateFactory {

	/**
	 * StandardInfoMarketDatastoreConfiguration names its datastore with this constant, so the
	 * templates and the datastore share one name.
	 */
	public final static String DATASTORE_NAME = "InfoMarket";

	public InfoMarketTemplates() {
		super( DATASTORE_NAME );
	}

	@Override
	public Collection<DocumentTemplate> create() {
		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

		Document template = new Document( (Application) null );
		template.setType( "Keyword" );
		template.addValue( "Name", (byte) 0, true ); // Key
		template.addValue( "Keyword", (byte) 0, false );
		template.addValue( "InfoNodes", (byte) 7, false );
		template.addValue( "VisitCount", (byte) 1, false );
		template.addValue( "Stars", (byte) 1, false );
		template.addValue( "TimeCreated", (byte) 5, false );
		template.addValue( "LastModified", (byte) 5, false );
		template.addValue( "Context", (byte) 8, false );
		template.setProperty( "Keyword", FieldProperty.Size, 250 );
		template.setProperty( "Keyword", FieldProperty.Descriptive, 1 );
		template.setProperty( "InfoNodes", FieldProperty.UnspecifiedLinkType, true );
		template.setProperty( "Context", FieldProperty.UnspecifiedLinkType, true );
		templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

		// A new Document is made for each template rather than reusing the one already wrapped in
		// the previous DocumentBasedTemplate.
		template = new Document( (Application) null );
		template.setType( "InfoNode" );
		template.addValue( "Id", (byte) 0, true ); // Key
		template.addValue( "Keyword", (byte) 8, false );
		template.addValue( "Category", (byte) 0, false );
		// The content is split into lines of 250 characters.
		for ( int i = 0; i < 10; i++ ) {
			// Ten fields, Content0 to Content9, each limited to 250 characters, give an info node
			// room for 10 × 250 = 2500 characters.
			template.addValue( "Content" + i, (byte) 0, false );
			template.setProperty( "Content" + i, FieldProperty.Size, 250 );
		}
		template.addValue( "Links", (byte) 7, false );
		template.addValue( "Stars", (byte) 1, false );
		template.addValue( "TimeCreated", (byte) 5, false );
		template.addValue( "LastModified", (byte) 5, false );
		template.setProperty( "Keyword", FieldProperty.AllowedDocumentType, "Keyword" );
		// Only the first content field is marked descriptive, as the Keyword field is for a key
		// word.
		template.setProperty( "Content0", FieldProperty.Descriptive, 1 );
		templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

		template = new Document( (Application) null );
		template.setType( "SoftLink" );
		template.addValue( "Source", (byte) 0, true ); // Key
		// Source and Target both get the same flag that Name and Id get, while Count and LastVisit
		// do not.
		template.addValue( "Target", (byte) 0, true ); // Key
		template.addValue( "Count", (byte) 1, false );
		template.addValue( "LastVisit", (byte) 5, false );
		templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

		return templates;
	}

}
