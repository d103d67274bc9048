/*
 * Builds the four document templates of the UserPref datastore. Two of them hold preference
 * values, one keyed by user id and one by document link. Each of these has a Name, an Index for
 * ordering, a Type and eleven value columns sized to match PreferenceDocument.split. A third
 * stores one value for a user and a document named by datastore, type and id. The fourth describes
 * a reset record with an automatic id, a system link, a date and a state id.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class PreferenceTemplates extends TemplateFactory implements PreferenceDocumentFields {

  /**
   * Matches the name set in PreferenceDatastoreConfiguration; PreferenceDocument looks templates
   * up by the datastore's name, so the two must agree.
   */
  public static final String DATASTORE_NAME = "UserPref";


  public PreferenceTemplates() {

    super( DATASTORE_NAME );
  }


  /**
   * Returns a new list on each call, holding the user, document, document-user and reset templates
   * in that order.
   */
  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<>();

    // A bare document with no application serves only as the field layout that
    // DocumentBasedTemplate wraps.
    Document template = new Document( (Application) null );
    template.setType( DOCUMENT_TYPE );
    // Only UserId, Name and Index, the fields that identify and order a row, are added with the
    // true flag.
    template.addValue( USERID_FIELD, new Value( (byte)1 ), true );
    template.addValue( NAME_FIELD, new Value( (byte)0 ), true );
    template.addValue( INDEX_FIELD, new Value( (byte)0 ), true );
    template.addValue( TYPE_FIELD, new Value( (byte)1 ), false );
    template.addValue( VALUE_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT1_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT2_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT3_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT4_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT5_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT6_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT7_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT8_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT9_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT10_FIELD, new Value( (byte)0 ), false );
    // The 255 limit on Value and the 4000 limit on each extension must stay in step with the cut
    // points in PreferenceDocument.split, or long values will not fit their columns.
    template.setProperty( NAME_FIELD, "Size", 255 );
    template.setProperty( INDEX_FIELD, "Size", 25 );
    template.setProperty( VALUE_FIELD, "Size", 255 );
    template.setProperty( VALUE_EXT1_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT2_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT3_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT4_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT5_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT6_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT7_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT8_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT9_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT10_FIELD, "Size", 4000 );

    // preference values are loaded eagerly
    template.setProperty( TYPE_FIELD, "EarlyLoad", true );
    // Every field except UserId and Name is marked for early load.
    template.setProperty( INDEX_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT1_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT2_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT3_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT4_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT5_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT6_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT7_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT8_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT9_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT10_FIELD, "EarlyLoad", true );

    templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );


    // template for document-related user preferences

    template = new Document( (Application) null );
    // Same layout as the user template, except that a Document link takes the place of UserId as
    // the first identifying field.
    template.setType( DOCUMENT_PREF_TEMPLATE );
    template.addValue( DOCUMENT_FIELD, new Value( (byte)8 ), true );
    template.addValue( NAME_FIELD, new Value( (byte)0 ), true );
    template.addValue( INDEX_FIELD, new Value( (byte)0 ), true );
    template.addValue( TYPE_FIELD, new Value( (byte)1 ), false );
    template.addValue( VALUE_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT1_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT2_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT3_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT4_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT5_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT6_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT7_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT8_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT9_FIELD, new Value( (byte)0 ), false );
    template.addValue( VALUE_EXT10_FIELD, new Value( (byte)0 ), false );
    // This property is set only on the Document link field.
    template.setProperty( DOCUMENT_FIELD, "UnspecifiedLinkType", true );
    template.setProperty( NAME_FIELD, "Size", 255 );
    template.setProperty( INDEX_FIELD, "Size", 25 );
    // The column sizes here repeat those of the user template and must change together with them
    // and with split.
    template.setProperty( VALUE_FIELD, "Size", 255 );
    template.setProperty( VALUE_EXT1_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT2_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT3_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT4_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT5_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT6_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT7_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT8_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT9_FIELD, "Size", 4000 );
    template.setProperty( VALUE_EXT10_FIELD, "Size", 4000 );

    // preference values are loaded eagerly
    template.setProperty( TYPE_FIELD, "EarlyLoad", true );
    template.setProperty( INDEX_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT1_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT2_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT3_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT4_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT5_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT6_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT7_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT8_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT9_FIELD, "EarlyLoad", true );
    template.setProperty( VALUE_EXT10_FIELD, "EarlyLoad", true );

    templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
    
    
    // user preferences for a document given by datastore, type and id
    Document templateDocumentUserPref = new Document( (Application) null );
    // PreferenceDocument does not use this template; it names the target document by datastore,
    // type and id strings rather than by a link, and holds a single Value column with no
    // extensions.
    templateDocumentUserPref.setType( "DocUserPref" );
    templateDocumentUserPref.addValue( "Datastore", new Value( (byte)0 ), true );
    templateDocumentUserPref.addValue( "DocumentType", new Value( (byte)0 ), true );
    templateDocumentUserPref.addValue( "DocumentId", new Value( (byte)0 ), true );
    templateDocumentUserPref.addValue( "UserId", new Value( (byte)1 ), true );
    templateDocumentUserPref.addValue( "Name", new Value( (byte)0 ), true );
    templateDocumentUserPref.addValue( "Value", new Value( (byte)0 ), false );
    // DocumentId allows 255 characters, while Datastore and DocumentType allow 50 each.
    templateDocumentUserPref.setProperty( "Datastore", "Size", 50 );
    templateDocumentUserPref.setProperty( "DocumentType", "Size", 50 );
    templateDocumentUserPref.setProperty( "DocumentId", "Size", 255 );
    templateDocumentUserPref.setProperty( "Name", "Size", 255 );
    // A value for this template has to fit in 4000 characters, since there are no extension
    // columns to spread it over.
    templateDocumentUserPref.setProperty( "Value", "Size", 4000 );
    templateDocumentUserPref.setProperty( "Value", "EarlyLoad", true );
    
    templates.add( new DocumentBasedTemplate( templateDocumentUserPref, DATASTORE_NAME, true ) );


    // reset user preferences
    template = new Document( (Application) null );
    template.setType( USER_PREF_RESET_TYPE );
    // Id is the only field added with the true flag; System, Date and StateId use the shorter
    // addValue form.
    template.addValue( "Id", (byte)0, true );
    template.addValue( "System", (byte)8 );
    template.addValue( "Date", (byte)5 );
    template.addValue( "StateId", (byte)0 );

    template.setProperty( "Id", FieldProperty.Size, 30 );
    // Id is numbered automatically from the $UID rule after the record is created, and is hidden
    // and not editable.
    template.setProperty( "Id", FieldProperty.AutoNumber, "$UID" );
    template.setProperty( "Id", FieldProperty.AutoNumberAfterCreate, true );
    template.setProperty( "Id", FieldProperty.Descriptive, false );
    template.setProperty( "Id", FieldProperty.Enabled, false );
    template.setProperty( "Id", FieldProperty.Visible, false );
    template.setProperty( "System", FieldProperty.Enabled, false );
    template.setProperty( "System", FieldProperty.Visible, false );
    // System is hidden, may only hold a Config.System document, and carries the back link name
    // ResetUserPrefs.
    template.setProperty( "System", FieldProperty.AllowedDocumentType, "Config.System" );
    template.setProperty( "System", FieldProperty.BackLink, "ResetUserPrefs" );
    // Date is initialised from $now and, together with StateId, is marked descriptive.
    template.setProperty( "Date", FieldProperty.InitialValue, "$now" );
    template.setProperty( "Date", FieldProperty.Descriptive, true );
    // StateId holds up to 255 characters and is edited as one 100-column row that is 400 wide.
    template.setProperty( "StateId", FieldProperty.Size, 255 );
    template.setProperty( "StateId", FieldProperty.TextRows, 1 );
    template.setProperty( "StateId", FieldProperty.TextColumns, 100 );
    template.setProperty( "StateId", FieldProperty.Width, 400 );
    template.setProperty( "StateId", FieldProperty.Descriptive, true );

    templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

    // All four templates are registered under DATASTORE_NAME with the same true flag.
    return templates;
  }
  
}
