package com.cyteto.v20.gui.velocity.entity;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;

import org.apache.velocity.VelocityContext;

/**
 * Isolated GUI entity that writes its template straight to the output of the runtime.
 */
public class DirectRenderingIsolatedGuiEntity extends IsolatedPane {

	public DirectRenderingIsolatedGuiEntity(ServletApplication application, String templateType, byte type) {
		super(application, templateType, type);
	}

	/**
	 * Renders the entity to the output of the runtime.
	 *
	 * @param parentContext the context of the page, perhaps null
	 * @param supportGui4 passed to the template as "supportGui4"
	 */
	public void renderDirect(GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4)
			throws GuiRuntimeException {
		put("supportGui4", supportGui4);
		merge(guiRuntime, parentContext, guiRuntime.getOut());
	}
}
