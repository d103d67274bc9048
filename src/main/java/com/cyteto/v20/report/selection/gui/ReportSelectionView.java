/*
 * Builds and runs a form for choosing, saving and performing a report selection, in which each
 * entry pairs a document type with a report definition and an output format. The constructor
 * stores its collaborators, loads the layout through RapidView, fills a choice list of report
 * names per entry and then lays out one row per entry with report, format, perform and designer
 * controls. Every action first copies the form values back into the current selection through
 * updateModel, and only when no warning arises is the event handed to actionHelper, which reaches
 * the public handlers below. Those handlers load, save, delete or perform the selection through
 * the persister and ReportManager, then refresh the stored selection list and the form. The
 * selection field, the shared collections held by collectionManager and the view's document are
 * the shared state, and updateView always rewrites the form from the selection.
 */
package com.cyteto.v20.report.selection.gui;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.QueryParameterDialog;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.NiceUidRef;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.ReportModule;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.designer.PreviewData;
import com.cyteto.v20.report.designer.SimplePreviewData;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is the view that supports the creation of a ReportSelection.
 */
public class ReportSelectionView extends View implements ExtendedActionListener {

  /**
   * Collects the warnings from one action; actionPerformed replaces it on every event, so warnings
   * never carry over to the next action.
   */
  private MemoryLog localLog;
  private static final String RAV_FILE = "ReportSelectionView.rav";
  /**
   * Layout area that receives the per-entry rows built in install.
   */
  private static final String ENTRIES_TABLE = "EntriesTable";

  private ActionListenerHelper actionHelper;
  /**
   * The selection being edited; select, reallyDeleteYes and reloadSelections replace it, and every
   * handler reads the current one.
   */
  private ReportSelection selection;
  private ReportManager reportManager;
  /**
   * Documents the reports run on; when null, install adds no perform buttons.
   */
  private DocumentList reportData;
  private boolean allowDesigner;
  /**
   * Designer buttons in the order they were added, so updateView can show them only to users with
   * edit rights.
   */
  private List<ButtonComponent> reportDesignerButtons;
  private ReportModule reportModule;
  private CollectionManager collectionManager;
  private ReportSelectionPersister persister;
  private DocumentBasedChartParameters chartParameters;
  /**
   * Taken once from the first selection and used by reloadSelections to list stored selections,
   * even after the current selection is replaced.
   */
  private Set<String> documentTypes;
  /**
   * Built lazily in designer when not supplied, and then kept for later designer calls.
   */
  private PreviewData previewData;

  /**
   * @param selection must not be null.
   * @param previewData if null, the eventual DesignerPreview will show the given
   *                    reportData.
   */
  public ReportSelectionView( Application application,
                              ReportSelection selection,
                              DocumentList reportData,
                              ReportManager reportManager,
                              boolean allowDesigner,
                              ReportModule reportModule,
                              CollectionManager collectionManager,
                              ReportSelectionPersister persister,
                              DocumentBasedChartParameters chartParameters,
                              PreviewData previewData,
                              boolean showHeaderTable) {
    super(application, new NiceUidRef(ReportSelectionView.class));

    this.selection = selection;
    this.reportData = reportData;
    this.reportManager = reportManager;
    this.allowDesigner = allowDesigner;
    this.reportModule = reportModule;
    this.collectionManager = collectionManager;
    this.persister = persister;
    this.chartParameters = chartParameters;
    this.previewData = previewData;

    documentTypes = selection.getDocumentTypes();
    reportDesignerButtons = new ArrayList<>();

    // The definitions set lets the layout file include the header table only when showHeaderTable
    // is true.
    Set<String> definitions = new HashSet<>();
    if (showHeaderTable) {
      definitions.add("ShowHeaderTable");
    }
    // An IOException while loading the layout is only logged, and construction continues with
    // whatever was installed.
    try {
      RapidView rapidView =
          new RapidView(application, this, RAV_FILE, definitions);
      rapidView.install(this);
    }
    catch (IOException ex) {
      application.log(ex);
    }

    // The helper is built before this view registers itself as listener, so events arriving later
    // can be dispatched.
    actionHelper = new ActionListenerHelper(this);
    setActionListener(this);

    // Must run before install, because updateView at the end of install reads the first item of
    // each ReportDefinition_ collection for a new selection.
    reloadReportDefinitions();

    setIcon("printer");

    install();
  }

