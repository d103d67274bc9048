/*
 * Mutable holder for the parameters of one search: free-text pattern, IDQL query name, match mode,
 * categories, areas, document type, datastore and the flag restricting the search to available
 * document types. SearchEngine reads it to choose and build its finders. describe produces the
 * localized caption for the search page, and hasPattern and hasCategory report whether a pattern
 * or a type or area restriction was given.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.HtmlUtils;

public class SearchRequest {


    protected String pattern;
    protected String queryName;
    protected MatchMode matchMode;
    protected SearchableCategory[] categories;
    protected String[] areas;

    /**
     * When true, types gathered from areas or from all templates are kept only if they are among
     * the application's current templates.
     */
    private boolean availableDocumentTypesOnly = false;

    /**
     * Null makes SearchEngine use the application's current datastore.
     */
    private String datastore;

    /**
     * When set, SearchEngine searches only this type and ignores the areas.
     */
    private String documentType;


    public String getPattern() {
        return pattern;
    }


    public String getQueryName() {
        return queryName;
    }


    public MatchMode getMatchMode() {
        return matchMode;
    }


    public SearchableCategory[] getCategories() {
        return categories;
    }


    public String[] getAreas() {
        return areas;
    }


    public void setAreas( String... areas ) {
        this.areas = areas;
    }


    public void setMatchMode( MatchMode matchMode ) {
        this.matchMode = matchMode;
    }


    public void setPattern( String pattern ) {
        this.pattern = pattern;
    }


    public void setQueryName( String queryName ) {
        this.queryName = queryName;
    }


    public void setCategories( SearchableCategory... categories ) {
        this.categories = categories;
    }


    public boolean getAvailableDocumentTypesOnly() {
        return availableDocumentTypesOnly;
    }


    public void setAvailableDocumentTypesOnly( boolean availableDocumentTypesOnly ) {
        this.availableDocumentTypesOnly = availableDocumentTypesOnly;
    }


    public String getDatastore() {
        return datastore;
    }


    public void setDatastore( String datastore ) {
        this.datastore = datastore;
    }


    @Override
    public String toString() {
        return J.toString( this );
    }


    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }


    public String getDocumentType() {
        return documentType;
    }


    /**
     * Local phrase shown on the search page to describe what kind of documentType
     * we want to search for (e.g. "Search for 'bla' in Worry").
     */
    public LocalizeableObject describe() {

        // Chooses among four phrases: all documents, one document type, a pattern alone, or a
        // pattern within a document type.
        String pattern = getPattern();
        String documentType = getDocumentType();

        if ( J.isNull( pattern ) ) {
            if ( J.isNull( documentType ) ) {
                return Phrase.searchFor( Loc.name( "All" ) );
            } else {
                return Phrase.searchFor( Loc.name( documentType ) );
            }
        } else {
            // The pattern is escaped before it becomes part of the phrase, while the document type
            // goes through Loc.name unescaped.
            pattern = HtmlUtils.escapeXss( pattern );
            if ( J.isNull( documentType ) ) {
                return Phrase.searchFor( pattern );
            } else {
                return Phrase.searchForIn( pattern, Loc.name( documentType ) );
            }
        }

    }


    public boolean hasPattern() {
        // An empty pattern counts as absent, but a pattern of only spaces counts as present.
        return pattern != null && pattern.length() > 0;
    }


    public boolean hasCategory() {
        // A non-empty document type or at least one area counts as a category; the categories
        // array is not considered.
        return ( documentType != null && documentType.length() > 0 )
                || ( areas != null && areas.length > 0 );
    }


}
