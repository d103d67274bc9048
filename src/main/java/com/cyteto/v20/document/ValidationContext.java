package com.cyteto.v20.document;

/**
 * Circumstances of a validation beyond the document and its template, such as the view that
 * shows the document. DocumentValidator asks it in addition to the template.
 */
public abstract class ValidationContext {

    /**
     * False if the field must have a value in this context.
     */
    public abstract boolean getNullAllowed( String fieldName );

}
