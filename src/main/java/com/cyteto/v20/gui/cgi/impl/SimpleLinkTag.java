/*
 * Renders a text link whose click submits a name built from the tag's id, and turns a later
 * request carrying that name into an action event for the listener. The constructor registers the
 * tag with the application. Each render of a visible tag adds it again through addInteractiveTag.
 * handle reads the same name that show writes into the link.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * A text link that, when clicked, passes its action command to an action listener. The click is
 * submitted as "Id_" + id + ".Go".
 */
public class SimpleLinkTag extends PaneImpl implements InteractiveTag {

	/**
	 * The last part of the submitted name, after "Id_" and the id.
	 */
	protected static final String GO = "Go";

	protected ServletApplication application;
	protected String caption;
	protected String actionCommand;
	protected ExtendedActionListener actionListener;
	/**
	 * Changes only the style of the caption; a struck-through link can still be clicked.
	 */
	protected boolean strikethrough;
	private String id;

	public SimpleLinkTag( ServletApplication application, String caption, String actionCommand,
			ExtendedActionListener actionListener ) {
		this.application = application;
		this.caption = caption;
		this.actionCommand = actionCommand;
		this.actionListener = actionListener;
		application.registerInteractiveTag( this, (byte) 0 );
	}

	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
			throws GuiRuntimeException {
		// An invisible link is neither written nor added to the application's interactive tags for
		// this render.
		if ( !visible ) {
			return;
		}
		application.addInteractiveTag( this );
		PrintWriter out = guiRuntime.getOut();
		String style = strikethrough ? " style=\"text-decoration:line-through;\"" : "";
		// A disabled link, or one without an action command, is written as a span with the same
		// style, so no name can be submitted.
		if ( enabled && actionCommand != null ) {
			out.print( "<a href=\"javascript:submitNow('" + getCommand() + "')\"" + style );
			if ( toolTip != null ) {
				out.print( " title=\"" + toolTip + "\"" );
			}
			out.print( ">" + caption + "</a>" );
		} else {
			out.print( "<span" + style + ">" + caption + "</span>" );
		}
	}

	/**
	 * The name under which a click on this link is submitted.
	 */
	protected String getCommand() {
		// For id "7" this gives "Id_7.Go", the name show passes to submitNow and handle looks up.
		return "Id_" + getId() + "." + GO;
	}

	public void handle( Request request ) {
		// A disabled link ignores the name even when the request carries it.
		if ( enabled && request.get( getCommand() ) != null ) {
			go();
		}
	}

	/**
	 * Passes the action command to the action listener. Errors are shown to the user.
	 */
	protected void go() {
		if ( actionListener == null || actionCommand == null ) {
			return;
		}
		try {
			actionListener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, actionCommand ) );
		} catch ( Exception ex ) {
			application.log( ex );
			application.show( ex );
		}
	}

	public void setStrikethrough( boolean strikethrough ) {
		this.strikethrough = strikethrough;
	}

	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

}
