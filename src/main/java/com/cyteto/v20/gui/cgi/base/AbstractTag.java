package com.cyteto.v20.gui.cgi.base;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;

import org.apache.velocity.VelocityContext;

/**
 * Base of the tags that belong to a view and handle their own requests through a controller.
 * Each rendering registers the tag with a servlet application, so that the requests of the page
 * reach it.
 */
public abstract class AbstractTag extends PaneImpl implements InteractiveTag {

	protected WebBasedApplication application;

	protected View view;

	public AbstractTag( WebBasedApplication application, View view ) {
		this.application = application;
		this.view = view;
	}

	/**
	 * The view the tag belongs to; null for tags outside a view.
	 */
	public View getView() {
		return view;
	}

	/**
	 * The controller that handles the commands of this tag.
	 */
	public abstract Controller getController();

	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
			throws GuiRuntimeException {
		if ( application instanceof ServletApplication ) {
			( (ServletApplication) application ).addInteractiveTag( this );
		}
		super.show( guiRuntime, parentContext, extra, supportGui4 );
	}

}
