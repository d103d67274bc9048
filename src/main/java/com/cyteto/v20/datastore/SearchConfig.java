/*
 * Mutable search display options as public fields, defaulting to Default single-result handling,
 * tools shown, no sum, unsorted.
 */
package com.cyteto.v20.datastore;

import java.util.List;

public class SearchConfig {
    public QueryManager.OnSingleResult onSingleResult = QueryManager.OnSingleResult.Default;
    public boolean showTools = true;
    public boolean showSum = false;
    public boolean sorted = false;
    public List<String> displayFields;
    public String stateId;
}
