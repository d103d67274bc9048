package com.cyteto.v20.datastore;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

/**
 * Server collection "ExcludeFromSearch": the document types whose template sets the property
 * ExcludeFromSearch. These types are not offered by the search. The collection is filled again
 * on each reload, so it follows changed templates.
 */
public class ExcludeFromSearch extends SimpleServerCollection implements ServerComponent {

	private static final long serialVersionUID = 1L;

	public static final String COLLECTION_NAME = "ExcludeFromSearch";


	public ExcludeFromSearch( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, COLLECTION_NAME );
		reload();
	}


	@Override
	public void reload() {
		clear();
		for ( String datastoreName : Templates.getDatastoreNames() ) {
			for ( DocumentTemplate template : Templates.getGlobalTemplates( datastoreName ) ) {
				if ( isExcluded( template ) && ! contains( new Value( template.getType() ) ) ) {
					add( new Value( template.getType() ) );
				}
			}
		}
	}


	/**
	 * True if the template sets the property ExcludeFromSearch to a true value.
	 */
	public static boolean isExcluded( DocumentTemplate template ) {
		Value exclude = template.getProperty( COLLECTION_NAME );
		return exclude != null && ! exclude.isNull() && exclude.booleanValue();
	}

}
