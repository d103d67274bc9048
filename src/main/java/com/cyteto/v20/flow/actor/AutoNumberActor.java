/*
 * Fills an auto-number field on a document found through the current item. The configured key
 * fields are read from the item to build a link into datastore and documentType. The document is
 * fetched with access control switched off, and autoNumber runs when the field is null or
 * overwriteExisting is set, optionally followed by a save. A missing document is logged as a
 * warning only when warnOnDocumentNotFound is set. Any other exception is logged as an error, so
 * nothing propagates to the flow.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

public class AutoNumberActor implements Actor {

	private String autoNumberField;
	private boolean save;
	private String datastore;
	private String documentType;
	private String [] keyFields;
	private boolean warnOnDocumentNotFound;
	private boolean overwriteExisting;
	
	public AutoNumberActor(
		String datastore,
		String documentType,
		String[] keyFields,
		String autoNumberField,
		boolean overwriteExisting,
		boolean save,
		boolean warnOnDocumentNotFound ) {
		
		this.datastore   = datastore;
		this.documentType = documentType;
		this.keyFields = keyFields;
		this.autoNumberField = autoNumberField;
		this.overwriteExisting = overwriteExisting;
		this.save  = save;
		this.warnOnDocumentNotFound = warnOnDocumentNotFound;
		
	}
	
	@Override
	public void act( DataItem item, FlowContext context ) {
		
		// Key values are taken in the same order as keyFields, which is the order the link
		// receives them.
		Value[] values = new Value[ keyFields.length ];
		
		for( int i = 0; i < keyFields.length; i++ ) {
			values[ i ] = item.get( keyFields[ i ] );
		}
		
		DocumentLink link = new DocumentLink( datastore, documentType, values );
		// The lookup on this link runs with access control disabled.
		link.setAccessControl( false );
		
		try {
			
			Document document = context.getApplication().getDocument( link );
			
			// With overwriteExisting false and the field already set, the document is neither
			// renumbered nor saved.
			if( document.get( autoNumberField ).isNull() || overwriteExisting ) {
				
				document.autoNumber( autoNumberField );
				
				// With save false, the new number exists only on this in-memory document.
				if( save ) {
					document.save( true );
				}
				
			}
			
		} catch( DataNotFoundException ex ) {
			
			// Without the warning flag, a missing document is skipped with no log entry.
			if( warnOnDocumentNotFound ) {
				context.getLog().log( new LogMessage( 
					LogLevel.WARNING,
					new LocalizedString( "System", "Warning generating autonumber for '" + link + "', Reason: document not found" ) ) );
			}
			
		} catch( Exception ex ) {
			
			context.getLog().log( new LogMessage( 
				LogLevel.ERROR,
				new LocalizedString( "System", "Error generating autonumber for field '" + autoNumberField + "' of item '" + item + "'" ),
				ex ) );
			
		}
		
		
	}

}
