package com.cyteto.v20.document.link;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;

/**
 * A way of storing a document link as text other than the link's own text form, e.g. in a
 * foreign key column. parse( format( link ) ) gives a link equal to link.
 */
public abstract class DocumentLinkFormat {

	public abstract String format( DocumentLink link );

	public abstract DocumentLink parse( String text ) throws MalformedDocumentLinkException;

}
