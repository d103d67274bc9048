package com.cyteto.v20.search.filter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of {@link FilterStrategy}.
 * <p>
 * <p>the following filter parameters are evaluated</p>
 * <p>
 * <ul>
 * <li>on : date the field value must be equal to</li>
 * <li>before : date the field value must be before</li>
 * <li>after : date the field value must be after</li>
 * </ul>
 * </p>
 *
 */
class DateStrategy implements FilterStrategy {

    private ListColumnFilter filter;

    DateStrategy(ListColumnFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean matches(Document document) {

        boolean result = false;

        // value : String String of the format yyyy-MM-dd'T'HH:mm:ss
        // type : DateTime stored in Document
        DateTime val = document.dateTimeValue(filter.getField());
        // "on" takes precedence: when it is present, "before" and "after" are not read at all.
        if (filter.getParameters().containsKey("on")) {
            DateTime on = parse(filter.getParameters().get("on"));
            if (on != null) {
                // An unparsable "on" leaves the result false, so no document matches.
                result = on.compare(val) == 0;
            }
        } else {

            // Both bounds together form an exclusive range, after < val < before. An unparsable
            // "before" leaves the result false, which the &= below keeps false. An unparsable
            // "after" is skipped, so only "before" applies.
            boolean hasBefore = filter.getParameters().containsKey("before");
            if (hasBefore) {
                DateTime before = parse(filter.getParameters().get("before"));
                if (before != null) {
                    result = val.compare(before) < 0;
                }
            }

            if (filter.getParameters().containsKey("after")) {
                DateTime after = parse(filter.getParameters().get("after"));
                if (after != null) {
                    if (hasBefore) {
                        result &= val.compare(after) > 0;
                    } else {
                        result = val.compare(after) > 0;
                    }
                }
            }

        }

        return result;
    }

    /**
     * The parameter is parsed through its toString, so that text must follow
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    private DateTime parse(Value val) {
        return parse(val.toString());
    }

    private DateTime parse(String s) {
        // SimpleDateFormat is not thread-safe, so a new one is built for each call instead of
        // being kept in a field. It parses leniently in the default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date;
        try {
            date = format.parse(s);
            return new DateTime(date);
        } catch (ParseException e) {
            // unparsable dates are ignored
        }
        // null means this bound is ignored by matches.
        return null;
    }

}