  /**
   * Rebuilds the report choices of each entry: the stored report names for the entry's document
   * type, then the minimal default report's caption, then the full default report's caption when
   * allowed. Each list is stored under the temporary collection name made for "ReportDefinition_"
   * plus the entry index, e.g. two entries give the names for ReportDefinition_0 and
   * ReportDefinition_1, the same names install and updateView bind to.
   */
  public void reloadReportDefinitions() {

    for (int i = 0; i < selection.size(); ++i) {

      ReportSelectionEntry entry = selection.getSelectionEntry(i);
      String documentType = entry.getDocumentType();

      // Passing the names through a HashSet drops duplicates, so the order of stored names follows
      // the set's iteration, not the container's.
      Set<String> reportsForType = new HashSet<>();
      reportsForType.addAll(
          reportManager.getReportContainer().getNames(
              application, documentType));

      ValueList collection = new ValueList();

      Iterator<String> r = reportsForType.iterator();
      while (r.hasNext()) {

        String reportName = r.next();
        collection.add(new Value(reportName));
      }
      // The minimal default report is always offered, after all stored names, so the list is never
      // empty.
      collection.add(new Value(DefaultReport.MINIMAL.
          getCaption(application, true)));
      // The full default report is offered only when both the general default-report right and the
      // DefaultReport action for this document type are enabled.
      if (application.getAcl().enabledOrNull(ReportAcl.DEFAULT_REPORT, true) &&
          application.getAcl().enabledOrNull(
              new DocumentActionKey(documentType, "DefaultReport"), true)) {

        collection.add(new Value(DefaultReport.FULL.
            getCaption(application, true)));
      }

      collectionManager.put(
          createTemporaryCollection("ReportDefinition_" + i), collection);
    }
  }

  /**
   * Sets up the selection chooser and one row per entry, then fills all values through updateView
   * with the first report choice as default for a new selection.
   */
  private void install() {

    Document document = getDocument();
    document.setProperty("Documentation", new Value("kap2/reportmaker.html"));

    document.addValue("Selection", new Value(selection.getName()), false);
    // Confirming the Selection field fires the Select command, which select handles.
    document.setProperty("Selection", "OnConfirm", "actionEvent:Select");
    // Fills the Selection choices before any value of the form is read.
    reloadSelections();

    // g moves one cell to the right with next() after each component, and newLine() starts the
    // next entry's row.
    Geometry g = new Geometry(1, 1, 0, 1);

    for (int i = 0; i < selection.size(); ++i) {

      ReportSelectionEntry entry = selection.getSelectionEntry(i);

      addLabel(
          g,
          application.getCaption("Document", entry.getDocumentType()),
          ENTRIES_TABLE);
      g = g.next();

      String field = "ReportDefinition_" + i;
      String collectionName = createTemporaryCollection(field);

      // This starting value is replaced by the report name updateView writes.
      document.addValue(field, new Value((byte) 0), false);
      // Binds the field to the report list that reloadReportDefinitions stored under the same
      // collection name.
      document.setProperty(field, "Collection", new Value(collectionName));
      addField(g, field, ENTRIES_TABLE);
      g = g.next();

      field = "OutputFormat_" + i;
      document.addValue(
          field, new Value(OutputFormat.DEFAULT.toString()), false);
      addField(g, field, ENTRIES_TABLE);
      document.setProperty(
          field,
          "Collection",
          new Value(ReportManager.getOutputFormatsCollectionName(application)));
      g = g.next();

      // The perform button is added only when there are documents to report on.
      if (reportData != null) {
        // perform button

        addButton(
          g,
          (String) null,
          "performArrow_i1_16.gif",
          null,
          "actionEvent:Perform_" + i,
          ENTRIES_TABLE);
      g = g.next();
      }

      // The designer button needs both the constructor flag and the designer right for the entry's
      // document type.
      if (allowDesigner &&
          ReportManager.allowReportDesigner(application,
                                            entry.getDocumentType())) {

        ButtonComponent b = addButton(
                g,
                (String) null,
                "reportdesigner_i1_16.gif",
                null,
                "actionEvent:Designer_" + i,
                ENTRIES_TABLE);
        g = g.next();
        reportDesignerButtons.add(b);
      }

      g = g.newLine();
    }

    // Passing true lets a new selection start with the first offered report for each entry.
    updateView(true);
  }

