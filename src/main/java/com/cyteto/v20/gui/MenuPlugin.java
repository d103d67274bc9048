package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

/**
 * Menu entry loaded from a menu file line "java:class#param". The class is instantiated with its
 * default constructor, then it receives the extra parameter and afterwards the application.
 */
public interface MenuPlugin extends MenuEntry {

	/**
	 * The part after "#", perhaps null.
	 */
	void setExtraParam(String extraParam);

	void setApplication(Application application);

}
