/*
 * Holds the outcome of one search, either the collection document of found entries or a Problem,
 * together with view settings such as trimming, forced result list, caption category and displayed
 * fields. Two independent narrowings act on the entries: a free-text filter kept in filtered, and
 * per-field exclusion sets built by ListColumnFilter. getFilteredEntries applies both on each call
 * and returns a new list without changing the collection document.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.search.filter.ListColumnFilter;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResult {


    /**
     * Null when the result was built from a Problem; getEntries reads it directly.
     */
    private CollectionDocument collectionDocument;
    /**
     * Null means no text filter is active and getFilteredEntries starts from all entries.
     */
    private ValueList filtered;
    private Problem problem;
    private String filter;
    /**
     * Maps a list column's field name to the values excluded for that column; created on the first
     * column filter.
     */
    private Map<String, Set<Value>> excluded;
    private String captionsCategory;
    private boolean trim = true;
    private boolean forceShowResultList = false;
    private List<String> displayedFields;


    public SearchResult( CollectionDocument collectionDocument ) {
        this.collectionDocument = collectionDocument;
    }


    public SearchResult( Problem problem ) {
        this.problem = problem;
    }


    public ValueList getEntries() {
        return collectionDocument.getCollection();
    }


    public CollectionDocument getCollectionDocument() {
        return collectionDocument;
    }


    public Problem getProblem() {
        return problem;
    }


    public void setProblem( Problem problem ) {
        this.problem = problem;
    }


    public String getFilter() {
        return filter;
    }


    /**
     * Get filtered entries.
     */
    public ValueList getFilteredEntries() {

        List<Value> result;

        if ( filtered != null ) {
            // The list is rebuilt on every call, so exclusions added later apply without
            // refiltering the text.
            result = filtered.toList();
        } else {
            result = getEntries().toList();
        }

        if ( excluded != null ) {
            // List.remove removes only the first equal element per excluded value, so entries [a,
            // b, a] with a excluded become [b, a].
            excluded.values().forEach( e -> e.forEach( result::remove ) );
        }

        return new ValueList( result );

    }


    public boolean getTrim() {
        return trim;
    }


    public void setTrim( boolean trim ) {
        this.trim = trim;
    }


    public String getCaptionsCategory() {
        return captionsCategory;
    }


    public void setCaptionsCategory( String captionsCategory ) {
        this.captionsCategory = captionsCategory;
    }


    public List<String> getDisplayedFields() {
        return displayedFields;
    }


    public void setDisplayedFields( List<String> displayedFields ) {
        this.displayedFields = displayedFields;
    }


    public boolean getForceShowResultList() {
        return forceShowResultList;
    }


    public void setForceShowResultList( boolean forceShowResultList ) {
        this.forceShowResultList = forceShowResultList;
    }


    /**
     * To filter a search result the filter term must be part of one of the result field, it does not have to
     * be the complete result field value.
     *
     * @param filter empty means no filter
     */
    @Deprecated
    public void filter( String filter, boolean searchDisplayedFieldsOnly, Application application ) {

        // Repeating the current filter does nothing; an empty filter clears the text filtering.
        if ( !J.equal( this.filter, filter ) ) {

            this.filter = filter;

            if ( J.isEmpty( filter ) ) {

                filtered = null;

            } else {

                // An existing filtered list is filtered again instead of the full entries, so each
                // new non-empty term narrows the previous result.
                if ( filtered == null ) {
                    filtered = new ValueList( getEntries() );
                }

                Query query = new Query();
                query.addFreetext( filter );

                filtered = filter( filtered, filter, searchDisplayedFieldsOnly, application );

            }

        }

    }


    /**
     * Keeps values matching the filter in their original order and drops null values.
     */
    private ValueList filter( ValueList collection, String filter, boolean searchDisplayedFieldsOnly, Application application ) {

        ValueList result = new ValueList();

        for ( Value value : collection ) {

            if ( !value.isNull() ) {

                // Document link values are matched against the linked document's content
                if ( value.getType() == 8 ) {

                    DocumentLink link = value.documentLinkValue();
                    Document document = link.checkDocument();

                    if ( document == null ) {
                        document = application.loadSilent( link );
                    }

                    if ( document != null

                            && DocumentUtils.containsFreetext(
                            document,
                            filter,
                            false,
                            true,
                            searchDisplayedFieldsOnly,
                            displayedFields
                    )

                    ) {
                        result.add( value );
                    }

                } else {

                    String stringValue = value.stringValue();

                    // With a caption category the displayed caption is matched instead of the raw
                    // string value.
                    if ( captionsCategory != null ) {
                        stringValue = application.getCaption( captionsCategory, stringValue );
                    }

                    if ( StringUtils.contains( stringValue, filter, true ) ) {
                        result.add( value );
                    }

                }

            }

        }

        return result;

    }


    /**
     * Each call handles one column: the first filter for a field creates its exclusion set and
     * later calls for the same field update that set.
     */
    public void filterListColumn( Application application, Map<String, Value> params ) {

        if ( excluded == null ) {
            excluded = new HashMap<>();
        }

        ListColumnFilter filter = new ListColumnFilter( application, this, params );
        if ( excluded.containsKey( filter.getField() ) ) {
            filter.updateExclusionSet( excluded.get( filter.getField() ) );
        } else {
            excluded.put( filter.getField(), filter.createExclusionSet() );
        }

    }


}