  /**
   * Writes the selection into the form: its name, each entry's report name and output format, and
   * the visibility of the edit controls based on the persister's access level. The flag decides
   * whether a new selection with a default report shows the first offered report instead of the
   * default report's caption.
   */
  private void updateView(boolean useFirstReportDefinitionAsDefault) {

    Document document = getDocument();
    document.setValue("Selection", new Value(selection.getName()));

    String minimalReportName =
        DefaultReport.MINIMAL.getCaption(application, true);
    String fullReportName =
        DefaultReport.FULL.getCaption(application, true);

    // determine access rights
    byte access = persister.getAccess(selection, application);
    // Access levels are compared as numbers, e.g. level 4 shows Save and Delete but hides
    // Properties, and level 2 hides all three and disables the report fields.
    boolean edit = access >= 3;
    boolean delete = access >= 4;
    boolean changeRights = access >= 5;

    for (int i = 0; i < selection.size(); ++i) {

      ReportSelectionEntry entry = selection.getSelectionEntry(i);

      String field = "ReportDefinition_" + i;
      // Falls back to the minimal report caption when no other rule below picks a name.
      String reportDefinitionName = minimalReportName;
      String collectionName = createTemporaryCollection(field);

      ReportDefinitionAdapter reportDefinition =
          entry.getReportDefinition();
      if (reportDefinition.isDefaultReport()) {
        // Traced: a new selection with useFirstReportDefinitionAsDefault true takes item 0 of the
        // entry's collection, i.e. the first stored report name or, when there is none, the
        // minimal caption.
        if (selection.isNew() && useFirstReportDefinitionAsDefault) {
          // choose the first report for the collection as default value
          ValueList collection = collectionManager.get(collectionName);
          if (collection.size() > 0) {
            reportDefinitionName = collection.get(0)
                .stringValue();
          }
        }
        else {
          // For other selections a default report shows the full caption only when its type is
          // FULL; otherwise the minimal caption stays.
          if (reportDefinition.getDefaultReportType() == DefaultReport.FULL) {
            reportDefinitionName = fullReportName;
          }
        }
      }
      else {
        // A stored report definition is shown by its own name.
        reportDefinitionName = reportDefinition.getName();
      }

      document.setValue(field, reportDefinitionName);
      document.setProperty(field, "Enabled", edit);

      field = "OutputFormat_" + i;
      document.setValue(field, entry.getOutputFormat().toString());

      // The size check keeps get(i) in range when fewer designer buttons were added than there are
      // entries.
      if (reportDesignerButtons.size() > i) {
        reportDesignerButtons.get(i).setVisible(edit);
      }
    }

    get("le5")
        .setVisible(reportDesignerButtons.size() > 0 && edit);

    // The checks on Save assume the layout holds Save, Delete and Properties together.
    if (get("Save") != null) {
      get("Save").setVisible(edit);
      get("Delete").setVisible(delete);
      get("Properties").setVisible(changeRights);
    }

    // Redisplays after all values and visibilities are set.
    redisplay(false, true);
  }

