/*
 * Supplies a single template for the "AtticDocument" type to the template factory, under the
 * datastore "Attic" unless another name is passed in. create builds a prototype document with nine
 * fixed fields, marks two of them not descriptive and disables five, sets a default view, and
 * wraps it as a document-based template. reload does nothing and getOrder returns 2000, the rank
 * this component takes among ordered reloadable components.
 */
package com.cyteto.v20.history;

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

public class AtticTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable
{
  /**
   * Datastore name used by the no-argument constructor; the other constructor lets a caller choose
   * another one.
   */
  public final static String DATASTORE_NAME = "Attic";
  
  public final static String DOCUMENT_TYPE = "AtticDocument";
  
  public AtticTemplates ()
  {
    super (DATASTORE_NAME);
  }  

  public AtticTemplates (String datastoreName)
  {
    super (datastoreName);
  }  
  
  public Collection<DocumentTemplate> create ()
  {
    Collection<DocumentTemplate> result
      = new ArrayList<DocumentTemplate> ();
    
    GeneralAccessRights defaultRights
      = new GeneralAccessRights ((byte) 5, (byte) 2);
    
    // No create rights are set; null is passed to the Document constructor.
    CreateAccessRights createRights = null;
    
    Document doc
      = new Document (true, defaultRights, createRights, "0");
    doc.setType (DOCUMENT_TYPE);
    // The first four fields are added with true as the third argument, the remaining five with
    // false.
    doc.addValue ("Attic_Document", new Value ((byte) 8), true);
    doc.addValue ("Attic_Deleted", new Value ((byte) 5), true);
    doc.addValue ("Attic_Millis", new Value ((byte) 1), true);
    doc.addValue ("Attic_SubTransaction", new Value ((byte) 1), true);
    doc.addValue ("Attic_Order", new Value ((byte) 1), false);
    doc.addValue ("Attic_DocumentType", new Value ((byte) 0), false);
    doc.addValue ("Attic_Datastore", new Value ((byte) 0), false);
    doc.addValue ("Attic_User", new Value ((byte) 0), false);
    doc.addValue ("Attic_Username", new Value ((byte) 0), false);
    // Attic_Millis and Attic_SubTransaction get Descriptive false, and the five fields added with
    // false below get Enabled false.
    doc.setProperty ("Attic_Millis", "Descriptive", new Value (false));
    doc.setProperty ("Attic_SubTransaction", "Descriptive", new Value (false));
    doc.setProperty ("Attic_Order", "Enabled", new Value (false));
    doc.setProperty ("Attic_DocumentType", "Enabled", new Value (false));
    doc.setProperty ("Attic_Datastore", "Enabled", new Value (false));
    doc.setProperty ("Attic_User", "Enabled", new Value (false));
    doc.setProperty ("Attic_Username", "Enabled", new Value (false));
    // The default view is given as a "java:" prefixed class name, here the nested Start class of
    // an archive document view.
    doc.setProperty ("DefaultView", new Value ("java:com.cyteto.v20.archive.gui.ArchiveDocumentView$Start"));

    // Only one template is returned; its constructor also receives "Reports" and true.
    result.add (new DocumentBasedTemplate (doc, "Reports", true));

    return result;    
  }

  /**
   * Nothing to reload: create builds the prototype anew from constants on each call.
   */
  public void reload ()
  {
  }

  public int getOrder ()
  {
    // Fixed rank among ordered reloadable components.
    return 2000;
  }
}
