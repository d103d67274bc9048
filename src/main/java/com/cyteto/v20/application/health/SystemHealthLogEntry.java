/*
 * Tracks one system health event: a key whose first two parts name it, the message, and when it
 * was last recorded. needUpdate decides whether the event should be written again, and
 * findDocument finds the matching EventLog "Event" document, caching its Id in eventId so later
 * lookups load it directly.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.concurrent.TimeUnit;

public class SystemHealthLogEntry {

    private SimpleCompoundKey key;
    private long timestamp;
    private String message;
    private Value eventId;


    public SystemHealthLogEntry(SimpleCompoundKey key, String message) {
        // Uses the current time as the moment the event was recognized.
        this(key, System.currentTimeMillis(), message);
    }


    public SystemHealthLogEntry(SimpleCompoundKey key, long timestamp, String message) {
        super();

        this.key = key;
        this.message = message;
        this.timestamp = timestamp;
    }


    public SimpleCompoundKey getKey() {
        return key;
    }


    public Value getEventId() {
        return eventId;
    }


    public void setEventId(Value eventId) {
        this.eventId = eventId;
    }


    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    public boolean needUpdate(String message) {

        boolean result = false;

        // Update also the chance, that the message itself has changed.
        // It should be designed so, that the message is always identical
        // for one situation.
        if (this.message == null) {
            // Example: with a stored "A", a new "B" needs an update, while a null or empty new
            // message keeps "A" and counts as unchanged.
            result = true;
        } else if (message == null || message.isEmpty()) {
            // Keep the old message
        } else {
            result = !this.message.equals(message);
        }

        // But if the event has been recognized more than a day ago,
        // log it again.
        if (!result) {
            // An unchanged message is still logged again once more than 24 hours have passed since
            // the timestamp; updateTime restarts this period.
            result = System.currentTimeMillis() - timestamp > TimeUnit.DAYS.toMillis(1);
        }

        return result;
    }


    public Document findDocument(Application application) {

        Value eventId = this.getEventId();
        Document document = null;

        if (eventId == null) {

            // We need to search for it
            Query query = Query.create(false, "Event");
            query.setDatastore("EventLog");
            query.setCaseSensitive(true);
            query.add("Type", "=", new Value("SystemHealth"));
            // Key parts 0 and 1 are cast to String, so they must hold strings. The match is
            // case-sensitive on type, name, descriptions and message.
            query.add("Name", "=", new Value((String) this.getKey().getKey(0)));
            query.add("Description", "=", new Value((String) this.getKey().getKey(1)));
            query.add("Description2", "=", new Value(this.getMessage()));
            SQLDatastore.loadAll(query);
            CollectionDocument result = application.perform(query);

            if (result.getDocumentCount() > 0) {
                document = result.get(0);
                this.setEventId(document.getValue("Id"));
            } else {
                // A byte-zero Value is stored when nothing matches, so later calls skip this
                // search branch.
                this.setEventId(new Value((byte) 0));
            }

        } else if (!eventId.isNull()) {

            // We already know the ID
            try {
                // A deleted event document yields null instead of an exception.
                document = application.load(new DocumentLink("EventLog", "Event", eventId));
            } catch (DataNotFoundException ex) {
                // The event document seems to have been deleted.
            }

        }

        return document;
    }


    public void updateTime() {
        this.timestamp = System.currentTimeMillis();
    }

}
