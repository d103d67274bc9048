/*
 * Holds a requested caption id with either one translation or the list of translations, as plain
 * properties whose getters carry the ApiNote texts that describe them in the API; each field stays
 * null until its setter is called.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

import java.util.List;

/**
 * The translation of one caption id (Category|Caption), or all its translations.
 */
@ApiNote( "Translation of a caption" )
public class Caption {

	private String id;

	private String translation;

	/**
	 * Null unless set; the getter's note limits it to ids of category $allLanguages.
	 */
	private List<String> translations;

	@ApiNote( "Id of the caption as requested" )
	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	@ApiNote( "Translation into the language of the user" )
	public String getTranslation() {
		return translation;
	}

	public void setTranslation( String translation ) {
		this.translation = translation;
	}

	@ApiNote( "Translations into all languages, for ids of category $allLanguages" )
	public List<String> getTranslations() {
		return translations;
	}

	public void setTranslations( List<String> translations ) {
		this.translations = translations;
	}

}
