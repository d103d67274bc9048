package com.cyteto.v20.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid with a fixed number of columns that is filled cell by cell, row by row, like an HTML
 * table. Each added cell takes the next free place that is wide enough; cells spanning several
 * rows keep their place in the following rows occupied.
 */
public class SequentialGrid {

	private static final Object EMPTY_CONTENT = new Object();

	private final int columns;

	/**
	 * Content of each cell, row by row; null for free cells.
	 */
	private final List<Object[]> rows = new ArrayList<Object[]>();

	private int x = 0;

	private int y = 0;

	public SequentialGrid(int columns) {
		this.columns = Math.max(1, columns);
	}

	/**
	 * Places a cell of the given size (only width and height are used) at the next free place.
	 * Cells wider than the grid are cut to its width.
	 *
	 * @param size the size of the cell
	 * @param content what the cell holds, perhaps null
	 * @return the geometry of the placed cell
	 */
	public Geometry add(Geometry size, Object content) {
		int w = Math.min(Math.max(1, size.getW()), columns);
		int h = Math.max(1, size.getH());
		while (!fits(x, y, w)) {
			x++;
			if (x + w > columns) {
				x = 0;
				y++;
			}
		}
		Object cell = content == null ? EMPTY_CONTENT : content;
		for (int j = y; j < y + h; j++) {
			Object[] row = row(j);
			for (int i = x; i < x + w; i++) {
				row[i] = cell;
			}
		}
		Geometry geometry = new Geometry(w, h, x, y);
		x += w;
		if (x >= columns) {
			x = 0;
			y++;
		}
		return geometry;
	}

	private boolean fits(int x, int y, int w) {
		if (x + w > columns) {
			return false;
		}
		Object[] row = row(y);
		for (int i = x; i < x + w; i++) {
			if (row[i] != null) {
				return false;
			}
		}
		return true;
	}

	private Object[] row(int y) {
		while (rows.size() <= y) {
			rows.add(new Object[columns]);
		}
		return rows.get(y);
	}
}