  /**
   * Copies the form back into the selection entries, the reverse of updateView; missing report
   * names or output formats are logged as warnings to getLog instead of being applied.
   */
  private void updateModel() {

    Document document = getDocument();

    for (int i = 0; i < selection.size(); ++i) {

      ReportSelectionEntry entry = selection.getSelectionEntry(i);

      String field = "ReportDefinition_" + i;
      // Holds whatever the user picked, either a default report caption or a stored report name.
      String reportDefinitionName = document.stringValue(field);

      if (reportDefinitionName != null) {
        // A caption matching a default report type yields a default report adapter; any other text
        // is treated as a stored report's name.
        DefaultReport defaultReportType =
            DefaultReport.getTypeForName(
                application, reportDefinitionName);
        if (defaultReportType != null) {
          entry.setReportDefinition(
              new SimpleReportDefinitionAdapter(
                  defaultReportType));
        }
        else {

          // If the named adapter cannot be built, the entry keeps the report definition it had.
          try {
            entry.setReportDefinition(
                new SimpleReportDefinitionAdapter(reportDefinitionName));
          }
          catch (Exception ex) {
            // keep the previous report definition
          }
        }
      }
      else {
        getLog().log(
            Log.WARNING,
            new LocalizedString(
                "Report",
                "A Report must be selected for Document type $0",
                entry.getDocumentType()));
      }

      field = "OutputFormat_" + i;
      try {
        // Both a missing value and a null value count as no output format chosen.
        if (document.getValue(field) == null ||
            document.getValue(field).isNull()) {
          getLog().log(
              Log.WARNING,
              new LocalizedString(
                  "Report",
                  "An output-format must be selected for Document type $0",
                  entry.getDocumentType()));
        }
        else {
          // forName turns the stored text back into an OutputFormat; the value written by
          // updateView came from toString.
          entry.setOutputFormat(
            OutputFormat.forName(
                document.stringValue(field)));
        }
      }
      catch (ClassNotFoundException ex) {
        // should never occur
      }
    }
  }

  /**
   * Created on demand so updateModel can log even when no event has created a log yet.
   */
  private Log getLog() {

    if (localLog == null) {
      localLog = new MemoryLog(application);
    }
    return localLog;
  }

  //***************************************************************************
  // gui events
  //***************************************************************************

  public void select(ActionEvent actionEvent, View view) {

    Document document = getDocument();
    // The chosen name is either a stored selection name or the bracketed default name added by
    // reloadSelections.
    String selectionName = document.stringValue("Selection");

    if (selectionName != null) {
      // Matches the bracketed entry built in reloadSelections, so the default name must be
      // formatted the same way in both places.
      if (selectionName.equals(
          "[" + DefaultReportSelection.getDefaultSelectionName()
              .toString(application) + "]")) {

        // A fresh default selection is built each time it is chosen, and the selection list is not
        // reloaded.
        selection =
            new DefaultReportSelection(
                application, reportManager, reportData, OutputFormat.DEFAULT);

        if (chartParameters != null) {
          chartParameters.setReportSelection(selection.getName());
        }
        updateView(false);
      }
      else {

        try {
          // When the lookup fails, the exception is shown and the current selection stays
          // unchanged.
          selection = persister.find(selectionName, application);

          if (chartParameters != null) {
            chartParameters.setReportSelection(selection.getName());
          }

          // The list is reloaded after a stored selection is chosen, which also drops the
          // bracketed default entry whenever a listed selection is new.
          reloadSelections();
          updateView(false);
        }
        catch (DataNotFoundException ex) {
          // could not be found
          showError("Error", "Document not found in datastore");
        }
        catch (AccessException ex) {
          showError("Access", "Access denied");
        }
      }
    }
  }

  public void save(ActionEvent actionEvent, View view) {

    // An unnamed or new selection cannot be updated, so the user is asked for a name; the dialog
    // suggests the caption plus the current date and time and fires SaveAs on confirm.
    if (selection.getName() == null || selection.isNew()) {
      showDialog(
          new ViewDialog(
              application.getCaption("System", "Save as"),
              "actionEvent:SaveAs",
              new Value(
                  application.getCaption("System", "Report selection") +
                      " " + new DateTime().getDateTimeString())));
    }
    else {
      // Level 3 is the same threshold updateView uses to show Save.
      if (persister.getAccess(selection, application) < 3) {
        showError(Loc.system("AccessDenied"));
      }
      else {
        save(false);
        reloadSelections();
        updateView(false);
      }
    }
  }

  /**
   * Opens the persister's property editor for a saved selection, only for users at access level 5,
   * the level at which updateView shows Properties.
   */
  public void properties(ActionEvent actionEvent, View view) {

    if (selection.getName() == null || selection.isNew()) {
      view.showError(
          new LocalizedString(
              "System",
              "Please save the Document before performing Actions with it"));
    }
    else {
      if (persister.getAccess(selection, application) < 5) {
        showError(new LocalizedString(
            "Error",
            "Only users with full access rights to document may " +
                "perform this action"));
      }
      else {
        try {
          persister.editProperties(application, selection);
        }
        catch (Exception ex) {
          // Any failure while editing properties is both logged and shown to the user.
          application.log(ex);
          application.show(ex);
        }
      }
    }
  }

