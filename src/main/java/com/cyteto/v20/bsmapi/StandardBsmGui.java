/*
 * Adapts BsmGui calls onto a WebBasedApplication: views are wrapped in StandardBsmView before
 * being shown, and bubble messages are converted to localizeable text first, so unsupported text
 * types throw there.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmGui;
import com.cyteto.bsmapi.BsmLocalText;
import com.cyteto.bsmapi.BsmView;
import com.cyteto.v20.application.WebBasedApplication;

public class StandardBsmGui implements BsmGui {

	private final WebBasedApplication application;

	public StandardBsmGui(WebBasedApplication application) {
		this.application = application;
	}

	@Override
	public void show(BsmView view) {
		application.show(new StandardBsmView(application, view));
	}

	@Override
	public void bubble(BsmLocalText message) {
		application.bubble(StandardBsmApiUtils.localized(message));
	}

}
