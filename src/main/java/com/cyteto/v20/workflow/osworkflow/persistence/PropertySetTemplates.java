/*
 * Supplies the one document template of the property-set datastore. The TemplateFactory base gets
 * the datastore name through the constructor and obtains the template from create. The template is
 * a bare document with no application, with a key field and one large payload field.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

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
 * Defines the document type "SimpleValue" of the "PropertySet" datastore: one document per
 * workflow entry (id "oswf_&lt;entry id&gt;") holding its property set as text.
 */
public class PropertySetTemplates extends TemplateFactory implements ServerComponent {

  public PropertySetTemplates() {
    // Uses DatastoreBasedWorkflowStore's constant rather than a literal, so the factory and the
    // store name one datastore.
    super( DatastoreBasedWorkflowStore.PROPERTY_SET_DATASTORE );
  }


  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

    Document template = new Document( (Application)null );
    template.setType( "SimpleValue" );
    template.addValue( "Id", new Value( (byte) 0 ), true ); // Key
    template.addValue( "Value", new Value( (byte) 0 ), false );
    // Only Value gets an explicit size, 1000000, because it holds the whole property set of an
    // entry; Id carries no size property here.
    template.setProperty( "Value", FieldProperty.Size, 1000000 );

    templates.add( new DocumentBasedTemplate( template, DatastoreBasedWorkflowStore.PROPERTY_SET_DATASTORE, true ) );

    return templates;
  }

}
