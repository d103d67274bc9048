package com.cyteto.v20.log.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the document type "LogMessage" of the "Log" datastore, which LogUtils.createDocument
 * fills from a log message. Registered as a server component so that LogUtils.getTemplate can
 * make sure it is loaded.
 */
public class LogTemplates extends TemplateFactory implements ServerComponent {

  private final static String DATASTORE_NAME = "Log";

  /**
   * Number of the value fields Value0..Value9.
   */
  private final static int VALUE_COUNT = 10;


  public LogTemplates() {
    super( DATASTORE_NAME );
  }


  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

    Document template = new Document( (Application)null );
    template.setType( "LogMessage" );

    // The index of the message in its log is the key.
    template.addValue( "Index", new Value( (byte) 1 ), true ); // Key
    template.addValue( "Timestamp", new Value( (byte) 5 ), false );
    template.addValue( "Level", new Value( (byte) 1 ), false );
    template.addValue( "LevelName", new Value( (byte) 0 ), false );
    template.addValue( "Message", new Value( (byte) 0 ), false );
    template.addValue( "Exception", new Value( (byte) 0 ), false );
    template.addValue( "ExceptionMessage", new Value( (byte) 0 ), false );
    template.addValue( "StackTrace", new Value( (byte) 0 ), false );
    template.addValue( "Link1", new Value( (byte) 8 ), false );
    template.addValue( "Link2", new Value( (byte) 8 ), false );
    for( int i = 0; i < VALUE_COUNT; i++ ) {
      template.addValue( "Value" + i, new Value( (byte) 0 ), false );
    }

    template.setProperty( "Message", FieldProperty.Size, 4000 );
    template.setProperty( "ExceptionMessage", FieldProperty.Size, 4000 );
    template.setProperty( "StackTrace", FieldProperty.Size, 40000 );
    // Messages may refer to documents of any type.
    template.setProperty( "Link1", FieldProperty.UnspecifiedLinkType, true );
    template.setProperty( "Link2", FieldProperty.UnspecifiedLinkType, true );

    templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

    return templates;
  }

}
