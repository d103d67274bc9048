/*
 * Fills a text-document template through a UNO office connection and stores the result in a chosen
 * format. The public replace copies the template to a temporary file and retries the private
 * replace on pooled connections under timeouts. The private replace opens the copy, records its
 * ${...} placeholders, fills single values, and expands matching tables by copying their template
 * rows with dispatched Copy and Paste. It then drops unused sections, repeats the placeholder
 * pass, strips leftover markers, updates indexes and saves, optionally appending to a combined
 * file. The private replace also sets the document, cursor and dispatch fields that the other
 * private helpers read.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.cgi.list.impl.StandardListModel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.OOFilters.Format;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.report.ReportFormat;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.file.EasyFile;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.Timeout;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNamed;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XStorable;
import com.sun.star.graphic.GraphicProvider;
import com.sun.star.graphic.XGraphic;
import com.sun.star.graphic.XGraphicProvider;
import com.sun.star.lang.IllegalArgumentException;
import com.sun.star.lang.IndexOutOfBoundsException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.BorderLine;
import com.sun.star.table.CellContentType;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableColumns;
import com.sun.star.table.XTableRows;
import com.sun.star.task.ErrorCodeIOException;
import com.sun.star.text.TextContentAnchorType;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextSection;
import com.sun.star.text.XTextSectionsSupplier;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;
import com.sun.star.util.XSearchDescriptor;
import com.sun.star.util.XSearchable;
import com.sun.star.view.XSelectionSupplier;
import com.sun.star.view.XViewCursor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * One instance carries the state of a single run: application is set by the public replace, the
 * office-side fields by the private replace, and each later run overwrites them.
 */
public class TemplateProcessor {


	/**
	 * Literal start of a placeholder. It passes through escape before use in an office regex
	 * search, and is matched as plain text by indexOf and J.after.
	 */
	private static final String PLACEHOLDER_SYNTAX_BEGIN = "${";
	/**
	 * A regex fragment, not literal text: an optional colon plus options without braces, then the
	 * closing brace. findPlaceholders also runs it as a Java regex, so "total:fmt}" left after the
	 * opening becomes "total".
	 */
	private static final String PLACEHOLDER_SYNTAX_END = "(:[^{}]*)?}";
	/**
	 * removeEmptyRows deletes any table row whose concatenated, trimmed cell text starts with this
	 * marker, whatever follows it. removeControlPhrases removes any marker still left in the text.
	 */
	private static final String REMOVE_ROW_ON_EMPTY = "REMOVE_ROW_ON_EMPTY";

	/**
	 * insertHTML swaps each <img> tag for ${EMBEDDED-GRAPHIC0}, ${EMBEDDED-GRAPHIC1} and so on,
	 * numbered in tag order, and later replaces those tokens with graphics.
	 */
	private static final String HTML_IMAGE_PLACEHOLDER = "EMBEDDED-GRAPHIC";

	private  XTextDocument        xTextDocument;

	private Application application;
	/**
	 * Placeholder names without the opening, options and closing brace, refilled by
	 * findPlaceholders. replaceAndFormat skips any context field not listed here.
	 */
	private Set<String> placeholders = new HashSet<>();
	/**
	 * View cursor and dispatch objects of the opened document. Dispatched commands such as Copy,
	 * Paste and InsertGraphic act on the current view selection, so these must belong to the
	 * document being filled.
	 */
	private XViewCursor           xViewCursor;
	private XTextViewCursor       xTextViewCursor;
	private XDispatchProvider     xDispatchProvider;
	private XDispatchHelper       xDispatchHelper;
	/**
	 * Taken from the connection's component factory and used to create the DispatchHelper;
	 * insertGraphic and insertBookmark use the document's own factory instead.
	 */
	private XMultiServiceFactory xMultiServiceFactory;
	/**
	 * The replacer's document. When it is null, addGenericPlaceholder adds nothing and
	 * replaceAndFormat skips its HTML editor handling.
	 */
	private Document document;

