/*
 * Defines the two document types of the History datastore. Entry holds one recorded change: a
 * composite key of application id, timestamp, millis and order, the changed document's link, field
 * name, type, user, and a set of typed value fields from STRING to DOCUMENT_LINK. TextHistory is
 * keyed by an auto-numbered Id and carries a timestamp, a text-history id, a user and a text.
 * create builds each type as an unattached Document and wraps it in a DocumentBasedTemplate bound
 * to DATASTORE_NAME.
 */
package com.cyteto.v20.history;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryTemplates extends TemplateFactory {

	/**
	 * HistoryManager queries this datastore by name and excludes "History" from the document pool,
	 * so changing the value moves where entries are read and written.
	 */
	public final static String DATASTORE_NAME = "History";

	public HistoryTemplates() {
		super(DATASTORE_NAME);
	}

	@Override
	public Collection<DocumentTemplate> create() {

		  Collection<DocumentTemplate> templates
		  	= new ArrayList<DocumentTemplate>();
		  
		  // "Entries in the history"

		  Document template = new Document( (Application)null );
		  template.setType( "Entry" );
		  // The four key fields form a composite key; since keys must be unique, Order is what
		  // separates several entries written for the same application at the same Timestamp and
		  // Millis.
		  template.addValue( "ApplicationId", new Value( (byte) 0 ), true ); // Key
		  template.addValue( "Timestamp", new Value( (byte) 5 ), true  ); // Key
		  template.addValue( "Millis", new Value( (byte) 1 ), true  ); // Key
		  template.addValue( "Order", new Value( (byte) 1 ), true ); // Key
		  
    		  // Links to the recorded document; UnspecifiedLinkType below lets it point at any
    		  // document type.
    		  template.addValue( "Document", new Value( (byte) 8 ), false );


		  template.addValue( "Field", new Value( (byte) 0 ), false );

		  template.addValue( "Type", new Value( (byte) 1 ), false );

		  template.addValue( "DataType", new Value( (byte) 1 ), false );

		  template.addValue( "User", new Value( (byte) 0 ), false );

		  // Two string value fields with different sizes, 255 and 4000, set further down.
		  template.addValue( "STRING", new Value( (byte) 0 ), false );
		  
          template.addValue( "STRING4000", new Value( (byte) 0 ), false );
          
		  template.addValue( "INTEGER", new Value( (byte) 1 ), false );

		  template.addValue( "FLOAT", new Value( (byte) 2 ), false );

		  template.addValue( "BOOLEAN", new Value( (byte) 3 ), false );

		  template.addValue( "DATE", new Value( (byte) 4 ), false );

		  template.addValue( "DATETIME", new Value( (byte) 5 ), false );

		  template.addValue( "TIME", new Value( (byte) 6 ), false );

		  template.addValue( "COLLECTION", new Value( (byte) 7 ), false );

		  template.addValue( "DOCUMENT_LINK", new Value( (byte) 8 ), false );

		  
		  template.setProperty( "ApplicationId", "Size", new Value(150) );
		  template.setProperty( "Document", "Size", new Value( 150 ) );
		  template.setProperty( "Document", FieldProperty.UnspecifiedLinkType, true );
		  template.setProperty( "Field", "Size", new Value( 150 ) );
		  template.setProperty( "STRING", "Size", new Value(255) );
          template.setProperty( "STRING4000", "Size", new Value(4000) );
		  template.setProperty( "COLLECTION", FieldProperty.UnspecifiedLinkType, true );
		  template.setProperty( "DOCUMENT_LINK", FieldProperty.UnspecifiedLinkType, true );
		  
		  // Index on Document, the field every HistoryManager query filters by.
		  template.setProperty( "CreateIndex_IdxDocument", "Document" );

		  templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
		  
		  // *********************************************************************
		  
		  template = new Document( (Application)null );
		  template.setType( "TextHistory" );
		  
		  // Id is filled from $UID after creation, so new TextHistory documents need no key set by
		  // the caller.
		  template.addValue( "Id", (byte) 0, true ); // Key
		  
		  template.addValue( "Timestamp", (byte) 5, false  );

		  template.addValue( "TextHistoryId", (byte) 0, false );
		  
		  template.addValue( "User", (byte) 0, false );

		  template.addValue( "Text", (byte) 0, false );
		  
		  template.setProperty( "Id", FieldProperty.AutoNumber, "$UID" );
		  template.setProperty( "Id", FieldProperty.AutoNumberAfterCreate, true );
		    
		  template.setProperty( "TextHistoryId", FieldProperty.Size, 100 );
		  template.setProperty( "TextHistoryId", FieldProperty.Descriptive, true );
		    
		  template.setProperty( "Text", FieldProperty.Size, 4000 );
		  template.setProperty( "Text", FieldProperty.Descriptive, true );
		    

		  templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
		    
		  
		  // *********************************************************************
		  
		  return templates;
	}
}
