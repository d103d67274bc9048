package com.cyteto.v20.gui.gui5.intro;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the intro page as it is stored in an intro template: a caption and the refs of the
 * views shown on it, in order.
 */
public class Tab {

	public String caption;

	public List<String> refs = new ArrayList<>();


	public Tab() {
	}


	public Tab( String caption ) {
		this.caption = caption;
	}

}
