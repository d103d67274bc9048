package com.cyteto.v20.openoffice.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.SimpleTemplateReplacer;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Fills an office template (see ReportDefinition.getOpenOfficeTemplate) with the report rows and
 * lets the office server write the result. Each visible column is the placeholder named by its
 * field, filled row by row in the template table named by getOpenOfficeTableName. The layout comes
 * from the template, so headers, titles and page breaks of the report are not written.
 */
public class OpenOfficeReport extends FormatingReport {

	private String filename;
	private String openOfficeTemplate;
	private TemplateReplacer templateReplacer;


	public OpenOfficeReport(Application application, DocumentList documents, ReportDefinition definition, OutputFormat format)
			throws ParseException {
		super(application, documents, definition, format, new ApplicationBasedReportExecutionContext(application, definition));
	}


	/**
	 * Wraps the text in an HTML span carrying the format's colors, bold and italic, so the
	 * template processor inserts it as HTML. Without anything to attach, the text is returned as it
	 * is.
	 *
	 * @param bold           bold even when the format is not
	 * @param italic         italic even when the format is not
	 * @param backgroundColor used when the format has no background color; may be null
	 */
	public static String attachFormats(String text, boolean bold, ValueBasedFormat format, boolean italic, Color backgroundColor) {
		Color foreground = format == null ? null : format.getForegroundColor();
		Color background = format == null || format.getBackgroundColor() == null ? backgroundColor : format.getBackgroundColor();
		bold = bold || (format != null && format.getBold());
		italic = italic || (format != null && format.getItalic());
		String style = "";
		if (foreground != null) {
			style += "color:" + toHex(foreground) + ";";
		}
		if (background != null) {
			style += "background-color:" + toHex(background) + ";";
		}
		if (bold) {
			style += "font-weight:bold;";
		}
		if (italic) {
			style += "font-style:italic;";
		}
		if (text == null || style.isEmpty()) {
			return text;
		}
		return "<span style=\"" + style + "\">" + HtmlUtils.escapeHtml(text) + "</span>";
	}


	private static String toHex(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}


	public void setFilename(String filename) {
		this.filename = filename;
	}


	public void setOpenOfficeTemplate(String openOfficeTemplate) {
		this.openOfficeTemplate = openOfficeTemplate;
	}


	public TemplateReplacer getTemplateReplacer() {
		return templateReplacer;
	}


	/**
	 * A replacer handed in collects the values of several reports for one template.
	 */
	public void setTemplateReplacer(TemplateReplacer templateReplacer) {
		this.templateReplacer = templateReplacer;
	}


	@Override
	public void generateMain() throws com.cyteto.v20.application.ApplicationException, IOException {
		if (templateReplacer == null) {
			templateReplacer = new SimpleTemplateReplacer(null);
		}
		super.generateMain();
	}


	private File getTemplateFile() {
		String template = openOfficeTemplate != null ? openOfficeTemplate : definition.getOpenOfficeTemplate();
		return template == null ? null : Fullname.fullname(new File(template));
	}


	private OOFilters.Format getOfficeFormat() {
		OOFilters.Format format = definition.getOpenOfficeOutputFormat();
		return format == null ? OOFilters.Format.ODT : format;
	}


	@Override
	protected String getFileSuffix() {
		return "." + OOFilters.getExtension(getOfficeFormat());
	}


	@Override
	protected void openWriter() throws IOException {
		// the office server writes the file in closeWriter
	}


	/**
	 * Fills the template with the collected values and writes the result file.
	 */
	@Override
	protected void closeWriter() throws IOException {
		File target = filename != null ? new File(filename) : out.getNextFile();
		boolean success = new TemplateProcessor().replace(application, OOConnectionPool.getInstance(), templateReplacer,
				getTemplateFile(), new EasyFile(target), getOfficeFormat());
		if (!success) {
			throw new IOException("Office template could not be filled: " + getTemplateFile());
		}
	}


	@Override
	protected int printColumn(ReportCell cell, boolean isSumArea,
			Value currentIndex, List<Value> parentisSumArea, byte column, boolean endArea, boolean endTable) throws IOException {
		if (templateReplacer == null) {
			templateReplacer = new SimpleTemplateReplacer(null);
		}
		Value value = cell.getFormattedValue() != null ? cell.getFormattedValue() : cell.getValue();
		String text = value == null || value.isNull() ? "" : value.stringValue();
		text = attachFormats(text, isSumArea, cell.getFormat(), false, null);
		String tableName = definition.getOpenOfficeTableName();
		String placeholder = cell.getReportColumn().getFieldName();
		if (tableName != null) {
			templateReplacer.replacePosition(tableName, placeholder, text);
		} else {
			templateReplacer.replace(placeholder, text);
		}
		return 1;
	}


	// The template gives the layout: nothing of the report's own layout is written.

	@Override
	protected void openDocument() throws IOException {
	}

	@Override
	protected void openPage() throws IOException {
	}

	@Override
	protected void insertSpace() throws IOException {
	}

	@Override
	protected void printReportHeader() throws IOException {
	}

	@Override
	protected void printReportFooter() throws IOException {
	}

	@Override
	protected void closeDocument() throws IOException {
	}

	@Override
	protected void printPageHeader(int page) throws IOException {
	}

	@Override
	protected void printTableHeader(int page) throws IOException {
	}

	@Override
	protected void printTableFooter(int page) throws IOException {
	}

	@Override
	protected void printPageFooter(int page) throws IOException {
	}

	@Override
	protected void printPageCounter(int page) throws IOException {
	}

	@Override
	protected void printColumnHeader(int column) throws IOException {
	}

	@Override
	protected void printExtraHeader(ExtraRowCell erc) throws IOException {
	}

	@Override
	protected void printIndex(String index) throws IOException {
	}

	@Override
	protected void printText(String text) throws IOException {
	}

	@Override
	protected void printPageBreak() throws IOException {
	}

}
