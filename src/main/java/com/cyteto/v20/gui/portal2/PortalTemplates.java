/*
 * Supplies the list of portal template titles as a collection. It queries UserPref for Portals
 * documents with IsTemplate set to true, collects their titles, sorts them with a collator for the
 * application's locale and copies them into a ValueList. The collection's lifetime is one
 * transaction.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortalTemplates implements ApplicationComponent, CollectionFactory {

	@Override
	public ValueList createCollection( Application app, Document doc, View view ) {

		List<String> titles = new ArrayList<>();

		Query q = Query.create( false, "Portals" );
		q.setDatastore( "UserPref" );
		q.add( "IsTemplate", "=", new Value(true) );
		SQLDatastore.earlyLoad( q, "Title" );

		for ( Document portals : app.perform( q ) ) {
			titles.add( portals.stringValue( "Title" ) );
		}

		// Sorting uses the application locale's collation rules rather than plain string order, so
		// accented titles sort next to their base letters.
		Collections.sort( titles, Collator.getInstance( app.getLocale() ) );

		ValueList result = new ValueList();

		for ( String t : titles ) {
			result.add( t );
		}

		return result;

	}


	@Override
	public Lifetime getLifetime() {
		// The cached list is kept only for the current transaction, so newly saved or deleted
		// templates appear in the next one.
		return Lifetime.Transaction;
	}

}
