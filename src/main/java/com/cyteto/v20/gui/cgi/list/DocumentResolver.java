/*
 * Declares operations on a DocumentLink: resolveDocument, which may throw AccessException as well
 * as DataNotFoundException; two load variants, one also taking a user DN string; and caption and
 * icon lookups. loadAll takes a Query and returns a CollectionDocument.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

@Deprecated
public interface DocumentResolver {

	public Document resolveDocument( DocumentLink documentLink )
		throws DataNotFoundException, AccessException;
		
	public Document load( DocumentLink documentLink ) throws DataNotFoundException;	
	
	public Document load( String userDN, DocumentLink documentLink ) throws DataNotFoundException;

	public String getCaption( DocumentLink documentLink, boolean translate );

	public String getIcon( DocumentLink documentLink );
	
	public CollectionDocument loadAll( Query query );
}
