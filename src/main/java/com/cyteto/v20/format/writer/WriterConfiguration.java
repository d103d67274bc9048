/*
 * Holds output settings for writers: a new sheet per page break, value formatting, a template
 * file, a CSV value separator and always-quote. Values are either copied once from a report
 * definition or set one by one, and the XStream alias names the XML element.
 */
package com.cyteto.v20.format.writer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.report.ReportDefinition;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;

@XStreamAlias("Configuration")
public class WriterConfiguration  {

	private boolean newSheetForPageBreak;
	private boolean formatValue;
	private File excelTemplate;
	private String cSVValueSeparator;
	private boolean useAlwaysQuotes;


	/**
	 * Leaves every field at its Java default: booleans false, template file and separator null.
	 */
	public WriterConfiguration() {
	}


	/**
	 * Copies each value once, so later changes to the report definition are not seen here; the
	 * application is used only to resolve the template file.
	 */
	public WriterConfiguration( ReportDefinition reportDefinition, Application application ) {
		setcSVValueSeparator( reportDefinition.getCSVValueSeparator() );
		setExcelTemplate( reportDefinition.getExcelTemplate( application ) );
		setFormatValue( reportDefinition.getFormatValue() );
		setNewSheetForPageBreak( reportDefinition.getNewSheetForPageBreak() );
		setUseAlwaysQuotes( reportDefinition.getUseAlwaysQuotes() );
	}


	public void setNewSheetForPageBreak( boolean newSheetForPageBreak ) {
		this.newSheetForPageBreak = newSheetForPageBreak;
	}


	public void setFormatValue( boolean formatValue ) {
		this.formatValue = formatValue;
	}


	public void setExcelTemplate( File excelTemplate ) {
		this.excelTemplate = excelTemplate;
	}


	public void setcSVValueSeparator( String cSVValueSeparator ) {
		this.cSVValueSeparator = cSVValueSeparator;
	}


	public void setUseAlwaysQuotes( boolean useAlwaysQuotes ) {
		this.useAlwaysQuotes = useAlwaysQuotes;
	}


	public boolean getNewSheetForPageBreak() {
		return newSheetForPageBreak;
	}


	public boolean getFormatValue() {
		return formatValue;
	}


	/**
	 * The application argument is not used; the stored file is returned as set.
	 */
	public File getExcelTemplate( Application application ) {
		return excelTemplate;
	}


	public String getCSVValueSeparator() {
		return cSVValueSeparator;
	}


	public boolean getUseAlwaysQuotes() {
		return useAlwaysQuotes;
	}

}
