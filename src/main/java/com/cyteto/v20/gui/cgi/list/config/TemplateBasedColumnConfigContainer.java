package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * The column configuration container registered with the server. It serves both as the
 * ColumnConfigContainer and as the UserBasedColumnConfigContainer of all applications.
 */
public class TemplateBasedColumnConfigContainer extends UserBasedColumnConfigContainer
		implements ServerComponent {

	public TemplateBasedColumnConfigContainer() {
	}

}
