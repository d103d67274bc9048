package com.cyteto.v20.intro.base;

import com.cyteto.v20.gui.gui5.intro.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of an intro page: its tabs, each with a caption and the refs of the portlets (views)
 * shown on it, in order.
 */
public class IntroConfiguration {

	private final List<Tab> tabs = new ArrayList<>();

	public List<Tab> getTabs() {
		return tabs;
	}

}
