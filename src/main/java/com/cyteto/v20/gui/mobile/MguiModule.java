package com.cyteto.v20.gui.mobile;

import com.cyteto.v20.application.Server;

/**
 * The mobile GUI module. The login page offers the mobile version only when the server has it.
 */
public class MguiModule {

	public static final String MODULE_NAME = "Mgui";

	private MguiModule() {
	}

	/**
	 * True if the server has the mobile GUI module.
	 */
	public static boolean isAvailable() {
		return Server.getServer().hasModule(MODULE_NAME);
	}
}
