/*
 * Narrows Query to one document type: the copy constructor rejects sources with any other count,
 * and addType refuses a second type.
 */
package com.cyteto.v20.datastore;

/**
 * A query restricted to exactly one document type.
 */
public class SingleQuery extends Query {

    private static final long serialVersionUID = 1L;


    public SingleQuery( Query query ) {
        super( query );

        // Checked after super has copied the query, so a source with zero or two or more types
        // throws RuntimeException.
        if ( query.getDocumentTypes().size() != 1 ) {
            throw new RuntimeException( "SingleQuery must have exactly one document type" );
        }
        setDocumentType( query.getDocumentType() );
    }

    public SingleQuery( String documentType ) {
        setDocumentType( documentType );
    }


    @Override
    @Deprecated
    public int getTypeCount() {
        // Always reports 1 without consulting the type list.
        return 1;
    }


    @Override
    @Deprecated
    public void addType( String documentType ) {
        if ( documentTypes.size() > 0 )
            throw new UnsupportedOperationException( "Multiple document types not alloed in SingleQuery" );

        super.addType( documentType );
    }


}
