package com.cyteto.v20.gui.velocity.entity;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * GUI entity that is rendered from a velocity template of the given type with data of its own.
 * The data is kept apart from the data of the page; the context of the page is only consulted
 * for names the entity does not set itself.
 */
public class IsolatedPane {

	protected final ServletApplication application;

	private final String templateType;

	private final byte type;

	private final Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * @param templateType the template type as known by the {@link TemplateManager}
	 * @param type the entity type
	 */
	public IsolatedPane(ServletApplication application, String templateType, byte type) {
		this.application = application;
		this.templateType = templateType;
		this.type = type;
	}

	public String getTemplateType() {
		return templateType;
	}

	public byte getType() {
		return type;
	}

	public void put(String name, Object value) {
		data.put(name, value);
	}

	public void putAll(Map<String, Object> values) {
		data.putAll(values);
	}

	/**
	 * Merges the template for the GUI level of the runtime with the data of this entity.
	 *
	 * @param parentContext the context of the page, perhaps null
	 */
	protected void merge(GuiRuntime guiRuntime, Context parentContext, Writer writer) throws GuiRuntimeException {
		Template template = TemplateManager.getInstance(application).get(templateType, guiRuntime.getGuiLevel());
		VelocityContext context = parentContext == null
				? new VelocityContext(new HashMap<String, Object>(data))
				: new VelocityContext(new HashMap<String, Object>(data), parentContext);
		template.merge(context, writer);
	}
}