	/**
	 * Runs one complete fill on the given connection. Any exception propagates, so the public
	 * replace can retry on another connection.
	 */
	private void replace(OOConnection connection, TemplateReplacer replacer, File sourceFile,
			EasyFile targetFileName, Format outputFormat,
			boolean printSinglePage, String printMultibeleFileName) throws Exception
	{
		try
		{
			// Any existing target file is removed first; a failed delete is ignored.
			File               absoluteTargetFile = Fullname.fullname(targetFileName.getFile());
			if (absoluteTargetFile.exists())
			{
				try
				{
					absoluteTargetFile.delete();
				}
				catch (Exception ex)
				{
				}
			}
			XDesktop           xDesktop       = connection.getDesktop();
			// Opens the temporary copy, never the caller's template, since the public replace
			// passes the copy in as sourceFile.
			XComponent         xComponent     = connection.openFile(xDesktop, sourceFile);
			xTextDocument = connection.getTextDocument(xComponent);

			XMultiComponentFactory xMultiComponentFactory = connection.getMultiComponentFactory();
			
			XTextTablesSupplier xTablesSupplier = (XTextTablesSupplier) UnoRuntime.queryInterface(XTextTablesSupplier.class, xTextDocument);

			// The DispatchHelper service is created from the connection's factory, not from the
			// document's.
			xMultiServiceFactory = (XMultiServiceFactory)UnoRuntime.queryInterface( XMultiServiceFactory.class, xMultiComponentFactory);

			Object dispatchHelper =
			xMultiServiceFactory.createInstance("com.sun.star.frame.DispatchHelper");
			xDispatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, dispatchHelper);

			XTextViewCursorSupplier xTextViewCursorSupplier =
				(XTextViewCursorSupplier) UnoRuntime.queryInterface(XTextViewCursorSupplier.class,
				                                                          xTextDocument.getCurrentController());
			// The view cursor and the selection supplier both come from the current controller.
			// Selecting a cell range below therefore sets what the dispatched Copy and Paste
			// commands work on.
			xTextViewCursor = xTextViewCursorSupplier.getViewCursor();
			xViewCursor     = (XViewCursor) UnoRuntime.queryInterface(XViewCursor.class, xTextViewCursor);
			
			XSelectionSupplier xSelectionSupplier =	(XSelectionSupplier) UnoRuntime.queryInterface(XSelectionSupplier.class, xTextDocument.getCurrentController());
			
			XFrame xFrame = xTextDocument.getCurrentController().getFrame();
			// Dispatches are sent to the document's frame.
			xDispatchProvider = (XDispatchProvider) UnoRuntime.queryInterface(XDispatchProvider.class, xFrame);

			document = replacer.getDocument();

			// Order matters here. Placeholders must be scanned before addGenericPlaceholder and
			// replace1To1Placeholder run, because both only act on names in that set.
			findPlaceholders();

			// Adds to the replacer's context the values it does not have yet, looked up in the
			// Document, its linked documents and the application values.
			addGenericPlaceholder(replacer);

			ContextData contextdata = replacer.getContext();
			// Each context field name found in the document is replaced wherever it occurs, before
			// any table is expanded.
			replace1To1Placeholder(contextdata);

			XNameAccess       tableNameAccess = xTablesSupplier.getTextTables();
			Set<String> allTables = new HashSet<>();
			// Holds the document's table names and the table variants actually filled;
			// removeSections works on the difference.
			Set<String> processedTables = new HashSet<>();

			// The progress total is fixed before the table loop starts.
			initLoadingBar(contextdata, tableNameAccess);

			for ( String tableName : tableNameAccess.getElementNames() )
			{
				allTables.add(tableName);

				// Only tables named in the context are expanded. Any other table goes to the else
				// branch and only gets row removal and report formats.
				if ( contextdata.getTableNames().contains(tableName) )
				{
					// Tries the name itself and then nine suffixed variants. For "Items" these are
					// "Items", "Items2" up to "Items10", each filled with the rows of "Items".
					for ( int tableSuffix = 1; tableSuffix <= 10; tableSuffix++ )
					{
						Object   table = null;
						String tableNameWithSuffix = tableName + tableSuffix;
						if (( tableSuffix == 1 ))
						{
							tableNameWithSuffix = tableName;
						}
						if (tableNameAccess.hasByName(tableNameWithSuffix))
						{
							// Consider a table whose own name ends in a digit and which was
							// already processed, for example "Items2" filled as the second variant
							// of "Items". The loop stops here instead of filling it again.
							if (processedTables.contains(tableName) && Character.isDigit(tableName.charAt(tableName.length() - 1)))
							{
								break;
							}
							table =  tableNameAccess.getByName(tableNameWithSuffix);
						}
						else
						{
							// A variant not found by name may still be a table whose top-left cell
							// carries the marker ${{ plus the variant name. A null result means
							// the variant is skipped.
							table = getTableByTableMarker(tableNameWithSuffix, tableNameAccess);
						}
						
						if (table != null)
						{
							// Records the variant name, so a section of the same name survives
							// removeSections.
							processedTables.add(tableNameWithSuffix);

							XTextTable    xTextTable    = (XTextTable) UnoRuntime.queryInterface(XTextTable.class, table);
							XCellRange    xCellRange    = (XCellRange) UnoRuntime.queryInterface(XCellRange.class, xTextTable);
							XTableColumns xTableColumns = xTextTable.getColumns();
							XTableRows    xTableRows    = xTextTable.getRows();

							// The first row containing ${ starts the template block. A result of
							// -1 means there is no placeholder row: no rows are added, but markers
							// and formats are still handled.
							int baseRowIndex = getBaseRowIndex(xCellRange, xTableColumns, xTableRows);

							if ( baseRowIndex >= 0 )
							{
								
								// Every row from the first placeholder row to the table's end
								// forms the block that is repeated per entry. A 5-row table with
								// placeholders first in row 1 gives a block of 4 rows.
								int baseRows  = xTableRows.getCount() - baseRowIndex;

								List<ContextData> contextDataList = contextdata.getTableRows(tableName);

								// Adds room directly after the block for every entry but the
								// first. With the block at row 1, 2 block rows and 3 entries, 4
								// rows are inserted at index 3.
								xTableRows.insertByIndex(baseRowIndex + baseRows, (contextDataList.size() - 1) * baseRows);
								
								int columnCount = xTableColumns.getCount();

								// The source range spans all columns of the block.
								XCellRange xSourceCellRange = xCellRange.getCellRangeByPosition(0, baseRowIndex, columnCount - 1, baseRowIndex + baseRows - 1);

								xSelectionSupplier.select(xSourceCellRange);
								// With a single column, the view cursor is also extended with
								// gotoEnd(true) before Copy is dispatched.
								if (columnCount == 1)
									xTextViewCursor.gotoEnd(true);
								xDispatchHelper.executeDispatch(xDispatchProvider, ".uno:Copy", "", 0, null);
								// Pastes the copied block into each following slot, so the new
								// rows get the template's content and formatting.
								for ( int y = 1; y < contextDataList.size(); y++ )
								{
									// Slot y starts at baseRowIndex + baseRows*y and ends
									// baseRows-1 rows later. With the block at row 1 and 2 rows, y
									// 1 gives rows 3 to 4 and y 2 gives rows 5 to 6.
									int      sY          = baseRowIndex + baseRows * y;
									int	     eY			 = baseRowIndex + (baseRows * y - 1) + baseRows;
									XCellRange xTargetCellRange = xCellRange.getCellRangeByPosition(0,sY, columnCount - 1, eY);

									xSelectionSupplier.select(xTargetCellRange);
									xDispatchHelper.executeDispatch(xDispatchProvider, ".uno:Paste", "", 0, null);
								}

								// Row y of the expanded block belongs to entry y / baseRows: with
								// 2 block rows, rows 0 and 1 use entry 0 and rows 2 and 3 use
								// entry 1. Only text cells are touched.
								for ( int y = 0; y < contextDataList.size() * baseRows; y++ )
								{
									ContextData contextData = contextDataList.get(y / baseRows);
									for ( int x = 0; x < columnCount; x++ )
									{
										XCell xCell                    = xCellRange.getCellByPosition(x, baseRowIndex + y);
										CellContentType cellContentType = xCell.getType();

										if ( cellContentType.equals(CellContentType.TEXT) )
										{
											XText       xCellText        = (XText) UnoRuntime.queryInterface(XText.class, xCell);
											XTextCursor xCellTextCursor = xCellText.createTextCursor();
											// The cursor spans the whole cell text, so the final
											// setString replaces the entire cell.
											xCellTextCursor.gotoEnd(true);
											// y, the row offset inside the expanded block, is what
											// reaches PlaceHolderOption.apply as the row index.
											String replacement   = getCellReplacementString(xCellText.getString(), xCellTextCursor, y, contextData);
											// The options are everything after the first colon of
											// the cell text, closing brace included;
											// getPlaceHolderType cuts that brace off.
											String placeHolderOptions = J.afterFirst(xCellText.getString(), ":");
											PlaceHolderType placeHolderType = getPlaceHolderType(replacement, placeHolderOptions);
											if (placeHolderType == PlaceHolderType.HTML) {
												insertHTML(xCellTextCursor, replacement);
											} else if (placeHolderType == PlaceHolderType.GRAPHIC) {
												dispatchInsertGraphic(xCellTextCursor, replacement);
											} else {
												xCellTextCursor.setString(replacement);
											}
										}
									}
									// Advances the progress counter once per filled row.
									ThreadInfo.count();
								}
								// Moves the view cursor to the start of the body text and selects
								// the table's first cell; a missing first cell is ignored.
								inductFormulaCalculations(xCellRange, xSelectionSupplier);

							}
							// Runs for every found variant, with or without a placeholder row.
							// Marker rows are removed before borders and report formats are
							// applied.
							removeEmptyRows(xTableRows, xTableColumns, xCellRange);

							addCellBorders(xTableRows, xTableColumns, xCellRange);

							addReportFormats(xTableRows, xTableColumns, xCellRange);
						}
					}
				}
				else
				{
					// Tables without context data are not expanded.
					Object    table     = tableNameAccess.getByName(tableName);
					XTextTable xTextTable    = (XTextTable) UnoRuntime.queryInterface(XTextTable.class, table);
					XTableColumns xTableColumns = xTextTable.getColumns();
					XTableRows    xTableRows    = xTextTable.getRows();
					XCellRange    xCellRange    = (XCellRange) UnoRuntime.queryInterface(XCellRange.class, xTextTable);

					removeEmptyRows(xTableRows, xTableColumns, xCellRange);
					addReportFormats(xTableRows, xTableColumns, xCellRange);
				}
			}
			// Sections named like a document table that was not filled are deleted together with
			// their content.
			removeSections(allTables, processedTables);
			// The text has changed since the first scan, so placeholders are collected and
			// replaced again. Names already in the replacer context are skipped by
			// addGenericPlaceholder.
			findPlaceholders();
			addGenericPlaceholder(replacer);
			replace1To1Placeholder(contextdata);
			// Any placeholder, row, report or border marker still in the text is removed now,
			// after every pass that reads them.
			removeControlPhrases();
			// Indexes are refreshed only after all text changes, so they reflect the final
			// content.
			reloadTablesOfContents(xTextDocument);

			XStorable xStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class, xTextDocument);
			// Applies when the system property bsm.openoffice.intermediateExport is true and the
			// target is not ODT. The document is first saved as a temporary ODT and reopened, and
			// the export is made from that reopened copy.
			boolean useIntermediateExport = Value.toBoolean(System.getProperty("bsm.openoffice.intermediateExport", "false"));
			if (outputFormat != Format.ODT && useIntermediateExport) {
				File tmp = File.createTempFile(RandomStringUtils.random(16, true, true), ".odt");
				PropertyValue[] properties = OOFilters.propertiesForSave(Format.ODT);
				xStorable.storeToURL(tmp.toURI().toURL().toExternalForm(), properties);
				XTextDocument source = connection.getTextDocument(connection.openFile(xDesktop, tmp));
				xStorable = (XStorable) UnoRuntime.queryInterface(XStorable.class, source);
			}

			// storeToURL writes the filled document to the target in the requested format; the
			// open document keeps its own location.
			URL store_URL = absoluteTargetFile.toURI().toURL();

