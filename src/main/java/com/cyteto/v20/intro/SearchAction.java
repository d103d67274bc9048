package com.cyteto.v20.intro;

/**
 * The search of the intro page.
 */
public interface SearchAction {

	/**
	 * Searches the free text in the documents of the type and shows the result; without a type
	 * (null, empty or "-1") the user is asked first.
	 * @param searchMode how the words of the text are matched
	 */
	public void search( String freetext, String searchMode, String documentType );

}
