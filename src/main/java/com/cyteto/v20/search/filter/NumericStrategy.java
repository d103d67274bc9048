package com.cyteto.v20.search.filter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Implementation of {@link FilterStrategy}.
 * <p>
 * <p>the following filter parameters are evaluated</p>
 * <p>
 * <ul>
 * <li>eq : number the rounded field value must be equal to</li>
 * <li>lt : number the field value must be less than</li>
 * <li>gt : number the field value must be greater than</li>
 * </ul>
 * </p>
 *
 */
class NumericStrategy implements FilterStrategy {

    private ListColumnFilter filter;

    NumericStrategy(ListColumnFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean matches(Document document) {

        boolean result = false;

        double val = document.doubleValue(filter.getField());
        // "eq" takes precedence over "lt" and "gt".
        if (filter.getParameters().containsKey("eq")) {
            double eq = filter.getParameters().get("eq").doubleValue();
            // Both sides are rounded with Math.round. For example 2.4 and 1.6 both round to 2 and
            // match, while 2.5 rounds to 3.
            result = Math.round(eq) == Math.round(val);
        } else {

            // Both bounds together form an exclusive range, gt < val < lt. With no "eq", "lt" or
            // "gt" nothing matches.
            boolean hasLt = filter.getParameters().containsKey("lt");
            if (hasLt) {
                double lt = filter.getParameters().get("lt").doubleValue();
                result = val < lt;
            }

            if (filter.getParameters().containsKey("gt")) {
                double gt = filter.getParameters().get("gt").doubleValue();
                if (hasLt) {
                    result &= val > gt;
                } else {
                    result = val > gt;
                }
            }

        }

        return result;
    }
}
