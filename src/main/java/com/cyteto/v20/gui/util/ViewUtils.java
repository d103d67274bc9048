/*
 * Static helpers for building and inspecting views. They apply a named property to a component,
 * replace `$`-prefixed system property references in a value, and build a View from a node tree of
 * tabs, tables, rows and components. They also collect the field names a view shows, table by
 * table, and print a document's fields as a Tab/Field/Value report. Printing from a view first
 * groups its displayed fields by tab through getDisplayedFieldsWithTabs and getFields, then hands
 * them to the report builder.
 */
package com.cyteto.v20.gui.util;

import com.google.common.collect.Lists;
import com.cyteto.v20.J;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewComponentType;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.FocusableComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.gui.view.VelocityComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.groovy.builder.SimpleNode;
import com.cyteto.v20.util.groovy.builder.SimpleNodeWrapper;

import groovy.util.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViewUtils {

	/**
	 * Applies one property by matching the key against fixed names. Many keys take effect only
	 * when the component is of the matching subtype. If that type test fails, the key keeps
	 * falling through the chain and reaches the final else, so the method returns false. Caption,
	 * TextColumns and TextRows cast without an instanceof test, so callers must pass a
	 * LabelComponent or FieldComponent for those keys.
	 */
	public static boolean setProperty(Application application, ViewComponent component, String key, Value value) {

		boolean ok = true;

		if (key.equals("Name")) {

			component.setName(value.stringValue());

		} else if (key.equals("Geometry")) {

			component.setGeometry(value.stringValue());

		} else if (key.equals("Width")) {

			component.setWidth(value.stringValue());

		} else if (key.equals("Height")) {

			component.setHeight(value.stringValue());

		} else if (key.equals("Caption")) {

			((LabelComponent)component).setCaption(value.stringValue());

		} else if (key.equals("AutoTranslate") && (component instanceof LocalizeableComponent)) {

			((LocalizeableComponent)component).setAutoTranslate(value.booleanValue());

		} else if (key.equals("Image") && (component instanceof LabelComponent)) {

			((LabelComponent)component).setImage(value.stringValue());

		} else if (key.equals("RawHTML") && (component instanceof HtmlComponent)) {

			((HtmlComponent)component).setRawHTML(value.stringValue());

		} else if (key.equals("RawFile") && (component instanceof WebPageComponent)) {

			((WebPageComponent)component).setWebPage(new WebPage(new File(value.stringValue())));

		} else if (key.equals("HtmlTemplate") && (component instanceof VelocityComponent)) {

			((VelocityComponent)component).setTemplateName(value.stringValue());

		} else if (key.equals("BackgroundColor")) {

			// Colors go through substitute first, so a value containing a `$` reference is
			// resolved from the application's system properties before the color conversion.
			component.setBackgroundColor(substitute(application, value).colorValue());

		} else if (key.equals("ForegroundColor")) {

			component.setForegroundColor(substitute(application, value).colorValue());

		} else if (key.equals("Opaque")) {

			component.setOpaque(value.booleanValue());

		} else if (key.equals("FontSize") && (component instanceof LabelComponent)) {

			((LabelComponent)component).setFontSize(value.intValue());

		} else if (key.equals("TextColumns")) {

			((FieldComponent)component).setTextColumns(value.intValue());

		} else if (key.equals("TextRows")) {

			((FieldComponent)component).setTextRows(value.intValue());

		} else if (key.equals("OnAction") && (component instanceof ButtonComponent)) {

			((ButtonComponent)component).setOnAction(value.stringValue());

		} else if (key.equals("Query") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setQuery(value.stringValue());

		} else if (key.equals("Collection") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setCollection(value.stringValue());

		} else if (key.equals("Secret") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setSecret(value.booleanValue());

		} else if (key.equals("ShowButtonAsText") && (component instanceof ButtonComponent)) {

			((ButtonComponent)component).setShowButtonAsText(value.booleanValue());

		} else if ((key.equals("ToolTip") || key.equals("Tooltip")) && (component instanceof LabelComponent)) {

			((LabelComponent)component).setToolTip(application.getCaption("Tooltip", value.stringValue()));

		} else if (key.equals("ComponentSpacing") && (component instanceof TableComponent)) {

			((TableComponent)component).setComponentSpacing(value.intValue());

		} else if (key.equals("ComponentPadding") && (component instanceof TableComponent)) {

			((TableComponent)component).setComponentPadding(value.intValue());

		} else if (key.equals("ListMode")) {

			component.setListMode(value.booleanValue());

		} else if (key.equals("Bold") && (component instanceof LabelComponent)) {

			((LabelComponent)component).setBold(value.booleanValue());

		} else if ((key.equals("CaptionCategory") || key.equals("CaptionsCategory")) && (component instanceof LocalizeableComponent)) {

			((LocalizeableComponent)component).setCaptionsCategory(value.stringValue());

		} else if (key.equals("Focus") && (component instanceof FocusableComponent)) {

			((FocusableComponent)component).setFocus(value.booleanValue());

		} else if (key.equals("OnReturn") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setOnReturn(value.stringValue());

		} else if (key.equals("ShowGoto") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setShowGoto(value.booleanValue());

		} else if (key.equals("ShowRemove") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setShowRemove(value.booleanValue());

		} else if (key.equals("ShowPaste") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setShowPaste(value.booleanValue());

		} else if (key.equals("Visible")) {

			component.setVisible(value.booleanValue());

		} else if (key.equals("CharacterCounter") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setCharacterCounter(value.booleanValue());

		} else if (key.equals("ViewDetails") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setViewDetails((byte)value.intValue());

		} else if (key.equals("Fit") && (component instanceof TableComponent)) {

			((TableComponent)component).setFit(value.booleanValue());

		} else if (key.equals("HtmlEditor") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setHtmlEditor(value.booleanValue());

		} else if (key.equals("IsGeneric") && (component instanceof ToolbarComponent)) {

			((ToolbarComponent)component).setIsGeneric(value.booleanValue());

		} else if (key.equals("EmptyText") && (component instanceof FieldComponent)) {

			((FieldComponent)component).setEmptyText(value.stringValue());

		} else if (key.equals("ToggleCaption") && (component instanceof TableComponent)) {

			((TableComponent)component).setToggleCaption(value.stringValue());

		} else if (key.equals("ShowCollapsed") && (component instanceof TableComponent)) {

			((TableComponent)component).setShowCollapsed(value.booleanValue());

		} else {

			// Reached for an unknown key, or for a known key whose component type test did not
			// match.
			ok = false;

		}

		return ok;

	}
	
	/**
	 * Returns the same Value object when the string has no `$`; otherwise it always returns a new
	 * Value built from the possibly rewritten string. Each parameter token starting with `$` is
	 * looked up by its name without the `$`: for example, `$bg` is read as system property `bg`,
	 * and its string value replaces the token in the input. Tokens whose property check fails stay
	 * as written.
	 */
	public static Value substitute(Application application, Value in) {
		String input = in.stringValue();
		if (input.indexOf("$") == -1) return in; 
		Parameters parameters = new Parameters(input);
		for (int i = 0; i < parameters.size(); i++) {
			String parameter = parameters.get(i);
			if (parameter.startsWith("$")) {
				if (application.hasSystemProperty(parameter)) {
					input = StringUtils.replace(input, parameter, application.getSystemProperty(parameter.substring(1)).stringValue());
				}
			}
		}
		return Value.create(input);
	}

	/**
	 * Wraps the Groovy node so both overloads build from the same SimpleNode tree.
	 */
	public static View createView(Application application, Node root) {
		return createView(application, new SimpleNodeWrapper(root));
	}

	/**
	 * Expects a three-level tree: the root's children are tabs, and each tab's children are
	 * tables. The icon and caption attributes on the root are optional and are set only when
	 * present.
	 */
	public static View createView(Application application, SimpleNode root) {

		View view = new View(application);
		String attribute;

		if ((attribute = root.getAttribute("icon")) != null) {
			view.setIcon(attribute);
		}

		if ((attribute = root.getAttribute("caption")) != null) {
			view.setCaption(attribute);
		}

		for (SimpleNode tab : root.getChildren()) {
			String tabName = tab.getAttribute("name");
			// A fresh geometry per tab makes table placement restart for each tab. All tables in
			// one tab share this geometry and are registered with no parent table.
			Geometry tabGeomentry = new Geometry();
			for (SimpleNode table : tab.getChildren()) {
				createTable(view, table, null, tabGeomentry, tabName);
			}
		}

		return view;

	}

	/**
	 * Registers the table, then lays out its rows left to right. A geometry cursor starts fresh
	 * for each table, moves one step after every component and wraps to a new line after every
	 * row.
	 */
	private static void createTable(View view, SimpleNode table,
			String parentTableName, Geometry parentGeometry, String tabName) {

		String tableName = table.getAttribute("name");

		view.addTable(tableName, parentGeometry, parentTableName, tabName);

		Geometry geometry = new Geometry();

		for (SimpleNode row : table.getChildren()) {

			for (SimpleNode child : row.getChildren()) {

				String name = child.getAttribute("name");

				// Determine geometry
				Geometry componentGeometry = geometry;
				String size = child.getAttribute("size");
				if (size != null) {
					// The size attribute gets an offset suffix before parsing. Only its width and
					// height are then used to scale this one component's geometry.
					Geometry sizeGeometry = new Geometry(size + "+1+1");
					componentGeometry = componentGeometry.scale(sizeGeometry.getW(), sizeGeometry.getH());
				}

				ViewComponentType type = ViewComponentType.valueOf(child.getType());
				
				// Create component
				ViewComponent c = view.add(type.getLegacy(), name, componentGeometry, tableName, tabName);

				// Set attributes
				if (c instanceof LabelComponent) {
					((LabelComponent)c).setCaption(child.getAttribute("caption"));
				}
				// A click handler is stored with the prefix `actionEvent:`, so a click attribute
				// of `save` becomes the action `actionEvent:save`.
				if (c instanceof ButtonComponent) {
					String click = child.getAttribute("click");
					if (click != null) {
						((ButtonComponent)c).setOnAction("actionEvent:" + click);
					}
				}
				
				// Advances from the unscaled cursor, so a sized component does not shift the
				// position of the next one.
				geometry = geometry.next();

			}

			geometry = geometry.newLine();

		}

	}

	/**
	 * Returns the field names of all tabs in one flat list, in tab order. A view without tabs is
	 * treated as a single tab named "", and each tab is read from its root table "0".
	 */
	public static List<String> getDisplayedFields(View view) {

		List<String> fields = new ArrayList<String>();

		List<String> tabNames = new ArrayList<String>();
		Tabs tabs = view.getTabs();
		if (tabs == null) {
			tabNames.add("");
		} else {
			for (Tab tab : tabs) {
				tabNames.add(tab.getName());
			}
		}

		for (String tabName : tabNames) {

			getFields(view, tabName, "0", fields);

		}

		return fields;

	}

	/**
	 * Same traversal as getDisplayedFields, but each tab gets its own list. The LinkedHashMap
	 * keeps the tabs in the view's order for printing.
	 */
	public static LinkedHashMap<String, List<String>> getDisplayedFieldsWithTabs(View view) {

		LinkedHashMap<String, List<String>> tabs = new LinkedHashMap<String, List<String>>();
		Tabs tabObjects = view.getTabs();
		if (tabObjects == null) {
			tabs.put("", new ArrayList<String>());
		} else {
			for (Tab tab : tabObjects) {
				tabs.put(tab.getName(), new ArrayList<String>());
			}
		}

		for (String tab : tabs.keySet()) {
			getFields(view, tab, "0", tabs.get(tab));
		}

		return tabs;

	}

	/**
	 * Appends field names to the caller's list in the iteration order of a Grid keyed by each
	 * component's geometry. Nested tables are searched recursively, with the component's name used
	 * as the table name. A field is added only when the document actually has a field of that
	 * name.
	 */
	private static void getFields(View view, String tabName, String tableName, List<String> fields) {

		Document document = view.getDocument();
		Grid<ViewComponent> grid = new Grid<ViewComponent>();
		// -1: components of any type
		for (ViewComponent component : view.getAll((byte) -1, null, tableName, tabName)) {
			Geometry geometry = new Geometry(component.getColumns(), component.getRows(), component.getX(), component.getY());
			grid.put(geometry, component);
		}
		for (Map.Entry<Geometry, ViewComponent> entry : grid.entrySet()) {
			ViewComponent component = entry.getValue();
			String name = component.getName();
			// 7: nested table, 3: field
			if (component.getType() == 7) {
				getFields(view, tabName, name, fields);
			} else if (component.getType() == 3) {
				if (document.has(name)) {
					fields.add(name);
				}
			}
		}

	}

	/**
	 * Prints only the fields the view displays, grouped under their tabs.
	 */
	public static void printDocument(View view) {

		Document document = view.getDocument();
		printDocument(document, getDisplayedFieldsWithTabs(view));

	}

	/**
	 * Prints every field of the document under a single unnamed tab, so no tab heading row is
	 * written.
	 */
	public static void printDocument(Document document) {
		Map<String, List<String>> tabs = new HashMap<String, List<String>>();
		tabs.put("", Lists.newArrayList(document.getFieldNames()));
		printDocument(document, tabs);
	}

	/**
	 * Builds a three-column report and shows it next to the current view. A heading row with the
	 * localized tab name is written only for non-empty tab names. Each field then gets one or more
	 * rows, depending on its type.
	 */
	public static void printDocument(Document document, Map<String, List<String>> tabs) {

		final Application application = document.getApplication();
		// YES and NO are localized once here and reused for every boolean field.
		String yes = Loc.system("YES").toString(application);
		String no = Loc.system("NO").toString(application);
		SimpleReport simpleReport = new SimpleReport(document.getDisplayName(true), application);
		simpleReport.addColumn("Tab", (byte) 0);
		simpleReport.addColumn("Field", (byte) 0);
		simpleReport.addColumn("Value", (byte) 0);

		for (Map.Entry<String, List<String>> entry : tabs.entrySet()) {
			String tab = entry.getKey();
			List<String> displayedFields = entry.getValue();
			if (J.notEmpty(tab)) {
				simpleReport.addValue("Tab", tab == null ? "" : Loc.name(tab).toString(application));
				simpleReport.finishRow();
			}
			for (String fieldName : displayedFields) {
				String fieldCaption = fixCaption(document.getCaption(fieldName));
				byte fieldType = document.getType(fieldName);
				// 7: collection, 3: boolean
				if (fieldType == 7) {
					// For a collection, only the first row shows the caption and later rows leave
					// it blank. A field with three values gives three rows, captioned only on the
					// first. An empty collection gives one row with the caption and no value.
					String caption = fieldCaption;
					ValueList collection = document.collectionValue(fieldName);
					if (J.isEmpty(collection)) {
						simpleReport.addValue("Field", caption);
						simpleReport.finishRow();
					} else {
						for (Value value : collection) {
							simpleReport.addValue("Field", caption);
							simpleReport.addValue("Value", document.getLocalizedValue(fieldName, value));
							caption = "";
							simpleReport.finishRow();
						}
					}
				} else {
					simpleReport.addValue("Field", fieldCaption);
					if (fieldType == 3) {
						simpleReport.addValue("Value", document.booleanValue(fieldName) ? yes : no);
					} else {
						// A field whose Secret property is true prints a fixed placeholder instead
						// of its stored value.
						Value secret = document.getProperty(fieldName, "Secret");
						if (J.notNull(secret) && secret.booleanValue()) {
							simpleReport.addValue("Value", SecretPassword.PASSWORD_PLACEHOLDER);
						} else {
							simpleReport.addValue("Value", document.getLocalizedValue(fieldName));
						}
					}
					simpleReport.finishRow();
				}
			}
		}

		// Any failure while building or showing the report is passed to the application's error
		// display instead of being thrown to the caller.
		try {

			ReportResult result = simpleReport.createReport(application, OutputFormat.VIEW);
			application.showViews(application.getCurrentView(), result.getView());

		} catch (Exception ex) {

			application.show(ex);

		}

	}

	/**
	 * Turns line breaks in a caption into single spaces. The variants with surrounding spaces are
	 * replaced first. For example, "Name <br> here" becomes "Name here", whereas replacing the
	 * bare tag first would leave three spaces between the words.
	 */
	private static String fixCaption(String caption) {
		caption = J.replace(caption, " <br> ", " ");
		caption = J.replace(caption, " <br>", " ");
		caption = J.replace(caption, "<br> ", " ");
		caption = J.replace(caption, "<br>", " ");
		return caption;
	}

}
