package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.persistence.DocumentBasedInfoNode;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;

/**
 * Creates new, not yet stored info nodes of an application.
 */
public class Factory {

	private final Application application;

	public Factory(Application application) {
		this.application = application;
	}

	public InfoNode createNode(Integer ownerId, KeyWord keyWord, boolean generateNewId) {
		return new DocumentBasedInfoNode(application, ownerId, keyWord, generateNewId);
	}

	/**
	 * A node on a new key word with the title.
	 */
	public InfoNode createNode(Integer ownerId, String keyWord, boolean generateNewId) {
		return createNode(ownerId, new DocumentBasedKeyWord(application, keyWord, true), generateNewId);
	}

}
