/*
 * Records system health problems as "SystemHealth" events in the event log and keeps an in-memory
 * cache keyed by category and name, so that repeated reports of one problem update one event
 * instead of adding new ones. The first call to log builds the shared instance and fills the cache
 * from existing events through DocumentIterator. After that, each report is matched against the
 * cache: an unknown key logs a new event, a key whose document is gone is logged again, and a
 * known key only has its message and time rewritten. The helpers at the end fix the category for
 * common kinds of problems.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.workflow.eventlog.EventLog;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to log errors into system health log
 */
public class SystemHealthLogger {

    /**
     * Lazily created singleton shared by every static log call; it is assigned before its cache is
     * filled.
     */
    private static SystemHealthLogger instance = null;

    /**
     * Cache of known health entries keyed by (category, name); it stays null until initCache has
     * finished loading.
     */
    private Map<SimpleCompoundKey, SystemHealthLogEntry> entries;

    /**
     * Because the instance is stored before initCache runs, a load that throws leaves a kept
     * instance whose entries stay null, and isValid then makes every later log call return null.
     */
    public static SystemHealthLogger getInstance() {
        if (instance == null) {
            Application app = new ComponentApplication("0");
            instance = new SystemHealthLogger();
            instance.initCache(app);
        }

        return instance;
    }

    private void initCache(Application app) {
        // Filled through a local map and assigned only after perform returns, so callers never see
        // a half-built cache in the field.
        Map<SimpleCompoundKey, SystemHealthLogEntry> entries = new HashMap<SimpleCompoundKey, SystemHealthLogEntry>();
        QueryIterator iterator = new DocumentIterator(entries);
        Query query = Query.create(false, "Event");
        query.setDatastore("EventLog");
        query.add("Type", "=", new Value("SystemHealth"));
        // These four fields are the ones DocumentIterator reads to rebuild each entry.
        SQLDatastore.earlyLoad(query, "Name");
        SQLDatastore.earlyLoad(query, "Description");
        SQLDatastore.earlyLoad(query, "Description2");
        SQLDatastore.earlyLoad(query, "Time");
        SQLDatastore.allClients(query);
        app.perform(query, iterator);
        this.entries = entries;
    }

    /**
     * Tells log whether the cache was loaded; without it log would hit a null map.
     */
    private boolean isValid() {
        return entries != null;
    }

    private SystemHealthLogEntry getEntry(SimpleCompoundKey key) {
        return entries.get(key);
    }

    private void removeEntry(SimpleCompoundKey key) {
        entries.remove(key);
    }

    /**
     * The first two key parts are passed to the event log as the event's naming fields, and a
     * cache entry is created with the message so that later reports of the same key find it.
     */
    private SystemHealthLogEntry addEntry(Application app, SimpleCompoundKey key, String message, DocumentLink link) {
        EventLog eventLog = app.getComponentOfType(EventLog.class);
        eventLog.log(
                app.getUser(),
                app.getUser().getName(),
                "SystemHealth",
                (String) key.getKey(0),
                (String) key.getKey(1),
                message,
                null,
                link,
                null);
        SystemHealthLogEntry entry = new SystemHealthLogEntry(key, message);
        entries.put(key, entry);
        return entry;
    }

    /**
     * Writes the current time and the entry's message into the stored event and refreshes the
     * entry's own time only when the save succeeded; a failed save is logged and the entry keeps
     * its old time.
     */
    private void updateEntry(SystemHealthLogEntry entry, Application app) {
        Document doc = entry.findDocument(app);
        if (doc != null) {
            doc.setValue("Time", app.getLocalTime().now());
            doc.setValue("Description2", entry.getMessage());
            try {
                doc.saveQuietly(false);
                entry.updateTime();
            } catch (Exception ex) {
                app.log(ex);
            }
        }
    }

    private Document findEntry(SystemHealthLogEntry entry, Application app) {
        Value id = entry.getEventId();
        Document doc = null;

        if (id == null) {
            Query query = Query.create(false, "Event");
            query.setDatastore("EventLog");
            query.add("Type", "=", new Value("SystemHealth"));
            query.add("Name", "=", new Value((String) entry.getKey().getKey(0)));
            query.add("Description", "=", new Value((String) entry.getKey().getKey(1)));
            query.add("Description2", "=", new Value(entry.getMessage()));
            SQLDatastore.loadAll(query);
            CollectionDocument cdoc = app.perform(query);
            if (cdoc.getDocumentCount() > 0) {
                doc = cdoc.get(0);
                entry.setEventId(doc.getValue("Id"));
            } else {
                entry.setEventId(new Value((byte) 0));
            }
        } else if (!id.isNull()) {
            try {
                doc = app.load(new DocumentLink("EventLog", "Event", id));
            } catch (DataNotFoundException ignore) {
            }
        }

        return doc;
    }

