/*
 * Renders a report as PDF, RTF, HTML, XLS/XLSX, CSV or Chameleon data by writing format tokens
 * (Document, Page, Table, Cell, Text, Link) to one shared IOWriter. openWriter or setWriter must
 * supply that writer before any print method runs. openDocument and openPage write the page setup
 * and headings, and printTableHeader opens a Table that printTableFooter closes. printColumnHeader
 * and printColumn fill cells, and closeDocument and closeWriter finish the output. The static
 * printColumn holds the cell rendering and uses no instance state, so other writers can share it.
 * The static write drives a whole report through an injected writer.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.PaperSize;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.NamedToken;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.WriterConfiguration;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.format.writer.chameleon.ChameleonWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.ShowSum;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.AlphaNumericComparator;
import com.cyteto.v20.util.Constants;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.poi.XlsUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A report which was thought to generate PDF/RTF/HTML/Excel
 */
public class FormatingReport extends Report {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps the font names Times, Helvetica and Courier to the byte codes that Document, Page and
	 * sum cells expect through mapToByte; it is filled in the static block.
	 */
	private static Constants fonts;
	/**
	 * Keyed by upper-cased PaperSize names; openDocument and openPage resolve
	 * definition.paperSize() through it.
	 */
	private static Constants paperSizes = new Constants(null, (byte) 0);
	
	static {
		// Registers each PaperSize constant under its upper-cased name with its legacy value.
		for (PaperSize paperSize : PaperSize.values()) {
			paperSizes.add(paperSize.name().toUpperCase(), paperSize.toLegacy());
		}

		fonts = new Constants(null, (byte) 0);
		fonts.add("Times", (byte) 1);
		fonts.add("Helvetica", (byte) 2);
		fonts.add("Courier", (byte) 3);
	}

	/**
	 * Shared output sink for every print method; openWriter creates it, or the static write
	 * injects it through setWriter.
	 */
	private IOWriter writer;
	/**
	 * Table opened by printTableHeader and closed by printTableFooter, so the two calls must come
	 * in pairs.
	 */
	private Table table;

	/**
	 * Fallback background for column headers when the definition sets no header colour; extra
	 * headers and index cells always use it.
	 */
	private Color greyBackground = new Color(224, 224, 224);

	/**
	 * Optional extra heading that generateTitle prints after the query name and title; null prints
	 * nothing.
	 */
	private String reportSubTitle;

	/**
	 * Writer format derived from the OutputFormat. It selects the writer class, the table width,
	 * PDF footer handling, caption filtering and the file suffix.
	 */
	private WriterFileFormat format;
	/**
	 * Base for every "?show=" link and for the back-to-application link.
	 */
	private String url;
	private boolean showBackToApplicationLink;
	
	/**
	 * When true, printColumn emits numbers, dates and booleans as typed cell values instead of
	 * formatted strings.
	 */
	private boolean useTypedCells;
	
	/**
	 * Locale number format taken from the execution context; printColumn uses it only to format
	 * durations.
	 */
	private NumberFormat userNumberFormat;

