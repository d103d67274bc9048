/*
 * Shows a value as the caption of its document link, with the document type when requested, and
 * parses input back as a plain string Value.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

public class LinkFormat implements ValueFormat {
	
	
	boolean showType;
	
	
	public LinkFormat( boolean showType ) {
		this.showType = showType;
	}


	@Override
	public String format( Translator translator, Value value ) {
		return translator.getCaption( value.documentLinkValue(), showType );
	}


	@Override
	public boolean showDocumentTypes() {
		return showType;
	}


	/**
	 * The translator and row index are ignored, and the input is wrapped unchanged.
	 */
	@Override
	public Value parse( Translator translator, String userInput, int rowIndex ) {
		return new Value( userInput );
	}

}
