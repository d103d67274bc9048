package com.cyteto.v20.document;

import java.util.Date;

/**
 * A value together with the time it was computed, as returned by expressions and figures. The
 * timestamp is null for values that do not age, such as stored field values and constants.
 */
public interface DatedValue {

    Value getValue();

    Date getTimestamp();

    /**
     * A value is valid when it is present; evaluations that fail give no value.
     */
    default boolean isValid() {
        return getValue() != null;
    }

}
