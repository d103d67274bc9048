package com.cyteto.v20.search.filter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Implementation of {@link FilterStrategy}.
 * <p>
 * <p>the following filter parameters are evaluated</p>
 * <p>
 * <ul>
 * <li>value : boolean the field value must be equal to</li>
 * </ul>
 * </p>
 *
 */
class BooleanStrategy implements FilterStrategy {

    private ListColumnFilter filter;

    BooleanStrategy(ListColumnFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean matches(Document document) {

        // Without a "value" parameter no document matches, so every entry that has the field is
        // excluded.
        boolean result = false;

        if (filter.getParameters().containsKey("value")) {
            boolean colValue = filter.getParameters().get("value").booleanValue();
            // The filter value and the document field are both read as booleans and compared for
            // exact equality.
            boolean docValue = document.booleanValue(filter.getField());
            result = colValue == docValue;
        }

        return result;
    }
}
