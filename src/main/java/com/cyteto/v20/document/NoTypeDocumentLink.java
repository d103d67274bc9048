package com.cyteto.v20.document;

/**
 * A document link that is shown by its caption alone, without the document type in front.
 * Identity and text form are those of the link it was made from.
 */
public class NoTypeDocumentLink extends DocumentLink {

    private static final long serialVersionUID = 1L;

    public NoTypeDocumentLink( DocumentLink link ) {
        super( link );
    }

    /**
     * The type is never shown, whatever showType says.
     */
    @Override
    public String toString( String language, boolean showType ) {
        return super.toString( language, false );
    }

}
