package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.ArrayList;
import java.util.List;

/**
 * Application collection "CurrentTemplates": the document types of the templates of the current
 * datastore, without those excluded from search. It is the default collection of document types
 * that the search offers.
 */
public class CurrentTemplates extends SimpleApplicationCollection {

	private static final long serialVersionUID = 1L;

	public static final String COLLECTION_NAME = "CurrentTemplates";

	private Application application;


	public CurrentTemplates( Application application ) {
		super( application, COLLECTION_NAME );
		this.application = application;
		checkForUpdate();
	}


	/**
	 * Fills the collection again if the templates of the current datastore have changed since the
	 * last check, e.g. after the current datastore was switched or templates were reloaded.
	 */
	public void checkForUpdate() {
		List<Value> types = new ArrayList<Value>();
		for ( DocumentTemplate template : Templates.getTemplates( application, application.getCurrentDatastoreName() ) ) {
			Value type = new Value( template.getType() );
			if ( ! ExcludeFromSearch.isExcluded( template ) && ! types.contains( type ) ) {
				types.add( type );
			}
		}
		boolean changed = types.size() != size();
		for ( int i = 0; ! changed && i < types.size(); i++ ) {
			changed = ! types.get( i ).equals( get( i ) );
		}
		if ( changed ) {
			clear();
			for ( Value type : types ) {
				add( type );
			}
		}
	}

}
