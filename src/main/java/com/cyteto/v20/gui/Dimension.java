package com.cyteto.v20.gui;

/**
 * Size of a field in text columns (x) and text rows (y). The string form is
 * &lt;columns&gt;x&lt;rows&gt;, e.g. "40x5", like the size part of a {@link Geometry}.
 */
public class Dimension {

	public final int x;

	public final int y;

	public Dimension(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Parses the string form "columns x rows", e.g. "40x5".
	 */
	public Dimension(String in) {
		String s = in.trim();
		int times = s.indexOf('x');
		if(times == -1) {
			throw new IllegalArgumentException("Dimension must have the format <columns>x<rows>: " + in);
		}
		this.x = Integer.parseInt(s.substring(0, times).trim());
		this.y = Integer.parseInt(s.substring(times + 1).trim());
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Dimension)) {
			return false;
		}
		Dimension other = (Dimension)obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "x" + y;
	}
}
