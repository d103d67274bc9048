/*
 * Contract for one report row: an ordered list of cells plus an optional index value, document
 * link, client id, discriminator values and page break flag.
 */
package com.cyteto.v20.report.data;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.List;

public interface DataRow {

	void add( DataCell p_cell );
	
	void setIndexValue( Value p_indexValue );

	Value getIndexValue();

	DocumentLink getRowRef();

	void setRowRef( DocumentLink p_link );

	String getClientId();

	void setClientId( String p_clientId );

	List<DataCell> getCells();

	void addDiscriminator( Value p_value );

	List<Value> getDisciminatorValues();

	boolean getPageBreak();

	void setPageBreak( boolean p_newState );

}
