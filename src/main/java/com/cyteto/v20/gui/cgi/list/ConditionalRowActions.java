package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.util.Collection;

/**
 * Works out the row actions of one list row from its values. A document names its
 * implementation in the property "ConditionalRowActions"; it is created with its no-argument
 * constructor.
 */
public interface ConditionalRowActions {

	/**
	 * @param parentView the view that shows the list
	 * @param row the value of the row, usually a document link
	 * @return the actions to offer in this row
	 */
	public Collection<RowAction> getConditionalRowActions( View parentView, Value row );

}
