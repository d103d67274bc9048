/*
 * Keeps templates that belong to a single Application, in a map from datastore name to a map from
 * document type to template. Templates.getTemplate looks here before the global cache, so a
 * session template hides a global one with the same datastore and type.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionTemplates {

    private static final String KEY = SessionTemplates.class.getName();

    private Map<String,Map<String,DocumentTemplate>> allTemplates = new HashMap<String, Map<String, DocumentTemplate>>(  );

    public void addTemplate( String datastoreName, DocumentTemplate template ) {
        Map<String,DocumentTemplate> templates = allTemplates.get( datastoreName );
        if ( templates == null ) {
            templates = new HashMap<String, DocumentTemplate>(  );
            allTemplates.put( datastoreName, templates );
        }
        // The key is template.getType(), so adding a second template of the same type replaces the
        // first.
        templates.put( template.getType(), template );
    }

    public void removeTemplate( String datastoreName, String documentType ) {
        Map<String,DocumentTemplate> templates = allTemplates.get( datastoreName );
        if ( templates != null ) {
            templates.remove( documentType );
        }
    }

    public DocumentTemplate getTemplate( String datastoreName, String documentType ) {
        Map<String,DocumentTemplate> templates = allTemplates.get( datastoreName );
        if ( templates != null ) {
            return templates.get( documentType );
        }
        else {
            return null;
        }
    }

    /**
     * The instance is created on first request and stored in the application's data under the
     * class name, so later calls with the same application get the same object back.
     */
    public static SessionTemplates getInstance(Application application) {
        SessionTemplates sessionTemplates = (SessionTemplates) application.getData( KEY );
        if ( sessionTemplates == null ) {
            sessionTemplates = new SessionTemplates(  );
            application.putData( KEY, sessionTemplates );
        }
        return sessionTemplates;
    }

    public Collection<? extends DocumentTemplate> getTemplates( String datastoreName ) {
        Map<String,DocumentTemplate> templates = allTemplates.get( datastoreName );
        if ( templates == null ) {
            return Collections.emptyList();
        }
        else {
            // This is the live values view of the inner map, not a copy, so later adds and removes
            // show through it.
            return templates.values();
        }
    }
}
