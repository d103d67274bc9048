/*
 * Asks the user for a folder name and then creates a "Collection" document in the personal
 * clipboard. The constructor builds a one-field document with "Name" prefilled and shows it in a
 * SimpleInputDialog. oK later reads the same document, saves a new collection whose Description is
 * that name, adds it to the clipboard and closes the dialog.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class CreateFolderInClipboard implements ApplicationComponent, InstantiatingComponent {
  
  
  private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
  private ServletApplication application;
  private Document data;
  
  
  public CreateFolderInClipboard(ServletApplication application) {
    this.application = application;
    String message;
    message = application.getCaption("System", "Create folder");
    data = new Document(application);
    // The dialog edits this shared data document, which is how oK sees what the user typed.
    data.addValue("Name", new Value(application.getCaption("System", "new")), false);
    application.show(new SimpleInputDialog(message, data, actionHelper));
  }
  
  
  public void oK(ActionEvent event, View source) {
    String name = data.stringValue("Name");
    // When stringValue returns null, the dialog stays open and shows an error naming the field.
    if (name==null) {
      source.showError(new LocalizedString("Error", "Field '$0' may not be empty", application.getCaption("Document", "Name")));
    } else {
      // The collection is saved before it is added to the clipboard. A BsmException from either
      // step is shown in the dialog, and the dialog stays open.
      Document collection = application.create(application.getDefaultDatastore(), "Collection");
      collection.setValue("Description", name);
      try {
        collection.save(true);
        application.getPersonalClipboard().addAndSave(collection);
        application.close(source);
      } catch (BsmException ex) {
        source.show(ex);
      }
    }
  }
  
  
}
