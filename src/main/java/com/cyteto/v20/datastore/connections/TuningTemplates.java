/*
 * Builds the two document templates of the Tuning datastore, a main entry and a sub entry, which
 * point at each other through a collection field and a link field with matching back links.
 * create() fills a template Document with typed values and field properties, wraps it in a
 * DocumentBasedTemplate bound to DATASTORE_NAME, and then reuses the same variable for the second
 * template.
 */
package com.cyteto.v20.datastore.connections;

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
 * Templates for Tuning connections.
 */
public class TuningTemplates extends TemplateFactory {

   
   /**
    * Passed to the superclass and to each DocumentBasedTemplate, so every template built here
    * belongs to the same datastore.
    */
   public static final String DATASTORE_NAME = "Tuning";
   
   /**
    * Used as the template type names, but the link properties below repeat them as literal
    * strings, so renaming one means changing both.
    */
   public static final String MAIN_ENTRY = "MainEntry";
   public static final String SUB_ENTRY = "SubEntry";
   
   
   public TuningTemplates() {
      super( DATASTORE_NAME );
   }
   
   
   @Override
   public Collection<DocumentTemplate> create() {
      
      Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
      
      // The template documents have no application, and the cast picks the Application overload of
      // the constructor for the null argument.
      Document template = new Document( (Application)null );
      template.setType( MAIN_ENTRY );
      template.addValue( "Id", new Value( (byte)0 ), true );
      template.addValue( "Percentage", new Value( (byte)2 ) );
      // SubEntries uses type code 7, the same code as FieldCollection, and the properties below
      // limit it to SubEntry documents.
      template.addValue( "SubEntries", new Value( (byte)7 ) );
      template.addValue( "FieldString", new Value( (byte)0 ) );
      template.addValue( "FieldInteger", new Value( (byte)1 ) );
      template.addValue( "FieldFloat", new Value( (byte)2 ) );
      template.addValue( "FieldBoolean", new Value( (byte)3 ) );
      template.addValue( "FieldDate", new Value( (byte)4 ) );
      template.addValue( "FieldDateTime", new Value( (byte)5 ) );
      template.addValue( "FieldTime", new Value( (byte)6 ) );
      template.addValue( "FieldCollection", new Value( (byte)7 ) );
      template.addValue( "FieldDocumentLink", new Value( (byte)8 ) );
      
      template.setProperty( "Id", FieldProperty.Size, 20 );
      template.setProperty( "Id", FieldProperty.AutoNumber, "$UID" );
      template.setProperty( "Id", FieldProperty.AutoNumberAfterCreate, true );
      // SubEntries and the sub entry's MainEntry field name each other as BackLink, which pairs
      // the two sides of one relation, so renaming either field means updating the other.
      template.setProperty( "SubEntries", FieldProperty.AllowedDocumentType, "SubEntry" );
      template.setProperty( "SubEntries", FieldProperty.BackLink, "MainEntry" );
      
      template.setProperty( "FieldString", FieldProperty.Size, 200 );
      template.setProperty( "FieldCollection", FieldProperty.DefaultType, "STRING" );
      template.setProperty( "FieldDocumentLink", FieldProperty.UnspecifiedLinkType, true );
      
      // The template is wrapped before the variable is reassigned, so each template gets its own
      // Document.
      templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
      
      
      template = new Document( (Application)null );
      template.setType( SUB_ENTRY );
      template.addValue( "Id", new Value( (byte)0 ), true );
      template.addValue( "MainEntry", new Value( (byte)8 ) );
      template.addValue( "Description", new Value( (byte)0 ) );
      
      template.setProperty( "Id", FieldProperty.Size, 20 );
      template.setProperty( "Id", FieldProperty.AutoNumber, "$UID" );
      template.setProperty( "Id", FieldProperty.AutoNumberAfterCreate, true );
      template.setProperty( "MainEntry", FieldProperty.BackLink, "SubEntries" );
      template.setProperty( "MainEntry", FieldProperty.AllowedDocumentType, "MainEntry" );
      
      templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
      
      
      return templates;
      
   }
   

}
