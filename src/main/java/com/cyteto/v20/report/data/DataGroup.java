/*
 * Contract for a node in the tree of report row groups. Print calls build rows cell by cell in the
 * current group, and finishRow and finishGroup close rows and groups. The size and getRows methods
 * flatten the tree into rows and place the total rows as the two ShowSums arguments ask.
 */
package com.cyteto.v20.report.data;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;

import java.util.List;

public interface DataGroup {

	DataGroup getCurrentGroup();

	int size( ShowSums p_showTotals, ShowSums p_showSubTotals );

	List<DataRow> getRows( ShowSums p_showTotals, ShowSums p_showSubTotals );

	void printIndex( byte p_indexType );

	void printTotalIndex( byte p_indexType );

	void printIndex( String p_string );

	void printColumn( ReportCell p_cell, boolean p_formatAsSum );

	void printTotal( ReportCell p_cell, boolean p_formatAsSum, boolean p_isSubTotal );

	void finishRow();

	void setChartIndexValue( Value p_indexValue );
	
	void setTotalChartIndexValue( Value p_indexValue );

	void setRowRef( DocumentLink p_link );

	void setClientId( String p_clientId );

	void finishGroup( int p_level );

	void addDiscriminator( Value p_value );

	String debug( String p_indent );

	DataRow getCurrentRow();

}