    /**
     * @return logged entry, which may be null, if an error occurred.
     */
    public static SystemHealthLogEntry log(String category,
                                           String name,
                                           String message,
                                           DocumentLink additionalInformation,
                                           Application app) {
        try {
            // Writing to the server log comes before the start and flag checks, so with that flag
            // set, messages are written to it even before the server has started.
            if(EmergencyFlags.useSystemHealthIntoAppserverLog){
                app.log(category + " " + name + ": " + message);
            }
            if(!Server.hasStarted()){
                return null;
            }
            if (!EmergencyFlags.useSystemHealthEventLog){
                return null;
            }
            SystemHealthLogger logger = getInstance();
            if (!logger.isValid()) {
                return null;
            }
            SimpleCompoundKey key = new SimpleCompoundKey(category, name);
            SystemHealthLogEntry entry = logger.getEntry(key);
            // Only one event exists per (category, name): the first report creates it.
            if (entry == null) {
                entry = logger.addEntry(app, key, message, additionalInformation);
            } else {
                // If the event document no longer exists, the stale entry is dropped and a new
                // event is logged with the current message.
                if (entry.findDocument(app) == null) {
                    logger.removeEntry(key);
                    entry = logger.addEntry(app, key, message, additionalInformation);
                } else {
                    // For an existing event, needUpdate decides whether the new message is worth a
                    // save.
                    if (entry.needUpdate(message)) {
                        entry.setMessage(message);
                        logger.updateEntry(entry, app);
                    }
                }
            }
            return entry;
        } catch (Exception e) {
            app.log(e);
            return null;
        }
    }

    /**
     * Turns each loaded "SystemHealth" event into a cache entry, keyed by its Name and Description
     * fields and holding its Time, Description2 and Id.
     */
    private class DocumentIterator implements QueryIterator {
        Map<SimpleCompoundKey, SystemHealthLogEntry> entries;

        public DocumentIterator(Map<SimpleCompoundKey, SystemHealthLogEntry> entries) {
            this.entries = entries;
        }

        @Override
        public boolean iterate(Document doc, boolean useAccessControl) {
            // check for shutdown
            if (Server.isShutDown()) {
                return false;
            }
            SimpleCompoundKey key = new SimpleCompoundKey(doc.stringValue("Name"), doc.stringValue("Description"));
            SystemHealthLogEntry entry = new SystemHealthLogEntry(key, doc.longValue("Time"), doc.stringValue("Description2"));
            entry.setEventId(doc.getValue("Id"));
            // If two events share a key, the one visited later replaces the earlier one.
            entries.put(key, entry);
            return true;
        }
    }

    /**
     * Logs an expired feature license.
     */
    public static void logLicenseExpired(String feature, Application app) {
        String message = Loc.system("Feature license expired: $0", feature).toString(app);
        log("License", feature, message, null, app);
    }

    /**
     * Logs a broken link.
     *
     * @param doc   Document containing the link
     * @param field Name of the field containing the link
     * @param link  Broken link.
     */
    public static void logBrokenLink(Document doc, String field, DocumentLink link) {
        // The key joins the document link and the field name, so each broken field of each
        // document has its own event; for example, two broken fields in one document give two
        // events.
        String key = doc.createDocumentLink() + "_" + field;
        String message = "found broken link in client \""
                + doc.getClientId()
                + "\" document \"" + doc.getDisplayName()
                + "\" field \"" + doc.getCaption(field)
                + "\", please remove this invalid value";

        // The application comes from the document itself, since no application is passed in.
        log("BrokenLink", key, message, doc.createDocumentLink(), doc.getApplication());
    }

    public static void logError(String name, String message, Application app) {
        log("Error", name, message, null, app);
    }

    public static void logWarning(String name, String message, Application app) {
        log("Warning", name, message, null, app);
    }
}
