/*
 * Builds the set of search result entries that a column filter excludes. The constructor reads
 * type, column and active from the parameter map and picks a strategy by type. updateExclusionSet
 * then loads each document link entry and keeps it in the set unless that strategy matches.
 * Strategies read the field and parameters back through this object, so those must be set before
 * the strategy is created.
 */
package com.cyteto.v20.search.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.search.SearchResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ListColumnFilter {

    private Application application;
    private SearchResult searchResult;
    private Map<String, Value> parameters;

    private String type;
    private String field;
    private boolean active;

    private FilterStrategy filterStrategy;

    public ListColumnFilter(Application application, SearchResult searchResult, Map<String, Value> parameters) {
        this.application = application;
        this.searchResult = searchResult;
        this.parameters = parameters;

        initDefaultParameters();
        initFilterStrategy();
    }

    private void initDefaultParameters() {
        // The "type", "column" and "active" keys must all be in the map, because each looked-up
        // value is dereferenced directly.
        type = getParameters().get("type").stringValue();
        field = getParameters().get("column").stringValue();
        active = getParameters().get("active").booleanValue();
    }

    private void initFilterStrategy() {

        // "auto" and any unknown type fall back to substring matching.
        switch (type) {

            case "auto":
            case "string":
                filterStrategy = new StringStrategy(this);
                break;

            case "numeric":
                filterStrategy = new NumericStrategy(this);
                break;

            case "date":
                filterStrategy = new DateStrategy(this);
                break;

            case "boolean":
                filterStrategy = new BooleanStrategy(this);
                break;

            default:
                filterStrategy = new StringStrategy(this);

        }

    }

    /**
     * Starts from an empty set, so the result holds exactly the entries that fail the filter.
     */
    public Set<Value> createExclusionSet() {
        Set<Value> result = new HashSet<>();
        updateExclusionSet(result);
        return result;
    }

    public void updateExclusionSet(Set<Value> collection) {

        // init excluded documents
        if (collection == null) {
            return;
        }

        // Reads "active" from the map again instead of using the field. An inactive filter empties
        // the set and so excludes nothing.
        boolean active = getParameters().get("active").booleanValue();
        if (!active) {
            collection.clear();
            return;
        }

        for (Value value : searchResult.getEntries()) {

            // only document links are filtered
            if (value.getType() == 8) {
                Document document = application.loadSilent(value.documentLinkValue());
                if (document != null) {

                    if (document.hasValue(getField())) {

                        if (filterStrategy.matches(document)) {
                            collection.remove(value);
                            continue;
                        }

                    }

                }
                // An entry is added if its document can't be loaded, lacks the field or fails the
                // strategy. A matching entry is removed instead, so an existing set is updated in
                // place. Entries of other types are neither added nor removed.
                collection.add(value);
            }

        }
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public Map<String, Value> getParameters() {
        return parameters;
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public boolean isActive() {
        return active;
    }
}
