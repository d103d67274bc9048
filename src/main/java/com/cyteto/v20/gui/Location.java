package com.cyteto.v20.gui;

/**
 * Position of a component in a {@link View}: the top left cell, the table and the tab. Locations
 * are used as keys of the component map, so they compare by value. A missing table stands for
 * the main table "0".
 */
public class Location {

	private final int x;

	private final int y;

	private final String table;

	private final String tab;

	public Location(int x, int y, String table, String tab) {
		this.x = x;
		this.y = y;
		this.table = table == null ? "0" : table;
		this.tab = tab;
	}

	/**
	 * Location of the top left cell of the geometry.
	 */
	public Location(Geometry geometry, String table, String tab) {
		this(geometry.getX(), geometry.getY(), table, tab);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getTable() {
		return table;
	}

	/**
	 * Perhaps null.
	 */
	public String getTab() {
		return tab;
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		}
		if(!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location)obj;
		return x==other.x && y==other.y && table.equals(other.table)
			&& (tab==null ? other.tab==null : tab.equals(other.tab));
	}

	@Override
	public int hashCode() {
		int result = 31 * x + y;
		result = 31 * result + table.hashCode();
		return 31 * result + (tab==null ? 0 : tab.hashCode());
	}

	@Override
	public String toString() {
		return "x "+x+" y "+y+" table \""+table+"\" tab \""+tab+"\"";
	}
}
