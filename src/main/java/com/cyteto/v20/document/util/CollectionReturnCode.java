package com.cyteto.v20.document.util;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Result of DocumentUtils.checkAdd: whether a value may be added to a collection field, and if
 * not, why.
 */
public enum CollectionReturnCode {

	OK( Severity.Info, "Entry included" ),
	DUPLICATE_ENTRY( Severity.Warning, "Entry already exists in the list" ),
	WRONG_DOCUMENT_TYPE( Severity.Error, "Only documents of type $0 can be added" ),
	NESTED_COLLECTION( Severity.Error, "A collection cannot be added to a collection" ),
	CIRCULAR_REFERENCE( Severity.Error, "The entry would create a circular reference" ),
	INVALID_FILETYPE( Severity.Error, "Only files of type $0 can be added" );

	private final Severity severity;
	private final String caption;

	private CollectionReturnCode( Severity severity, String caption ) {
		this.severity = severity;
		this.caption = caption;
	}

	public Severity getSeverity() {
		return severity;
	}

	/**
	 * The message for the user; the allowed document type or file extensions of the field fill
	 * in the placeholder.
	 */
	public LocalizedString createMessage( FieldProperties properties ) {
		Object detail = "";
		if( this == WRONG_DOCUMENT_TYPE && properties != null && properties.getAllowedDocumentType() != null )
			detail = properties.getAllowedDocumentType();
		else if( this == INVALID_FILETYPE && properties != null && properties.getAllowedExtensions() != null )
			detail = String.join( ", ", properties.getAllowedExtensions() );
		return new LocalizedString( "Application", caption, detail );
	}

}
