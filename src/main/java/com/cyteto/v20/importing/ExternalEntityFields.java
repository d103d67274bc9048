/*
 * Supplies the field names that can be chosen for an external entity, based on the context
 * document's ExternalEntity value. Only ExchangeMail has known fields; any other or missing value
 * gives an empty list.
 */
package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

/**
 * Collection factory that lists the field names of an external entity.
 */
public class ExternalEntityFields implements CollectionFactory, ApplicationComponent {
	
	
	public ExternalEntityFields() {
		
	}


	@Override
	public ValueList createCollection( Application application, 
			Document contextDocument, View contextView ) {
		
		ValueList result = new ValueList();
		
		String externalEntity = contextDocument.stringValue( "ExternalEntity" );
		
		// The comparison is exact and case-sensitive against the enum constant's name.
		if( externalEntity != null && externalEntity.equals( ExternalEntities.ExchangeMail.name() ) ) {
			result.add( "Subject" );
			result.add( "Body" );
			result.add( "DateTimeReceived" );
			result.add( "DateTimeSent" );
		}
		
		return result;
		
	}


	@Override
	public Lifetime getLifetime() {
		
		return Lifetime.Transaction;
		
	}
	
	
}
