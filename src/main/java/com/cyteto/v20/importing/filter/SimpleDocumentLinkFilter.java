/*
 * Builds a document link into a fixed datastore and document type, using the cell value as the
 * link's key, and describes that target for warnings.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.FilterIf;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.NumberUtils;

public class SimpleDocumentLinkFilter implements FilterIf, CanDescribe {

    private String datastore;
    private String documentType;

    public SimpleDocumentLinkFilter(String datastore, String documentType) {
        this.datastore = datastore;
        this.documentType = documentType;
    }

    @Override
    public Value filter(Value value) {

        if ( value.getType() == 2 || value.getType() == 1 ) {

            // Values of type 1 or 2 are cut to an int via floatValue, so 12.7 becomes 12 before
            // formatting.
            int intValue = (int) value.floatValue();
            String stringValue = NumberUtils.formatInt( intValue );

            return new Value(
                    new DocumentLink( datastore, documentType, new Value( stringValue ) )
            );

        }

        else {
            // Values of any other type become the key unchanged.
            return new Value( new DocumentLink( datastore, documentType, value ) );
        }

    }

    @Override
    public LocalizeableObject describe() {
        // Description lists the link label, datastore and document type, separated by spaces.
        return new LocalizedString( "Document", "DocumentLink" )
                .append( " ", datastore )
                .append( " ", documentType );
    }

}
