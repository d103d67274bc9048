/*
 * Renders an image that acts as a submit button when enabled and given an action command, and as a
 * plain image otherwise. show registers the tag with the application before writing it; handle
 * later looks for the button's command name in the request and calls the inherited go().
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * An image button that, when clicked, passes its action command to an action listener. Without
 * an action command the image is shown without function.
 */
public class SimpleActionTag extends SimpleLinkTag {

	protected String image;

	public SimpleActionTag( ServletApplication application, String image, String actionCommand,
			ExtendedActionListener actionListener ) {
		this( application, image, actionCommand, actionListener, null );
	}

	public SimpleActionTag( ServletApplication application, String image, String actionCommand,
			ExtendedActionListener actionListener, String toolTip ) {
		// No link text is passed up; the image takes its place.
		super( application, null, actionCommand, actionListener );
		this.image = image;
		this.toolTip = toolTip;
	}

	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
			throws GuiRuntimeException {
		if ( !visible ) {
			return;
		}
		// Registration comes before the enabled check, so a disabled tag is registered too; handle
		// then ignores it.
		application.addInteractiveTag( this );
		PrintWriter out = guiRuntime.getOut();
		String src = StringUtils.change( "\"", "&quot;", application.getImageAlias() + image );
		String title = toolTip == null ? "" : " title=\"" + toolTip + "\" alt=\"" + toolTip + "\"";
		if ( enabled && actionCommand != null ) {
			// an image input submits its name with ".x" and ".y"
			out.print( "<input type=image name=\"" + getCommand() + "\" src=\"" + src + "\" border=0" + title + ">" );
		} else {
			out.print( "<img src=\"" + src + "\" border=0 align=top" + title + ">" );
		}
	}

	public void handle( Request request ) {
		// A click counts when either the ".x" coordinate of the image input or a value under the
		// bare command name is present; a disabled tag never fires.
		if ( enabled && ( request.get( getCommand() + ".x" ) != null || request.get( getCommand() ) != null ) ) {
			go();
		}
	}

}
