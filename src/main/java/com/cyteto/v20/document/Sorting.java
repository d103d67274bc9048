package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The sort order of a query or a collection: a list of field names, each ascending or descending.
 * A field name may be qualified by a document type, as "Type.Field". A descriptive sorting orders
 * documents by their descriptive fields, or in memory by their captions. Values are compared in
 * memory by compare(Application, Value, Value); links are compared by the sort fields of their
 * documents.
 */
public class Sorting implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> fieldNames = new ArrayList<String>();

    private List<Boolean> ascending = new ArrayList<Boolean>();

    private boolean caseSensitive;

    private boolean descriptive;

    /**
     * The comparator last handed out, bound to the application of one session.
     */
    private transient Comparator<Value> comparator;


    public Sorting() {
        this( false, false );
    }


    public Sorting( boolean caseSensitive, boolean descriptive ) {
        this.caseSensitive = caseSensitive;
        this.descriptive = descriptive;
    }


    public Sorting( Sorting original ) {
        this( original.caseSensitive, original.descriptive );
        fieldNames.addAll( original.fieldNames );
        ascending.addAll( original.ascending );
    }


    /**
     * Takes the fields and directions of the order; texts are compared case sensitively if the
     * first field of the order says so.
     */
    public Sorting( DocumentOrder order ) {
        this( order.size() > 0 && order.getCaseSensitive( 0 ), false );
        for ( int i = 0; i < order.size(); i++ ) {
            sort( order.getField( i ), order.getAcending( i ) );
        }
    }


    /**
     * Adds a field to sort by; a field that is there already only changes its direction.
     */
    public void sort( String fieldName, boolean ascending ) {
        int index = fieldNames.indexOf( fieldName );
        if ( index == -1 ) {
            fieldNames.add( fieldName );
            this.ascending.add( ascending );
        } else {
            this.ascending.set( index, ascending );
        }
    }


    public int size() {
        return fieldNames.size();
    }


    public String getFieldName( int index ) {
        return fieldNames.get( index );
    }


    public boolean isAscending( int index ) {
        return ascending.get( index );
    }


    public boolean isDescriptive() {
        return descriptive;
    }




    /**
     * The document types that qualify field names.
     */
    public Set<String> getAllDocumentTypes() {
        Set<String> result = new HashSet<String>();
        for ( String fieldName : fieldNames ) {
            int dot = fieldName.indexOf( '.' );
            if ( dot != -1 ) {
                result.add( fieldName.substring( 0, dot ) );
            }
        }
        return result;
    }


    public void replaceDocumentType( String originalType, String newType ) {
        for ( int i = 0; i < fieldNames.size(); i++ ) {
            String fieldName = fieldNames.get( i );
            if ( fieldName.startsWith( originalType + "." ) ) {
                fieldNames.set( i, newType + fieldName.substring( originalType.length() ) );
            }
        }
    }


    /**
     * Drops the comparator bound to a session, before the sorting is shared between sessions.
     */
    public void makeSessionIndependent() {
        comparator = null;
    }


    /**
     * A comparator that compares by compare(application, ...). It is kept until
     * makeSessionIndependent, and replaced when asked for another application.
     */
    public Comparator<Value> getComparator( final Application application ) {
        Comparator<Value> result = comparator;
        if ( result == null || ( (SessionComparator) result ).application != application ) {
            result = new SessionComparator( application );
            comparator = result;
        }
        return result;
    }


    /**
     * Links are compared by the sort fields of their documents, or by their captions for a
     * descriptive sorting without fields. Other values are compared directly, in the direction of
     * the first sort field.
     */
    public int compare( Application application, Value o1, Value o2 ) {
        if ( o1.getType() == Type.DOCUMENT_LINK && o2.getType() == Type.DOCUMENT_LINK
            && ! o1.isNull() && ! o2.isNull() ) {
            if ( size() > 0 ) {
                Document document1 = application.loadSilent( o1.documentLinkValue() );
                Document document2 = application.loadSilent( o2.documentLinkValue() );
                if ( document1 != null && document2 != null ) {
                    return compare( document1, document2 );
                }
            }
            if ( descriptive ) {
                return compare( application.getCaption( o1.documentLinkValue(), false ),
                    application.getCaption( o2.documentLinkValue(), false ) );
            }
        }
        int result = compareValues( o1, o2 );
        return size() > 0 && ! isAscending( 0 ) ? - result : result;
    }


    /**
     * Compares two documents field by field; a field that a document lacks counts as null.
     */
    private int compare( Document document1, Document document2 ) {
        for ( int i = 0; i < size(); i++ ) {
            String fieldName = getFieldName( i );
            int dot = fieldName.indexOf( '.' );
            if ( dot != -1 && ! document1.hasValue( fieldName ) ) {
                fieldName = fieldName.substring( dot + 1 );
            }
            Value value1 = document1.hasValue( fieldName ) ? document1.getValue( fieldName ) : null;
            Value value2 = document2.hasValue( fieldName ) ? document2.getValue( fieldName ) : null;
            int result = compareValues( value1, value2 );
            if ( result != 0 ) {
                return isAscending( i ) ? result : - result;
            }
        }
        return 0;
    }


    private int compareValues( Value value1, Value value2 ) {
        boolean null1 = value1 == null || value1.isNull();
        boolean null2 = value2 == null || value2.isNull();
        if ( null1 || null2 ) {
            return null1 == null2 ? 0 : ( null1 ? -1 : 1 );
        }
        if ( value1.getType() == Type.STRING && value2.getType() == Type.STRING ) {
            return compare( value1.stringValue(), value2.stringValue() );
        }
        return value1.compareTo( value2 );
    }


    private int compare( String string1, String string2 ) {
        if ( string1 == null || string2 == null ) {
            return string1 == string2 ? 0 : ( string1 == null ? -1 : 1 );
        }
        return StringUtils.compare( string1, string2, true, true, ! caseSensitive );
    }


    /**
     * Binds compare(Application, Value, Value) to an application.
     */
    private class SessionComparator implements Comparator<Value> {

        private final Application application;


        SessionComparator( Application application ) {
            this.application = application;
        }


        @Override
        public int compare( Value o1, Value o2 ) {
            return Sorting.this.compare( application, o1, o2 );
        }

    }

}
