package com.cyteto.v20.document.bdd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The head row of a BDD file: one column per exported field, in the order of the values of
 * every row.
 */
@XStreamAlias("H")
public class BddHeadRow {

	@XStreamImplicit
	private List<BddColumn> cells = new ArrayList<BddColumn>();


	public void addCell( BddColumn cell ) {
		cells.add( cell );
	}

	public BddColumn getCell( int index ) {
		return cells.get( index );
	}

	public int size() {
		return cells.size();
	}

}
