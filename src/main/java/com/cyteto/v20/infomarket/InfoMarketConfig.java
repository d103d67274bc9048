package com.cyteto.v20.infomarket;

import com.cyteto.v20.BSM;

/**
 * Settings of the InfoMarket, from the system properties bsm.infomarket.*.
 */
public class InfoMarketConfig {

	private final int topListSizeMenu = (int) BSM.getProperty("bsm.infomarket.topListSizeMenu", 5);

	private final int topListSizeView = (int) BSM.getProperty("bsm.infomarket.topListSizeView", 20);

	private final boolean oneStarPerSession = BSM.getProperty("bsm.infomarket.oneStarPerSession", true);

	/** Entries of a top list shown in the menu. */
	public int getTopListSizeMenu() {
		return topListSizeMenu;
	}

	/** Entries of a top list shown in its view. */
	public int getTopListSizeView() {
		return topListSizeView;
	}

	/** Whether a user may star a node only once per session. */
	public boolean getOneStarPerSession() {
		return oneStarPerSession;
	}

}
