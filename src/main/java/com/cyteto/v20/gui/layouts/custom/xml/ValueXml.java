package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Captions;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * One value of an inline collection of a field, with its captions per language.
 */
@XStreamAlias("Value")
public class ValueXml {

	@XStreamAlias("Value")
	@XStreamAsAttribute
	private String value;

	@XStreamImplicit
	private List<TranslationXml> translations;


	/**
	 * A value from one line of the Values text; it has no translations.
	 */
	public ValueXml( String value ) {
		this.value = value;
	}


	public String getValue() {
		return value;
	}


	/**
	 * Registers the translations of this value as captions of the value in the given category;
	 * without a category they go to "Document" like the field captions.
	 */
	public void registerCaptions( Captions captions, String category ) {
		if ( J.isEmpty( category ) ) {
			category = "Document";
		}
		for ( TranslationXml translation : J.each( translations ) ) {
			captions.set( translation.getLanguage(), category, value, translation.getTranslation() );
		}
	}

}
