package com.cyteto.v20.gui.selectfield;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.HtmlUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * HTML select field whose options and selection come from a {@link SelectfieldModel}.
 */
public class Selectfield extends PaneImpl {

	private final Application application;

	private final String name;

	private final SelectfieldModel model;

	private final String caption;

	private final int rows;

	private final boolean lockToDisable;

	private final String onChange;

	/**
	 * @param caption shown before the options, perhaps null
	 * @param rows visible rows, 1 for a drop down
	 * @param lockToDisable when disabled, show the field read-only instead of greyed out
	 * @param onChange javascript run when the selection changes, perhaps null
	 * @param toolTip perhaps null
	 * @param cssClass perhaps null
	 * @param templateManager not used by the plain HTML rendering
	 * @param style CSS style, perhaps null
	 * @param width CSS width, perhaps null
	 * @param emptyCaption caption of an extra empty option, perhaps null for none
	 * @param extraHtml appended to the opening tag, perhaps null
	 * @param supportGui4 not used by the plain HTML rendering
	 */
	public Selectfield(Application application, String name, SelectfieldModel model, String caption, int rows,
			boolean lockToDisable, String onChange, String toolTip, String cssClass, TemplateManager templateManager,
			String style, String width, String emptyCaption, String extraHtml, boolean supportGui4) {
		this.application = application;
		this.name = name;
		this.model = model;
		this.caption = caption;
		this.rows = rows;
		this.lockToDisable = lockToDisable;
		this.onChange = onChange;
		this.toolTip = toolTip;
		this.style = width == null ? style : (style == null ? "" : style + ";") + "width:" + width;
		this.extraHtmlTagAttributes = extraHtml;
		if (cssClass != null) {
			attributes.put("CLASS", cssClass);
		}
		this.emptyCaption = emptyCaption;
	}

	private final String emptyCaption;

	/**
	 * The selected value as an object, perhaps null.
	 */
	public Object getValueObject() {
		Value selected = model.getSelected();
		return selected == null ? null : selected.unbox();
	}

	/**
	 * Selects the first option whose text equals the given one; selects nothing if none does.
	 */
	public void setValue(String value) {
		for (int i = 0; i < model.size(); i++) {
			Value option = model.get(i);
			if (option != null && value != null && value.equals(option.stringValue())) {
				model.setSelected(i);
				return;
			}
		}
		model.setSelected(-1);
	}

	public String getName() {
		return name;
	}

	@Override
	public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4)
			throws GuiRuntimeException {
		if (!visible) {
			return;
		}
		PrintWriter out = guiRuntime.getOut();
		if (caption != null) {
			out.print(HtmlUtils.escapeXss(application, caption) + " ");
		}
		out.print("<select name=\"" + HtmlUtils.escapeXss(application, name) + "\" size=\"" + rows + "\"");
		if (!enabled) {
			out.print(lockToDisable ? " readonly" : " disabled");
		}
		if (onChange != null) {
			out.print(" onchange=\"" + onChange + "\"");
		}
		if (toolTip != null) {
			out.print(" title=\"" + HtmlUtils.escapeXss(application, toolTip) + "\"");
		}
		if (style != null) {
			out.print(" style=\"" + style + "\"");
		}
		showAttributes(guiRuntime);
		if (extraHtmlTagAttributes != null) {
			out.print(" " + extraHtmlTagAttributes);
		}
		out.print(">");
		int selected = model.getSelectedIndex();
		if (emptyCaption != null) {
			out.print("<option value=\"\"" + (selected < 0 ? " selected" : "") + ">"
					+ HtmlUtils.escapeXss(application, emptyCaption) + "</option>");
		}
		for (int i = 0; i < model.size(); i++) {
			Value option = model.get(i);
			String text = option == null || option.stringValue() == null ? "" : option.stringValue();
			text = HtmlUtils.escapeXss(application, text);
			out.print("<option value=\"" + text + "\"" + (i == selected ? " selected" : "") + ">" + text
					+ "</option>");
		}
		out.println("</select>");
	}
}
