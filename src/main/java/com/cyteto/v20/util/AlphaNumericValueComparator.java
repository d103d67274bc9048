package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

import java.time.LocalDate;
import java.util.Comparator;

public class AlphaNumericValueComparator implements Comparator<Value> {

    private Translator translator;
    private AlphaNumericComparator comparator = new AlphaNumericComparator();

    public AlphaNumericValueComparator( Translator translator ) {
        this.translator = translator;
    }

    
    @Override
    public int compare( Value o1, Value o2 ) {

        if (o1 == null || o2 == null) {
            return 0;
        }

        if (o1.isNull() || o2.isNull()) {
            return comparator.compare( o1.stringValue(), o2.stringValue() );
        }

        // special treatment for document links - don't sort by document id,
        // but sort by caption:

        if (o1.getType() == 8 && o2.getType() == 8) {

            String caption1 = translator.getCaption( o1.documentLinkValue() );
            String caption2 = translator.getCaption( o2.documentLinkValue() );

            return comparator.compare( caption1, caption2 );

        }

        // special treatment for timestamps - compare the timestamps, not the strings:
        // else, the order of months would be wrong
        if (Value.isDate( o1 ) && Value.isDate( o2 )) {

            LocalDate date1 = o1.dateTimeValue().getLocalDate();
            LocalDate date2 = o2.dateTimeValue().getLocalDate();

            return date1.compareTo( date2 );

        }

        return comparator.compare( o1.stringValue(), o2.stringValue() );

    }
}
