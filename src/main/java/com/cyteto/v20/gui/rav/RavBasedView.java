package com.cyteto.v20.gui.rav;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;

import java.io.IOException;

/**
 * View whose layout is read from a rav file next to its class, see {@link RapidView}.
 */
public class RavBasedView extends View {

	public RavBasedView(Application application) {
		super(application);
	}

	/**
	 * The name of the rav file, found next to the class; by default the simple class name with
	 * ".rav".
	 */
	protected String getRavFileName() {
		return getClass().getSimpleName() + ".rav";
	}

	/**
	 * Installs the layout of the rav file into this view. A missing or unreadable file is only
	 * logged.
	 */
	protected void runRav() {
		try {
			RapidView rapidView = new RapidView(application, this, getRavFileName());
			rapidView.install(this);
		} catch (IOException ex) {
			application.log(ex);
		}
	}
}
