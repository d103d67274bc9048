/*
 * Shows a snapshot of a host document at an earlier point of its history and lets a user with
 * access 3 or higher copy chosen field values back into it. The constructor builds the image
 * document: a timestamp field at index 0, an action selector, a disabled copy of each host field
 * with its display properties, and a Select_ checkbox per copyable field. createGUI lays these out
 * as rows and wires the perform button to invert or copyToOriginal, and apply replays a
 * HistoryEvent onto the image. The Select_ suffix is the host field index, so both documents must
 * keep the same field order.
 */
package com.cyteto.v20.history;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.util.DateTime;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class HistoricDocument extends View implements History
{
  /**
   * The live document the snapshot belongs to; its field names, order and access level drive the
   * image and the layout, and copyToOriginal writes into it.
   */
  private Document hostDocument;
  
  public HistoricDocument (Document d)
  {
    super (d.getApplication (), new Gui5Ref ("HistoricDocument", d));
    
    this.hostDocument = d;
    
    Document image = getDocument ();
    image.setNotifyOn (false);
    
    // The action list is created once and shared server-wide under a fixed name; later views reuse
    // it.
    ValueList actions
      = (ValueList) Server.getServerCollectionManager ().getCollection (null, "HistoricDocument_Actions");
    if (actions == null)
    {
      actions = new ValueList (Server.getServer ());
      try
      {
        // These exact strings are compared in the action listener, so renaming one here breaks its
        // action.
        actions.add (new Value ("0 - Invert"));
        actions.add (new Value ("1 - CopyToOriginal"));
      }
      catch (Exception e)
      {
        // really ignorable here
      }
      Server.getServerCollectionManager ().setCollection (null, "HistoricDocument_Actions", actions);
    }
    
    try
    {
      // The field name is the current milliseconds, and apply and createGUI address this field by
      // index 0, which relies on it being the first one added.
      image.addValue ("" + System.currentTimeMillis (), new Value (new DateTime ()), true);// throws DuplicateValueException
      image.addValue ("HistoricDocument_Actions", new Value ((byte) 0), false);// throws DuplicateValueException
      image.setProperty ("HistoricDocument_Actions", "Collection", new Value ("HistoricDocument_Actions"));
      // Below access 3 the selector is hidden; the same threshold guards the perform button and
      // copyToOriginal.
      if (d.getApplication ().getAccessManager ().getAccess (d) < 3)
      {
        image.setProperty ("HistoricDocument_Actions", "Visible", new Value (0));
      }
      for (int i=0; i<d.size (); i++)
      {
        image.addValue (d.getName (i), new Value (d.getValue (i)), false);// throws DuplicateValueException
        image.setProperty (d.getName (i), "Enabled", new Value (false));
        if (d.getType (i) == 7)
        {
          image.setProperty (d.getName (i), FieldProperty.ForceReadOnlyList, true);
        }
        // A checkbox is offered only for non-key fields whose Enabled property is absent or true;
        // it is named by the index, so the third host field gets Select_2.
        if (!d.isKey (i) && ((d.getProperty (i, "Enabled") == null) || (d.getProperty (i, "Enabled").booleanValue ())))
        {
          image.addValue ("Select_" + i, new Value (false), false);
          // For users below access 3, or fields the host reports as not enabled, the checkbox
          // still exists but is hidden.
          if (d.getApplication ().getAccessManager ().getAccess (d) < 3 || !d.isEnabled (i))
          {
            image.setProperty ("Select_" + i, "Visible", new Value (0));
          }
        }
        // Captions default to the category Value.<name>, e.g. Value.Amount, unless the host sets
        // CaptionsCategory.
        String categoryName = "Value." + d.getName (i);
        if (d.getProperty (i, "CaptionsCategory") != null)
        {
          categoryName = d.getProperty (i, "CaptionsCategory").stringValue ();
        }      
        Value autoTranslate = d.getProperty (i, "AutoTranslate");
        Value collection = d.getProperty (i, "Collection");
        Value query = d.getProperty (i, "Query");
        Value defaultType = d.getProperty (i, "DefaultType");
        
        // Only the properties the host actually has are carried over; absent ones stay unset on
        // the image.
        if (autoTranslate != null)
        {
          image.setProperty (d.getName (i), "AutoTranslate", autoTranslate);
        }
        image.setProperty (d.getName (i), "CaptionsCategory", new Value (categoryName)); 
        if (collection != null)
        {
          image.setProperty (d.getName (i), "Collection", new Value (collection));
        }
        if (query != null)
        {
          image.setProperty (d.getName (i), "Query", new Value (query));
        }
        if (defaultType != null)
        {
          image.setProperty (d.getName (i), "DefaultType", defaultType);
        }
      }
    }
    catch (DuplicateValueException e)
    {
      // A duplicate name ends copying at that field; fields added before it stay in the image.
      application.log (e);
    }
  }
  
  public void createGUI ()
  {
    Document doc = getDocument ();
    
    Color shaded1 = application.getSystemProperty ("Shaded1").colorValue ();
    Color shaded2 = application.getSystemProperty ("Shaded2").colorValue ();
    
    // Combines the localized caption, the snapshot time from field 0 and the host's display name;
    // used as both view caption and header text.
    String headline = application.getCaption ("History", "HistoricVersion") + " " + doc.dateTimeValue (0).getDateTimeString () + " " + hostDocument.getDisplayName ();
    
    setComponentSpacing (2);
    setName ("History");
    setCaption (headline);
    
    ViewComponent comp = createViewComponent ((byte) 1, "Header", 0, 0, 6, 1);
    ((LabelComponent) comp).setCaption ("<STRONG>" + headline + "</STRONG>");
    ((LabelComponent) comp).setFontSize (2);
    ((LocalizeableComponent) comp).setAutoTranslate (false);
    comp.setBackgroundColor (shaded2);
    
    comp = createViewComponent ((byte) 3, "HistoricDocument_Actions", 1, 2, 1, 1);
    // The selector is always created, but the perform button only appears with access 3 or more.
    if (hostDocument.getApplication ().getAccessManager ().getAccess (hostDocument) >= 3)
    {
      comp = createViewComponent ((byte) 2, "PerformAction", 2, 2, 1, 1);
      ((ButtonComponent) comp).setOnAction ("actionEvent:PerformAction");
      ((LabelComponent) comp).setImage ("perform.gif");
    }

    // Row counter starting at 4; an access-rights row, when present, takes row 4 and pushes the
    // field rows down by one.
    int i = 4;
    if (doc.getAccessRights () != null)
    {
      comp = createViewComponent ((byte) 1, "Caption_" + History.ACCESS_RIGHTS_FIELD, 1, i, 1, 1);
      ((LabelComponent) comp).setCaption (application.getCaption ("Report", "AccessRights"));
      ((LabelComponent) comp).setHAlign (HAlign.RIGHT);
      ((LocalizeableComponent) comp).setAutoTranslate (false);
      comp.setBackgroundColor (shaded1);
      comp = createViewComponent ((byte) 1, "Value_" + History.ACCESS_RIGHTS_FIELD, 2, i, 1, 1);
      ((LabelComponent) comp).setCaption (doc.getAccessRights ().format ());
      ((LocalizeableComponent) comp).setAutoTranslate (false);
      comp.setBackgroundColor (shaded1);
      i++;
    }
    
    for (int j=0; j<hostDocument.size (); j++)
    {
      String fieldName = hostDocument.getName (j);
      // Only fields visible on the host get a row, yet j stays the host index so Select_j matches
      // the name made in the constructor.
      if (hostDocument.isVisible (j))
      {
        if (doc.hasValue ("Select_" + j))
        {
          comp = createViewComponent ((byte) 3, "Select_" + j, 0, i, 1, 1);
        }
        
        // Even-numbered rows are shaded to stripe the table, e.g. rows 4 and 6 but not 5.
        if (i%2 == 0)
        {
          comp.setBackgroundColor (shaded1);
        }
        
        comp = createViewComponent ((byte) 1, "Caption_" + fieldName, 1, i, 1, 1);
        ((LabelComponent) comp).setCaption (hostDocument.getCaption (fieldName));
        ((LocalizeableComponent) comp).setAutoTranslate (false);
        if (i%2 == 0)
        {
          comp.setBackgroundColor (shaded1);
        }
        
        // Bound to the image field of the same name, which holds the copied historic value.
        comp = createViewComponent ((byte) 3, fieldName, 2, i, 1, 1);
        if (i%2 == 0)
        {
          comp.setBackgroundColor (shaded1);
        }
        
        i++;
      }
    }
    
    setActionListener (new ExtendedActionListener ()
    {
      public void actionPerformed (ActionEvent event) throws Exception
      {
        // Reads the selector on each event; with nothing chosen, or a command not starting with
        // PerformAction, nothing happens.
        String action = getDocument ().stringValue ("HistoricDocument_Actions");
        if (action == null)
        {
          return;
        }
        if (!event.getActionCommand ().startsWith ("PerformAction"))
        {
          return;
        }
        if (action.equals ("0 - Invert"))
        {
          invert ();
        }
        else if (action.equals ("1 - CopyToOriginal"))
        {
          try
          {
            // After copying, this view is closed and the host shown and redisplayed so the copied
            // values are visible, with a note that they are not saved yet.
            copyToOriginal ();
            application.close (application.getCurrentView ());
            application.show (hostDocument);
            application.getCurrentView ().redisplay ();
            application.getCurrentView ().showMessage (application.getCaption ("History", "Values were copied. Document is not saved yet."));
          }
          catch (AccessException nope)
          {
            // The exception message is looked up as a caption key in the History category.
            showError (application.getCaption ("History", nope.getMessage ()));
          }
        }
      }
    });
  }
  
  public void apply (HistoryEvent event)
  {
    Document image = getDocument ();
    event.apply (image);
    
    // Field 0 is the timestamp field added first in the constructor; overwriting it keeps the
    // shown time in step with the last applied event.
    image.setValue (0, event.getTimestamp ());
  }
  
  /**
   * Flips each existing checkbox, so selected fields become unselected and the rest selected;
   * fields without a checkbox are skipped.
   */
  private void invert ()
  {
    Document image = getDocument ();
    for (int i=0; i<hostDocument.size (); i++)
    {
      if (image.hasValue ("Select_" + i))
      {
        // inverting the "Select" value
        
        image.setValue ("Select_" + i, new Value (!image.booleanValue ("Select_" + i)));
      }
    }
  }
  
  private void copyToOriginal () throws AccessException
  {
    // Checked again here even though the button is hidden below access 3; the AccessException is
    // shown as an error by the listener.
    if (hostDocument.getApplication ().getAccessManager ().getAccess (hostDocument) < 3)
    {
      throw new AccessException (hostDocument);
    }
    Document image = getDocument ();
    for (int i=0; i<hostDocument.size (); i++)
    {
      if (image.hasValue ("Select_" + i) && image.booleanValue ("Select_" + i))
      {
        // Writes a new Value built from the image field of the same name into host position i,
        // then clears the checkbox so a second run does not copy it again.
        hostDocument.setValue (i, new Value (image.getValue (hostDocument.getName (i))));
        image.setValue ("Select_" + i, false);
      }
    }
  }

}
