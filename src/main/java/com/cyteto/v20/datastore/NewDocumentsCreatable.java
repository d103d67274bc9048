package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

/**
 * Application collection "NewDocumentsCreatable": the document types of the current datastore
 * that the user of the session may create. Views offering a "new document" choice take their
 * choices from it.
 */
public class NewDocumentsCreatable extends SimpleApplicationCollection {

	private static final long serialVersionUID = 1L;

	public static final String COLLECTION_NAME = "NewDocumentsCreatable";


	public NewDocumentsCreatable( Application application ) {
		super( application, COLLECTION_NAME );
		String datastoreName = application.getCurrentDatastoreName();
		for ( DocumentTemplate template : Templates.getTemplates( application, datastoreName ) ) {
			Value type = new Value( template.getType() );
			if ( template.isPersistent()
					&& AccessUtils.isCreatable( application, datastoreName, template.getType() )
					&& ! contains( type ) ) {
				add( type );
			}
		}
	}

}
