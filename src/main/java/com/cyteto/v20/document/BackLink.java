package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.util.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse side of a link field with a BackLink property: the document linked from that field
 * keeps, in its field named by the property, a link back to the linking document. A collection
 * field gets the link added, a link field gets it set.
 */
public class BackLink {

    private final String clientId;

    /** Link to the document holding the link field. */
    private final DocumentLink source;

    private final String linkField;

    /** Link to the document holding the back link field. */
    private final DocumentLink target;

    private final String backLinkField;

    public BackLink( String clientId, DocumentLink source, String linkField, DocumentLink target, String backLinkField ) {
        this.clientId = clientId;
        this.source = source;
        this.linkField = linkField;
        this.target = target;
        this.backLinkField = backLinkField;
    }

    /**
     * One back link for each non-empty link field (type 8) of the document that has a BackLink
     * property.
     */
    public static List<BackLink> getBackLinks( Document document ) {
        List<BackLink> result = new ArrayList<BackLink>();
        DocumentLink source = null;
        for( int i = 0; i < document.size(); i++ ) {
            Value backLinkField = document.getProperty( i, "BackLink" );
            if( backLinkField != null && document.getType( i ) == 8 && ! document.getValue( i ).isNull() ) {
                DocumentLink target = document.documentLinkValue( i );
                if( target == null ) {
                    continue;
                }
                if( source == null ) {
                    source = new DocumentLink( document ).clean();
                }
                result.add( new BackLink( document.getClientId(), source, document.getName( i ),
                    target.clean(), backLinkField.stringValue() ) );
            }
        }
        return result;
    }

    /**
     * The links of oldLinks that are not in newLinks.
     */
    public static List<BackLink> getRemovedLinks( List<BackLink> oldLinks, List<BackLink> newLinks ) {
        List<BackLink> result = new ArrayList<BackLink>( oldLinks );
        result.removeAll( newLinks );
        return result;
    }

    /**
     * The links of newLinks that are not in oldLinks.
     */
    public static List<BackLink> getAddedLinks( List<BackLink> oldLinks, List<BackLink> newLinks ) {
        List<BackLink> result = new ArrayList<BackLink>( newLinks );
        result.removeAll( oldLinks );
        return result;
    }

    public String getLinkField() {
        return linkField;
    }

    public String getBackLinkField() {
        return backLinkField;
    }

    /**
     * Enters the link to the source document into the back link field of the target and saves
     * the target if that changed it. A target that no longer exists, or that lacks the field, is
     * left alone.
     */
    public void add( Application application, boolean force, ExceptionHandler actionListenerExceptions )
        throws DatastoreException, ApplicationException {
        Document document = loadTarget( application );
        if( document == null ) {
            return;
        }
        int index = document.getIndex( backLinkField );
        boolean changed = false;
        if( document.getType( index ) == 7 ) {
            ValueList collection = new ValueList( document.collectionValue( index ) );
            Value link = new Value( source );
            if( ! collection.contains( link ) ) {
                collection.add( link );
                document.setValue( index, new Value( collection ) );
                changed = true;
            }
        } else if( document.getType( index ) == 8 ) {
            if( ! source.equals( document.documentLinkValue( index ) ) ) {
                document.setValue( index, source );
                changed = true;
            }
        }
        if( changed ) {
            document.save( force, true, UpdateHints.CHANGED_ONLY, actionListenerExceptions );
        }
    }

    /**
     * Takes the link to the source document out of the back link field of the target and saves
     * the target if that changed it.
     */
    public void remove( Application application ) throws DatastoreException, ApplicationException {
        Document document = loadTarget( application );
        if( document == null ) {
            return;
        }
        int index = document.getIndex( backLinkField );
        boolean changed = false;
        if( document.getType( index ) == 7 ) {
            ValueList collection = new ValueList( document.collectionValue( index ) );
            Value link = new Value( source );
            while( collection.remove( link ) ) {
                changed = true;
            }
            if( changed ) {
                document.setValue( index, new Value( collection ) );
            }
        } else if( document.getType( index ) == 8 ) {
            if( source.equals( document.documentLinkValue( index ) ) ) {
                document.setValue( index, (DocumentLink)null );
                changed = true;
            }
        }
        if( changed ) {
            document.save( true, false, UpdateHints.CHANGED_ONLY, null );
        }
    }

    /**
     * The target without access control, or null if it or its back link field does not exist.
     */
    private Document loadTarget( Application application ) {
        Document document;
        try {
            document = application.load( clientId, target );
        } catch( DataNotFoundException ex ) {
            return null;
        }
        if( ! document.hasValue( backLinkField ) ) {
            return null;
        }
        return document;
    }

    @Override
    public boolean equals( Object obj ) {
        if( ! ( obj instanceof BackLink ) ) {
            return false;
        }
        BackLink other = (BackLink)obj;
        return linkField.equals( other.linkField ) && backLinkField.equals( other.backLinkField )
            && target.equals( other.target );
    }

    @Override
    public int hashCode() {
        return ( linkField.hashCode() * 31 + backLinkField.hashCode() ) * 31 + target.hashCode();
    }

}
