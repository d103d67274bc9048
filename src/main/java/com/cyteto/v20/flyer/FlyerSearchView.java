/*
 * Lets a user find documents by the flyer files attached to them. The constructor registers two
 * collections (flyer-enabled document types and employees), then adds the form fields and the
 * Search and Reload buttons. search checks the input and builds a datastore query on the chosen
 * type. The query passes each matching document to DocumentIterator, which loads the current file
 * revisions of that document's folder and its sub-folders and keeps the document when a revision
 * passes the file filters. documentFiles caches those revision lists across searches until reload
 * clears them.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlyerSearchView extends View {

    /**
     * Shared with FlyerSearchViewAction, which reuses REF, ICON and CAPTION so the timeline entry
     * and the open view match.
     */
    public static Gui5Ref REF = new Gui5Ref("FlyerSearch");

    public static String ICON = "folder";

    public static LocalizedString CAPTION = Loc.action("Search Flyer");

    private ActionListenerHelper actionListenerHelper;

    private Flyer flyer;

    /**
     * Revision lists keyed by the document wrapped in a Value. DocumentIterator fills this on
     * first use, and later searches reuse the entry instead of reading the folders again, so file
     * changes show up only after reload.
     */
    private Map<Value, List<FileRevision>> documentFiles =
        new HashMap<Value, List<FileRevision>>();

    /**
     * Never changed here, so every query and folder lookup from this view runs with access control
     * on.
     */
    private boolean accessControl = true;

    public FlyerSearchView(Application application) {

        super(application, REF);

        setShowInTimeline(true);

        actionListenerHelper = new ActionListenerHelper(this);
        setActionListener(actionListenerHelper);
        setComponentSpacing(2);
        setName("FlyerSearch");
        setCaption(CAPTION);
        setIcon(ICON);

        // Registers the collections that the DocumentType and User properties below name,
        // FlyerSearch_DocumentTypes and FlyerSearch_Users.
        loadCollections();

        flyer = Flyer.getInstance(application);

        Document document = getDocument();
        document.addValue("DocumentType", (byte) 0);
        document.addValue("DocumentName", (byte) 0);
        document.setProperty("DocumentType", "Size", new Value(50));
        document.setProperty(
            "DocumentType",
            "Collection",
            new Value("FlyerSearch_DocumentTypes")
        );
        document.setProperty(
            "DocumentType",
            "CaptionsCategory",
            new Value("Document")
        );
        document.setProperty("DocumentName", "Size", new Value(100));
        document.setProperty("DocumentName", "TextRows", new Value(1));
        document.addValue("FileName", (byte) 0);
        document.addValue("FileSuffix", (byte) 0);
        document.setProperty("FileName", "Size", new Value(100));
        document.setProperty("FileName", "TextRows", new Value(1));
        document.setProperty("FileSuffix", "Size", new Value(10));
        document.setProperty("FileSuffix", "TextRows", new Value(1));
        document.addValue("Begin", (byte) 4);
        document.addValue("End", (byte) 4);
        document.addValue("User", (byte) 8);
        document.addValue("Comment", (byte) 0);
        // The User field accepts only Employee documents from the FlyerSearch_Users list, with
        // find, paste, remove and new turned off, so the value is a link whose first key search
        // reads.
        document.setProperty("User", "AllowedDocumentType", new Value(
            "Employee"));
        document.setProperty("User", "Collection", new Value(
            "FlyerSearch_Users"));
        document.setProperty("User", "ShowFind", new Value(false));
        document.setProperty("User", "ShowPaste", new Value(false));
        document.setProperty("User", "ShowRemove", new Value(false));
        document.setProperty("User", "ShowNew", new Value(false));
        document.setProperty("User", "FilterCombo", new Value(false));
        document.setProperty("Comment", "Size", new Value(100));
        document.setProperty("Comment", "TextRows", new Value(1));

        Geometry g = new Geometry();

        // Three headed sections follow: the document, its files, and additional information. Each
        // row pairs labels with fields, and g is reassigned because next and newLine return the
        // new position.
        addLabel(g, Phrase.searchFor(Loc.name("Document"))).setBold(true);
        g = g.newLine();

        addLabel(g, "DocumentType");
        g = g.next();
        addField(g, "DocumentType");

        g = g.next();
        addLabel(g, "DocumentName").setCaption("Name");
        g = g.next();
        addField(g, "DocumentName");

        g = g.newLine();

        addLabel(g, Phrase.searchFor(Loc.name("File"))).setBold(true);

        g = g.newLine();
        addLabel(g, "FileName").setCaption("Name");
        g = g.next();
        addField(g, "FileName");

        g = g.next();
        addLabel(g, "FilenameExtension");
        g = g.next();
        addField(g, "FileSuffix");

        g = g.newLine();
        addLabel(g, Phrase.searchFor(
            Loc.name("AdditionalInformation"))).setBold(true);

        g = g.newLine();
        // The caption is two localized words joined by a space.
        addLabel(g, Loc.name("Clipboard").toString(application) + " " +
            Loc.name("from").toString(application));
        g = g.next();
        addField(g, "Begin");
        g = g.next();
        addLabel(g, "till");
        g = g.next();
        addField(g, "End");
        g = g.newLine();
        addLabel(g, "User");
        g = g.next();
        addField(g, "User");
        g = g.newLine();
        addLabel(g, "Comment");
        g = g.next();
        addField(g, "Comment");

        g = g.newLine();
        String caption = Loc.action("Start Search").toString(application);
        // The action strings Search and Reload match the search and reload methods below.
        addButton(g, caption, "find_i1_16.gif", null, "actionEvent:Search");

        g = g.next();
        caption = Loc.action("Reload").toString(application);
        addButton(g, caption, "reload_i1_16.gif", null, "actionEvent:Reload");

    }

    /**
     * Document types are the types of the current datastore's global templates that carry a
     * FlyerFolder property, and users are the result collection of an Employee query. This runs
     * only from the constructor, so both lists are fixed for the life of the view.
     */
    private void loadCollections() {

        // --- DocumentTypes:

        ValueList documentTypes = new ValueList();

        for (DocumentTemplate template :
                Templates.getGlobalTemplates(
                    application.getCurrentDatastoreName()
                )) {

            if (template.getProperty("FlyerFolder") != null) {
                documentTypes.add(new Value(template.getType()));
            }

        }

        application.getCollectionManager().put(
            "FlyerSearch_DocumentTypes",
            documentTypes
        );

        // --- Users:

        Query query = Query.create("Employee");
        ValueList users = application.perform(query).getCollection();

        application.getCollectionManager().put("FlyerSearch_Users", users);

    }

    /**
     * Only drops the revision cache; the form and the collections are left as they are, and no
     * search is run.
     */
    public void reload(ActionEvent event, View view) {

        documentFiles.clear();

    }

    public void search(ActionEvent event, View view) {

        Document doc = getDocument();

        String documentType = doc.stringValue("DocumentType");
        String documentName = doc.stringValue("DocumentName");
        String fileName = doc.stringValue("FileName");
        String fileSuffix = doc.stringValue("FileSuffix");
        DateTime begin = doc.dateTimeValue("Begin");
        DateTime end = doc.dateTimeValue("End");
        Value userValue = doc.getValue("User");
        String comment = doc.stringValue("Comment");

        // Flags for the file-level filters; either date alone sets _time.
        boolean _fileName =
            fileName == null || fileName.isEmpty() ? false : true;
        boolean _fileSuffix =
            fileSuffix == null || fileSuffix.isEmpty() ? false : true;
        boolean _time = begin == null && end == null ? false : true;
        boolean _user = userValue == null || userValue.isNull() ? false : true;
        boolean _comment = comment == null || comment.isEmpty() ? false : true;

        // A type is required because the query is created for one document type.
        if (documentType == null) {
            showError(Phrase.pleaseSelect(Loc.name("DocumentType")));
            return;
        }

        // At least one file-level filter is required; a document name alone is refused. For
        // example, a type plus the name "Report" with everything else empty ends here.
        if (!_fileName && !_fileSuffix && !_time && !_user && !_comment) {
            showError(Phrase.pleaseSelect("Filter")
                .append(Loc.local("Application", "For"))
                .append(Loc.name("File"))
                .append(Loc.local("Application", "or"))
                .append(Loc.name("AdditionalInformation"))
            );
            return;
        }

        Date d1 = null;
        if (begin != null) {
            d1 = begin.getTime();
        }

        Date d2 = null;
        if (end != null) {
            // end is changed in place, so both d2 for the revision check and the Created bound in
            // the query below use the adjusted value.
            end.setMidnight(true);
            d2 = end.getTime();
        }

        String user = null;
        // Turns the chosen employee link's first key into the access manager's numeric user id as
        // a decimal string, the form compared with FileRevision.getUser. If no user or id is
        // found, user stays null and the iterator applies no user filter.
        if (userValue != null && !userValue.isNull()) {
            String u = userValue.documentLinkValue().getKey(0);
            User uo = application.getAccessManager().getUserByName(
                application.getClientId(),
                u
            );
            if (uo != null && uo.getId() != null) {
                user = Integer.toString(uo.getId().intValue());
            }
        }

        // --- Filter documents:

        Query query = Query.create(accessControl, documentType);

        DocumentTemplate template = application.getTemplate(documentType);

        // The name matches when any of the template's descriptive fields is "like" it. If the
        // template returns no list, the name adds no condition.
        if (documentName != null && !documentName.isEmpty()) {

            List<String> d = template.getDescriptiveNames(false);

            if (d != null) {

                QueryExpression[] e = new QueryExpression[d.size()];

                for (int i = 0; i < d.size(); i++) {
                    e[i] = Query.exp(d.get(i), "like", new Value(documentName));
                }

                query.add(Query.or(e));

            }

        }

        // The template's Created property names the date field to test. e0 is ORed with the range,
        // so documents for which e0 holds pass whatever their date. For example, with only a begin
        // date the condition is Created >= begin OR e0. Without a Created property, dates are
        // checked only per revision in the iterator.
        if (begin != null || end != null) {

            Value created = template.getProperty("Created");

            if (created != null && !created.isNull()) {

                QueryExpression e0 = Query.exp(
                    created.stringValue(),
                    "=",
                    new Value((byte) 5)
                );
                QueryExpression e1 = null;
                QueryExpression e2 = null;

                if (begin != null) {
                    e1 = Query.exp(
                        created.stringValue(),
                        ">=",
                        new Value(begin)
                    );
                }
                if (end != null) {
                    e2 = Query.exp(
                        created.stringValue(),
                        "<=",
                        new Value(end)
                    );
                }

                if (e1 != null && e2 != null) {
                    query.add(Query.or(e0, Query.and(e1, e2)));
                } else if (e1 != null) {
                    query.add(Query.or(e0, e1));
                } else if (e2 != null) {
                    query.add(Query.or(e0, e2));
                }

            }

        }

        // Dates go to the iterator as Date values, and user as the id string built above.
        DocumentIterator iterator =
            new DocumentIterator(
                application,
                fileName,
                fileSuffix,
                d1,
                d2,
                user,
                comment
            );

        application.getCurrentDatastore().query(query, iterator);

        // The result is read once the query call has returned.
        CollectionDocument result = iterator.getResult();

        // Any failure while opening the result is passed to application.show rather than thrown.
        try {
            if (application.gui5()) {
                application.showDocument(result);
            } else {
                View view1 = application.createDocumentView(result);
                application.show(view1);
            }
        } catch (Exception ex) {
            application.show(ex);
        }

    }

    //
    // === DocumentIterator ===================================================
    //

    private class DocumentIterator implements QueryIterator {

        /**
         * Collects the documents accepted by iterate.
         */
        private CollectionDocument result;
        private String fileName;
        private String fileSuffix;
        private Date begin;
        private Date end;
        private String user;
        private String comment;

        public DocumentIterator(
                Application application,
                String fileName,
                String fileSuffix,
                Date begin,
                Date end,
                String user,
                String comment) {

            result = new CollectionDocument(application);

            this.fileName = fileName;
            this.fileSuffix = fileSuffix;
            this.begin = begin;
            this.end = end;
            this.user = user;
            this.comment = comment;

        }

        @Override
        public boolean iterate(Document d, boolean accessControl) {

            if (ThreadUtils.hasStopRequest()) {
                ThreadUtils.preventStopRequests();
                return false;
            }

            try {
                // Uses the view's accessControl, not the flag passed into iterate.
                Folder folder = flyer.getFolder(d, false, FlyerSearchView.this.accessControl);
                if (folder != null) {
                    Value doc = new Value(d);
                    List<FileRevision> files = documentFiles.get(doc);
                    if (files == null) {
                        // The list from getCurrentVersions receives the sub-folders' revisions
                        // too, and that combined list is what gets cached.
                        files = folder.getCurrentVersions();
                        Folder folders[] = folder.getFolders(true, FlyerSearchView.this.accessControl);
                        for (Folder f1 : folders) {
                            files.addAll(f1.getCurrentVersions());
                        }
                        documentFiles.put(doc, files);
                    }
                    // All given filters must hold. The name must contain fileName (the contains
                    // call gets true as its third argument). The name must end with fileSuffix,
                    // which is case-sensitive, so "pdf" matches "a.pdf" but not "a.PDF". The time
                    // must lie in begin..end, both inclusive. getUser must equal the id string,
                    // and the comment must contain the comment text.
                    if (files != null) {
                        for (FileRevision r : files) {
                            boolean ok = true;
                            String name = r.getFileName();
                            if (fileName != null && !fileName.isEmpty()) {
                                ok = ok && StringUtils.contains(name, fileName, true);
                            }
                            if (ok && fileSuffix != null && !fileSuffix.isEmpty()) {
                                ok = ok && name.endsWith(fileSuffix);
                            }
                            Date time = r.getTime();
                            if (ok && begin != null) {
                                ok = ok && time.compareTo(begin) >= 0;
                            }
                            if (ok && end != null) {
                                ok = ok && time.compareTo(end) <= 0;
                            }
                            if (ok && user != null && !user.isEmpty()) {
                                ok = ok && r.getUser().equals(user);
                            }
                            if (comment != null && !comment.isEmpty()) {
                                ok = ok && StringUtils.contains(
                                    r.getComment(),
                                    comment,
                                    true
                                );
                            }
                            // addDocument is called once for each matching revision, so a document
                            // with two matching files is passed twice.
                            if (ok) {
                                result.addDocument(d);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }

            return true;

        }

        public CollectionDocument getResult() {
            return result;
        }

    }

}
