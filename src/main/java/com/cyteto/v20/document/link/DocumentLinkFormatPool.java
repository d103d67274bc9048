package com.cyteto.v20.document.link;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.HashMap;
import java.util.Map;

/**
 * The link formats named by the DocumentLinkFormat property of link fields. A name is the target
 * document type, optionally preceded by its datastore, e.g. "Customer" or "crm.Customer"; links
 * are then stored by the bare keys of that type (SimpleKeyDocumentLinkFormat). Formats are made
 * once per name.
 */
public class DocumentLinkFormatPool {

	private Datastore datastore;

	private Application application;

	private Map<String, DocumentLinkFormat> formats = new HashMap<String, DocumentLinkFormat>();

	/**
	 * @param datastore the datastore of type names without a datastore
	 */
	public DocumentLinkFormatPool( Datastore datastore, Application application ) {
		this.datastore = datastore;
		this.application = application;
	}

	/**
	 * Null if the name is empty or names no known document type.
	 */
	public synchronized DocumentLinkFormat get( String name ) {
		if ( name == null || name.trim().length() == 0 ) {
			return null;
		}
		name = name.trim();
		if ( formats.containsKey( name ) ) {
			return formats.get( name );
		}
		String datastoreName = datastore == null ? null : datastore.getName();
		String documentType = name;
		int dot = name.indexOf( '.' );
		if ( dot != -1 ) {
			datastoreName = name.substring( 0, dot );
			documentType = name.substring( dot + 1 );
		}
		DocumentLinkFormat format = null;
		DocumentTemplate template = Templates.getTemplate( application, datastoreName, documentType );
		if ( template != null ) {
			format = new SimpleKeyDocumentLinkFormat( datastoreName, documentType, template.getPrimaryKeys().size() );
		}
		formats.put( name, format );
		return format;
	}

}
