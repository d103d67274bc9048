/*
 * Builds the history screen for an archived, deleted document and attaches one listener that
 * handles its buttons and the confirmation dialogs they open. createGUI reads the Attic_ fields
 * (deletion time, milliseconds, sub-transaction and user) to find the batch of documents deleted
 * together. It writes that batch into Attic_RelatedDocuments, which the purge count and the purge
 * loop later iterate. It then lays out three tables: deletion info, action buttons, and the
 * original document's fields. Recreate steps pass data between separate events through
 * view.putData/getData, and by moving the listener and the batch list onto the view shown after
 * recreation. Start runs createGUI as a view action.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.archive.impl.BrokenLink;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.StringList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Holds only static members: the layout routine and the Start action that calls it.
 */
public class ArchiveDocumentView {


    /**
     * Expects a view whose document carries the Attic_ fields read below. The document itself is
     * changed before any component is bound: Attic_RelatedDocuments is added or overwritten, so
     * the list components created later show the current batch.
     */
    public static void createGUI(View view) {

        Application application = view.getUserApplication();
        Document document = view.getDocument();
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

        // One shading colour is reused for every info row and for alternate rows of the field
        // table.
        Color backgroundColor = application.getSystemProperty("Shaded1").colorValue();
        String viewCaption = application.getCaption("History", "AtticDocument");
        ViewComponent viewComponent;
        int row;

        view.setComponentSpacing(2);
        view.setName("History");
        view.setCaption(viewCaption);
        // The three tables are added with geometries that differ only in their last argument (0,
        // 1, 2). Components are then placed into a table by its name with coordinates of their
        // own, which is why row restarts at 0 for each table.
        view.addTable(
                "InfoTable",
                new Geometry(1, 1, 0, 0) );
        view.addTable(
                "ActionsTable",
                new Geometry(1, 1, 0, 1) );
        view.getTable("ActionsTable").setComponentSpacing(10);
        view.addTable(
                "FieldsTable",
                new Geometry(1, 1, 0, 2) );

        row = 0;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_Deleted",
                0, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption("Deleted");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        viewComponent.setBackgroundColor(backgroundColor);
        // Shows the three deletion stamps side by side; for example, Attic_Millis 250 and
        // Attic_SubTransaction 3 read "<date-time>,250 [3]". These values plus the user are
        // exactly what findBatch uses below.
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_DeletedValue",
                1, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption(
                document.dateTimeValue("Attic_Deleted").
                        getDateTimeString() + "," + document.intValue("Attic_Millis") + " [" + document.intValue("Attic_SubTransaction") + "]");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(false);
        viewComponent.setBackgroundColor(backgroundColor);
        // Without gui5 the related-documents caption sits in column 2 of the first info row, and
        // its list is created in the same column on the next row. With gui5 both are placed on
        // their own row after FromDatastore instead.
        if ( !application.gui5() ) {
            viewComponent = view.createViewComponent(
                    (byte) 1,
                    "Caption_Related Documents1",
                    2, row,
                    1, 1,
                    null,
                    "InfoTable");
            ((LabelComponent) viewComponent).setCaption("Related Documents");
            ((LocalizeableComponent) viewComponent).setAutoTranslate(true);
            viewComponent.setBackgroundColor(backgroundColor);
        }

        // Looks up the collection of documents removed in the same deletion, keyed by timestamp,
        // millisecond, sub-transaction and user. Its Entries become the related list that the
        // Purge dialog counts and purge() deletes.
        CollectionDocument batch = ArchiveDocument.findBatch(
                document.getDatastore(),
                document.dateTimeValue("Attic_Deleted"),
                document.intValue("Attic_Millis"),
                document.intValue("Attic_SubTransaction"),
                document.stringValue("Attic_User") );
        // On first display the field is created and configured as an expanded, disabled, read-only
        // list limited to this document's datastore and type joined by a dot, e.g. "Main.Invoice".
        // If the field already exists, only its value is replaced.
        if ( !document.hasValue("Attic_RelatedDocuments") ) {
            // A DuplicateValueException from addValue is ignored, and because the property calls
            // follow it in the same try, none of them run in that case.
            try {
                document.addValue("Attic_RelatedDocuments", new Value(batch.collectionValue("Entries")), false);
                document.setProperty("Attic_RelatedDocuments", "DefaultExpanded", true);
                document.setProperty("Attic_RelatedDocuments", "Enabled", false);
                document.setProperty("Attic_RelatedDocuments", "ShowDocumentTypes", false);
                document.setProperty("Attic_RelatedDocuments", FieldProperty.AllowedDocumentType, document.getDatastoreName() + "." + document.getType());
                document.setProperty("Attic_RelatedDocuments", FieldProperty.ForceReadOnlyList, true);
            }
            catch( DuplicateValueException ignore ) {
            }
        }
        else {
            document.setValue("Attic_RelatedDocuments", batch.collectionValue("Entries"));
        }

        row++;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_Document",
                0, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption("Document");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        viewComponent.setBackgroundColor(backgroundColor);
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_DocumentLink",
                1, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption(application.getCaption(document.documentLinkValue("Attic_Document"), false));
        ((LocalizeableComponent)viewComponent).setAutoTranslate(false);
        viewComponent.setBackgroundColor(backgroundColor);
        if ( !application.gui5() ) {
            viewComponent = view.createViewComponent(
                    (byte) 3,
                    "Attic_RelatedDocuments",
                    2, row,
                    1, 8,
                    null,
                    "InfoTable");
            viewComponent.setBackgroundColor(backgroundColor);
        }

        row++;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_DocumentNumber",
                0, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption("DocumentNumber");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        viewComponent.setBackgroundColor(backgroundColor);
        viewComponent = view.createViewComponent(
                (byte) 3,
                "Attic_Order",
                1, row,
                1, 1,
                null,
                "InfoTable");
        viewComponent.setBackgroundColor(backgroundColor);

        row++;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_By",
                0, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption("By");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        viewComponent.setBackgroundColor(backgroundColor);
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_ByName",
                1, row,
                1, 1,
                null,
                "InfoTable");
        // The deleting user is looked up by the numeric Attic_User id. Any exception from the
        // lookup is swallowed and simply leaves user null.
        User user = null;
        try {
            user = application.getAccessManager().getUserById(
                    application.getClientId(),
                    document.intValue("Attic_User") );
        }
        catch( Exception ignore ) {}
        // The name is chosen in three steps. First comes the directory-remapped user, shown as
        // "Display Name (UserId: 42)". Next is the stored Attic_Username. Last is the DeletedUser
        // caption plus the raw Attic_User, e.g. "<DeletedUser> 42" when user 42 cannot be found or
        // remapped and no name was stored.
        String userName = null;
        if ( user != null ) {
            Document remappedUser = directoryService.remapUser(user);
            if (remappedUser != null) {
                userName = remappedUser.getDisplayName(false) + " (UserId: " + user.getId() + ")";
            }
        }
        if ( userName == null ) {
            if ( document.has("Attic_Username") && J.notNull(document.get("Attic_Username")) ) {
                userName = document.stringValue("Attic_Username");
            }
            else {
                userName = application.getCaption("History", "DeletedUser") + " " + document.stringValue("Attic_User");
            }
        }
        ((LabelComponent)viewComponent).setCaption(userName);
        ((LocalizeableComponent)viewComponent).setAutoTranslate(false);
        viewComponent.setBackgroundColor(backgroundColor);

