package com.cyteto.v20.report.selection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A named choice of reports for data of several document types: one entry for each type. A
 * selection is new until it has been saved or was loaded.
 */
public abstract class ReportSelection {

    private String name;

    private final List<ReportSelectionEntry> entries = new ArrayList<ReportSelectionEntry>();

    private boolean isNew = true;


    protected ReportSelection( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public void setName( String name ) {
        this.name = name;
    }


    public int size() {
        return entries.size();
    }


    public ReportSelectionEntry getSelectionEntry( int index ) {
        return entries.get( index );
    }


    public void addSelectionEntry( ReportSelectionEntry entry ) {
        entries.add( entry );
    }


    /**
     * The document types of the entries, in their order.
     */
    public Set<String> getDocumentTypes() {
        Set<String> documentTypes = new LinkedHashSet<String>();
        for ( ReportSelectionEntry entry : entries ) {
            documentTypes.add( entry.getDocumentType() );
        }
        return documentTypes;
    }


    /**
     * True if the selection has an entry for each of the document types.
     */
    public boolean canHandle( Set<String> documentTypes ) {
        return getDocumentTypes().containsAll( documentTypes );
    }


    public boolean isNew() {
        return isNew;
    }


    /**
     * Called when the selection was saved or loaded.
     */
    public void markSaved() {
        isNew = false;
    }

}
