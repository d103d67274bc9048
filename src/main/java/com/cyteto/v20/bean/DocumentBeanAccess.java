/*
 * Decides bean field access from the document's own key, visibility and enabled flags. Field names
 * are capitalised first to match document fields.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.document.Document;

public class DocumentBeanAccess implements BeanAccessControl {

    private boolean raiseProblems;
    
    private Document document;
    
    public DocumentBeanAccess( Document document, boolean raiseProblems ) {
        this.document = document;
        this.raiseProblems = raiseProblems;
    }

    
    @Override
    public boolean isReadable( String field ) {
        
        // The reserved extra-fields name is always readable. A _caption name with no matching
        // field is judged by its base field, and key fields are always readable regardless of
        // visibility.
        field = J.capital( field );
    	if( field.equals( "BsmExtraFields" ) ) {
    		return true;
    	}    	
    	
    	if( !document.has( field ) && field.endsWith( "_caption" ) ) {
    		field = J.beforeLast( field, "_caption" );
    	}
    	
    	if( document.isKey( field ) ) {
    		return true;
    	}
        return document.isVisible( field );
        
    }

    
    @Override
    public boolean isWriteable( String field ) {
    	// Key fields are always writable, while caption-only names never are. Any other field must
    	// be readable and then either enabled or enabled for back-link changes.
    	field = J.capital( field );
    	if( field.equals( "BsmExtraFields" ) ) {
    		return true;
    	}
    	if( document.isKey( field ) ) {
    		return true;
    	}
    	if( !document.has( field ) && field.endsWith( "_caption" ) ) {
    		return false;
    	}
        boolean isWriteable = isReadable( field );
        if( isWriteable ) {
            isWriteable = document.isEnabled( field )
                    || BsmAccessLogic.fieldIsEnabledForBackLinkChanges( 
                            document, field );
        }
        return isWriteable;
    }


    @Override
    public boolean raiseProblems() {
        return raiseProblems;
    }

    
}
