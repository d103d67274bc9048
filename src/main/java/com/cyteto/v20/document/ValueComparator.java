package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;

import java.util.Comparator;

/**
 * Orders values as a user sees them: links by their captions, all other values by their natural
 * order (see Value.compareTo).
 */
public class ValueComparator implements Comparator<Value> {

    private final Application application;


    public ValueComparator( Application application ) {
        this.application = application;
    }


    @Override
    public int compare( Value o1, Value o2 ) {
        if ( o1.getType() == Type.DOCUMENT_LINK && o2.getType() == Type.DOCUMENT_LINK
            && ! o1.isNull() && ! o2.isNull() && application != null ) {
            String caption1 = application.getCaption( o1.documentLinkValue(), false );
            String caption2 = application.getCaption( o2.documentLinkValue(), false );
            if ( caption1 != null && caption2 != null ) {
                return StringUtils.compare( caption1, caption2, true, true, true );
            }
        }
        return o1.compareTo( o2 );
    }

}
