/*
 * Reads an Excel workbook through XlsUtils and hands out one sheet's rows as RowData. The
 * constructor loads the whole workbook from the file. loadTable must then pick a sheet before
 * hasMore, next, getRowCount or getColumnNames are used, because they all read the row list that
 * loadTable fills. next moves a cursor forward and wraps the current row in XlsRowData, and close
 * releases the workbook.
 */
package com.cyteto.v20.importing.xls;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.base.AbstractProvider;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.poi.XlsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsProvider extends AbstractProvider {
	
	private RowList rowList;
	/**
	 * Position of the last row returned by next. It is -1 before any row has been read, so the
	 * first next call reads row 0, and each loadTable resets it.
	 */
	private int index = -1;
	private List<String> columnNames;
	private Workbook workbook;
	
	public XlsProvider(Application application, File file) throws FileNotFoundException, IOException, InvalidFormatException {
		this(file);
	}
	
	public XlsProvider(File file) throws FileNotFoundException, IOException, InvalidFormatException {
		workbook = XlsUtils.loadWorkbook(new FileInputStream(file));
	}

	@Override
	public boolean hasMore() {
		// For example, with three rows index goes -1, 0, 1, 2, and this turns false once index
		// reaches 2.
		return index < rowList.size() - 1;
	}

	@Override
	public RowData next() {
		index++;
		XlsRowData rowData = new XlsRowData(rowList.get(index));
		return rowData;
	}

	@Override
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public List<String> getTablesNames() {
		return XlsUtils.getSheetNames(workbook);
	}

	@Override
	public void loadTable(String tableName) {
		rowList = XlsUtils.readWorksheet(workbook, tableName);
		columnNames = rowList.getColumnNames();
		index = -1;
	}
	
	@Override
	public void loadTable(String tableName, int startIndex) {
		rowList = XlsUtils.readWorksheet(workbook, tableName, startIndex);
		columnNames = rowList.getColumnNames();
		index = -1;
	}

	@Override
	public int getRowCount() {
		return rowList.size();
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch(IOException ex) {
			// ignore
		}
	}

}
