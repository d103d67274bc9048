package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The caption of a field or value in one language, e.g. Language="de" Translation="Kunde".
 */
@XStreamAlias("Translation")
public class TranslationXml {

	@XStreamAlias("Language")
	@XStreamAsAttribute
	private String language;

	@XStreamAlias("Translation")
	@XStreamAsAttribute
	private String translation;


	public String getLanguage() {
		return language;
	}


	public String getTranslation() {
		return translation;
	}

}
