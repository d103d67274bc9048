/*
 * Builds the client-side descriptions of form fields and the row and list actions shown for them.
 * createFieldDescription merges several sources into one FieldDescription: the layout Field, the
 * optional FieldComponent, the running document when one exists, and the template's DocumentField.
 * Later steps overwrite earlier ones, so the order of the blocks sets which source wins. Button
 * visibility comes from showButton, which reads a JVM system property per button. The action lists
 * come from properties whose names start with "RowAction_" on the field, or with "MultiAction_" on
 * the linked target template.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListAction;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigUtil;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.runtime.RuntimeField;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.referencedoc.ReferenceDoc;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class FieldUtils {
  
  
  /**
   * Either currentDocument or template may be null; most settings then fall back to documentField.
   * Worked example for text rows: a component with 0 rows and a document TextRows of 5 first gives
   * 5, then a field dimension with y = 3 overrides it to 3.
   */
  public static FieldDescription createFieldDescription(
      Application application,
      Document parent,
      Field field,
      DocumentTemplate template,
      Document currentDocument,
      ColumnConfigContainer columnConfigContainer,
      FieldComponent fieldComponent,
      Gui5Ref ref,
      DocumentField documentField) {
    
    
    String fieldName = field.getName();
    
    FieldDescription fieldDescription = new FieldDescription();
    fieldDescription.setName (fieldName);
    
    
    if (currentDocument != null) {
      
      // With a live document, the unit comes from the runtime view of the field at its index.
      // Otherwise it comes from the template's Unit property.
      RuntimeField runtimeField = new RuntimeField (
          currentDocument,
          currentDocument.getIndex (field.getName()),
          fieldComponent);
      
      fieldDescription.setUnit (runtimeField.getUnit());
      
    } else {
      
      Value unit = documentField.getProperty ("Unit");
      fieldDescription.setUnit (unit != null ? unit.stringValue() : null);
      
    }
    
    
    // Precedence for rows and columns: a positive component setting, else the document property. A
    // positive layout dimension then replaces either one.
    if (fieldComponent != null && fieldComponent.getTextRows() > 0) {
      
      fieldDescription.setTextRows (fieldComponent.getTextRows());
      
    } else if (currentDocument != null) {
      
      Value textRows = currentDocument.getProperty (fieldName, "TextRows");
      if (textRows != null) {
        fieldDescription.setTextRows (textRows.intValue());
      }
      
    }
    
    
    if (fieldComponent != null && fieldComponent.getTextColumns() > 0) {
      
      fieldDescription.setTextColumns (fieldComponent.getTextColumns());
      
    } else if (currentDocument != null) {
      
      Value textColumns = currentDocument.getProperty (fieldName, "TextColumns");
      if (textColumns != null) {
        fieldDescription.setTextColumns (textColumns.intValue());
      }
      
    }
    
    
    Dimension dimension = field.getDimension();
    if (dimension != null) {
      if (dimension.x > 0) {
        fieldDescription.setTextColumns (dimension.x);
      }
      if (dimension.y > 0) {
        fieldDescription.setTextRows (dimension.y);
      }
    }
    
    
    ValueType valueType = ValueType.forLegacy (documentField.getType());
    
    fieldDescription.setValueType (valueType);
    
    
    // For ShowLoadButton and HtmlEditor, a property set on the document wins. The template
    // property is read only when the document has none.
    Value isUpload = null;
    if (currentDocument != null) {
      isUpload = currentDocument.getProperty (fieldName, "ShowLoadButton");
    }
    if (isUpload == null) {
      isUpload = documentField.getProperty ("ShowLoadButton");
    }
    fieldDescription.setUpload (J.isTrue (isUpload));
    
    
    Value isHtmlEditor = null;
    if (currentDocument != null) {
      isHtmlEditor = currentDocument.getProperty (fieldName, "HtmlEditor");
    }
    if (isHtmlEditor == null) {
      isHtmlEditor = documentField.getProperty ("HtmlEditor");
    }
    fieldDescription.setHtmlEditor (J.isTrue (isHtmlEditor));
    
    
    fieldDescription.setSelectBox (
        J.isTrue (documentField.getProperty ("IsSelectBox")));
    
    
    // Image fields are located in the document's folder obtained from the Flyer component. The
    // image name is set only when that file exists there.
    if (J.isTrue (documentField.getProperty ("Image"))) {
      
      fieldDescription.setImage (true);
      
      
      if (currentDocument != null) {
        
        Flyer flyer = application.getComponentOfType (
            Flyer.class);
        
        if (flyer != null) {
          try {
            
            Folder folder = flyer.getFolder (currentDocument, true);
            fieldDescription.setImageFolder (folder.getId());
            
            Value imageName = documentField.getProperty ("ImageName");
            // Default file name is the field name plus ".png". An ImageName without any dot also
            // gets ".png" appended, so "logo" becomes "logo.png", while "logo.jpg" is kept as it
            // is.
            String file = fieldName + ".png";
            if (imageName != null) {
              file = imageName.stringValue();
              if (file.indexOf ('.') == -1) {
                file = file + ".png";
              }
            }
            
            if (folder.hasFile (new RelativeFile (new File (file)))) {
              fieldDescription.setImageName (file);
            }
            
          } catch (Exception ignored) { }
          
        }
        
      }
      
      Value imageEmpty = documentField.getProperty ("ImageEmpty");
      if (imageEmpty != null) {
        fieldDescription.setImageEmpty (
            GUI5.iconUrl (imageEmpty.stringValue(), true));
      }
      
      Value imageWidth = documentField.getProperty ("ImageWidth");
      if (imageWidth != null) {
        fieldDescription.setImageWidth (imageWidth.intValue());
      }
      
      Value imageHeight = documentField.getProperty ("ImageHeight");
      if (imageHeight != null) {
        fieldDescription.setImageHeight (imageHeight.intValue());
      }
      
    }
    
    
    
    boolean hasValueSelection = documentField.hasValueSelection();
    
    Value textHistory = documentField.getProperty ("TextHistory");
    
    Value mustBeInCollection = documentField.getProperty ("MustBeInCollection");
    
    // The text history shows when TextHistory is positive, or when the template offers a value
    // selection and MustBeInCollection is explicitly false. A missing MustBeInCollection does not
    // count. This check uses the template's selection flag before the component can widen it
    // further down.
    if ((textHistory != null && textHistory.intValue() > 0) ||
        (hasValueSelection && mustBeInCollection != null && ! mustBeInCollection.booleanValue())) {
      fieldDescription.setShowTextHistory (true);
    }
    
    
    Value subType = documentField.getProperty ("SubType");
    if (J.notNull (subType)) {
      try {
        fieldDescription.setSubType (SubType.valueOf (subType.stringValue()));
      } catch (Exception ex) {
        StringList subTypes = new StringList (", ");
        for (SubType s : SubType.values()) {
          subTypes.add (s.toString());
        }
        BsmLogger.logger.fatal (
            "SubType: " +
                subType.stringValue() +
                " is not a valid subtype. " +
                "Will be ignored. (Field: " +
                fieldName +
                "). Valid subtypes are: " +
                subTypes);
      }
    }
    
    
    // Money fields replace the unit with a currency when ShowUnit (default true) allows it.
    // Without a document, the template path runs only if neither the template nor its field
    // declares a CurrencySource.
    if (fieldDescription.getSubType() == SubType.MONEY) {
      
      if (currentDocument != null) {
        
        Value property = currentDocument.getProperty (
            fieldName, "ShowUnit", new Value (true));
        
        if (property.booleanValue()) {
          
          fieldDescription.setUnit (
              MoneyField.getCurrency (
                  application,
                  currentDocument,
                  fieldName));
        }
        
      } else if (template != null) {
        
        if (template.getProperty ("CurrencySource") == null) {
          
          DocumentField templateField = template.getField (fieldName);
          
          if (templateField.getProperty ("CurrencySource") == null) {
            
            Value property = templateField.getProperty (
                "ShowUnit", new Value (true));
            
            if (property.booleanValue()) {
              
              fieldDescription.setUnit (
                  MoneyField.getCurrency (
                      application,
                      currentDocument));
            }
          }
        }
      }
    }
    
    
    Buttons buttons = field.getButtons();
    
    if (buttons == null) {
      
      new TemplateBasedButtons (documentField).noApp();
      
    } else if (ValueType.DOCUMENT_LINK == valueType) {
      
      // Document-link fields get a SimpleButtons built from the layout's buttons, with New, Find
      // and Paste each decided by showButton.
      buttons = new SimpleButtons (buttons);
      buttons.setNew (showButton ("New", documentField));
      buttons.setFind (showButton ("Find", documentField));
      buttons.setPaste (showButton ("Paste", documentField));
    }
    
    
    fieldDescription.setButtons (buttons);
    
    
    String allowedDocumentType = documentField.getAllowedDocumentType();
    
    fieldDescription.setAllowedDocumentType (allowedDocumentType);
    
    
    // When New is enabled, it can be tied to create rights. The field's RespectCreateAccessRights
    // property decides this, and its default comes from the
    // bsm.gui.buttons.respectCreateAccessRights setting, which falls back to false. The New button
    // then shows only if the datastore and type parsed from the allowed document type are
    // creatable.
    boolean hasShowNewButton = showButton ("New", documentField);
    
    if (hasShowNewButton) {
      
      Value defaultValue =
          new Value (BsmProperties.getBoolean (
              "bsm.gui.buttons.respectCreateAccessRights", false));
      
      Value property = documentField.getProperty (
          "RespectCreateAccessRights", defaultValue);
      
      boolean useRights = property != null && property.booleanValue();
      
      if (buttons != null && useRights) {
        
        String[] allowedType = fieldDescription.parseAllowedDocumentType();
        
        if (allowedType != null) {
          
          String datastore = allowedType[0];
          String documentType = allowedType[1];
          
          boolean isCreatable = AccessUtils.isCreatable (
              application, datastore, documentType);
          
          buttons.setNew (isCreatable);
          
        }
      }
    }
    
    
    fieldDescription.setCaption (documentField.getCaption());
    
    if (J.notNull (documentField.getProperty ("DefaultType"))) {
      ValueType defaultType = ValueType.valueOf (
          documentField.getProperty ("DefaultType").stringValue());
      fieldDescription.setDefaultType (defaultType);
    }
    
    
    // A list configuration is looked up only when a component is present, so there is none for
    // template-only descriptions.
    if (fieldComponent != null) {
      
      ListConfig listConfig = View.findListConfig (
          fieldComponent,
          field,
          currentDocument,
          fieldName,
          buttons);
      
      fieldDescription.setListConfig (listConfig);
    }
    
    
    Value backLink = documentField.getProperty (FieldProperty.BackLink);
    
    if (J.notNull (backLink)) {
      
      fieldDescription.setBackLink (backLink.stringValue());
    }
    
    
    Value cutDocuments = documentField.getProperty ("CutDocuments");
    if (J.notNull (cutDocuments)) {
      fieldDescription.setCutDocuments (cutDocuments.booleanValue());
    }
    
    
    
    // The state id is the key under which the client keeps the field's view state. An explicit
    // StateId property wins. Collections otherwise derive the id from the template, then from the
    // document's datastore and type, then from the ref's entity. Example: template datastore
    // "Main", type "Order", field "Lines" gives "gui_Main_Order_Lines".
    Value stateId = documentField.getProperty ("StateId");
    
    if (J.notNull (stateId)) {
      
      fieldDescription.setStateId (stateId.stringValue());
      
    } else if (valueType == ValueType.COLLECTION) {
      
      String id = null;
      
      if (template != null) {
        
        id = "gui_" + template.getDatastore() + "_" +
            template.getType() + "_" + fieldName;
        
      } else if (currentDocument != null &&
          currentDocument.getDatastoreName() != null &&
          currentDocument.getType() != null) {
        
        id = "gui_" + currentDocument.getDatastoreName() + "_" +
            currentDocument.getType() + "_" + fieldName;
        
      } else if ("UID".equals (ref.getEntity())) {
        
        // For the "UID" entity the id names the allowed document type. The datastore and type come
        // from J.beforeFirst and J.afterFirst when the type contains a dot. Without a dot the
        // datastore is "Default", so "Order" gives "gui_uid_list_Default_Order". If no id can be
        // built, the state id stays unset.
        if (allowedDocumentType != null &&
            fieldDescription.getColumnConfig() == null) {
          
          id = "gui_uid_list_";
          
          String datastore = "Default";
          String type = allowedDocumentType;
          
          if (allowedDocumentType.indexOf ('.') != -1) {
            datastore = J.beforeFirst (allowedDocumentType, ".");
            type = J.afterFirst (allowedDocumentType, ".");
          }
          
          id += datastore + "_" + type;
        }
        
      } else {
        
        // Fallback for other entities: "gui_" plus the entity plus "_" plus the field name.
        id = "gui_" + ref.getEntity() + "_" + fieldName;
      }
      
      if (id != null) {
        fieldDescription.setStateId (id);
      }
      
    } else
      
      if (valueType == ValueType.DOCUMENT_LINK && hasValueSelection) {
        String id = null;
        
        if (allowedDocumentType != null) {
          String datastore = "Default";
          String type = allowedDocumentType;
          
          if (allowedDocumentType.indexOf ('.') != -1) {
            datastore = J.beforeFirst (allowedDocumentType, ".");
            type = J.afterFirst (allowedDocumentType, ".");
          }
          
          id = "gui_options_" + datastore + "_" + type;
        }
        
        if (id != null) {
          fieldDescription.setStateId (id);
        }
      }
    
    
    
    // Runs once. Collection fields in a live document get a column configuration. If the list
    // configuration has no group field yet, it takes the field of the first grouped column; later
    // grouped columns are not considered.
    do {
      
      if (valueType == ValueType.COLLECTION && currentDocument != null) {
        
        ColumnConfig columnConfig = ColumnConfigUtil.columnConfig (
            currentDocument, fieldComponent, fieldName, null);
        
        fieldDescription.setColumnConfig (columnConfig);
        
        ListConfig listConfig = fieldDescription.getListConfig();
        
        if (columnConfig != null &&
            listConfig != null &&
            listConfig.getGroupField() == null) {
          
          for (ListColumn column : columnConfig.getColumns()) {
            
            if (column.isGrouped()) {
              
              listConfig.setGroupField (column.getField());
              
              break;
              
            }
          }
        }
      }
    } while (false);
    
    
    // Number format and precision are applied only to numeric value types and are ignored for all
    // others.
    if (fieldDescription.getValueType().isANumber()) {
      
      Value numberFormat =
          documentField.getProperty ("NumberFormat");
      
      if (J.notNull (numberFormat)) {
        fieldDescription.setNumberFormat (numberFormat.stringValue());
      }
      
      
      Value precision = documentField.getProperty ("Precision");
      
      if (precision != null) {
        fieldDescription.setPrecision (precision.intValue());
      }
      
    }
    
    
    // The component can add a value selection through its query or collection, but it can never
    // remove one the template declared.
    if (fieldComponent != null && hasValueSelection == false) {
      
      hasValueSelection = fieldComponent.getQuery() != null ||
          fieldComponent.getCollection() != null;
    }
    
    
    fieldDescription.setValueSelection (hasValueSelection);
    
    
    // Defaults when the properties are absent: hours and days are shown, months are not.
    fieldDescription.setShowHours (
        documentField.getProperty ("ShowHours", new Value (true)).booleanValue());
    
    
    fieldDescription.setShowDays (
        documentField.getProperty ("ShowDays", new Value (true)).booleanValue());
    
    
    fieldDescription.setShowMonths (
        documentField.getProperty ("ShowMonths", new Value (false)).booleanValue());
    
    
    // Duration fields get the hours per day from the application. currentDocument may be null
    // here.
    if (fieldDescription.getSubType() == SubType.DURATION) {
      fieldDescription.setHoursPerDay (
          application.getHoursPerDay (
              currentDocument, documentField));
    }
    
    
    if (fieldComponent != null) {
      fieldDescription.setSecret (fieldComponent.getSecret());
    }
    
    
    // The template's Secret property is applied after the component's value, so it takes
    // precedence whenever it passes the J.notNull check.
    Value secret = documentField.getProperty (FieldProperty.Secret);
    if (J.notNull (secret)) {
      fieldDescription.setSecret (secret.booleanValue());
    }
    
    
    Value size = documentField.getProperty ("Size");
    if (J.notNull (size)) {
      fieldDescription.setSize (size.intValue());
    }
    
    
    Value maxLength = documentField.getProperty ("MaxLength");
    if (J.notNull (maxLength)) {
      fieldDescription.setMaxLength (maxLength.intValue());
    }
    
    
    Value isLink = documentField.getProperty ("IsLink");
    if (J.notNull (isLink)) {
      fieldDescription.setIsLink (isLink.booleanValue());
    }
    
    
    // The link prefix is read from the LinkPreference property.
    Value linkPrefix =
        documentField.getProperty ("LinkPreference");
    if (J.notNull (linkPrefix)) {
      fieldDescription.setLinkPrefix (linkPrefix.stringValue());
    }
    
    
    Value linkAsPin =
        documentField.getProperty ("LinkAsPin");
    if (J.notNull (linkAsPin)) {
      fieldDescription.setLinkAsPin (linkAsPin.booleanValue());
    }
    
    
    Value durationInList =
        documentField.getProperty ("DurationInList");
    // "HoursAndDays" passes (true, true), "Days" passes (false, true), and any other value passes
    // (true, false).
    if (J.notNull (durationInList)) {
      
      if (durationInList.stringValue().equals ("HoursAndDays")) {
        fieldDescription.setDisplayFormat (true, true);
        
      } else if (durationInList.stringValue().equals ("Days")) {
        fieldDescription.setDisplayFormat (false, true);
        
      } else { // any other value
        fieldDescription.setDisplayFormat (true, false);
      }
    }
    
    
    Value selectionGroupSeparator =
        documentField.getProperty ("SelectionGroupSeparator");
    if (J.notNull (selectionGroupSeparator)) {
      fieldDescription.setSelectionGroupSeparator (
          selectionGroupSeparator.stringValue());
    }
    
    
    // The tooltip lookup key uses the template's type when a template is given, and the document's
    // type otherwise. With neither, no tooltip is set.
    String documentType = null;
    
    if (template != null) {
      documentType = template.getType();
    } else if (currentDocument != null) {
      documentType = currentDocument.getDocumentType();
    }
    
    if (J.notNull (documentType)) {
      String tooltip = ReferenceDoc.getTooltip (
          application.getClientId(),
          application.getLanguage(),
          documentType,
          fieldName);
      fieldDescription.setTooltip (tooltip);
    }
    
    
    Value emptyText = documentField.getProperty (FieldProperty.EmptyText.name());
    if (J.notNull (emptyText)) {
      fieldDescription.setEmptyText (emptyText.stringValue());
    }
    
    
    Value noteShowPreview = documentField.getProperty ("NoteShowPreview");
    if (J.notNull (noteShowPreview)) {
      fieldDescription.setNoteShowPreview (noteShowPreview.booleanValue());
    }
    
    
    Value isMonospace = documentField.getProperty (FieldProperty.IsMonospace.name());
    // Monospace is only ever switched on here. A false or missing property leaves the
    // description's value as it was.
    if (Value.toBoolean (isMonospace)) {
      fieldDescription.setMonospace (true);
    }
    
    
    return fieldDescription;
  }
  
  
  /**
   * Groups the field's "RowAction_" properties into one RowAction per name, after reducing each
   * key to a name and an attribute with J helpers. An action is created for every name found, even
   * when its attribute is not recognised. Result order: actions with an Index come first in
   * ascending Index order, then the remaining actions in the unspecified iteration order of a
   * HashMap. Keys are read from the properties map, but values are read through getProperty.
   */
  public static List<RowAction> getRowActions (DocumentField field) {
    
    List<RowAction> rowActions = new ArrayList<>();
    Map<String, RowAction> byName = new HashMap<>();
    SortedMap<Integer, RowAction> sorted = new TreeMap<>();
    List<String> sortedActions = new ArrayList<>();
    
    Map<String, Value> properties = field.getPropertiesMap();
    
    for (String attribute : CollectionUtils
        .getEntriesStartingWith (
            properties == null ? Collections.emptySet() : properties.keySet(), "RowAction_")) {
          
          Value property = field.getProperty (attribute);
          
          attribute = J.after (attribute, "RowAction_");
          String name = J.beforeFirst (attribute, "_");
          attribute = J.afterFirst (attribute, "_");
          RowAction rowAction = byName.get (name);
          
          if (rowAction == null) {
            rowAction = new RowAction (name, null, null, null);
            byName.put (name, rowAction);
          }
          
          if (J.equal (attribute, "Action")) {
            rowAction.setActionCommand (property.stringValue());
          } else if (J.equal (attribute, "Icon")) {
            rowAction.setIcon (property.stringValue());
          } else if (J.equal (attribute, "Caption")) {
            rowAction.setCaption (Loc.parse (property.stringValue(), "Action"));
          } else if (J.equal (attribute, "Tooltip")) {
            rowAction.setTooltip (Loc.parse (property.stringValue(), "Action"));
          } else if (J.equal (attribute, "Index")) {
            // Index values are kept sorted by the TreeMap. The name is recorded so that the second
            // loop does not add this action again.
            sorted.put (Value.toInt (property.stringValue()), rowAction);
            sortedActions.add (rowAction.getName());
          } else if (J.equal (attribute, "IsConditional")) {
            rowAction.setConditionalRowAction (Value.toBoolean ("" + property));
          }
        }
    
    rowActions.addAll (sorted.values());
    for (RowAction rowAction : byName.values()) {
      if (! sortedActions.contains (rowAction.getName())) {
        rowActions.add (rowAction);
      }
    }
    
    return rowActions;
  }
  
  
  
  /**
   * Collects the "MultiAction_" properties of the template that the link field targets, not of the
   * field itself. A null resolver falls back to the server. Each new action gets its localized
   * caption from its name and records the target template's type. When no target template is found
   * the list is empty, and its order otherwise follows the HashMap.
   */
  public static List<ListAction> getListActions (
      final DocumentField field, TemplateResolver resolver) {
    
    List<ListAction> listActions = new ArrayList<>();
    
    DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate (
        resolver == null ? Server.getServer() : resolver, field, null);
    
    if (targetTemplate != null) {
      
      Map<String, Value> properties = targetTemplate.getProperties();
      
      if (properties == null) {
        properties = Collections.emptyMap();
      }
      
      Set<String> relevant = new HashSet<>();
      
      relevant.addAll (
          CollectionUtils
          .getEntriesStartingWith (properties.keySet(), "MultiAction_"));
          
          Map<String, ListAction> byName = new HashMap<>();
          
          for (String attribute : relevant) {
            
            Value property = targetTemplate.getProperty (attribute);
            
            attribute = J.afterFirst (attribute, "Action_");
            String name = J.beforeFirst (attribute, "_");
            attribute = J.afterFirst (attribute, "_");
            ListAction action = byName.get (name);
            
            if (action == null) {
              LocalizedString caption = Loc.action (name);
              action = new ListAction (name, null, caption, null);
              action.setTargetTemplate (targetTemplate.getType());
              byName.put (name, action);
            }
            
            if (J.equal (attribute, "Action")) {
              action.setActionCommand (property.stringValue());
            } else if (J.equal (attribute, "Icon")) {
              action.setIcon (property.stringValue());
            } else if (J.equal (attribute, "Group")) {
              action.setGroup (property.stringValue());
            } else if (J.equal (attribute, "Caption")) {
              action.setCaption (Loc.parse (property.stringValue(), "Action"));
            } else if (J.equal (attribute, "EnabledPerList")) {
              action.setEnabledPerList (property.booleanValue());
            }
          }
          
          listActions.addAll (byName.values());
          
    }
    
    return listActions;
  }
  
  
  /**
   * Decides a button's visibility from the system property "gui5.link.Show" + name + "2", which
   * defaults to "0". A value of 0 hides the button, 1 shows it, and 2 defers to the field's "Show"
   * + name property, which must be present and true. For example, New with setting 2 reads
   * ShowNew. Any other number hides the button.
   */
  private static boolean showButton (String name, DocumentField field) {
    
    String optionName = "gui5.link.Show" + name + "2";
    
    int show = Value.toInt (System.getProperty (optionName, "0"));
    
    if (show == 0) {
      return false;
    } else if (show == 1) {
      return true;
    } else if (show == 2) {
      
      String propertyName = "Show" + name;
      
      Value property = field.getProperty (propertyName);
      
      return property != null && property.booleanValue();
    }
    
    return false;
  }
  
  
}
