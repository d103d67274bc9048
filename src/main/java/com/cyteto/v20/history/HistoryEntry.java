/*
 * Wraps one History Entry document that records a single field change of a target document: which
 * document and field, the previous value, when, by which user and at which transaction step. The
 * creating constructors fill a new entry from the current transaction and the before-image of the
 * field, splitting strings over two columns. The wrapping constructor only holds an existing entry
 * document. getValue reassembles the stored value, and apply writes it back into a document for
 * type 2 entries.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

public class HistoryEntry implements History {


	private Document entryDocument;


	private EncodingManager encodingManager;


	
	
	
	// New empty entry 
	private HistoryEntry( Application application, byte type, Document target ) {

		// ApplicationId, Timestamp and Order all come from the current transaction through
		// HistoryData.
		HistoryData hd = new HistoryData( application );

		entryDocument = application.createDocument( "History", "Entry" );

		// initialize auto fields, copy client ID from document to cover all cases
		entryDocument.setClientId( target.getClientId() );
		entryDocument.setValue( "ApplicationId", hd.getApplicationId() );
		entryDocument.setValue( "Timestamp", new DateTime( hd.getTimestamp() ) );   
		// The millisecond part is kept separately, for example timestamp 1234567 stores 567.
		entryDocument.setValue( "Millis", hd.getTimestamp() % 1000 ); 
		entryDocument.setValue( "Order", hd.getCount() );
		entryDocument.setValue( "Document", new DocumentLink( target ) );
		entryDocument.setValue( "Type", type );

		entryDocument.setValue( "User", hd.getUserId() );

		
		
	}




	// Create a properly initialized entry for the access rights field
	protected HistoryEntry( Application application, byte type, Document target, Document before, EncodingManager encMan ) {

		this( application, type, target );

		setEncodingManager( encMan );

		// Access rights are stored under the fixed field name bsmSysAccess, which apply recognises
		// when restoring them.
		entryDocument.setValue( "Field", "bsmSysAccess" );

		// Only with a previous document
		if( before != null ) {

			String access = before.getAccessRights().format();

			// The rights are stored as type 0 so getValue reads them back from the string columns.
			entryDocument.setValue( "DataType", 0 );
			entryDocument.setValue( "STRING", access );
		}
	}
	




	
	// Create a properly initialized entry for given document and field
	public HistoryEntry( Application application, byte type, Document target, Document before, int field, EncodingManager encMan ) {

		this( application, type, target );

		setEncodingManager( encMan );

		String fieldName = target.getName( field );
		byte   fieldType = target.getType( field );

		entryDocument.setValue( "Field", fieldName );

		// Only with a previous document
		if( before != null ) {
			
			// Prepare the value
			Value   v = new Value ( fieldType );
			// If the before document lacks the field, the value stays an empty value of the
			// field's type.
			if ( before.has(fieldName) )
			v = before.getValue( fieldName );
			
			entryDocument.setValue( "DataType", fieldType );
			
			
			// Type 0 is handled as a string and stored across two columns: STRING holds the first
			// 255 characters and STRING4000 holds the rest, and getValue concatenates them.
			if( fieldType == 0 ) {
				
				String s = v.stringValue();  
				
				if( StringUtils.isEmpty( s ) ) {
					// Empty string: copy what comes through, no trimming.
					entryDocument.set( "STRING", v );
					entryDocument.set( "STRING4000", v );
				}
				else {
					
					boolean unicode = UnicodeColumns.isUnicode( entryDocument.getDatastore(), entryDocument.getTemplate(), "STRING" );
	
					Datastore d = entryDocument.getDatastore();				
					if( d instanceof SQLDatastore ) { 
						// The string is prepared for the SQL dialect and encoding before its
						// length is measured, so the split lengths apply to the prepared text.
						s = Recordset.prepareStringToDB( s, ((SQLDatastore)d).getDialect().getType(), false, encodingManager, !unicode );
					}
					
					// For example, a 5000-character prepared string puts characters 0 to 254 in
					// STRING. The remaining 4745 exceed 4000, so they are reported and cut to 4000
					// for STRING4000.
					if( s.length() > 255 ) {
						
						entryDocument.setValue( "STRING", s.substring( 0, 255 ) );
						
						s = s.substring( 255 );
						if( s.length() > 4000 ) {
							BSM.fatal( "History can only store string up to a length of 4255. " +
										"Field '" + target + "." + target.getName( field ) + "' will cut before storing in history." );
							s = s.substring( 0, 4000 );
						}
						entryDocument.setValue( "STRING4000", s );
					}
					else {
						entryDocument.setValue( "STRING", s );
					}
				}
			} 
			else {
				// Other types go into the column named after the value's type, which getValue
				// finds again through the stored DataType.
				entryDocument.setValue( Value.typeName( v.getType() ), v );
			}
		}	
	}




	
	
	/**
	 * Nothing is recomputed here: all getters read straight from the wrapped document.
	 */
	public HistoryEntry( Document doc, EncodingManager encMan ) {
		
		// Wrap an existing entry document
		entryDocument = doc;
		this.encodingManager = encMan;
	}




	
	private void setEncodingManager(EncodingManager encMan) {
		this.encodingManager = encMan;
	}




	public byte getType() {
		return ( byte )entryDocument.intValue( "Type" );
	}
	



	public DateTime getTimestamp() {
		return entryDocument.dateTimeValue( "Timestamp" );
	}
	




	public int getMillis() {
		return entryDocument.intValue( "Millis" );
	}
	




	public int getOrder() {
		return entryDocument.intValue( "Order" );
	}
	




	public Integer getUser() {
		return entryDocument.intValue( "User" );
	}
	
	
	
	
	
	
	
	
	public String getField() {
		return entryDocument.stringValue( "Field" );
	}

	
	
	
	
	public Value getValue() {

		byte type = ( byte )entryDocument.intValue( "DataType" );
		
		if( type == 0 ) {
			String s1 = entryDocument.stringValue("STRING" );
			Value	v2 = entryDocument.get("STRING4000");
			
			// STRING4000 is appended only when it is set, which reverses the split made when the
			// entry was created.
			if( !v2.isNull() ) s1 += v2.stringValue();
			
			boolean unicode = UnicodeColumns.isUnicode(entryDocument.getDatastore(), entryDocument.getTemplate(), "STRING");
			// The string is decoded with the same unicode rule used when storing, and the result
			// is trimmed, so leading and trailing whitespace is not restored.
			s1 = Recordset.prepareStringFromDB(s1,entryDocument.getDatastore(),encodingManager, !unicode);
			// the restored string is trimmed
			if (s1 != null) s1   = s1.trim();
			
			return new Value( s1 );
		}
		else {
			return entryDocument.getValue( Value.typeName( type ) );
		}
	}

	
	
	
	
	public void apply(Document doc) {

		// Only type 2 entries change the document, and every other type is ignored.
		if( getType() == 2 ) {
			String fieldName = entryDocument.stringValue( "Field" );
		
			Value   v = getValue();
			
			if(fieldName.equals("bsmSysAccess") ) {
				
				try {	
					// A rights string that fails to parse is silently skipped, and the field check
					// below still runs.
					IndividualAccessRights ar = new IndividualAccessRights(v.stringValue());
					doc.setInitialAccessRights( ar );
				}
				catch ( Exception e ) {
				}
			}
			
			// Only fields the document already has a value for are written, and bsmSysAccess
			// passes through this same check.
			if( doc.hasValue( fieldName ) ) {

				// The write happens with notification off, and the previous notify mode is
				// restored afterwards.
				boolean oldMode = doc.isNotifyOn();
				doc.setNotifyOn( false );
				doc.setValue( fieldName, v ); 
				doc.setNotifyOn( oldMode );
			}
		}
	}
	
	
	
	
	
	
	public Document getDocument() {
		return entryDocument;
	}

	
	

	public String debug() {
		return entryDocument.debug();
	}
	
	
}