	/**
	 * Constructor
	 */
	public FormatingReport(Application application, 
			DocumentList documents, 
			ReportDefinition reportDefinition, 
			OutputFormat format,
			ReportExecutionContext context) throws ParseException {
		// Passes a null subtitle, so generateTitle writes no subtitle line.
		this(application, documents, reportDefinition, null, format, context);
	}

	
	/**
	 * Constructor
	 * @param subTitle add's a subtitle to conventional title, will be used for example for
	 * a sub report
	 */
	public FormatingReport(Application application, 
			DocumentList documents, 
			ReportDefinition reportDefinition, 
			String subTitle,
			OutputFormat format,
			ReportExecutionContext context) throws ParseException {
		super(application, documents, reportDefinition, format, context);
		this.reportSubTitle = subTitle;
		
		// Converted once here; all later format checks in this class use the writer format.
		this.format = format.toWriterFormat();
		showBackToApplicationLink = context.getShowBackToApplicationLink();
		// Typed cells are used only for Excel formats and CHAMELEON_DATA.
		useTypedCells = format.isExcel() || format == OutputFormat.CHAMELEON_DATA;
		
		this.userNumberFormat = NumberFormat.getNumberInstance(context.getLocale());
		
		url = context.getUrlBase();
	}

	
	/**
	 * print cell
	 */
	public static int printColumn(Application application, Writer writer, ReportDefinition reportDefinition,
			WriterFileFormat reportFormat, String url, ReportCell cell, boolean isSumArea, Value currentIndex,
			List<Value> parentisSumArea, boolean useTypedCells, NumberFormat userNumberFormat) throws IOException {

		// Produces one of two shapes. It writes either a SimpleCell that carries its own content,
		// or a plain Cell that stays open while the linkParts tokens are written into it and is
		// closed afterwards. Styling runs after the content is chosen, in this order: red
		// negatives, then the value-based format, then sum-area settings, so each later step
		// overrides earlier colours. Every path that does not throw returns 1.
		try {
			Cell tableCell = null;
			List<NamedToken> linkParts = null;
			Value value = cell.getValue();
			// The type stays 0 for a null value, so the numeric checks further down cannot colour
			// that cell.
			byte type = 0;
	
			if (value != null) {
				type = value.getType();
			}
	
			// A missing or null-valued value gives an empty SimpleCell and no link tokens.
			if (value == null || value.isNull()) {
				tableCell = new SimpleCell("");
			} else {

				if (type == 8) {
					// document link
					DocumentLink link = value.documentLinkValue();
					String sValue = application.getCaption(link, false);
					// The caption has already been read; from here on only the link's string form
					// is used, to build the URL.
					link.setDocument(null);
					
					linkParts = new ArrayList<>();
		
					if (sValue != null) {
						// Newlines become spaces so the caption stays on one line inside the cell.
						sValue = sValue.replace('\n', ' ');
					}
					// A Link is made only when the definition links document links and this cell
					// allows linking; otherwise the caption is plain Text.
					if (reportDefinition.linkDocumentLinks() && cell.getLinkingAllowed()) {
						// Example: url "/app" and a link whose string form is L give
						// "/app?show=L". For a ServletApplication, L first passes through
						// HtmlUtils.fixSpecialCharsInUrl.
						String myUrl = url + "?show=";
						if (application instanceof ServletApplication) {
							myUrl = myUrl + HtmlUtils.fixSpecialCharsInUrl(link.toString());
						} else {
							myUrl = myUrl + link.toString();
						}
						linkParts.add(new Link(sValue, myUrl));
					} else {
						linkParts.add(new Text(sValue));
					}
					
				} else if (type == 7) {
					// collection
					linkParts = new ArrayList<>();
	
					// Each element becomes one token. Document links are handled as in the
					// single-link case. Other elements are formatted through the cell's template
					// field, or fall back to their string form.
					ValueList coll = value.collectionValue();
					for (int i = 0; i < coll.size(); i++) {
						Value temp2 = coll.get(i);
						if (temp2.getType() == 8) {
							DocumentLink link = temp2.documentLinkValue();
							String sValue = application.getCaption(link, false);
							if (sValue != null) {
								sValue = sValue.replace('\n', ' ');
							}
							if (reportDefinition.linkDocumentLinks() && cell.getLinkingAllowed()) {
								// Stays empty when the element's link is null, so the Link gets an
								// empty target.
								String myUrl = "";
								if (link != null) {
									myUrl = url + "?show=";
									if (application instanceof ServletApplication) {
										myUrl = myUrl + HtmlUtils.fixSpecialCharsInUrl(link.toString());
									} else {
										myUrl = myUrl + link.toString();
									}
								}
								linkParts.add(new Link(sValue, myUrl));
							} else {
								linkParts.add(new Text(sValue));
							}
						} else {					
							DocumentTemplate linkTemplate = cell.getTemplate();
							int linkFieldIndex = cell.getIndex();
							
							// Without a template or a valid field index there is no field to
							// format with, so the raw string form is used.
							if (linkTemplate != null && linkFieldIndex != -1) {
								DocumentField field = linkTemplate.getField(linkFieldIndex);
								boolean preferUrl = field.getProperties().getPreferUrl();
								if (preferUrl) {
									// The raw string serves as both the visible text and the
									// target, marked "externalLink".
									linkParts.add(new Link(temp2.stringValue(), temp2.stringValue(), "externalLink"));
								} else {
									linkParts.add(new Text(field.formatAndLocalize(application, temp2)));
								}
							} else {
								linkParts.add(new Text(temp2 + ""));
							}
						}
					}
					
				} else {				
					DocumentLink link = cell.getDocumentLink();
					// A value shows as a link only when all of these hold: the definition asks for
					// it, the cell has a document link, the index is valid, and the template marks
					// that field as a key. The template is read without a null check once the
					// index is not -1.
					boolean showLink = reportDefinition.showIdAsLink() && link != null && cell.getIndex() != -1 && cell.getTemplate().isKey(cell.getIndex());
					// The link form is used only for HTML; other formats fall through to the
					// normal cell rendering.
					if (showLink && reportFormat.isHTML()) {
	
						String sValue = null;
						if (cell.getFormattedValue() != null) {
							sValue = cell.getFormattedValue().stringValue();
						}
						
						// Falls back to formatting through the field when the pre-formatted value
						// is missing or empty.
						if (sValue == null || sValue.isEmpty()) {
							sValue = cell.getTemplate().getField(cell.getIndex()).formatAndLocalize(application, value);
						}
	
						String myUrl = url + "?show=";
						if (application instanceof ServletApplication) {
							myUrl = myUrl + HtmlUtils.fixSpecialCharsInUrl(link.toString());
						} else {
							myUrl = myUrl + link.toString();
						}
						linkParts = new ArrayList<>();
						linkParts.add(new Link(sValue, myUrl));
					} else {
						
						if (useTypedCells) {
							
							// Date cells get an explicit pattern only when the definition wants
							// formatted values and the output is Excel; CHAMELEON_DATA dates stay
							// unpatterned.
							boolean formatXLS = reportDefinition.getFormatValue() && reportFormat.isExcel();
							
							// General treatment
							
							if (cell.getIndex() == -1) {
								// Starts as an empty cell for cells without a field index; the
								// type branches below can still replace it.
								tableCell = new SimpleCell("");
							}
							// Type 0 is formatted through the template field when one exists,
							// otherwise through the value's string form.
							if (type == 0) {

								DocumentTemplate template = cell.getTemplate();
								DocumentField field = null;
								if (template != null) {
									field = template.getField(cell.getIndex());
								}
								
								if (field != null) {
									tableCell = new SimpleCell(field.formatAndLocalize(application, value));
								} else {
									tableCell = new SimpleCell(value+"");
								}
								
							} else if (type == 1) {
								// Numeric types keep the raw number together with the cell's
								// number-format pattern, so the writer can apply it.
								tableCell = new SimpleCell(value.intValue(), cell.getNumberFormat());
							} else if (type == 2) {
								tableCell = new SimpleCell(value.doubleValue(), cell.getNumberFormat());
							} else if (Value.isDate(type)) {
								if (formatXLS) {
									// getFormatPattern supplies the cell's own pattern or a date
									// default; the type lets a time part be added.
									tableCell = new SimpleCell(value.dateTimeValue().getTime(), type, getFormatPattern(cell, type));
								} else {
									tableCell = new SimpleCell(value.dateTimeValue().getTime());
								}
							} else if (type == 3) {
								// A value whose type matches none of these branches leaves
								// tableCell null, which gives an empty plain Cell further down.
								tableCell = new SimpleCell(value.booleanValue());
							}
							
						} else {
	
							// Untyped path: a pre-formatted value wins, then field-based
							// formatting, then the raw string.
							if (cell.getFormattedValue() != null) {
								tableCell = new SimpleCell(cell.getFormattedValue().stringValue());
							} else if (cell.getTemplate() != null && cell.getIndex() != -1) {
								
								DocumentTemplate template = cell.getTemplate();
								int fieldIndex = cell.getIndex();
								
								DocumentField field = template.getField(fieldIndex);
								Value subType = field.getProperty("SubType");
								// DURATION fields use field formatting when the cell format
								// carries text. Otherwise StringUtils.formatDuration renders them
								// in CLASSIC or INDUSTRIAL style, as the definition chooses, with
								// the user's locale number format.
								if (subType != null && subType.stringValue().equals("DURATION")) {
									if (cell.getFormat() != null && cell.getFormat().getText() != null) {
										tableCell = new SimpleCell(field.formatAndLocalize(application, value));	
									} else {
										tableCell = new SimpleCell(StringUtils.formatDuration(value.doubleValue(), 
												2, 
												reportDefinition.getClassicDurationFormat() ? DurationDisplayStyle.CLASSIC : DurationDisplayStyle.INDUSTRIAL, 
												userNumberFormat));
												
									}
								} else {
									// preferUrl turns the value into an external Link written
									// inside the cell, not into a SimpleCell.
									boolean preferUrl = field.getProperties().getPreferUrl();
									if (preferUrl) {
										linkParts = new ArrayList<>();
										linkParts.add(new Link(value.stringValue(), value.stringValue(), "externalLink"));
									} else {
										tableCell = new SimpleCell(field.formatAndLocalize(application, value));
									}
								}	
							} else {
								// infinite or NaN decimals are shown with their translated caption
								if (value.getType() == 2 && (Double.isInfinite(value.doubleValue()) || Double.isNaN(value.doubleValue()))) {
									// The caption is looked up under the System class's simple
									// name, keyed by the value's string form.
									value = new Value(application.getCaption(System.class.getSimpleName(), value.toString()));
								}
								
								tableCell = new SimpleCell(""+value);
							}
	
						}
					}
				}
			}
			// Links, collections and unmatched typed values leave no SimpleCell, so a plain Cell
			// container takes their place; it is closed after its contents.
			if (tableCell == null) {
				tableCell = new Cell();
			}
			// Negative integers and decimals turn red, for example -0.5. A value-based or sum
			// foreground colour set further down still overrides this.
			if (value != null && (type == 1 || type == 2)) {
				// Show negative numbers in red
				if (value.floatValue() < 0) {
					tableCell.setForegroundColor(Color.red);
				}
			}
			
			ValueBasedFormat valueBasedFormat = cell.getFormat();
			// Colours are taken from the value-based format only when set. Bold and italic are
			// copied from it whenever the format exists.
			if (valueBasedFormat != null) {
				if (valueBasedFormat.getForegroundColor() != null) {
					tableCell.setForegroundColor(valueBasedFormat.getForegroundColor());
				}
				if (valueBasedFormat.getBackgroundColor() != null) {
					tableCell.setBackgroundColor(valueBasedFormat.getBackgroundColor());
				}
				tableCell.setBold(valueBasedFormat.getBold());
				tableCell.setItalic(valueBasedFormat.getItalic());
			}
			
			// Sum-area styling comes last and so overrides all earlier styling. Font size applies
			// only when above 0, and the font only when a name is given; the name is mapped
			// through fonts.
			if (isSumArea) {
				tableCell.setBold(reportDefinition.sumsBold());
				tableCell.setItalic(reportDefinition.sumsItalic());
				if (reportDefinition.sumsBackgroundColor() != null) {
					tableCell.setBackgroundColor(reportDefinition.sumsBackgroundColor());
				}
				if (reportDefinition.sumsForegroundColor() != null) {
					tableCell.setForegroundColor(reportDefinition.sumsForegroundColor());
				}
				
				float sumsFontSize = reportDefinition.getSumsFontSize();

				if (sumsFontSize > 0) {
					tableCell.setFontSize(sumsFontSize);
				}
				
				String sumsFont = reportDefinition.getSumsFont();
				if (J.notNull(sumsFont)) {
					tableCell.setFont(fonts.mapToByte(sumsFont));
				}
			}
			tableCell.setBorder(1);
			
			// todo make general!
			if (alignRight(value)) {
				tableCell.setAlign((byte) 3);
			}
			tableCell.setVAlign((byte) 1);
			
			// When both widths are configured, both are set on the cell.
			if (cell.getColumnWidthPercent() != null) {
				tableCell.setWidthPercent((float) cell.getColumnWidthPercent().doubleValue());
			}
			if (cell.getColumnWidthPixel() != null) {
				tableCell.setWidthAbsolute(cell.getColumnWidthPixel().intValue());
			}
			
			if (reportDefinition.getWrapTextInCells()) {
				tableCell.setWrapText(true);
			}
			
			// The cell must be written before its content tokens so that they land inside it.
			writer.write(tableCell);

			if (linkParts != null) {
				
				CollectionSort collectionSort = reportDefinition.getCollectionSort();
				// Sorting happens only when a CollectionSort is set and there are at least two
				// parts. Null tokens sort first, and the remaining parts are compared
				// alphanumerically by their token strings. Descending order just swaps the
				// arguments, so "a","b" becomes "b","a".
				if (collectionSort != null && linkParts.size() > 1) {
					AlphaNumericComparator comparator = new AlphaNumericComparator();
					linkParts.sort((o1, o2) -> {
						if (o1 == null && o2 == null) {
							return 0;
						}
						if (o1 == null) {
							return -1;
						}
						if (o2 == null) {
							return 1;
						}
						String s1 = o1.getTokenString();
						String s2 = o2.getTokenString();

						if (collectionSort == CollectionSort.Ascending) {
							return comparator.compare(s1, s2);
						} else {
							return comparator.compare(s2, s1);
						}

					});
				}
				
				// Separators apply only to collections (type 7). Numbered writes "1: ", "2: " and
				// so on before each part. Other styles put their separator before every part
				// except the first, so three parts comma-separated read "A, B, C". A null style
				// writes the parts back to back.
				CollectionDisplay collectionDisplay = reportDefinition.getCollectionDisplay();
				for (int i = 0; i < linkParts.size(); i++) {
					if (type == 7) {
						if (collectionDisplay == CollectionDisplay.Numbered) {
							writer.write(new Text((i + 1) + ": "));
						} else {
							if (i > 0 && collectionDisplay != null) {								
								switch(collectionDisplay) {
								case CommaSeparated:
									writer.write(new Text(", "));
									break;
								case SemicolonSeparated:
									writer.write(new Text("; "));
									break;
								case SpaceSeparated:
									writer.write(new Text(" "));
									break;
								case TabSeparated:
									writer.write(new Text("\t"));
									break;
								default:
									break;							
								}						
							}
						}
					}
					writer.write((Token) linkParts.get(i));
				}
			}
			// A SimpleCell is complete once written; only the open plain Cell needs closing after
			// its content.
			if (!(tableCell instanceof SimpleCell)) {
				writer.close(tableCell);
			}
			
			return 1;

		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Uses the cell's number-format pattern when J.isNull does not flag it. Otherwise type 5 gets
	 * "dd.MM.yyyy HH:mm:ss" and every other date type gets "dd.MM.yyyy".
	 */
	private static String getFormatPattern(ReportCell cell, byte type) {
		String formatPattern = cell.getNumberFormat();
		
		if (J.isNull(formatPattern)) {
			formatPattern = type == 5 ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy";
		}
				
		return formatPattern;
	}

	///////////////////////////////////////////////////////////////////////
	// special
	
	public static void write(FormatingReport report, IOWriter writer, boolean generateTitle) 
		throws ApplicationException, IOException {
		// Writes nothing at all when no column is visible; otherwise the injected writer replaces
		// the report's own.
		if (report.getDefinition().getVisibleColumns() > 0) {
			report.setWriter(writer);
			if (generateTitle) {
				try {
					// A blank line goes before each title part and none after; a failing title is
					// ignored so the main body is still produced.
					report.generateTitle(true, false);
				} catch (FormatterException ex) {
					// a failing title does not stop the report
				}
			}
			report.generateMain();
			report.closeDocumentImpl();
		}
	}

	
	///////////////////////////////////////////////////////////////////////
	
	protected void openWriter() throws IOException {
		// The writer goes to the current output stream, configured from the definition and taking
		// its encoding from the execution context.
		WriterConfiguration writerConfig = new WriterConfiguration(definition, application);
		writer = createWriter(format, out.getCurrentOutputStream(), writerConfig, application, reportExecutionContext.getEncodingManager());
	}

	/**
	 * Creates the writer for the given output format.
	 */
	public static IOWriter createWriter(WriterFileFormat format, 
			OutputStream out, WriterConfiguration writerConfig, Application application,
			EncodingManager encodingManager) throws IOException {

		// Taken from the ReportCharset system property, possibly null, and used only by CsvWriter.
		String charset = System.getProperty("ReportCharset");
		
		IOWriter writer = null;

		// XLS and XLSX share HSSFWriter, told apart by its boolean flag. Any format without a
		// branch here raises a RuntimeException.
		if (format == WriterFileFormat.PDF) {
			writer = new PdfWriter(out);
		} else if (format == WriterFileFormat.RTF) {
			writer = new RtfWriter(out);
		} else if (format == WriterFileFormat.HTML) {
			writer = new HtmlWriter(out);
		} else if (format == WriterFileFormat.XLS) {
			writer = new HSSFWriter(out, false);
		} else if (format == WriterFileFormat.XLSX) {			
			writer = new HSSFWriter(out, true);
		} else if (format == WriterFileFormat.CSV) {
			writer = new CsvWriter(out, charset);
		} else if (format == WriterFileFormat.CHAMELEON_DATA) {
			writer = new ChameleonWriter(out, writerConfig);
		} else {
			throw new RuntimeException("Unsupported format id " + format);
		}
		
		writer.setEncodingManager(encodingManager);
		
		if (writer instanceof HtmlWriter) {
			// The HtmlWriter gets the application only when it is a WebBasedApplication.
			if (application != null && application instanceof WebBasedApplication) {
				((HtmlWriter) writer).setApplication((WebBasedApplication) application);
			}
		}
		
		// Excel writers take page-break sheet splitting and date formatting from the
		// configuration. A configured template workbook is loaded into them, and an invalid
		// template file surfaces as IOException.
		if (writer instanceof HSSFWriter) {		
			
			((HSSFWriter) writer).setNewSheetForPageBreak(writerConfig.getNewSheetForPageBreak());
			((HSSFWriter) writer).setFormatDateValue(writerConfig.getFormatValue());
			
			Workbook workbook = null;

			File xlsFile = writerConfig.getExcelTemplate(application);
			if (xlsFile != null) {
				try {
					workbook = XlsUtils.loadWorkbook(new FileInputStream(xlsFile));
					((HSSFWriter) writer).setTemplate(workbook);
				} catch (InvalidFormatException ex) {
					throw new IOException(ex);
				}
			}
		}
		
		if (writer instanceof CsvWriter) {
			// The column separator changes only when configured; the always-quote flag is set in
			// every case.
			if (writerConfig.getCSVValueSeparator() != null) {
				((CsvWriter) writer).setColSep(writerConfig.getCSVValueSeparator());
			}
			((CsvWriter) writer).setUseAlwaysQuots(writerConfig.getUseAlwaysQuotes());
		}	
		
		return writer;
	}

	
	/**
	 * The Document token must come first because everything after it is written inside it. Then
	 * follow the HTML back link, the report header, the title parts (blank line after, none
	 * before) and the optional authoring line.
	 */
	protected void openDocument() throws IOException {

		try {
			Document document = new Document();
			document.setLandscape(definition.landscapeMode());
			document.setFont(fonts.mapToByte(definition.defaultFont()));
			// getFontSize supplies the fallback when the definition sets no size.
			float fontSize = getFontSize();
			
			document.setFontSize(fontSize);
			document.setPaperSize(paperSizes.mapToByte(definition.paperSize()));
			document.setShowPageNumber(definition.hasPageCounter());
			if (getPageHeader() != null) {
				document.setHeader(getPageHeader().evaluate(getContext()));
			}
			if (getPageFooter() != null) {
				// PDF footers are stripped of tables through noTables(); other formats get the
				// evaluated footer unchanged.
				if (format == WriterFileFormat.PDF) {
					document.setFooter(getPageFooter().evaluate(getContext()).noTables());
				} else {
					document.setFooter(getPageFooter().evaluate(getContext()));
				}
			}

			writer.write(document);
			
			if (format.isHTML() && showBackToApplicationLink) {
				writer.write(new Link(loc("Back to Application"), url));
			}

			if (getReportHeader() != null) {
				// Nice tables are switched off only while the report header is written and
				// switched back on afterwards; only HtmlWriter is affected.
				useNiceTables(writer, false);
				writer.write(getReportHeader().evaluate(getContext()));
				useNiceTables(writer, true);
			}

			generateTitle(false, true);

			if (definition.showAutoringInformation()) {
				// Produces a line such as "generated by <creator>, <date time>", with the label
				// localized.
				writer.write(Text.line(loc("generated by") + " " + getCreatorName() + ", "
						+ application.now().getDateTimeString()));
			}
			
		} catch (BsmException ex) {
			// BsmException is logged and rethrown as IOException with its message.
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Repeats openDocument's page setup for a new Page token but writes no title; printPageBreak
	 * calls it after closing open content.
	 */
	protected void openPage() throws IOException {

		try {
			Page page = new Page();
			page.setLandscape(definition.landscapeMode());
			page.setFont(fonts.mapToByte(definition.defaultFont()));
			float fontSize = getFontSize();
			 
			page.setFontSize(fontSize);
			page.setPaperSize(paperSizes.mapToByte(definition.paperSize()));
			page.setShowPageNumber(definition.hasPageCounter());
			if (getPageHeader() != null) {
				page.setHeader(getPageHeader().evaluate(getContext()));
			}
			if (getPageFooter() != null) {
				if (format == WriterFileFormat.PDF) {
					page.setFooter(getPageFooter().evaluate(getContext()).noTables());
				} else {
					page.setFooter(getPageFooter().evaluate(getContext()));
				}
			}

			writer.write(page);
			
			if (format.isHTML() && showBackToApplicationLink) {
				writer.write(new Link(loc("Back to Application"), url));
			}

			if (getReportHeader() != null) {
				useNiceTables(writer, false);
				writer.write(getReportHeader().evaluate(getContext()));
				useNiceTables(writer, true);
			}

			if (definition.showAutoringInformation()) {
				writer.write(Text.line(loc("generated by") + " " + getCreatorName() + ", "
						+ application.now().getDateTimeString()));
			}

		} catch (BsmException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	
	private String loc(String caption) {
		// Localizes the caption under the "Report" category.
		return Loc.local("Report", caption).toString(application);
	}

	protected void insertSpace() throws IOException {

		try {
			writer.write(Text.line(""));
		} catch (BsmException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	protected void printReportHeader() throws IOException {
		// not used
	}

	protected void printReportFooter() throws IOException {
		// not used
	}

	protected void closeDocument() throws IOException {

		try {
			// A query description set to Below is printed here, before the document is
			// auto-closed; the Above case is handled in generateTitle.
			if (definition.getShowQueryDescription() != null
					&& definition.getShowQueryDescription().equals(ShowSum.Below.toString())
					&& definition.getQueryDescription() != null) {

				printQueryDescription(true, false);
			}

			// Closes the open tokens under the document; the report footer is written only after
			// this.
			writer.autoClose(writer.getDocument());
			
			Block reportFooter = getReportFooter();
			if (reportFooter != null) {
				useNiceTables(writer, false);
				writer.write(reportFooter.evaluate(getContext()));
				useNiceTables(writer, true);
			}
		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	
	/**
	 * Accepts every row, so no row is filtered out here.
	 */
	@Override
	protected boolean rowWasCreated(Row row,
			com.cyteto.v20.document.Document source) {
		// never stop here
		return true;
	}

	
	/**
	 * Only HtmlWriter supports nice tables; other writers ignore the call.
	 */
	private void useNiceTables(Writer writer, boolean on) {
		if (writer instanceof HtmlWriter) {
			((HtmlWriter) writer).setNiceTables(on);
		}
	}
	
	/**
	 * The writer is closed before out.finishFile, so its buffered output is complete when the file
	 * is finished.
	 */
	protected void closeWriter() throws IOException {
		try {
			writer.close();
			out.finishFile();
		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	protected void printPageHeader(int page) throws IOException {
		// not used
	}

	protected void printTableHeader(int page) throws IOException {

		try {
			// we need an index column for simple queries
			int offset = definition.showIndex() ? 1 : 0;
			table = new Table(definition.getVisibleColumns() + offset);
			
			// RTF tables span 90% of the width, all other formats 100%.
			if (format == WriterFileFormat.RTF) {
				table.setWidthPercent(90);					
			} else {
				table.setWidthPercent(100);
			}
			
			table.setBorder(0);
			table.setCellspacing(0);
			table.setCellpadding(2);
			table.setCellpaddingTop(0);
			table.setCellpaddingRight(4);
			table.setCellpaddingBottom(0);
			table.setCellpaddingLeft(4);
			writer.write(table);
		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Closes the table that printTableHeader stored.
	 */
	protected void printTableFooter(int page) throws IOException {

		try {
			writer.close(table);
		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	protected void printPageFooter(int page) throws IOException {
	}

	protected void printPageCounter(int page) throws IOException {
	}

	protected void printColumnHeader(int column) throws IOException {
		try {
			ReportColumn rc = definition.get(column);

			// Header cells stay open while the caption Text is written, then are closed.
			Cell tC = new Cell();
			tC.setBorder(1);
			tC.setHeader(true);
			tC.setVAlign((byte) 1);
			tC.setAlign((byte) 1);

			if (definition.headerBackgroundColor() != null) {
				tC.setBackgroundColor(definition.headerBackgroundColor());
			} else {
				tC.setBackgroundColor(greyBackground);
			}
			
			if (definition.headerForegroundColor() != null) {
				tC.setForegroundColor(definition.headerForegroundColor());
			}

			if (rc.getColumnWidthPercent() != null) {
				tC.setWidthPercent((float) rc.getColumnWidthPercent().doubleValue());
			}
			if (rc.getColumnWidthPixel() != null) {
				tC.setWidthAbsolute(rc.getColumnWidthPixel().intValue());
			}
			
			writer.write(tC);

			// The caption comes from the base report and may contain HTML markup.
			String caption = getColumnHeader(column, true);

			// For non-HTML formats, markup is stripped from captions. "Total <br> <br/> sum"
			// becomes "Total sum", "<b>Net</b>" becomes "Net", and entities such as &auml; are
			// unescaped. The stripping cases fall through into the shared break.
			if (BsmProperties.getBoolean("bsm.report.filterHtml")) {				
				// Applies only when the bsm.report.filterHtml property is true; HTML and
				// CHAMELEON_DATA captions reach the default case and are kept as they are.
				switch (format) {
				case RTF:
				case CSV:
				case PDF:
				case XLS:
				case XLSX:
					// brs
					caption = caption.replaceAll("( *<\\/?br\\/?> *)+", " ");
					// <xyz>-Tags
					caption = caption.replaceAll("<\\/?[^\\/<>]+\\/?>", "");
					// Special caracters like &auml; etc
					caption = HtmlUtils.unescapeHtmlEntities(caption);
				case HTML:
				default:
					break;
				}				
			}
			
			Text t = new Text(caption);
			writer.write(t);

			writer.close(tC);

		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	
	protected void printExtraHeader(ExtraRowCell erc) throws IOException {

		try {
			Cell tC = new Cell();
			// An extra header cell spans erc.getColSpan() columns and always uses the grey
			// background.
			tC.setColSpan(erc.getColSpan());
			tC.setBorder(1);
			tC.setHeader(true);
			tC.setVAlign((byte) 1);
			tC.setAlign((byte) 1);
			tC.setBackgroundColor(greyBackground);
			writer.write(tC);

			Text t = new Text(erc.getText());
			writer.write(t);

			writer.close(tC);

		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

	protected void printLineStart(boolean isSumArea, DataRow dataRow) throws IOException {
		// none
	}

	protected void printLineEnd(boolean isSumArea) throws IOException {
		// none
	}

	/**
	 * As we have no params, the index at the end of an area should look different than
	 * the index during the rowsn 
	 */
	protected void printIndex(byte column) throws IOException {
		
		// Columns 0 and 1 print "=", column 2 prints "#", and any other value prints nothing.
		if (column == 0) {
			printIndex("=");
		} else if (column == 1) {	// the left column will have identical indexes 
			printIndex("=");
		} else if (column == 2) {
			printIndex("#");
		}
	}
	
	protected void printIndex(String index) throws IOException {
		// Index cells are drawn as sum cells: grey background, right-aligned and without widths.
		printColumn(index, true, true, null, null);
	}

	
	protected int printColumn(ReportCell cell, boolean isSumArea, 
		Value currentIndex, List<Value> parentisSumArea, byte column, boolean endArea, boolean endTable) throws IOException {
		
		// Passes this report's writer, format, URL and typed-cell settings to the shared static
		// renderer.
		return printColumn(application, writer, definition, format, url, cell, isSumArea, currentIndex, parentisSumArea, 
				useTypedCells, userNumberFormat);
	}

	
	/**
	 * A null title prints six spaces so the cell is not empty.
	 */
	private void printColumn(String title, boolean isSum, boolean rightAlign, Double widthPercent, Double widthAbsolute) throws IOException {
		try {
			Cell tC = new Cell();
			tC.setBorder(1);
			if (rightAlign) {
				tC.setAlign((byte) 3);
			}
			
			tC.setVAlign((byte) 1);
			if (isSum) {
				tC.setBackgroundColor(greyBackground);
			}

			if (widthPercent != null) {
				tC.setWidthPercent((float) widthPercent.doubleValue());
			}
			if (widthAbsolute != null) {
				tC.setWidthAbsolute(widthAbsolute.intValue());
			}

			writer.write(tC);
			
			Text t = new Text(title == null ? "      " : title);
			
			writer.write(t);
			writer.close(tC);

		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}

    /**
     * Will be appended to the result file.
     */
	protected String getFileSuffix() {
		// A dot followed by the writer format's file extension.
		return "." + format.getFileExtension();
	}

	/**
	 * Prepended before the report
	 */
	protected String getFileHeader() {
		return "";
	}

	/**
	 * Appended after the report
	 */
	protected String getFileFooter() {
		return "";
	}

	/**
	 * Each report starts a new page.
	 */
	protected boolean multiPage() {
		return true;
	}

	public IOWriter getWriter() {
		return writer;
	}
	
	/**
	 * The static write uses this to inject an external writer before generating.
	 */
	public void setWriter(IOWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Example: definition size 0 and DefaultReportFontSize "12" give 12. A value of "abc" logs a
	 * warning and leaves 0, which then becomes 10, and no property at all also gives 10.
	 */
	private float getFontSize() {
		
		float fontSize = definition.defaultFontSize();
		
		// If no font size is defined, the system property DefaultReportFontSize is used,
		// otherwise 10.
		if (fontSize == 0) {
			String defaultReportFontSize = System.getProperty("DefaultReportFontSize");
			if (defaultReportFontSize != null) {
				try {
					fontSize = Float.parseFloat(defaultReportFontSize);
				} catch (NumberFormatException ex) {
					Logger.getLogger("bsm").warn("DefaultReportFontSize is defined as '" + System.getProperty("DefaultReportFontSize") + "' (Visual_Default), which is not a parseable float number.");
				}				
			}
		}
		
		if (fontSize == 0) {
			fontSize = 10.0F;
		}
		
		return fontSize;
	}
	
	
	/**
	 * Get the name of the creator to display in the generated text.
	 * 
	 * <p>Returns the display name from the directory service if available,
	 * otherwise the user's description.</p>
	 * 
	 * @return the name of the creator
	 */
	private String getCreatorName() {
		
		User user = application.getUser();
		String creatorName = null;
		
		// The directory service is used without a null check; its DisplayName wins, and the user's
		// description is the fallback when it returns null.
		DirectoryService ds = application.getComponentOfType(DirectoryService.class);
			
		Object dsUser = ds.remapUser(user);
		if (dsUser != null) {	
			creatorName = ds.getProperty(user.getClientAccessMask(), dsUser, "DisplayName");
		}
		
		if (creatorName == null) {
			creatorName = application.getUser().getDescription();
		}
		return creatorName;
	}

	/**
	 * Writes up to four parts in this order: the localized query name, the definition title (only
	 * when non-empty), the subtitle, and a query description set to Above. Each part can have a
	 * blank line before and after it, both suppressed when hideSpaces is set.
	 */
	protected void generateTitle(boolean emptyLineBefore, boolean emptyLineAfter) throws FormatterException {
		
		if (definition.getShowQueryName() && definition.getQueryName() != null) {

			if (emptyLineBefore && ! definition.hideSpaces()) {
				writer.write(Text.line(""));

			} 
			String queryName = definition.getQueryName();
			
			String caption = Loc.query(queryName).toString(application);
			
			Text title = Text.line(caption);
			title.setBold(true);
			title.setFontSize(definition.titleFontSize());

			writer.write(title);
			
			if (emptyLineAfter && ! definition.hideSpaces()) {
				writer.write(Text.line(""));
			}
		}
		
		if (definition.showTitle()) {
		
			String caption = definition.getTitle(reportExecutionContext.getTranslator());		
			if (caption != null && ! caption.isEmpty()) {
				
				if (emptyLineBefore && ! definition.hideSpaces()) {
					writer.write(Text.line(""));
				}
				
				Text title = Text.line(caption);
				title.setBold(true);
				title.setFontSize(definition.titleFontSize());

				writer.write(title);
				
				if (emptyLineAfter && ! definition.hideSpaces()) {
					writer.write(Text.line(""));
				}
				
			}
		}
		
		if (reportSubTitle != null) {			
			if (emptyLineBefore && ! definition.hideSpaces()) {
				writer.write(Text.line(""));
			} 
			writer.write(Text.line(reportSubTitle));			
			if (emptyLineAfter && ! definition.hideSpaces()) {
				writer.write(Text.line(""));
			}
		}
		
		if (definition.getShowQueryDescription() != null
				&& definition.getShowQueryDescription().equals(ShowSum.Above.toString())
				&& definition.getQueryDescription() != null) {

			printQueryDescription(emptyLineBefore, emptyLineAfter);
		}
	}

	/**
	 * Uses the title font size but not bold, so the description reads as secondary to the title.
	 */
	private void printQueryDescription(boolean emptyLineBefore, boolean emptyLineAfter) throws FormatterException {
		if (emptyLineBefore && !definition.hideSpaces()) {
			writer.write(Text.line(""));
		}

		String queryDescription = definition.getQueryDescription();

		Text description = Text.line(queryDescription);
		description.setFontSize(definition.titleFontSize());

		writer.write(description);

		if (emptyLineAfter && !definition.hideSpaces()) {
			writer.write(Text.line(""));
		}
	}
	
	/**
	 * Writes the text as a single line; formatter errors become IOException.
	 */
	protected void printText(String text) throws IOException {
		Text title = Text.line(text);		
		try {
			writer.write(title);
		} catch (FormatterException ex) {
			application.log(ex);
			throw new IOException(ex.toString());
		}
	}
	
	/**
	 * Automatically close tables, groups
	 */
	protected void printPageBreak() throws IOException {
		// Closes everything open in the document, then starts a fresh Page. Formatter errors go to
		// BSM.fatal instead of being rethrown.
		try {
			writer.autoClose(writer.getDocument());
			openPage();
		} catch (FormatterException ex) {
			BSM.fatal(ex, "Error printing page break");			
		}
	}
	
	protected void headerWasPrinted() {
		// Fixes the header only when a writer exists and the definition asks for it.
		if ((writer != null) && getDefinition().getFixHeader()) {
			writer.fixHeader();
		}
	}

	/**
	 * Names of output kinds; writer selection in this class relies on WriterFileFormat, not on
	 * this enum.
	 */
	public enum Format {
		PDF,
		RTF,
		HTML,
		XLS,
		CSV,
		XML,
		XLSX,
		CHAMELEON
	}
}
