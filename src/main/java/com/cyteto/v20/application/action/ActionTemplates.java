/*
 * Builds the one document template for actions stored in the datastore "Action". It is a prototype
 * Document of type "Action" holding the fields ActionPersister stores, plus AutoPerform, wrapped
 * in a DocumentBasedTemplate named "Actions". The superclass constructor registers the factory
 * under the datastore name, and as an OrderedReloadable it reports a fixed order and has an empty
 * reload.
 */
package com.cyteto.v20.application.action;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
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
 * Supplies the document template of the actions kept in the datastore "Action".
 */
public class ActionTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable
{
  /**
   * ActionPersister builds its document links and queries from these two constants, and
   * ActionDatastoreConfiguration names the datastore with DATASTORE_NAME.
   */
  public final static String DATASTORE_NAME = "Action";

  public final static String DOCUMENT_TYPE = "Action";

  public ActionTemplates ()
  {
    super (DATASTORE_NAME);
  }

  public Collection<DocumentTemplate> create ()
  {
    Collection<DocumentTemplate> result
      = new ArrayList<DocumentTemplate> ();

    GeneralAccessRights defaultRights
      = new GeneralAccessRights ((byte) 5, (byte) 2);

    CreateAccessRights createRights = null;

    Document doc
      = new Document (true, defaultRights, createRights, "0");
    doc.setType (DOCUMENT_TYPE);
    // key
    doc.addValue ("Name", new Value ((byte) 0), true);
    // Only Name is added with true, matching the key that ActionPersister's DocumentLink lookup
    // uses. Every other field is added with false.
    doc.addValue ("Command", new Value ((byte) 0), false);
    // AutoPerform is part of the template, but ActionPersister neither writes nor reads it.
    doc.addValue ("AutoPerform", new Value ((byte) 5), false);
    doc.addValue ("Visible", new Value ((byte) 5), false);
    doc.addValue ("Enabled", new Value ((byte) 5), false);
    doc.addValue ("EnabledContext", new Value ((byte) 0), false);
    doc.addValue ("DisabledContext", new Value ((byte) 0), false);
    doc.addValue ("VisibleContext", new Value ((byte) 0), false);
    doc.addValue ("InvisibleContext", new Value ((byte) 0), false);
    doc.addValue ("Image", new Value ((byte) 0), false);
    doc.addValue ("DisabledImage", new Value ((byte) 0), false);
    // ActionPersister saves AccessRights as an int and casts it back to a byte on load.
    doc.addValue ("AccessRights", new Value ((byte) 1), false);

    result.add (new DocumentBasedTemplate (doc, "Actions", true));

    return result;
  }

  /**
   * The factory keeps no state besides constants, so there is nothing to reload.
   */
  public void reload ()
  {
  }

  public int getOrder ()
  {
    return 2000;
  }
}
