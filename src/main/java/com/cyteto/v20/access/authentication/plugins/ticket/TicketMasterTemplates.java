/*
 * Builds the single document template for ticket storage, which TicketMaster uses when it creates
 * and queries ticket documents; reload does nothing, and getOrder reports a fixed order of 2000.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates the template "Ticket" of the datastore "TicketMaster": one login ticket, keyed by its
 * random text, for one user of one client.
 */
public class TicketMasterTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable
{
  public static final String DATASTORE_NAME = "TicketMaster";

  public static final String TEMPLATE_NAME = "Ticket";


  public TicketMasterTemplates()
  {
    super( DATASTORE_NAME );
  }


  public Collection<DocumentTemplate> create()
  {
    Collection<DocumentTemplate> result = new ArrayList<DocumentTemplate>();

    // The template document is built without an application; it only describes the fields.
    Document template = new Document( (Application) null );
    template.setType( TEMPLATE_NAME );
    // Only Ticket passes true as the third argument.
    template.addValue( "Ticket", new Value( (byte) 0 ), true );
    template.addValue( "ClientId", new Value( (byte) 0 ), false );
    template.addValue( "UserId", new Value( (byte) 1 ), false );
    template.addValue( "Login", new Value( (byte) 0 ), false );
    template.addValue( "Created", new Value( (byte) 5 ), false );
    // A size of 100 fits the 43 characters that TicketMaster produces from 32 random bytes in
    // unpadded URL-safe Base64.
    template.setProperty( "Ticket", "Size", new Value( 100 ) );
    template.setProperty( "Login", "Size", new Value( 250 ) );

    result.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
    return result;
  }


  public void reload()
  {
  }


  public int getOrder()
  {
    return 2000;
  }
}