  /**
   * Handles the Save as dialog: a non-empty name is given to the selection and inserted as a new
   * stored selection, while an empty or missing name reopens the same dialog.
   */
  public void saveAs(ActionEvent actionEvent, View view) {

    String name = view.getDialogValue().stringValue();
    if (name != null && name.length() != 0) {

      if (persister.getAccess(selection, application) < 3) {
        showError(Loc.system("AccessDenied"));
      }
      else {
        // The name is set before the insert, since the persister stores the selection under its
        // name.
        selection.setName(name);

        save(true);
        reloadSelections();
        updateView(false);
      }
    }
    else {
      showDialog(
          new ViewDialog(
              application.getCaption("System", "Save as"),
              "actionEvent:SaveAs",
              new Value(
                  application.getCaption("System", "Report selection") +
                      " " + new DateTime().getDateTimeString())));
    }
  }

  /**
   * insert is true for Save as and false for saving an existing selection; each failure is
   * reported here, so callers go on to reload the list and the form after a failed save too.
   */
  private void save(boolean insert) {

    try {

      if (insert) {
        persister.insert(selection, application);
      }
      else {
        persister.update(selection, application);
      }
    }
    catch (DuplicateKeyException ex) {

      // A name already in use reopens the Save as dialog with a fresh suggested name.
      showDialog(
          new ViewDialog(
              application.getCaption("System", "Name already taken"),
              "actionEvent:SaveAs",
              new Value(
                  application.getCaption("System", "Report selection") +
                      " " + new DateTime().getDateTimeString())));

    }
    catch (DatastoreException ex) {
      application.log(ex);
      application.show(ex);
    }
    catch (ApplicationException ex) {
      application.log(ex);
      application.show(ex);
    }
    catch (AccessException ex) {
      // Access failures are shown as a message, without logging.
      showError(
          new LocalizedString(
              "Value.RelativesAccess", "Access denied"));
    }
  }

  /**
   * Reads the stored selections for the document types into the Selection choices, and picks a
   * current selection when there is none, first the first stored one, else a new default
   * selection.
   */
  private void reloadSelections() {

    Document document = getDocument();

    // read document selections for save and choose
    List<ReportSelection> selectionList =
        persister.findSelections(documentTypes, true, application);

    ValueList allSelections = new ValueList();

    boolean hasNewSelection = false;
    Iterator<ReportSelection> i = selectionList.iterator();
    while (i.hasNext()) {

      ReportSelection selection = i.next();
      // The loop variable hides the field, so this.selection below refers to the view's current
      // selection.
      allSelections.add(new Value(selection.getName()));

      if (selection.isNew()) {
        hasNewSelection = true;
      }

      // Only the first stored selection is taken when the current one is null, as after a delete;
      // later ones leave it unchanged.
      if (this.selection == null) {
        this.selection = selection;

        if (chartParameters != null) {
          chartParameters.setReportSelection(selection.getName());
        }
      }
    }

    // add the default selection only when a new selection not is currently
    // choosen
    if (!hasNewSelection) {
      // The default entry is bracketed, which is how select tells it apart from stored names.
      allSelections.add(new Value("[" + DefaultReportSelection
          .getDefaultSelectionName().toString(application) + "]"));
    }

    // With no stored selection at all, the view still gets a usable default selection.
    if (this.selection == null) {

      this.selection =
          new DefaultReportSelection(
              application, reportManager, reportData, OutputFormat.DEFAULT);
      if (chartParameters != null) {
        chartParameters.setReportSelection(this.selection.getName());
      }
    }

    // The list is stored as a shared collection and bound to the Selection field by name.
    String collectionName = createTemporaryCollection("Selection");
    collectionManager.put(collectionName, allSelections);
    document.setProperty("Selection", "Collection", new Value(collectionName));
  }

