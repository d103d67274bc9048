package com.cyteto.v20.document;

/**
 * An action run on a document for an event of its template, named "java:" followed by the class
 * name. Application.performDocumentAction creates it with the public no-argument constructor,
 * hands it the document by init and then calls perform.
 */
public abstract class DocumentAction {

    /**
     * The document the action runs on.
     */
    protected Document document;


    public void init( Document document ) {
        this.document = document;
    }


    public abstract void perform();

}