        row++;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_FromDatastore",
                0, row,
                1, 1,
                null,
                "InfoTable");
        ((LabelComponent)viewComponent).setCaption("FromDatastore");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        viewComponent.setBackgroundColor(backgroundColor);
        viewComponent = view.createViewComponent(
                (byte) 3,
                "Attic_Datastore",
                1, row,
                1, 1,
                null,
                "InfoTable");
        viewComponent.setBackgroundColor(backgroundColor);

        // The gui5 layout puts the related-documents caption and list on an extra info row instead
        // of in the right-hand column.
        if ( application.gui5() ) {
            row++;
            viewComponent = view.createViewComponent(
                    (byte) 1,
                    "Caption_Related Documents1",
                    0, row,
                    1, 1,
                    null,
                    "InfoTable");
            ((LabelComponent)viewComponent).setCaption("Related Documents");
            ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
            viewComponent.setBackgroundColor(backgroundColor);
            viewComponent = view.createViewComponent(
                    (byte) 3,
                    "Attic_RelatedDocuments",
                    1, row,
                    1, 1,
                    null,
                    "InfoTable");
            viewComponent.setBackgroundColor(backgroundColor);
        }

        row++;
        // A caption-less label pads the bottom of InfoTable.
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_WhiteSpace1",
                0, row,
                2, 4,
                null,
                "InfoTable");
        viewComponent.setBackgroundColor(backgroundColor);

        row++;
        row++;
        row++;
        row++;

        // ActionsTable keeps its own row numbering, so its rows count from zero again.
        row = 0;
        // Create Copies is offered to anyone who can open this view. Its action string delivers
        // the command CreateCopies to the listener below.
        viewComponent = view.createViewComponent(
                (byte) 2,
                "Button_CreateCopies",
                1, row,
                2, 1,
                null,
                "ActionsTable");
        ((LabelComponent)viewComponent).setCaption("CreateCopies");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
        ((ButtonComponent)viewComponent).setOnAction("actionEvent:CreateCopies");

        // row advances even when a button is withheld, so Recreate stays on row 1 and Purge on row
        // 2 whichever of them is shown.
        row++;
        // Recreate needs an access level of at least 3 on the document and Purge at least 4. The
        // listener below compares no access levels itself, so these checks are what keep the
        // buttons away from users below those levels.
        if ( application.getAccessManager().getAccess(document) >= 3 ) {
            viewComponent = view.createViewComponent(
                    (byte) 2,
                    "Button_Recreate",
                    1, row,
                    2, 1,
                    null,
                    "ActionsTable");
            ((LabelComponent)viewComponent).setCaption("Recreate");
            ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
            ((ButtonComponent)viewComponent).setOnAction("actionEvent:Recreate");
        }

        // Purge is placed two rows below CreateCopies and appears only at the higher access level.
        row++;
        if ( application.getAccessManager().getAccess(document) >= 4 ) {
            viewComponent = view.createViewComponent(
                    (byte) 2,
                    "Button_Purge",
                    1, row,
                    2, 1,
                    null,
                    "ActionsTable");
            ((LabelComponent)viewComponent).setCaption("Purge");
            ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
            ((ButtonComponent)viewComponent).setOnAction("actionEvent:Purge");
        }

        row++;
        row++;

        row = 0;
        // FieldsTable starts with a full-width rule on row 0 and the OriginalDocument heading on
        // row 1.
        viewComponent = view.createViewComponent(
                (byte) 14,
                "Caption_Sep2",
                0, row,
                3, 1,
                null,
                "FieldsTable");
        ((HtmlComponent)viewComponent).setRawHTML("<hr>");

        row++;
        viewComponent = view.createViewComponent(
                (byte) 1,
                "Caption_OriginalDocument",
                0, row,
                1, 1,
                null,
                "FieldsTable");
        ((LabelComponent)viewComponent).setCaption("OriginalDocument");
        ((LocalizeableComponent)viewComponent).setAutoTranslate(true);

        // The two increments leave row 2 empty, so the first copied field lands on row 3.
        row++;
        row++;
        // Each entry from index 5 onward whose name does not start with Attic_ gets a translated
        // caption in column 0 and a component bound by its field name in column 1. Only even rows
        // are shaded, giving stripes: with fields on rows 3, 4 and 5, only row 4 is shaded.
        for ( int i = 5; i < document.size(); i++ ) {
            if ( !document.getName(i).startsWith("Attic_") ) {
                viewComponent = view.createViewComponent(
                        (byte) 1,
                        "Caption_" + i,
                        0, row,
                        1, 1,
                        null,
                        "FieldsTable");
                ((LabelComponent)viewComponent).setCaption(document.getCaption(i));
                ((LocalizeableComponent)viewComponent).setAutoTranslate(true);
                if ( row % 2 == 0 ) {
                    viewComponent.setBackgroundColor(backgroundColor);
                }
                viewComponent = view.createViewComponent(
                        (byte) 3,
                        document.getName(i),
                        1, row,
                        2, 1,
                        null,
                        "FieldsTable");
                if ( row % 2 == 0 ) {
                    viewComponent.setBackgroundColor(backgroundColor);
                }
                // row advances only for shown fields, so skipped Attic_ entries leave no gaps.
                row++;
            }
        }

        // A listener already attached to the view is kept. Only a view without one gets this
        // anonymous listener, which then serves every command from this view's buttons and
        // dialogs.
        if ( view.getActionListener() == null ) {
            view.setActionListener(

                    new ExtendedActionListener() {

                        // Dispatches on the command string. The dialogs opened here name an action
                        // (Recreate, Purge, ForcePurge) and offer options such as Yes, No and
                        // ShowDetails. The branches handle commands joining the two, such as
                        // RecreateYes or RecreateShowDetails. A No answer matches no branch, so it
                        // changes nothing.
                        public void actionPerformed(ActionEvent event) throws Exception {
                            // The view comes from the event source rather than from createGUI,
                            // because RecreateYes attaches this listener to another view. document
                            // therefore always belongs to whichever view sent the event.
                            View view = (View) event.getSource();
                            Application application = view.getUserApplication();
                            Document document = view.getDocument();
                            // Yes/No is the default answer set for every dialog here. The Recreate
                            // branch swaps in a three-option set when links are broken.
                            String[] options = new String[]{
                                    "Yes",
                                    "No"
                            };
                            String[] captions = new String[]{
                                    application.getCaption("System", "YES"),
                                    application.getCaption("System", "NO")
                            };

                            try {
                                // Each copy returned by createAllCopies is opened on its own.
                                if (event.getActionCommand().equals("CreateCopies")) {
                                    CollectionDocument documents =
                                            new ArchiveDocument(document).createAllCopies(application);
                                    for (int i = 0; i < documents.getDocumentCount(); i++) {
                                        application.show(documents.getDocument(i));
                                    }
                                } else if (event.getActionCommand().equals("Recreate")) {
                                    // Links that cannot be restored are collected first. With
                                    // none, a plain yes/no confirmation is shown; otherwise the
                                    // dialog states their count and adds a ShowDetails option.
                                    Collection<BrokenLink> brokenLinks = new ArchiveDocument(document).getBrokenLinks();
                                    if ( !brokenLinks.isEmpty() ) {
                                        options = new String[]{
                                                "Yes",
                                                "No",
                                                "ShowDetails"
                                        };
                                        captions = new String[]{
                                                application.getCaption("System", "YES"),
                                                application.getCaption("System", "NO"),
                                                Phrase.show(Loc.name(2, "Detail")).toString(application)
                                        };

                                        ViewDialog dialog = new ViewDialog(
                                                (byte) 4,
                                                application.getCaption(
                                                        "History",
                                                        "Some links cannot be restored and will be removed (Number of links: $0)",
                                                        "" + brokenLinks.size()) +
                                                ". " +
                                                application.getCaption("History", "Restore anyway?"),
                                                "actionEvent:Recreate",
                                                options,
                                                captions );
                                        // The broken links are stored on the view because
                                        // RecreateShowDetails arrives as a separate event. That
                                        // branch expects the entry to be present, so Recreate must
                                        // run first on the same view.
                                        view.putData(
                                                "BrokenLinks",
                                                brokenLinks );
                                        view.showDialog(dialog);
                                    }
                                    else {
                                        view.showDialog(new ViewDialog(
                                                (byte) 4,
                                                application.getCaption("History", "Really recreate and save original documents?"),
                                                "actionEvent:Recreate",
                                                options,
                                                captions ));
                                    }
                                } else if (event.getActionCommand().equals("RecreateShowDetails")) {

                                    // Lists one numbered line per broken link: document caption,
                                    // field caption and link target, e.g. "2. Order 15 Customer
                                    // <link>". The document caption falls back to the link's
                                    // toString when J.isNull reports it missing.
                                    Collection<BrokenLink> brokenLinks = (Collection<BrokenLink>) view.getData(
                                            "BrokenLinks");
                                    StringList html = new StringList("<br>");

                                    html.add(application.getCaption(
                                            "History",
                                            "Some links cannot be restored and will be removed (Number of links: $0)",
                                            "" + brokenLinks.size()));
                                    html.add("");

                                    int counter = 1;
                                    for (BrokenLink brokenLink : brokenLinks) {
                                        Document archiveDocument = brokenLink.getArchiveDocument();
                                        DocumentLink documentLink =
                                                archiveDocument.documentLinkValue("Attic_Document");
                                        String documentCaption = documentLink.getCaption();
                                        if (J.isNull(documentCaption)) {
                                            documentCaption = documentLink.toString();
                                        }
                                        String documentType = archiveDocument.stringValue("Attic_DocumentType");
                                        String fieldCaption = brokenLink.getFieldName();
                                        // The field caption is taken from the template named by
                                        // Attic_DocumentType. If the template or the field is
                                        // missing, the raw field name is kept.
                                        DocumentTemplate template = application.getTemplate(documentType);
                                        if ( template != null ) {
                                            DocumentField field = template.getField(brokenLink.getFieldName());
                                            if ( field != null ) {
                                                fieldCaption = field.getCaption().toString(application);
                                            }
                                        }

                                        html.add(counter + ". " + documentCaption + " " + fieldCaption + " " + brokenLink.getLink());
                                        counter++;
                                    }

                                    application.showMessage(html.toString());

                                } else if (event.getActionCommand().equals("RecreateYes")) {
                                    // Recreates every document of the batch, closes the history
                                    // view and shows the result. The follow-up dialog then needs a
                                    // host view: gui5 uses its overview view, other GUIs use
                                    // whatever view is current after show. An AccessException is
                                    // reported in a dialog on the original view.
                                    try {
                                        CollectionDocument recreated = new ArchiveDocument(document).recreateAll(
                                                application);
                                        application.close(application.getCurrentView());
                                        application.show(recreated);

                                        View newView = null;
                                        if (application.gui5()) {
                                            newView = ((Gui5Application) application).getOverviewView();
                                        } else {
                                            newView = application.getCurrentView();
                                        }

                                        newView.showDialog(
                                                new ViewDialog(
                                                        (byte) 4,
                                                        application.getCaption(
                                                                "History",
                                                                "The following documents were successfully recreated. " +
                                                                "Do you want to purge their archived versions?"),
                                                        "actionEvent:ForcePurge",
                                                        options,
                                                        captions));
                                        // Attaching this same listener makes the ForcePurge
                                        // answers from the new view come back into this code.
                                        newView.setActionListener(this);
                                        // The new view's document receives the old batch list so
                                        // ForcePurge can count it and purge(true, ...) can delete
                                        // from it. The list is hidden there.
                                        newView.getDocument().set(
                                                "Attic_RelatedDocuments",
                                                document.getValue("Attic_RelatedDocuments"),
                                                false);
                                        newView.getDocument().setProperty(
                                                "Attic_RelatedDocuments",
                                                "Visible",
                                                new Value(false));
                                    } catch (AccessException exception) {
                                        view.showDialog(new ViewDialog((byte) 4, exception.getLocalizedMessage(application), null));
                                    }
                                } else if ( event.getActionCommand().equals("Purge") ) {
                                    // The confirmation states how many documents will go, e.g.
                                    // "<REALLY_DELETE>\n3 <Documents>" for a batch of three.
                                    view.showDialog(
                                            new ViewDialog(
                                                    (byte) 4,
                                                    application.getCaption("Question", "REALLY_DELETE") +
                                                    "\n" + document.collectionValue("Attic_RelatedDocuments").size() + " " + application.getCaption("System", "Documents"),
                                                    "actionEvent:Purge",
                                                    options,
                                                    captions));
                                } else if ( event.getActionCommand().equals("ForcePurge") ) {
                                    // Same question as Purge but under the ForcePurge action, so a
                                    // yes leads to the forcing delete below.
                                    view.showDialog(
                                            new ViewDialog(
                                                    (byte) 4,
                                                    application.getCaption("Question", "REALLY_DELETE") +
                                                    "\n" + document.collectionValue("Attic_RelatedDocuments").size() + " " + application.getCaption("System", "Documents"),
                                                    "actionEvent:ForcePurge",
                                                    options,
                                                    captions));
                                } else if ( event.getActionCommand().equals("PurgeYes") ) {

                                    // PurgeYes deletes without the force flag and ForcePurgeYes
                                    // with it; both read the batch from the sending view's
                                    // document.
                                    purge(false, application, view, document);

                                } else if ( event.getActionCommand().equals("ForcePurgeYes") ) {

                                    purge(true, application, view, document);

                                }
                            } catch (DuplicateKeyException exception) {
                                // A key clash raised by any branch above is shown as an error with
                                // the exception message appended.
                                view.showError(
                                        application.getCaption("Error",
                                                "Document with the same key is already stored in the datastore") + " " + exception.getMessage());
                            }
                        }

                        private void purge( boolean force, Application application, View view, Document document ) {

                            // Deletes every archived document in the batch. An exception other
                            // than a per-entry DataNotFoundException ends the loop, so documents
                            // already deleted stay deleted and the rest remain.
                            ValueList related = document.collectionValue("Attic_RelatedDocuments");
                            String clientId = document.getClientId();

                            try {

                                for ( int i = 0; i < related.size(); i++ ) {

                                    DocumentLink link = related.get(i).documentLinkValue();
                                    // Access control is disabled on each link before the archive
                                    // lookup. An entry the archive cannot find is skipped, and the
                                    // loop goes on.
                                    link.setAccessControl(false);

                                    ArchiveManagerContainer archives = application.getComponentOfType(ArchiveManagerContainer.class);
                                    try {
                                        Document currentDocument = archives.getArchiveDocument(clientId, link, application);
                                        currentDocument.setApplication(application);

                                        // force selects the three-argument delete and otherwise
                                        // the two-argument one; both pass "Shredder".
                                        if (force) {
                                            currentDocument.delete(true, true, "Shredder");
                                        } else {
                                            currentDocument.delete(false, "Shredder");
                                        }

                                    }
                                    catch( DataNotFoundException ignore ) {
                                        // skip archived documents that cannot be found
                                    }
                                }

                                // After all deletions the current view is closed, except when the
                                // document's type is "Collection".
                                if ( !document.getType().equals("Collection") ) {
                                    application.close(
                                            application.getCurrentView() );
                                }
                            }
                            catch( AccessException ex ) {
                                // A missing right stops the purge with a rights message; this case
                                // is not logged.
                                view.showDialog(new ViewDialog(
                                                (byte) 4,
                                                application.getCaption(
                                                        "Error",
                                                        "No sufficient right to delete this document or one of its dependant documents"),
                                                null) );
                            }
                            catch( DataNotFoundException ex ) {
                                // Lookup and datastore failures are logged before being shown,
                                // while access and application failures are only shown.
                                application.log(ex);
                                view.showDialog(new ViewDialog(
                                                (byte) 4,
                                                application.getCaption(
                                                        "Error",
                                                        "Document not found in datastore"),
                                                null) );
                            }
                            catch( DatastoreException ex ) {
                                application.log(ex);
                                view.showDialog(new ViewDialog(
                                                (byte) 4,
                                                application.getCaption(
                                                        "Error",
                                                        "Error deleting the document") + ": " + ex.getMessage(),
                                                null) );
                            }
                            catch( ApplicationException ex ) {
                                // An application failure shows the message of its wrapped original
                                // exception.
                                view.showDialog(new ViewDialog(
                                                (byte) 4,
                                                application.getCaption(
                                                        "Error",
                                                        "Error deleting the document") + ": " + ex.getOriginalException().getMessage(),
                                                null) );
                            }

                        }

                    } );
        }

    }


    /**
     * Lets createGUI run as a view action, using the view field inherited from ViewAction.
     */
    public static class Start extends ViewAction {
        public void perform() {
            createGUI( view );
        }
    }


}
