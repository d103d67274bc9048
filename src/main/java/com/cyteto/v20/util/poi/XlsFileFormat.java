package com.cyteto.v20.util.poi;

/**
 * File format of an Excel workbook.
 */
public enum XlsFileFormat {

	/** Binary format up to Excel 2003. */
	XLS,

	/** Office Open XML format from Excel 2007 on. */
	XLSX

}
