package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;

/**
 * Column configuration that the caller fills column by column.
 */
public class SimpleColumnConfig extends ColumnConfig {

	public SimpleColumnConfig( Application application ) {
		super( application );
	}

}
