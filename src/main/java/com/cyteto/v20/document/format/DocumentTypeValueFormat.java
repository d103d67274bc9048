package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

/**
 * Shows a document type name as its localized caption (category "Document"), and maps a caption
 * back to the type name.
 */
public class DocumentTypeValueFormat implements ValueFormat, ServerComponent {

	private static final long serialVersionUID = 1L;


	@Override
	public String format( Translator translator, Value value ) {
		if ( J.isNull( value ) ) {
			return "";
		}
		return translator == null ? value.stringValue() : translator.getCaption( "Document", value.stringValue() );
	}


	/**
	 * A caption unknown to the application is taken as the type name itself.
	 */
	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		if ( J.isEmpty( userInput ) ) {
			return new Value( (String) null );
		}
		String type = null;
		if ( translator instanceof Application ) {
			type = ( (Application) translator ).getCaptionBack( "Document", userInput );
		}
		return new Value( type != null ? type : userInput );
	}


	@Override
	public boolean showDocumentTypes() {
		return true;
	}


	/**
	 * Holds no configuration, so there is nothing to reload.
	 */
	public void reload() {
	}

}
