/*
 * Groups the entries of one history event, taken from the member documents of a result collection
 * document and each wrapped as a HistoryEntry with the same encoding manager. Type, timestamp,
 * millis, order and user are read from the first entry, so they throw on an event with no entries.
 * apply and debug run over all entries in collection order.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;

public class HistoryEvent implements History {


	private HistoryEntry[] entries;




	// Create a history event out of a result document
	protected HistoryEvent( CollectionDocument doc, EncodingManager encMan ) {

		int max = doc.getDocumentCount();
		entries = new HistoryEntry[ max ];

		for( int i = 0; i < doc.getDocumentCount(); i++ )
		entries[i] = new HistoryEntry( doc.getDocument( i ), encMan );
	}




	public byte getType() {
		return get( 0 ).getType();
	}

	



	public DateTime getTimestamp() {
		return get( 0 ).getTimestamp();
	}

	



	public int getMillis() {
		return get( 0 ).getMillis();
	}

	




	public int getOrder() {
		return get( 0 ).getOrder();
	}

	




	public Integer getUser() {
		return get( 0 ).getUser();
	}
	
	
	
	
	public int size() {
		return entries.length;
	}

	
	public HistoryEntry get( int idx ) {
		return entries[ idx ];
	}

	
	
	
	/**
	 * Each entry applies its own field in turn, so if two entries target the same field, the later
	 * one's value stays in the document.
	 */
	public void apply( Document doc ) {

		for( int i = 0; i < size(); i++ ) {

			 get( i ).apply( doc );
		}
	}







	public String debug() {
		
		StringBuffer b = new StringBuffer();
		
		for( int i = 0; i < size(); i++ ) {
			b.append( get( i ).debug() );
		}
		
		return b.toString();
	}
}
