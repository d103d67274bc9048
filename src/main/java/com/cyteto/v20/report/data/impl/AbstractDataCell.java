/*
 * Base for data cells; it stores the type constant passed by the subclass constructor and returns
 * it from getType.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.data.DataCell;

public abstract class AbstractDataCell implements DataCell {

	private byte type;


	public AbstractDataCell ( byte p_type ) {
		type = p_type;
	}



	@Override
	public byte getType() {
		return type;
	}

}
