/*
 * Maps fo:table, holding columns inline followed by header, footer and body row groups. The header
 * defaults to a solid border after it and the footer to a solid border before it. deepClone copies
 * the header, the footer and the styling, so the clone starts with no columns and an empty body.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:table" )
public class Table extends StaticContentElement implements BlockElement {
	
	@XStreamAsAttribute
	@XStreamAlias("table-omit-footer-at-break")
	boolean tableOmitFooterAtBreak = true;

	@XStreamImplicit
	List<TableColumn> columns = new ArrayList<TableColumn>();

	@XStreamAlias("fo:table-header")
	TableRows tableHeader = new TableRows( null, BorderStyle.solid );
	
	@XStreamAlias("fo:table-footer")
	TableRows tableFooter = new TableRows( BorderStyle.solid, null );

	@XStreamAlias("fo:table-body")
	TableRows tableBody = new TableRows();

	/**
	 * Gives tables a 5mm top margin unless the two-argument constructor sets another one.
	 */
	public Table() {
		marginTop = "5mm";
	}
	
	public Table( String id, String marginTop ) {
		this.id = id;
		this.marginTop = marginTop;
	}

	public void addColumn( TableColumn tableColumn ) {
		columns.add( tableColumn );
	}

	@Override
	public StaticContentElement deepClone() {
		
		// The id has to travel through the constructor, because clonePropertiesToCopy does not
		// copy it. The omit-footer flag is not copied and stays at its default of true.
		Table copy = new Table( id, marginTop );

		copy.tableHeader = tableHeader.deepClone();
		copy.tableFooter = tableFooter.deepClone();
		
		clonePropertiesToCopy( copy );
		
		return copy;
		
	}
	
	public TableRows getTableHeader() {
		return tableHeader;
	}
	
	public TableRows getTableFooter() {
		return tableFooter;
	}
	
	public TableRows getTableBody() {
		return tableBody;
	}

}
