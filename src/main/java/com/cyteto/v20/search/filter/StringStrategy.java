package com.cyteto.v20.search.filter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.StringUtils;

/**
 * Implementation of {@link FilterStrategy}.
 * <p>
 * <p>the following filter parameters must be set</p>
 * <p>
 * <ul>
 * <li>pattern : substring to be found in field</li>
 * </ul>
 * </p>
 *
 */
class StringStrategy implements FilterStrategy {

    private ListColumnFilter filter;

    StringStrategy(ListColumnFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean matches(Document document) {

        // "pattern" must be present, because a missing key throws here. A null or empty pattern
        // accepts every document.
        String pattern = filter.getParameters().get("pattern").stringValue();

        if (pattern != null && !pattern.isEmpty()) {

            // The field must have a value. updateExclusionSet only calls matches after hasValue
            // has confirmed it.
            int valueType = document.getValue(filter.getField()).getType();
            if (valueType == 3) {
                // for binary fields we never accept the entry
                // filter will always fail for binaries "name = *"
                return false;
            }
            boolean result = false;

            String content = document.getLocalizedValue(filter.getField());
            // Null or empty localized content never matches a non-empty pattern.
            if (content != null && !content.isEmpty()) {

                if (StringUtils.contains(content, pattern, true)) {
                    result = true;
                }
            }
            return result;

        } else {
            // no pattern no test
            return true;
        }
    }
}
