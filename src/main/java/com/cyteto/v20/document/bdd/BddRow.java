package com.cyteto.v20.document.bdd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * One document of a BDD file: its values in the order of the head row columns.
 */
@XStreamAlias("R")
public class BddRow {

	@XStreamImplicit
	private List<BddValue> cells = new ArrayList<BddValue>();


	public void addValue( BddValue value ) {
		cells.add( value );
	}

	/**
	 * The value of the given column, or null if the row has fewer values.
	 */
	public BddValue getCell( int index ) {
		return index < cells.size() ? cells.get( index ) : null;
	}

	public int size() {
		return cells.size();
	}

}
