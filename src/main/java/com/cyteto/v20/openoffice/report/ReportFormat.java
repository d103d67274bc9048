package com.cyteto.v20.openoffice.report;

import com.cyteto.v20.application.Application;
import com.sun.star.awt.FontSlant;
import com.sun.star.awt.FontUnderline;
import com.sun.star.awt.FontWeight;
import com.sun.star.beans.XPropertySet;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.uno.UnoRuntime;

/**
 * Formats one row of a template table from a marker in one of its cells. The cell text starts
 * with the formats before "_REPORT_", separated by commas, e.g. "Bold,BackColor=#EEEEEE_REPORT_":
 * Bold, Italic, Underline, Color=#RRGGBB (text color) and BackColor=#RRGGBB (cell background).
 * The marker is removed from the cell.
 */
public class ReportFormat {

	private final static String MARKER = "_REPORT_";

	private XCellRange cellRange;
	private int rowIndex;
	private int columnIndex;
	private int columnCount;
	private String formats;
	private Application application;

	public ReportFormat(XCellRange cellRange, int rowIndex, int columnIndex, int columnCount, String formats, Application application) {
		this.cellRange = cellRange;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.columnCount = columnCount;
		this.formats = formats;
		this.application = application;
	}

	/**
	 * Applies the formats to every cell of the row; a format that cannot be applied is logged and
	 * skipped.
	 */
	public void format() {
		try {
			removeMarker();
			for (int x = 0; x < columnCount; x++) {
				XCell cell = cellRange.getCellByPosition(x, rowIndex);
				XPropertySet cellProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, cell);
				XText text = (XText) UnoRuntime.queryInterface(XText.class, cell);
				XTextCursor cursor = text.createTextCursor();
				cursor.gotoStart(false);
				cursor.gotoEnd(true);
				XPropertySet textProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, cursor);
				for (String format : formats.split(",")) {
					apply(format.trim(), cellProps, textProps);
				}
			}
		} catch (Exception ex) {
			application.log(ex);
		}
	}

	private void apply(String format, XPropertySet cellProps, XPropertySet textProps) throws Exception {
		if (format.equalsIgnoreCase("Bold")) {
			textProps.setPropertyValue("CharWeight", Float.valueOf(FontWeight.BOLD));
		} else if (format.equalsIgnoreCase("Italic")) {
			textProps.setPropertyValue("CharPosture", FontSlant.ITALIC);
		} else if (format.equalsIgnoreCase("Underline")) {
			textProps.setPropertyValue("CharUnderline", Short.valueOf(FontUnderline.SINGLE));
		} else if (format.regionMatches(true, 0, "Color=", 0, 6)) {
			textProps.setPropertyValue("CharColor", Integer.valueOf(color(format.substring(6))));
		} else if (format.regionMatches(true, 0, "BackColor=", 0, 10)) {
			cellProps.setPropertyValue("BackColor", Integer.valueOf(color(format.substring(10))));
		} else if (!format.isEmpty()) {
			application.log("Unknown report format '" + format + "' in office template");
		}
	}

	private static int color(String hex) {
		return Integer.parseInt(hex.trim().replace("#", ""), 16);
	}

	private void removeMarker() throws Exception {
		XText text = (XText) UnoRuntime.queryInterface(XText.class, cellRange.getCellByPosition(columnIndex, rowIndex));
		String content = text.getString();
		int index = content.indexOf(MARKER);
		if (index >= 0) {
			text.setString(content.substring(index + MARKER.length()));
		}
	}

}
