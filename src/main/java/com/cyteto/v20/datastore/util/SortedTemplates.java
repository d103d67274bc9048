package com.cyteto.v20.datastore.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The templates of a datastore as seen by one application (global and session templates), sorted
 * by document type, so that queries over several types run in a stable order. The list of a
 * datastore is built on first use and kept until clear is called for it.
 */
public class SortedTemplates {

    /**
     * The class name serves as the key under which the instance is stored in the application data.
     */
    private static final String KEY = SortedTemplates.class.getName();

    private final Application application;

    private final Map<String, List<DocumentTemplate>> sorted = new ConcurrentHashMap<String, List<DocumentTemplate>>();


    private SortedTemplates( Application application ) {
        this.application = application;
    }


    public List<DocumentTemplate> getSortedTemplates( String datastoreName ) {
        List<DocumentTemplate> templates = sorted.get( datastoreName );
        if ( templates == null ) {
            templates = new ArrayList<DocumentTemplate>( Templates.getTemplates( application, datastoreName ) );
            Collections.sort( templates, new Comparator<DocumentTemplate>() {
                @Override
                public int compare( DocumentTemplate t1, DocumentTemplate t2 ) {
                    return t1.getType().compareTo( t2.getType() );
                }
            } );
            templates = Collections.unmodifiableList( templates );
            sorted.put( datastoreName, templates );
        }
        return templates;
    }


    public void clear( String datastoreName ) {
        sorted.remove( datastoreName );
    }


    /**
     * Created lazily on first use and kept in the application data.
     */
    public static synchronized SortedTemplates getInstance( Application application ) {
        SortedTemplates sortedTemplates = (SortedTemplates) application.getData( KEY );
        if ( sortedTemplates == null ) {
            sortedTemplates = new SortedTemplates( application );
            application.putData( KEY, sortedTemplates );
        }
        return sortedTemplates;
    }

}
