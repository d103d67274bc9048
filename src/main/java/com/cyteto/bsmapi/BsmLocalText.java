package com.cyteto.bsmapi;

import com.cyteto.bsmapi.local.SimpleLocalText;

/**
 * Configurable language dependent String. Can be composed of several texts
 * joined by a separator.
 */
public interface BsmLocalText {

	/**
	 * The separator goes between this text and the one appended or prepended.
	 */
	public BsmLocalText append( String separator, BsmLocalText textToAppend );
	public BsmLocalText prepend( String separator, BsmLocalText textToPrepend );

	public SimpleLocalText.Type getType();
	public String getInternalText();
	public String getSeparator();
	public BsmLocalText getPrefix();
	public BsmLocalText getSuffix();
	
	
}
