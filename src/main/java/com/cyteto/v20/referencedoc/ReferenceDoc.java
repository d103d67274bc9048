package com.cyteto.v20.referencedoc;

import com.cyteto.v20.locale.Captions;

/**
 * The reference documentation of the fields of document types, as the user interface shows it:
 * one tooltip text per field and language. The texts are captions of the category "ReferenceDoc"
 * named "DocumentType.Field" (e.g. "Customer.Name"). A client may document its fields in the
 * category "ReferenceDoc.clientId"; those texts win over the common ones.
 */
public class ReferenceDoc {

	public static final String CATEGORY = "ReferenceDoc";


	private ReferenceDoc() {
	}


	/**
	 * @return the tooltip of the field, or null if the field is not documented in that language
	 */
	public static String getTooltip( String clientId, String language, String documentType, String fieldName ) {
		String name = documentType + "." + fieldName;
		Captions captions = Captions.getInstance();
		String tooltip = null;
		if ( clientId != null ) {
			tooltip = lookup( captions, CATEGORY + "." + clientId, name, language );
		}
		if ( tooltip == null ) {
			tooltip = lookup( captions, CATEGORY, name, language );
		}
		return tooltip;
	}


	/**
	 * Captions gives back the name itself when it has no translation for it.
	 */
	private static String lookup( Captions captions, String category, String name, String language ) {
		String text = captions.get( category, name, language );
		return text == null || text.equals( name ) ? null : text;
	}

}
