/*
 * Adds a preview action to the default view action listener. It reads PortletType from the viewed
 * portlet document, asks Portlets for a view of that type built from the same document, and shows
 * that view through the application.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Portlet extends DefaultViewActionListener
{

	private static final long serialVersionUID = 1L;


	public void preview(
			ActionEvent e,
			View v )  throws Exception {

		Application app = v.getApplication();

		Document portlet = v.getDocument();

		String type = portlet.stringValue( "PortletType" );

		if ( J.notNull( type ) ) {

			View v2 = Portlets.createView( type, portlet );

			app.show( v2 );

		}

	}

}