  /**
   * Asks for confirmation before deleting; unsaved selections are ignored without a message.
   */
  public void delete(ActionEvent actionEvent, View view) {

    if (selection.getName() == null || selection.isNew()) {
      return;
    }

    // Level 4 is the same threshold updateView uses to show Delete.
    if (persister.getAccess(selection, application) < 4) {
      showError(Loc.system("AccessDenied"));
      return;
    }

    // The yes/no dialog fires ReallyDelete, whose yes answer reaches reallyDeleteYes.
    showDialog(
        new ViewDialog(
            (byte) 4,
            application.getCaption("Question", "REALLY_DELETE"),
            "actionEvent:ReallyDelete",
            ViewDialog.yesNoOptions(),
            ViewDialog.yesNoCaptions(application)));
  }

  /**
   * Deletes the current selection, then lets reloadSelections choose a replacement and updateView
   * show it.
   */
  public void reallyDeleteYes(ActionEvent actionEvent, View view) {

    try {

      persister.delete(selection, application);
      // Clearing the selection makes reloadSelections take the first remaining stored selection or
      // a new default one.
      selection = null;
      if (chartParameters != null) {
        chartParameters.setReportSelection(null);
      }
      reloadSelections();
      updateView(false);
    }
    catch (DatastoreException ex) {
      application.log(ex);
      application.show(ex);
    }
    catch (ApplicationException ex) {
      application.log(ex);
      application.show(ex);
    }
  }

  /**
   * Runs the report of one entry on the documents of its type; index is the entry index as text,
   * as built into the Perform_ command in install.
   */
  public void perform(ActionEvent actionEvent, View view, String index) {

    ReportSelectionEntry entry =
        selection.getSelectionEntry(Integer.parseInt(index));

    // check maximum for given output format
    if (ReportManager
        .checkMax(application,
                  reportData,
                  entry.getOutputFormat(),
                  reportModule)) {

      // Only documents of the entry's type are passed to the report.
      try {
        DocumentList documentsOfType =
            CollectionDocument.getDocumentsOfType(
                reportData, application, entry.getDocumentType());

        ReportDefinition reportDefinition =
            null;

        // A default report is built from the document template, looked up in the first document's
        // datastore or, when that has none, the current datastore.
        if (entry.getReportDefinition().isDefaultReport()) {
          String datastoreName =
              documentsOfType.get(0).getDatastoreName();

          if (datastoreName == null) {
            datastoreName = application.getCurrentDatastoreName();
          }
          DocumentTemplate template =
              application.getTemplate(
                  datastoreName, entry.getDocumentType());

          // Without a template an error is shown and reportDefinition stays null, so nothing is
          // performed.
          if (template == null) {
            showError(
                new LocalizedString(
                    "Error",
                    "Unknown document type '$0' (Template wrong or missing?)",
                    entry.getDocumentType()));
          }
          else {
            reportDefinition =
                new StandardReport(
                    application,
                    application.
                        getCaption("Document", entry.getDocumentType()),
                    template,
                    entry.getReportDefinition().getDefaultReportType());
          }
        }
        else {
          // A stored report is loaded by name from the report manager.
          reportDefinition =
            reportManager.
                load(entry.getReportDefinition().getName(),
                     false);
        }

        // The report runs only when a definition was obtained.
        if (reportDefinition != null) {
          performReport(
              application,
              documentsOfType,
              reportDefinition,
              entry.getOutputFormat(),
              entry.getDocumentType());
        }
      }
      catch (DataNotFoundException ex) {
        showError("Error", ex.toString(application));
      }
      catch (AccessException ex) {
        showError("Access", "Access denied");
      }
    }
  }

