/*
 * Lists the field names of the document type named in the context document's InternalEntity value,
 * reading them from that type's template. The value may carry a datastore prefix separated by a
 * dot; without one, the Default datastore is used. A missing value gives an empty list.
 */
package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.StringUtils;

/**
 * Collection factory that lists the field names of an internal document type.
 */
public class InternalEntityFields implements CollectionFactory, ApplicationComponent {
	
	
	public InternalEntityFields() {
		
	}


	@Override
	public ValueList createCollection( Application application, 
			Document contextDocument, View contextView ) {
		
		ValueList result = new ValueList();
		
		// Used unchanged when the value contains no dot.
		String datastore = "Default";
		String documentType = contextDocument.stringValue( "InternalEntity" );
		
		if( documentType != null ) {
			
			// Optional datastore prefix, separated by a dot
			if( documentType.indexOf( '.' ) != -1 ) {
				// Splits at the first dot only: Archive.Invoice gives datastore Archive and type
				// Invoice, and A.B.C gives datastore A and type B.C.
				datastore = StringUtils.beforeFirst( documentType, '.' );
				documentType = StringUtils.afterFirst( documentType, '.' );
			}
			
			DocumentTemplate template = Templates.getTemplate( 
					application, datastore, documentType );
			
			// Names are added in the template's iteration order.
			for( DocumentField field : template ) {
				result.add( field.getName() );
			}
			
		}
		
		return result;
		
	}


	@Override
	public Lifetime getLifetime() {
		
		return Lifetime.Transaction;
		
	}
	
	
}
