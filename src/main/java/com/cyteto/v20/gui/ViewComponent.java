package com.cyteto.v20.gui;

import java.awt.Color;

/**
 * A component of a {@link View}. Components are laid out in the grid of a table of the view; the
 * position is described by the {@link Geometry}, the table by its name ("0" is the main table).
 * The type codes returned by {@link #getType()} are those used by
 * {@link View#add(byte, String, Geometry, String, String)}.
 */
public interface ViewComponent {

	/**
	 * Type code of the component, e.g. 1 for labels, 3 for fields, 7 for tables.
	 */
	byte getType();

	String getName();

	void setName(String name);

	/**
	 * Name of the table this component is placed in, perhaps null for the main table.
	 */
	String getTable();

	void setTable(String table);

	Geometry getGeometry();

	/**
	 * Sets the geometry from its string form.
	 */
	void setGeometry(String geometry);

	int getX();

	int getY();

	int getColumns();

	int getRows();

	String getWidth();

	void setWidth(String width);

	String getHeight();

	void setHeight(String height);

	boolean getVisible();

	void setVisible(boolean visible);

	void setOpaque(boolean opaque);

	Color getBackgroundColor();

	void setBackgroundColor(Color color);

	Color getForegroundColor();

	void setForegroundColor(Color color);

	void setToolTip(String toolTip);

	void setListMode(boolean listMode);

	/**
	 * Short description of the component for log messages.
	 */
	String debug();

}
