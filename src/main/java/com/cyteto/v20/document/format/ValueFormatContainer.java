/*
 * A server component that caches value based formats and text formats. Visual formats are keyed by
 * datastore, template type, field and client id, or by a plain name for named lookups. On a cache
 * miss, a visual format is loaded from a "Settings"/"ValueBasedFormat" document and the result is
 * cached, including null when nothing was found, so the lookup is not repeated until reload clears
 * both maps. Text formats are keyed without the client id and are created on first request.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ValueFormatContainer implements ServerComponent {

    private static Logger logger = Logger.getLogger( "bsm" );
    
    private Map<Object, ValueBasedFormats> visualFormats = new HashMap<Object, ValueBasedFormats>();
    private Map<Object, ValueFormat> textFormats = new HashMap<Object, ValueFormat>();
    
    /**
     * Loaded format documents are relinked to this application rather than to the caller's.
     */
    private Application noSessionApp = new ComponentApplication("0");
    
    public ValueFormatContainer() {}
    
    public void addVisualFormat(Application application, DocumentTemplate template, String field, ValueBasedFormats formats) {
        String datastoreName = template.getDatastore();
        // A null datastore is replaced with "$undefined" so that it still forms part of the
        // compound key; the same substitution is made in every lookup.
        if (datastoreName == null) datastoreName = "$undefined";        
        Object key = new SimpleCompoundKey(datastoreName, template.getType(), field, application.getClientId());
        // Replaces any cached or earlier-loaded formats for this key.
        visualFormats.put(key, formats);
    }
    
    public ValueBasedFormats getVisualFormat(Application application, DocumentTemplate template, String field) {
        ValueBasedFormats formats = null;
        String datastoreName = template.getDatastore();
        if (datastoreName == null) datastoreName = "$undefined";
        Object key = new SimpleCompoundKey(datastoreName, template.getType(), field, application.getClientId());
        if (visualFormats.containsKey(key)) formats = visualFormats.get(key);
        else {
            // The field's "ValueBasedFormats" property, when present, names the Settings document
            // that holds the rules.
            Value valueBasedFormatName = template.getField(field).getProperty("ValueBasedFormats");
            if (valueBasedFormatName != null) {
                try {
                    DocumentLink link = new DocumentLink("Settings", "ValueBasedFormat", valueBasedFormatName);
                    // The format document is fetched with access control turned off for this link.
                    link.setAccessControl(false);
                    Document formatDocument = application.getDocument(application.getClientId(), link, false);
                    formatDocument.relink(noSessionApp);
                    formats = new PersistentValueBasedFormats(formatDocument);
                }
                catch (AccessException ex) {
                }
                catch (DataNotFoundException ex) {
                }
                catch (ParseException ex) {
                    logger.error("Error parsing value based format", ex);
                }
            }
            // A null result, from a missing property or a caught failure, is cached as well, so
            // later calls return null without reloading.
            visualFormats.put(key, formats);
        }
        return formats;
    }
    
    public ValueBasedFormats getVisualFormat(Application application, String name) {
        ValueBasedFormats formats = null;
        // Plain names share the map with compound keys.
        if (visualFormats.containsKey(name)) formats = visualFormats.get(name);
        else {
            try {
                DocumentLink link = new DocumentLink("Settings", "ValueBasedFormat", new Value(name));
                // Loaded through load without changing access control; an AccessException from
                // this path is not caught here.
                Document document = application.load(link);
                formats = new PersistentValueBasedFormats(document);
            }
            catch (DataNotFoundException ex) {
            }
            catch (ParseException ex) {
                logger.error("Error parsing value based format", ex);
            }
            visualFormats.put(name, formats);
        }
        return formats;
    }
    
    public ValueFormat getTextFormat(DocumentTemplate template, String field) {
        String datastoreName = template.getDatastore();
        if (datastoreName == null) datastoreName = "$undefined";
        Object key = new SimpleCompoundKey(datastoreName, template.getType(), field);
        // The key has no client id, so all clients share one TemplateBasedValueFormat per
        // datastore, type and field.
        ValueFormat result = textFormats.get(key);
        if (result == null) {
            result = new TemplateBasedValueFormat(template, field);
            textFormats.put(key, result);
        }
        return result;
    }
    
    /**
     * Clears both caches, so the next lookups rebuild or reload their entries.
     */
    public void reload() {
        textFormats.clear();
        visualFormats.clear();
    }
    
    public static ValueFormatContainer getInstance() {
        // Returns the instance registered with the running server, not a new one.
        return Server.getServer().getComponentOfType(ValueFormatContainer.class);
    }
    
}
