/*
 * View action listener that adds nothing to DefaultViewActionListener beyond its serialization
 * version id.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_Portals extends DefaultViewActionListener
{
	private static final long serialVersionUID = 1L;

}