  /**
   * Check for Figures, create PerformDialog and start the report.
   */
  public static void performReport(
      Application application,
      DocumentList documentsOfType,
      ReportDefinition reportDefinition,
      OutputFormat outputFormat,
      String documentType) {

    // Reports with figures need a period and interval first, so they are run from the parameter
    // dialog's listener instead of at once.
    boolean hasFigures = reportDefinition.hasFigures();

    if (hasFigures) {
      // The listener takes its application, documents, definition, format and type back from the
      // dialog that fired the event.
      ExtendedActionListener actionListener =
          new ExtendedActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) throws Exception {

              QueryParameterDialog dialog = (QueryParameterDialog) e.getSource();

              Application application = dialog.getApplication();
              DocumentList documentsOfType =
                  dialog.getDocumentsOfType();
              ReportDefinition reportDefinition =
                  dialog.getReportDefinition();
              OutputFormat outputFormat =
                  dialog.getOutputFormat();
              String documentType = dialog.getDocumentType();

              // Only the UserParametersOk command runs the report; any other command closes the
              // dialog.
              if (e.getActionCommand().equals("UserParametersOk")) {
                Document idql = dialog.getIdqlDocument();

                DateTime periodStart = null;
                // A null Start or End leaves that bound as null on the report definition.
                if (!idql.getValue("Start").isNull()) {
                  periodStart = idql.dateValue("Start");
                }

                DateTime end = null;
                if (!idql.getValue("End").isNull()) {
                  end = idql.dateValue("End");
                }

                // An unknown or missing Period name keeps TimeInterval.DEFAULT.
                TimeInterval interval = TimeInterval.DEFAULT;
                try {
                  interval = TimeInterval.forName(idql.stringValue("Period"));
                }
                catch (ClassNotFoundException ex) {
                  // keep the default interval
                }

                // The period must be set on the definition before performReportNow, since the
                // definition is what gets performed.
                reportDefinition.setPeriodStart(periodStart);
                reportDefinition.setPeriodEnd(end);
                reportDefinition.setInterval(interval);

                performReportNow(application,
                                 documentsOfType,
                                 reportDefinition,
                                 outputFormat,
                                 documentType,
                                 ReportManager.getInstance(application));
              }
              else { // cancel button
                application.close(dialog);
              }
            }
          };

      // The dialog holds the listener and the report context until the user confirms or cancels.
      application.show(
          new QueryParameterDialog(application,
                                   documentsOfType,
                                   reportDefinition,
                                   outputFormat,
                                   documentType,
                                   true,
                                   actionListener,
                                   "UserParameters"));
    }
    else { // no figures
      performReportNow(application,
                       documentsOfType,
                       reportDefinition,
                       outputFormat,
                       documentType,
                       ReportManager.getInstance(application));
    }
  }

  /**
   * Performs the report through the given manager and shows the result right away.
   */
  private static void performReportNow(
      Application application,
      DocumentList documentsOfType,
      ReportDefinition reportDefinition,
      OutputFormat outputFormat,
      String documentType,
      ReportManager reportManager) {

    // Static callers pass ReportManager.getInstance, so this path does not use the view's own
    // reportManager field.
    ReportResult result =
        reportManager.perform(
            documentsOfType,
            reportDefinition,
            outputFormat,
            documentType);

    result.show();
  }

  /**
   * Opens the report designer for one entry, with the entry's report name and default report type
   * when it has a report definition, and with preview data for its document type.
   */
  public void designer(ActionEvent actionEvent, View view, String index) {

    // Level 3 matches the edit rights under which updateView shows the designer buttons.
    if (persister.getAccess(selection, application) < 3) {
      showError(Loc.system("AccessDenied"));
    }
    else {
      ReportSelectionEntry entry =
          selection.getSelectionEntry(Integer.parseInt(index));

      String reportDefinitionName = null;
      DefaultReport defaultReportType = null;
      // Without a report definition, both the name and the default type stay null when passed to
      // the designer.
      if (entry.getReportDefinition() != null) {
        reportDefinitionName = entry.getReportDefinition().getName();
        defaultReportType = entry.getReportDefinition().getDefaultReportType();
      }

      String documentType = entry.getDocumentType();
      DocumentList dataOfType =
          CollectionDocument.getDocumentsOfType(
              reportData, application, documentType);

      // The preview data is built from the first entry opened here and then reused for later
      // entries.
      if (previewData == null) {
        previewData = new SimplePreviewData(dataOfType);
      }

      reportManager.editReport(
          previewData,
          entry.getOutputFormat(),
          reportDefinitionName,
          null,
          entry.getDocumentType(),
          defaultReportType);
    }
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) throws Exception {

    // A new log per event means only the warnings of this event decide whether the action runs.
    localLog = new MemoryLog(application);

    // The form is copied into the selection before any handler runs, so handlers always see the
    // user's current choices.
    updateModel();

    // Any warning stops the action and shows the log instead.
    if (localLog.size() > 0) {
      showLog(localLog);
    }
    else {
      // Clears an earlier shown log before the action is handled.
      removeLog();
      actionHelper.handle(actionEvent);
    }

    redisplay();
  }
}