			PropertyValue[] properties = OOFilters.propertiesForSave(outputFormat);
			xStorable.storeToURL(store_URL.toExternalForm(), properties);
			// When several results are collected, the file just written is appended to the
			// combined file.
			if (!printSinglePage)
				attachToMultipleDokument(connection, absoluteTargetFile, printMultibeleFileName, outputFormat);
		}
		catch (ErrorCodeIOException ex)
		{
			// UNO error codes are logged with their number and rethrown, so the retry loop still
			// sees the failure.
			BsmLogger.logger.fatal("Error code in uno '" + ex.ErrCode + "'", ex);
			throw ex;
		}
		// Reached only when no exception left the try block.
		ThreadInfo.stop();
	}

	/**
	 * Sets the progress total: scanned placeholders that have a context value, plus the entry
	 * count of every document table named in the context. Three such placeholders and a 5-entry
	 * table give 8.
	 */
	private void initLoadingBar(ContextData contextdata, XNameAccess tableNameAccess) {
		int count = 0;
		for (String placeholder : placeholders) {
			Value value = contextdata.getValue(placeholder);
			if (value != null)
				count++;
		}
		Set<String> tableNames = contextdata.getTableNames();
			for (String table : tableNameAccess.getElementNames()) {
					if (tableNames.contains(table))	{
						int tableSize = contextdata.getTableRows(table).size();
						count += tableSize;
					}
			} 
		ThreadInfo.start(count);
	}

	/**
	 * Collapses the view cursor to the start of the body text, then selects the top-left cell of
	 * the given table. An IndexOutOfBoundsException from that cell is swallowed.
	 */
	private void inductFormulaCalculations(XCellRange xCellRange, XSelectionSupplier xSelectionSupplier) {
			try {
						XTextRange range = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xTextDocument.getText().createTextCursor());
						xTextViewCursor.gotoRange(range, false);  
						xSelectionSupplier.select(xCellRange.getCellRangeByPosition(0,0,0,0));
					} catch (IndexOutOfBoundsException f) {
					}
	}

	/**
	 * Rewrites every ${...} in a cell's text with its context value, left to right. Each pass
	 * restarts at the first remaining opening, so "Qty ${amount} pcs" with amount 5 becomes "Qty 5
	 * pcs".
	 */
	private String getCellReplacementString (String cellContent, XTextCursor cellCursor, int rowIndex, ContextData values) throws UnknownPropertyException, PropertyVetoException, IllegalArgumentException, WrappedTargetException {
		StringBuilder content = new StringBuilder(cellContent);
		int start;

		while ((start = content.indexOf(PLACEHOLDER_SYNTAX_BEGIN)) >= 0) {
			// The end is the first closing brace anywhere in the text; without one, the
			// placeholder runs to the last character.
			int end;
			// beginn und ende des template feldes merken
			if ( (end = content.indexOf("}"))<0 )
				end = content.length()-1;
			StringBuilder placeholder = new StringBuilder(content.subSequence(start, end + 1));

			//verarbeitungsmöglichkeiten des inhalte merken
			String options = "";
			// With options, "${amount:X}" yields the options "X" and is reduced to "${amount}"
			// before its name is taken.
			int colon  = placeholder.indexOf(":");
			if (colon != -1) {
				//verarbeitungsmöglichkeiten auslesen
				options = getPlaceholderOptions(placeholder.toString());
				//verarbeitungsmöglichkeiten aus textfeld löschen
				placeholder.replace(colon, placeholder.length() - 1, "");
			}

			//feldname ohne $, {, }
			String placeholderName = getPlaceholderName(placeholder.toString());

			//wert des kompletten feldes
			Value value = values.getValue(placeholderName);
			String replacement = "";
			// A missing or null value becomes the empty string, so the placeholder disappears
			// rather than staying in the cell.
			if (value != null && !value.isNull())
				replacement = value.stringValue();
			//ersetzen
			if (!options.isEmpty()) {
				// With options, the value goes through PlaceHolderOption.apply. Without options,
				// dynamicBoldAndUnderline strips a leading bold or underline prefix and formats
				// the cell cursor.
				replacement = PlaceHolderOption.apply(placeholderName, replacement, options, application, document, rowIndex, cellCursor);
			} else {
				replacement = dynamicBoldAndUnderline(replacement, cellCursor);
			}
			placeholder.replace(0, placeholder.length(), replacement);
			content.replace(start, end + 1, placeholder.toString());
		}
		return content.toString();
	}

	/**
	 * Returns the text between the first colon and the first closing brace, so "${a:b:c}" gives
	 * "b:c". Without a colon it returns an empty string.
	 */
	private String getPlaceholderOptions(String placeholder) {
		int start = placeholder.indexOf(':');
		String options = "";
		if (start != -1) {
			options = placeholder.substring(++start, placeholder.indexOf('}'));
		}
		return options;
	}

	/**
	 * Drops all spaces, the opening, and everything from a colon to the closing brace: "${ first
	 * name:X}" gives "firstname".
	 */
	private String getPlaceholderName(String placeholder) {
		return placeholder.replaceAll(" ", "").replaceAll("\\$\\{ *", "").replaceAll("(:.*)?}", "");
	}

	/**
	 * Deletes every section whose name equals a document table name that was not filled. After one
	 * deletion it recurses over a fresh name list and returns, since the section collection has
	 * changed. A failure is logged and the scan moves on to the next name.
	 */
	private void removeSections(Set<String> allTables, Set<String> processedTables) {
		XTextSectionsSupplier xTextSectionsSupplier =	(XTextSectionsSupplier) UnoRuntime.queryInterface(XTextSectionsSupplier.class , xTextDocument);
		XNameAccess sectionNameAccess = xTextSectionsSupplier.getTextSections();
		for (  String sectionName : sectionNameAccess.getElementNames()) {
			if (allTables.contains(sectionName) && !processedTables.contains(sectionName)) {
				try {
					Object section = sectionNameAccess.getByName(sectionName);
					XTextSection xTextSection = (XTextSection) UnoRuntime.queryInterface(XTextSection.class, section);
					XTextContent xTextContent = (XTextContent) UnoRuntime.queryInterface(XTextContent.class, xTextSection);
					XTextRange findRange = xTextContent.getAnchor();
					XText rangeStart = findRange.getStart().getText();
					// The anchor text is cleared before the section object is disposed, so the
					// content goes with it.
					findRange.setString("");
					xTextSection.dispose();
					XTextCursor cursor = rangeStart.createTextCursorByRange(rangeStart);
					cursor.goLeft((short) 0, false);
					cursor.setString("");
					removeSections(allTables, processedTables);
					return;
				} catch (Exception e) {
					application.log(e);
				}
			}
		}
	}

	/**
	 * Hands each cell whose text contains _REPORT_ to ReportFormat, with the text before the first
	 * _REPORT_ as its format string. The row count is read again on each pass, so rows that
	 * ReportFormat adds or removes are seen.
	 */
	private void addReportFormats(XTableRows xTableRows, XTableColumns xTableColumns, XCellRange xCellRange) {
		for (int rowIndex = 0; rowIndex < getRowCount(xTableRows); rowIndex++) {
			int columnCount = getColumnCount(xTableColumns, xCellRange, rowIndex);
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				String cellString = getCellString(xCellRange, columnIndex,rowIndex);
				if (cellString.contains("_REPORT_")) {
					String reportFormats = J.beforeFirst(cellString, "_REPORT_");
					ReportFormat reportFormat = new ReportFormat(xCellRange, rowIndex, columnIndex, columnCount, reportFormats, application);
					reportFormat.format();
				}
			}
		}
	}

	/**
	 * Returns the cell text, or an empty string when the position is out of range or the cell has
	 * no text interface.
	 */
	private String getCellString(XCellRange xCellRange, int columnIndex, int rowIndex) {
		String cellString = "";
		XCell xCell = null;
		XText xCellText = null;
		try {
			xCell = xCellRange.getCellByPosition(columnIndex, rowIndex);
		} catch (IndexOutOfBoundsException e) {}
		if (xCell != null){
			xCellText = (XText) UnoRuntime.queryInterface(XText.class, xCell);
			cellString = xCellText != null ? xCellText.getString() : cellString;
		}
		return cellString;
	}

	/**
	 * Tries every context field name; replaceAndFormat returns at once for names not in the
	 * scanned set.
	 */
	private void replace1To1Placeholder(ContextData contextdata) throws Exception {
		for ( String placeholderName : contextdata.getFieldNames() ) {
			replaceAndFormat(placeholderName, contextdata);
		}
	}

	/**
	 * Concatenates each row's cell texts and deletes rows whose trimmed result starts with
	 * REMOVE_ROW_ON_EMPTY. A row ["", "REMOVE_ROW_ON_EMPTY"] is removed, while ["x",
	 * "REMOVE_ROW_ON_EMPTY"] stays because its text starts with x.
	 */
	private void removeEmptyRows(XTableRows xTableRows,
			XTableColumns xTableColumns, XCellRange xCellRange) {
		for (int rowIndex = 0; rowIndex < getRowCount(xTableRows); rowIndex++)
		{
			StringBuilder rowText = new StringBuilder();
			for (int columnIndex = 0; columnIndex < getColumnCount(xTableColumns, xCellRange, rowIndex); columnIndex++) {
				String cellString = getCellString(xCellRange, columnIndex, rowIndex);
				if (!cellString.isEmpty()) {
					rowText.append(cellString);
				}
			}
			if (rowText.toString().trim().startsWith(REMOVE_ROW_ON_EMPTY)) {
				xTableRows.removeByIndex(rowIndex, 1);
				// Steps back so the row that moved up into this index is checked too.
				rowIndex--;
			}
		}
	}

	/**
	 * Scans rows top to bottom and cells left to right, returning the first row index that
	 * contains ${, or -1.
	 */
	private int getBaseRowIndex(XCellRange xCellRange, XTableColumns xTableColumns, XTableRows xTableRows)
	{
		int result = -1;
		for (int rowIndex = 0; rowIndex < getRowCount(xTableRows); rowIndex++){
			for (int columnIndex = 0; columnIndex < getColumnCount(xTableColumns, xCellRange, rowIndex); columnIndex++) {
				String cellString = getCellString(xCellRange, columnIndex, rowIndex);
				if (cellString.contains(PLACEHOLDER_SYNTAX_BEGIN)) {
					result = rowIndex;
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the table's column count when it is positive. Otherwise it probes cells of the given
	 * row from index 0 until one is out of range, so the result is that row's cell count.
	 */
	private int getColumnCount(XTableColumns tableColumns, XCellRange cellRange, int indexrow) {
		int result = 0;
		if ( tableColumns.getCount() > 0 ) {
			result = tableColumns.getCount();
		} else {
			try {
				while ( true ) {
					cellRange.getCellByPosition(result, indexrow);
					result++;
				}
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return result;
	}

	/**
	 * Returns 0 when the count cannot be read, which ends any loop that uses it.
	 */
	private int getRowCount(XTableRows tableRows)
	{
		int ret = 0;
		try
		{
			ret = tableRows.getCount();
		}
		catch (Exception e)
		{}
		return ret;
	}


	/**
	 * Replaces each occurrence of one placeholder name, with or without options, across the whole
	 * document. The value goes in as plain text, as HTML with a bookmark, or as a graphic. The
	 * context must hold a value for the name, since that value's toString is taken directly.
	 */
	private void replaceAndFormat(String placeholderName, ContextData contextData) throws Exception
	{
		if (!placeholders.contains(placeholderName)) {
			return;
		}

		XReplaceable xReplaceable = (XReplaceable) UnoRuntime.queryInterface(XReplaceable.class, xTextDocument);

		// Create replace descriptor
		XReplaceDescriptor xReplaceDescriptor = xReplaceable.createReplaceDescriptor();
		xReplaceDescriptor.setPropertyValue("SearchRegularExpression", Boolean.TRUE);
		xReplaceDescriptor.setPropertyValue("SearchCaseSensitive", Boolean.TRUE);
		// With escaping on, the name total yields the search regex \$\{total(:[^\{\}]*)?\}, which
		// matches both ${total} and ${total:fmt}.
		xReplaceDescriptor.setSearchString(escape(PLACEHOLDER_SYNTAX_BEGIN) + placeholderName + escape(PLACEHOLDER_SYNTAX_END));

		XTextRange findRange    = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xReplaceable.findFirst(xReplaceDescriptor));
		boolean    first        = true;

		while (findRange != null) {
			// Row index 0 is passed, because these placeholders are not part of a table entry.
			String replacementValue = getReplacementValue(findRange, placeholderName, contextData.getValue(placeholderName).toString(), 0, true);

			String placeHolderOptions = J.afterFirst(findRange.getString(), ":");
			PlaceHolderType placeHolderType = getPlaceHolderType(replacementValue, placeHolderOptions);

			//schriftart html feld filtern
			VisualConfig visual = VisualConfig.getInstance(application);
			// The HTML editor handling applies only when one of the two settings is on and the
			// Document has a value for this name whose HtmlEditor property is true.
			boolean checkType = visual.getHtmlEditorApplyToPrint();
			checkType = checkType || visual.getHtmlEditorFilterTypeface();
			if (checkType) {
				if (document != null && document.hasValue(placeholderName)) {
					boolean isHtml = Value.toBoolean(document.getProperty(placeholderName, "HtmlEditor"));

					if (isHtml && visual.getHtmlEditorApplyToPrint()) {
						// Wraps the value in a div with the default alignment, size and typeface,
						// and forces HTML insertion. Left, 10pt and serif give <div
						// style="text-align:left;font-size:10pt;font-family:serif;">value</div>.
						String justify = visual.getHtmlEditorDefaultJustify();
						String fontSize = visual.getHtmlEditorDefaultFontSize();
						String typeface = visual.getHtmlEditorDefaultTypeface();
						String result = "";
						result = result + "<div style=\"";
						result = result + "text-align:" + justify + ";";
						result = result + "font-size:" + fontSize + ";";
						result = result + "font-family:" + typeface + ";";
						result = result + "\">";
						result = result + replacementValue;
						result = result + "</div>";
						replacementValue = result;
						placeHolderType = PlaceHolderType.HTML;
					}

					if (isHtml && visual.getHtmlEditorFilterTypeface()) {
							// Runs after the wrapping above, removing style blocks, font tags and
							// every font-family declaration in the value.
							replacementValue = replacementValue.replaceAll("<style.*</style>", "");
							replacementValue = replacementValue.replaceAll("</?font[^>]*>", "");
							replacementValue = replacementValue.replaceAll("font-family *:[^\";\\\\]+;?", "");
					}
				}
			}

			XText       xText       = findRange.getText();
			// The HTML is inserted through a cursor created over the found range.
			XTextCursor xTextCursor = xText.createTextCursorByRange(findRange);
			
			switch (placeHolderType) {
			case HTML:
				insertHTML(xTextCursor, replacementValue);
				// A bookmark named after the placeholder is set at the start of that cursor.
				insertBookmark(xTextCursor.getStart(), placeholderName);
			break;
			case GRAPHIC:			
				// The graphic is inserted at the view cursor moved to the range. Any placeholder
				// text left there is caught later by removeControlPhrases.
				dispatchInsertGraphic(findRange, replacementValue);
			break;
			default:
				findRange.setString(replacementValue);
			}

			// Find next occurence
			findRange = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xReplaceable.findNext(findRange.getEnd(), xReplaceDescriptor));
			// Searching resumes at the end of the processed range, so replaced text is not
			// searched again. The progress counter moves once per name, not once per occurrence.
			if (first) {
				ThreadInfo.count();
				first = false;
			}
		}
	}

	/**
	 * Applies the bold and underline prefix handling when requested, then any options of the found
	 * text. "${total:fmt}" yields the options "fmt" once the trailing brace is cut.
	 */
	private String getReplacementValue(XTextRange findRange, String placeholderName, String replacementValue, int rowIndex, boolean dynamicBoldAndUnderline)
			throws UnknownPropertyException, PropertyVetoException, IllegalArgumentException, WrappedTargetException {
		if (replacementValue != null && dynamicBoldAndUnderline) {
			replacementValue = dynamicBoldAndUnderline(replacementValue, findRange.getText().createTextCursorByRange(findRange));
		}
		String placeHolderOptions = J.afterFirst(findRange.getString(), ":");
		// A null result from J.afterFirst means the found text carries no options.
		if (placeHolderOptions != null) {
			placeHolderOptions = placeHolderOptions.substring(0, placeHolderOptions.length() - 1);
			replacementValue = PlaceHolderOption.apply(placeholderName, replacementValue, placeHolderOptions, application,document, rowIndex, findRange.getText().createTextCursorByRange(findRange));
		}
		return replacementValue;
	}


	private String dynamicBoldAndUnderline(String replacementValue, XTextCursor xTextCursor) throws UnknownPropertyException, PropertyVetoException, IllegalArgumentException, WrappedTargetException
	{
		Map<String, Object> properties = new HashMap<>();
		if (replacementValue != null && xTextCursor != null)
		{
			String ooUnderLine = "UNDERLINE ";
			String ooBold = "BOLD ";
			String rtfUnderLine = "\\ul ";
			String rtfBold = "\\b ";
			if (replacementValue.startsWith(rtfBold)) {
				replacementValue = replacementValue.substring(rtfBold.length());
				properties.put("CharWeight", 150f);
			} else if (replacementValue.startsWith(ooBold)) {
				replacementValue = replacementValue.substring(ooBold.length());
				properties.put("CharWeight", 150f);
			} else if (replacementValue.startsWith(rtfUnderLine)) {
				replacementValue = replacementValue.substring(rtfUnderLine.length());
				properties.put("CharUnderline", 1);
			} else if (replacementValue.startsWith(ooUnderLine)) {
				replacementValue = replacementValue.substring(ooUnderLine.length());
				properties.put("CharUnderline", 1);
			}
			XPropertySet xCursorProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, xTextCursor);

			for (String key :  properties.keySet())
				xCursorProps.setPropertyValue(key, (Object) properties.get(key));

			return replacementValue;
		}
		return null;
	}

	/**
	 * Starts from HTML when the value contains "</", and DEFAULT otherwise. Options that start
	 * with the TYPE syntax override this with the enum constant named up to the next colon, so
	 * "<TYPE syntax>GRAPHIC:x}" yields GRAPHIC. An unknown name is logged and the earlier result
	 * kept.
	 */
	private PlaceHolderType getPlaceHolderType(String replacementValue, String placeHolderOptions) {
		PlaceHolderType result;
		if (replacementValue != null && replacementValue.contains("</")) {
			result = PlaceHolderType.HTML;
		} else {
			result = PlaceHolderType.DEFAULT;
		}
		if (placeHolderOptions != null && !placeHolderOptions.isEmpty()) {
			// Cuts the closing brace that the caller's options still carry.
			placeHolderOptions = placeHolderOptions.substring(0, placeHolderOptions.length() - 1);
			if (placeHolderOptions.startsWith(PlaceHolderOption.TYPE.getSyntax())) {
				String typeString = J.after(placeHolderOptions, PlaceHolderOption.TYPE.getSyntax());
				int index = typeString.indexOf(':');
				if (index < 0)
					index = typeString.length();
				typeString = typeString.substring(0, index);
				try {
					result = PlaceHolderType.valueOf(typeString);
				} catch (Exception ex) {
					BsmLogger.logger.fatal("Unknown type for OpenOffice placeholder '" + placeHolderOptions);
				}
			}
		}
		return result;
	}

	/**
	 * Backslash-escapes $, { and } for the office regex search, so "${" becomes "\$\{". With the
	 * system property bsm.openoffice.noRegexEscaping true, the text is returned unchanged.
	 */
	private String escape(String searchString)
	{
		boolean escape = ! Value.toBoolean(System.getProperty("bsm.openoffice.noRegexEscaping","0"));
		if ( !escape )
			return searchString;

		return J.replace(J.replace(J.replace(searchString,"$","\\$"),"{","\\{"),"}","\\}");
	}

	/**
	 * Runs a regex replace over the whole document, but only after findFirst shows at least one
	 * match.
	 */
	private void replaceAll(String regExp, String replacement) throws Exception {
		XReplaceable xReplaceable = (XReplaceable) UnoRuntime.queryInterface(XReplaceable.class, xTextDocument);

		// Create replace descriptor
		XReplaceDescriptor xReplaceDescriptor = xReplaceable.createReplaceDescriptor();
		xReplaceDescriptor.setPropertyValue("SearchRegularExpression", Boolean.TRUE);
		xReplaceDescriptor.setSearchString(regExp);

		XTextRange findRange = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xReplaceable.findFirst(xReplaceDescriptor));
		if ( findRange != null ) {

			xReplaceDescriptor.setReplaceString(replacement);
			xReplaceable.replaceAll(xReplaceDescriptor);
		}
	}

	/**
	 * Single-page variant: the result is written only to printFile and never appended to a
	 * combined file.
	 */
	public boolean replace(Application application, OOConnectionPool connectionPool, TemplateReplacer replacer, File openOfficeTemplate,
			EasyFile printFile, Format outputFormat)
	{
		return replace(application, connectionPool, replacer, openOfficeTemplate, printFile, outputFormat, true, null);
	}

	/**
	 * Copies the template to a temp file, then makes up to bsm.openoffice.performTries attempts
	 * (default 10), each on a freshly fetched pooled connection. Returns whether one attempt
	 * succeeded. A missing template instead throws a RuntimeException with a localized not-found
	 * message.
	 */
	public boolean replace(Application application, OOConnectionPool connectionPool, TemplateReplacer replacer, File openOfficeTemplate,
			EasyFile printFile, Format outputFormat, boolean printSinglePage, String printMultibeleFileName)
	{
		this.application = application;
		File newSourceFile = null;
		try {
			{
				if (openOfficeTemplate == null || !openOfficeTemplate.exists())
				{
					String      path    = (openOfficeTemplate != null) ? openOfficeTemplate.getPath() : "";
					LocalizedString message = Loc.name("OpenOffice template");
					message.append(Phrase.notFound(Loc.untranslated("\"" + path + "\"")));
					throw new RuntimeException(message.toString(application));
				}
				// The copy keeps the template's extension: "letter.odt" gives a temp file whose
				// name starts with "letter-" and ends with ".odt".
				String templateName = openOfficeTemplate.getName();
				String templateExtension = "";
				if (templateName.indexOf('.') != -1) {
					templateExtension = "." + J.afterLast(templateName, ".");
					templateName = J.beforeLast(templateName, ".");
				}
				try {
					newSourceFile = File.createTempFile(templateName + "-" , templateExtension);
					newSourceFile.deleteOnExit();
					FileUtils.copy(openOfficeTemplate, newSourceFile);
					openOfficeTemplate = newSourceFile;
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			OOConnection connection = null;
			int tries = Value.toInt(System.getProperty("bsm.openoffice.performTries", "10"));
			boolean success = false;
			Throwable exception = null;
			// With tries at 0 or below, no attempt is made: success stays false, nothing is logged
			// and false is returned.
			while (!success && tries > 0) {
				tries--;
				exception = null;
				int connectionTimeoutSec = Value.toInt(System.getProperty("bsm.openoffice.timeout.connection", "60"));
				// Fetching a connection runs under bsm.openoffice.timeout.connection seconds
				// (default 60), and the fill under bsm.openoffice.timeout.perform seconds (default
				// 600).
				Timeout connectionTimeout = new Timeout(connectionTimeoutSec * 1000);
				try {
					connection = connectionPool.fetch();
					connectionTimeout.deactivate();
					int performTimeoutSec = Value.toInt(System.getProperty("bsm.openoffice.timeout.perform", "600"));
					Timeout performTimeout = new Timeout(performTimeoutSec * 1000);
					replace(connection, replacer, openOfficeTemplate, printFile, outputFormat, printSinglePage, printMultibeleFileName);
					performTimeout.deactivate();
					success = true;
				} catch (Exception ex) {
					// Only the last failure is kept for the report after the loop.
					exception = ex;
				} finally {
					// Each attempt returns its connection to the pool, even when fetch failed and
					// connection is still null.
					connectionPool.release(connection);
					connection = null;
					connectionTimeout.deactivate();
				}
			}
			if (!success && exception != null) {
				// Timeouts and interrupted runs show a busy warning when there is a GUI and are
				// logged otherwise; any other failure is logged.
				if (exception instanceof TimeoutException || (exception instanceof RuntimeException && exception.toString().contains("InterruptedException"))) {
					if (application.hasGui()) {
						application.getCurrentView().showWarning(Loc.error("Office interface is busy, retry later"));
					} else {
						application.log(exception);
					}
				} else {
					application.log(exception);
				}
			}

			// Restores the application's default language when one is stored.
			String defaultLanguage = (String) application.getData("DefaultLanguage");
			if(defaultLanguage != null)
			{
				this.application.setLanguage(defaultLanguage);
			}
			return success;
		} finally {
			// The temp copy is deleted whatever the outcome; deleteOnExit above covers a delete
			// that does not happen here.
			if (newSourceFile != null && newSourceFile.exists()) {
				try {
					newSourceFile.delete();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Builds one combined file. If it does not exist yet, the file just written is opened and
	 * saved under the combined name. Otherwise the combined file is opened, the new file is
	 * inserted at its end, and the result is saved back with storeAsURL in the same format.
	 */
	private void attachToMultipleDokument(OOConnection connection, File attachFile, String multipleFileName, Format outputFormat)
			throws Exception
	{
		File multipleFile = new File(multipleFileName).getAbsoluteFile();
		URL store_URL = multipleFile.toURI().toURL();

		String attachFileUrl = attachFile.toURI().toURL().toString();

		boolean firstDocumet = false;

		if (!multipleFile.exists())
		{
			firstDocumet = true;
			multipleFile = attachFile;
		}

		XComponent xComponent = connection.openFile(connection.getDesktop(), multipleFile);
		XTextDocument xTextDocumentMutible = connection.getTextDocument(xComponent);

		if (!firstDocumet)
		{
			XText xText = xTextDocumentMutible.getText();

			XTextCursor curText = xText.createTextCursor();
			// The cursor sits at the very end, so each appended result follows the previous ones.
			curText.gotoEnd(false);

			XDocumentInsertable xInsCursor =
				(XDocumentInsertable) UnoRuntime.queryInterface(XDocumentInsertable.class, curText);
			PropertyValue[]  aProps = new PropertyValue[1];
			aProps[0] = new PropertyValue();

			// append the document at the end
			xInsCursor.insertDocumentFromURL(attachFileUrl, aProps);

		}

		XStorable  xStorable  = (XStorable) UnoRuntime.queryInterface(XStorable.class, xTextDocumentMutible);
		PropertyValue[] properties = OOFilters.propertiesForSave(outputFormat);
		xStorable.storeAsURL(store_URL.toExternalForm(), properties);

	}

	/**
	 * Looks for the first table whose top-left cell contains ${{ plus the name, for example
	 * "${{Items2". When found, replaceAll removes that marker from the document and the table is
	 * returned; otherwise the result is null. Errors reading a table are logged and the scan goes
	 * on.
	 */
	private Object getTableByTableMarker(String tableName, XNameAccess xNameAccess)throws Exception
	{
		XIndexAccess xIndexAccess  = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, xNameAccess);
		String tableMarkerSyntax = PLACEHOLDER_SYNTAX_BEGIN + "{";
		String tableMarker = tableMarkerSyntax +  tableName;

		for (int tableIndex = 0; tableIndex < xIndexAccess.getCount(); tableIndex++) {
			try {

				Object      existTableObj = xIndexAccess.getByIndex(tableIndex);
				XTextTable existTable    = (XTextTable) UnoRuntime.queryInterface(XTextTable.class, existTableObj);

				XCellRange xCellRange     = (XCellRange) UnoRuntime.queryInterface(XCellRange.class, existTable);
				String     textOfTopLeftCell = getCellString(xCellRange, 0, 0);

				if (textOfTopLeftCell.contains(tableMarker)) {
					replaceAll(tableMarker,"");
					return existTable;
				}
			} catch (IndexOutOfBoundsException e) {
				application.log(e);
			} catch (WrappedTargetException e) {
				application.log(e);
			}
		}
		return null;
	}

	/**
	 * Updates every document index, such as tables of contents, once the text has been filled;
	 * failures are logged per index.
	 */
	private void reloadTablesOfContents( XTextDocument textDocument )
	{
		XDocumentIndexesSupplier xDocumentIndexesSupplier =	(XDocumentIndexesSupplier) UnoRuntime.queryInterface(XDocumentIndexesSupplier.class, textDocument);

		XIndexAccess xIndexAccess = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, xDocumentIndexesSupplier
						.getDocumentIndexes());

		for ( int i = 0; i < xIndexAccess.getCount(); i++ )	{
			try	{
				Object documentIndex = xIndexAccess.getByIndex(i);
				XDocumentIndex xDocumentIndex = (XDocumentIndex) UnoRuntime.queryInterface(XDocumentIndex.class, documentIndex);
				xDocumentIndex.update();
			} catch (IndexOutOfBoundsException e) {
				application.log(e);
			} catch (WrappedTargetException e) {
				application.log(e);
			}
		}
	}

	/**
	 * Adds a border line to each side whose CellBorder syntax appears in the cell's text; a cell
	 * containing all four markers gets all four sides. The markers themselves are removed later by
	 * removeControlPhrases.
	 */
	private void addCellBorders(XTableRows tableRows, XTableColumns tableColumns, XCellRange tableRange) throws Exception
	{
		for (int rowIndex = 0; rowIndex < getRowCount(tableRows); rowIndex++ ) {
			for (int columnIndex = 0; columnIndex < getColumnCount(tableColumns, tableRange, rowIndex); columnIndex++)
			{
				String cellString = getCellString(tableRange, columnIndex, rowIndex);
				if (cellString.contains(CellBorder.TOP.getSyntax()) ||
						cellString.contains(CellBorder.BOTTOM.getSyntax()) ||
						cellString.contains(CellBorder.LEFT.getSyntax()) ||
						cellString.contains(CellBorder.RIGHT.getSyntax())) {
					XCell xCell = null;
					try {
						xCell = tableRange.getCellByPosition(columnIndex, rowIndex);
					} catch (IndexOutOfBoundsException e) {
						continue;
					}

					// 0.5 pt times 35.2778 hundredths of a millimetre per point is 17.64, which
					// rounds to a line width of 18.
					double lineWidthInPoints = 0.5;
					// points to 1/100 mm
					short lineWidth = (short) Math.round((35.27777777777778 * lineWidthInPoints));

					XPropertySet cellProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, xCell);
					BorderLine borderLine = new BorderLine();
					borderLine.OuterLineWidth = lineWidth;
					// One border line object serves every matched side; the property name comes
					// from the CellBorder constant.
					for (CellBorder cb : CellBorder.values())  {
						if (cellString.contains(cb.getSyntax())) {
								cellProps.setPropertyValue(cb.getPropertieName(), borderLine);
						}
					}
				}
			} 
		}
	}

	/**
	 * Once all passes are done, strips every remaining placeholder, the row-removal marker, each
	 * non-space word ending in _REPORT_ and each CellBorder marker, all as regex replaces.
	 */
	private void removeControlPhrases() throws Exception {
		String placeholder = escape(PLACEHOLDER_SYNTAX_BEGIN) + "([^{}]*)" + escape(PLACEHOLDER_SYNTAX_END);
		// remove remaining placeholders with or without options
		replaceAll(placeholder, "");

		replaceAll(REMOVE_ROW_ON_EMPTY, "");
		replaceAll("([^ ]*)_REPORT_","");

		for (CellBorder cb : CellBorder.values())  {
			replaceAll(cb.getSyntax(),"");
		}

	}


	/**
	 * Adds replacer values for scanned placeholders the context lacks. Names without a comma get a
	 * single value from getPlaceholderValue. Names whose first part is a non-null field of type 7,
	 * or of type 8 with a comma, are expanded per list entry with replacePosition. Failures are
	 * logged with the placeholder and the next name is tried.
	 */
	private void addGenericPlaceholder(TemplateReplacer replacer)
	{
		Set<String> alreadySetPlaceholders = replacer.getContext().getFieldNames();
		if ( document == null )
			return;

		for ( String placeholder : placeholders )
		{
			if (alreadySetPlaceholders.contains(placeholder))
				continue;

			try {
				String linkSeparator = ".";
				String linkSeparatorTableName = ",";

				boolean hasLinkedCollection = placeholder.contains(linkSeparatorTableName);

				if (!hasLinkedCollection) {
					String placeholderValue = getPlaceholderValue(document, placeholder);
					if ( placeholderValue != null )
						replacer.replace(placeholder, placeholderValue);
				}

				String field = null;

				// The field is the part before the first comma or, without a comma, the part
				// before the first dot.
				if (hasLinkedCollection) {
					field = J.beforeFirst(placeholder, linkSeparatorTableName);
				} else if (placeholder.contains(linkSeparator)) {
					field = J.beforeFirst(placeholder, linkSeparator);
				}

				if ((field != null) && (document.hasValue(field)) && !(document.getValue(field).isNull()) &&
						(document.getType(field) == 8 || document.getType(field) == 7)) {

					String tableName = null;
					String collectionField = null;
					String linkedPlaceholder = null;
					Document sourceDoc = null;

					// For type 7, the field is itself both the collection and the table name;
					// "items.price" reads price from each entry.
					if (document.getType(field) == 7 ) {
						tableName = field;
						collectionField = field;
						linkedPlaceholder = J.afterFirst(placeholder, linkSeparator);
						sourceDoc = document;
					} else if (hasLinkedCollection && document.getType(field) == 8) {

						// For type 8 with a comma, "a,b.c" gives table name "a,b", collection
						// field "b" and entry field "c". The link path "a" is followed to reach
						// the document holding b.
						tableName = J.beforeFirst(placeholder, linkSeparator);
						collectionField = J.afterLast(tableName, linkSeparatorTableName);
						linkedPlaceholder = J.afterFirst(placeholder, linkSeparator);

						String tablePart = tableName.replaceAll(linkSeparatorTableName, linkSeparator);
						String linkPath = J.beforeLast(tablePart, linkSeparator);

						sourceDoc = document.followLinks(linkPath, false, false, true , false);
					}

					if (sourceDoc != null && J.notEmpty(linkedPlaceholder) && J.notEmpty(tableName))  {
	
						DocumentField documentField = sourceDoc.getField(collectionField);
						ColumnConfig columnConfig = ColumnConfigField.get(application, sourceDoc.getTemplate(), collectionField, null);
						ListModel listModel = new StandardListModel(application, new ListConfig(), documentField.getProperties(),
								columnConfig, sourceDoc, sourceDoc.getIndex(collectionField), false, null, null, null, null, null);

						// Entries that are documents supply the entry field's value; other entries
						// supply their own localized value. Each value is handed over in list
						// order.
						for (ListEntry entry : listModel) {
								if (entry.isDocument()) {
								Document linkedDocument = entry.getDocument();
								String tablePlaceholderValue = getPlaceholderValue(linkedDocument, linkedPlaceholder);
								replacer.replacePosition(tableName, placeholder, tablePlaceholderValue);
							} else {
								replacer.replacePosition(tableName, placeholder, sourceDoc.getLocalizedValue(collectionField, entry.getValue()));
							}
						}
					}
				}
			} catch (Exception e) {
				application.log("Error printing placeholder ${" + placeholder + "}");
			}
		}
	}

	/**
	 * Resolves a name in three steps. First a field of the document itself; then a dotted path
	 * whose first field has type 8, following links and reading the field after the last dot, so
	 * "customer.address.city" reads city; finally the application values. Returns null when none
	 * applies.
	 */
	private String getPlaceholderValue(Document document, String placeholder) throws Exception
	{
		if ( document.hasValue(placeholder))	{

			int index = document.getIndex(placeholder);
			Value value = document.getValueForView(index);
			// A null value of a type-3 field is shown as the localized form of false.
			if (value.isNull() && document.getField(index).getType() == 3) {
				value = new Value(false);
			}
			return document.getLocalizedValue(index,value);

		} else {
			String sep = ".";

			if (placeholder.contains(sep))
			{
				String fieldName = J.beforeFirst(placeholder, sep);

				if ( document.hasValue(fieldName) && document.getType(fieldName) == 8) {

					Document linkedDocument = document.followLinks(placeholder, false, false, false, false);

					if (linkedDocument != null)	{
							String linkedFieldName = J.afterLast(placeholder, sep);
						if ( linkedDocument.hasValue(linkedFieldName) )	{
							int	index = linkedDocument.getIndex(linkedFieldName);
							Value value = linkedDocument.getValueForView(index);
							if (value.isNull() && linkedDocument.getField(index).getType() == 3) {
								value = new Value(false);
							}
							return linkedDocument.getLocalizedValue(index,value);
						}
					}
				}
			}
			Value value = application.getApplicationValues().get(placeholder);
			if (value != null)
				return value.stringValue();

			return null;	
		}
	}

	/**
	 * Rebuilds the placeholder set from a regex search over the whole document; "${total:fmt}" and
	 * "${total}" both add "total". Spaces are kept, unlike in getPlaceholderName. Errors setting
	 * up the search are logged and the search still runs.
	 */
	private void findPlaceholders() {
		placeholders.clear();
		XSearchable xSearchable = (XSearchable) UnoRuntime.queryInterface(XSearchable.class, xTextDocument);
		XSearchDescriptor xSearchDescriptor = xSearchable.createSearchDescriptor();
		try {
			xSearchDescriptor.setPropertyValue("SearchRegularExpression", true);
			xSearchDescriptor.setPropertyValue("SearchCaseSensitive", true);
		} catch (Exception e ) {
			application.log(e);
		}
		xSearchDescriptor.setSearchString(escape(PLACEHOLDER_SYNTAX_BEGIN) + "[^{}]*" + escape(PLACEHOLDER_SYNTAX_END));
		XIndexAccess xIndexAccess = xSearchable.findAll(xSearchDescriptor);
		for (int i = 0; i < xIndexAccess.getCount(); ++i) {
			XTextRange range = null;
			try {
				range = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xIndexAccess.getByIndex(i));
			} catch (Exception e) {
				application.log(e);
			}
			if (range	!= null) {
				String rangeString = range.getString();
				String placeholder = J.after(rangeString, PLACEHOLDER_SYNTAX_BEGIN);
				placeholder = placeholder.replaceAll(PLACEHOLDER_SYNTAX_END, "");
				placeholders.add(placeholder);
			}
		}
	}

	/**
	 * Wraps the fragment in an HTML body, writes it to a temp file, inserts that file at the
	 * cursor through XDocumentInsertable, and deletes the file afterwards. Insertion errors are
	 * logged.
	 */
	@Deprecated
	private void insertHtmlLegacy(XTextCursor textCursor, String htmlBlock) {
			htmlBlock = "<html> <head> </head> <body> "+ htmlBlock + " </body> </html> ";
			File tempHTMLFile = null;
			try {
				tempHTMLFile = createHtmlTempFile(htmlBlock);
				XDocumentInsertable docInsertable = (XDocumentInsertable)UnoRuntime.queryInterface(XDocumentInsertable.class, textCursor);
				String attachFileUrl = tempHTMLFile.toURI().toURL().toString();
				docInsertable.insertDocumentFromURL(attachFileUrl, new PropertyValue[]{});
			} catch (Exception e) {
				application.log(e, "Error inserting HTML in document");
			}
			if (tempHTMLFile != null && tempHTMLFile.exists()) tempHTMLFile.delete();
	}

	/**
	 * Writes the content as UTF-8 to the fixed file HtmlTempFile.html resolved by Fullname,
	 * deleting any earlier file of that name first.
	 */
	private File createHtmlTempFile(String content) throws Exception {
		File file = new File(Fullname.fullname("HtmlTempFile.html"));
		if (file.exists()) file.delete();
		FileOutputStream fs = new FileOutputStream(file);
		PrintStream ps = new PrintStream(fs, false, "UTF-8");
		ps.print(content);
		ps.flush();
		ps.close();
		fs.close();
		return file;

	}

	/**
	 * Replaces each <img> tag with a numbered token before the HTML is inserted. It then finds
	 * each token by literal, case-sensitive search and puts a graphic in its place, sized from the
	 * tag's style width and height. Tags without src are skipped, leaving their token for
	 * removeControlPhrases.
	 */
	private void insertHTML(XTextCursor cursor, String html) {
		Pattern pattern = Pattern.compile("<\\s*img[^>]+>");
		Matcher matcher = pattern.matcher(html);
		List<String> matches = new ArrayList<>();
		String result = html;
		while (matcher.find()) {
			int sIndex = matcher.start();
			int eIndex = matcher.end();
			String match = html.substring(sIndex, eIndex);
			matches.add(match);
			String replacement = PLACEHOLDER_SYNTAX_BEGIN + HTML_IMAGE_PLACEHOLDER + (matches.size() - 1) + "}";
			// Replacing the first literal occurrence keeps the numbering in tag order, even when
			// the same tag appears twice.
			result = StringUtils.replaceFirstLiteral(result, match, replacement);
		}
		insertHtmlLegacy(cursor, result);
		XReplaceable xReplaceable = (XReplaceable) UnoRuntime.queryInterface(XReplaceable.class, xTextDocument);
		final XReplaceDescriptor xReplaceDescriptor = xReplaceable.createReplaceDescriptor();
		try {
			xReplaceDescriptor.setPropertyValue("SearchCaseSensitive", true);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		for (int i = 0; i < matches.size(); i++) {
			String img = matches.get(i);
			String url = HtmlUtils.getProperty(img, "src");
			if (url == null) {
				continue;
			}
			String target = PLACEHOLDER_SYNTAX_BEGIN + HTML_IMAGE_PLACEHOLDER + i + "}";
			xReplaceDescriptor.setSearchString(target);
			XTextRange findRange = (XTextRange) UnoRuntime.queryInterface(XTextRange.class, xReplaceable.findFirst(xReplaceDescriptor));
			Integer width = parseStyleDimension(HtmlUtils.getStyleProperty(img, "width"));
			Integer height = parseStyleDimension(HtmlUtils.getStyleProperty(img, "height"));
			// A null width or height means the image's own pixel size is used.
			insertGraphic(findRange, url, width, height);
		}
	}

	/** Parses values like "0.45cm" by cutting off the two-character unit; percentages yield null. */
	private Integer parseStyleDimension(final String value) {
		// A value like "12.7px" becomes 12, because the int cast truncates the fraction.
		Integer result = null;;
		if (value != null && !value.contains("%")) {
			int cutoff = 2;
			String subst = value.substring(0, value.length() - cutoff);
			result = (int) Float.parseFloat(subst);
		}
		return result;
	}

	/**
	 * Inserts the image at its own pixel size.
	 */
	private void insertGraphic(XTextRange xTextRange, String url) {
		insertGraphic(xTextRange, url, null, null);
	}

	/**
	 * Inserts an image as a character-anchored graphic that absorbs the given range. The graphic
	 * provider comes from a newly bootstrapped component context. Errors, including a missing
	 * file, are logged.
	 */
	private void insertGraphic(XTextRange xTextRange, String url, Integer width, Integer height)
	{
		if (url == null || url.isEmpty()) return;
		XMultiServiceFactory xMultiServiceFactory = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, xTextDocument);
		try	{
			XGraphicProvider xGraphicProvider = GraphicProvider.create(Bootstrap.bootstrap());

			File file;
			// URLs of the REST binary endpoint are resolved to a local file through their last
			// path segment; any other URL is taken as a file path.
			if (url.contains("restapps/flyer/api/binary") ) {
				String entity = StringUtils.afterLast(url, "/");
				file = FlyerUtils.getFileFromRestEntityId(application, entity);
			} else {
				file = new File(url);
			}

			PropertyValue propertyUrl = new PropertyValue();
			propertyUrl.Name = "URL";
			propertyUrl.Value = "file:///" + file.getAbsolutePath();

			PropertyValue[] props = new PropertyValue[] { propertyUrl };
			XGraphic xGraphic = xGraphicProvider.queryGraphic(props);

			Object oGraphic = xMultiServiceFactory.createInstance("com.sun.star.text.TextGraphicObject");

			XTextContent xTextContentGraphic = (XTextContent) UnoRuntime.queryInterface(XTextContent.class, oGraphic);
			XPropertySet xGraphicPropertySet = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, oGraphic);

			// Missing dimensions come from the image's pixel size, read with ImageIO.
			if (width == null || height == null) {
				BufferedImage image = ImageIO.read(file);
				width = width == null ? image.getWidth() : width;
				height = height == null ? image.getHeight() : height;
			}

			// Anchored as a character so it flows with the text. The sizes below are pixel values
			// times 26, so 200 pixels become 5200.
			xGraphicPropertySet.setPropertyValue("AnchorType", TextContentAnchorType.AS_CHARACTER);
			xGraphicPropertySet.setPropertyValue("Graphic", xGraphic);

			// scale the dimensions by a fixed factor of 26
			xGraphicPropertySet.setPropertyValue("Width", width * 26);
			xGraphicPropertySet.setPropertyValue("Height", height * 26);

			XText xText = xTextRange.getText();
			// Absorb true makes the graphic replace the range, such as the image token.
			xText.insertTextContent(xTextRange, xTextContentGraphic, Boolean.TRUE);
		} catch(Exception ex) {
			application.log(ex);
		}
	}

	/**
	 * Moves the view cursor to the range, dispatches InsertGraphic as a link, then dispatches
	 * Escape. An existing local file is passed as a file URL; any other text must parse as a URL,
	 * or the error is logged with the address.
	 */
	private void dispatchInsertGraphic(XTextRange xTextRange, String url)
	{
		if ( url == null || url.isEmpty() )	return;
		try	{

			xTextViewCursor.gotoRange(xTextRange, false);
			File file = new File(url);
			String urlNormalized;
			if ( file.exists() && file.isFile() ) {
				urlNormalized = file.toURI().toURL().toString();
			} else {
				urlNormalized = new URL(url).toString();
			}
			PropertyValue[] args = new PropertyValue[4];

			args[0] = new PropertyValue();
			args[0].Name = "FileName";
			args[0].Value = urlNormalized;

			args[1] = new PropertyValue();
			args[1].Name = "FilterName";
			args[1].Value = "<All formats>";

			args[2] = new PropertyValue();
			args[2].Name = "AsLink";
			args[2].Value = true;

			args[3] = new PropertyValue();
			args[3].Name = "Style";
			args[3].Value = "Image";

			xDispatchHelper.executeDispatch(xDispatchProvider, ".uno:InsertGraphic", "", 0, args);
			xDispatchHelper.executeDispatch(xDispatchProvider, ".uno:Escape", "", 0, args);
		} catch(Exception e) {
			application.log(e, "Error inserting graphic in document: '"+ url + "'");
		}
	}

	/**
	 * Inserts a bookmark with the given name at the start of the range. Returns false instead of
	 * throwing when creation or insertion fails.
	 */
	private boolean insertBookmark( XTextRange xTextRange, String name )	{
			boolean	result	= true;
			try	{
				XMultiServiceFactory factory = (XMultiServiceFactory) UnoRuntime.queryInterface(
		        XMultiServiceFactory.class, xTextDocument);
		    Object bookmark = factory.createInstance("com.sun.star.text.Bookmark");
		    XNamed xNamed = (XNamed) UnoRuntime.queryInterface(XNamed.class, bookmark);
		    xNamed.setName(name);

		    XTextContent xTextContent = (XTextContent) UnoRuntime.queryInterface(XTextContent.class, bookmark);
		    xTextRange.getText().insertTextContent(xTextRange.getStart(), xTextContent, false);
			} catch (Exception e) {
					result = false;
			}
			return result;
	}
	
}
