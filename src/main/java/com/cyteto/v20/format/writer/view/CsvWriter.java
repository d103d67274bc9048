package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.StringUtils;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

/**
* Creates CSV data.
* 
* Compatibility mode:
* 
* <b>MS Excel</b>
* 
* Data is delimited by ";".
* - Escape double quote with quote (also if surrounded with quotes).
* - Values containing quotes, linebreaks or the separator are quoted.
* - Linebreaks within strings are replaced by spaces.
* 
* <b>Standard</b>
* 
* Data is delimited by ",".
* - Double quotes are not escaped, but the value is quoted.
* - Values containing the separator are quoted.
* - Linebreaks are replaced by spaces, carriage returns are removed.
*/
public class CsvWriter extends IOWriter {
   
   public static final byte MS_EXCEL     = 0;

   public static final byte STANDARD     = 1; 
   
   
   
   /**
    * One TableHelper per open table; with nested tables the innermost is on top.
    */
   private Stack tables = new Stack();
   private String colSep = ";";
   private boolean useAlwaysQuots = false;
   private byte compatibilityMode = MS_EXCEL;
   
   
   // **************************************************************************************
   // Constructor and configuration
   // **************************************************************************************
   
   public CsvWriter(OutputStream out) {
      super(out);
   }
   
   
   public CsvWriter(OutputStream out, String encoding) {
      super(out, encoding);
   }
   
   public CsvWriter(Writer out) {
      super(out);
   }
   
   // **************************************************************************************
   // Abstract Methods
   // **************************************************************************************
   
   public void writeCell(Cell cell) throws FormatterException {
      // writeTable must have pushed a helper first; peek on an empty Stack throws
      // EmptyStackException.
      TableHelper helper = (TableHelper)tables.peek();
      // The cell must be registered before closeCell asks the helper whether the row is complete.
      helper.addCell(cell);
      // Only simple cells print and close themselves here; for other cells this method prints
      // nothing and does not call closeCell.
      if (cell instanceof SimpleCell) {
         out.print(formatValue(((SimpleCell)cell).stringValue()));
         closeCell(cell);
      }
   }
   
   public void writeImage(Image image) throws FormatterException {
   
   }
   
   public void writePage(Page page) throws FormatterException {
   }
   
   public void writeDocument(Document document) throws FormatterException {
      super.writeDocument(document);
   }
   
   public void writeSection(Section section) throws FormatterException {
      String title = section.getHeading();
      if (section.getNumber() != null) {
         title = section.getNumber() + " " + title;
      }
      out.print(formatValue(title));
      newLine();
   }
   
   public void writeLineBreak(LineBreak lineBreak) throws FormatterException {
   	newLine();
   }
   
   public void writeTable(Table table) throws FormatterException {
      tables.push(new TableHelper(table));
   }
   
   public void writeLink(Link link) throws FormatterException {
      writeText(link);
   }
   
   public void writeText(Text text) throws FormatterException {
      out.print(formatValue(text.getText()));
      if (text.getLineBreak()) {
      	newLine();
      }
   }
   
   public void writeParagraph(Paragraph paragraph) throws FormatterException {
   	newLine();
   }
   
   public void closeCell(Cell cell) throws FormatterException {
      TableHelper helper = (TableHelper)tables.peek();
      // After the last cell of a row the record ends with CRLF instead of a separator, so rows
      // carry no trailing colSep.
      if (helper.newRow()) {
      	newLine();
         helper.forgetRow();
      } else {
         out.print(colSep);
      }
   }
   
   public void closePage() throws FormatterException {
   }
   
   public void closeDocument() throws FormatterException {
   }
   
   public void closeSection(Section section) throws FormatterException {
   }
   
   public void closeTable() throws FormatterException {
      tables.pop();
   }
   
   public void closeParagraph() throws FormatterException {
   	newLine();
   }
   
   
   
   /**
   * Makes sure the value does not contain non escaped fields.
   * Also removes any \n or \r, as that could break subsequent rows.
   */
   private String formatValue(String v) {
      // v must not be null. Excel mode doubles quotes and quotes the value, so a"b becomes "a""b".
      // Standard mode only wraps it, so a"b becomes "a"b". Line breaks become spaces: x\r\ny gives
      // "x  y" (two spaces, quoted) in Excel mode, and x y in standard mode, where \r is dropped.
      if (compatibilityMode == MS_EXCEL) {                 // EXCEL: --------------------------
	      boolean needString = isUseAlwaysQuots();
			
			// Quots are escaped with quots
			if (v.indexOf('"') != -1) {
				needString = true;
				v = StringUtils.replace(v, "\"", "\"\"");
			}
	      
	      // Separator and newline need enclosure
	      if (!needString && (v.indexOf('\n') != -1 || v.indexOf('\r') != -1 || v.indexOf(colSep) != -1)) {
	         needString = true;
	      }
			
			// Replace line breaks by spaces
	      v = StringUtils.replace(v, "\n", " ");
	      v = StringUtils.replace(v, "\r", " ");
	      
	      // Add double quotes
			if (needString) {
				// One quote pair around the already escaped value.
				v = '"' + v + '"';
			}
      } else {                                                // Standard: -----------------------
      
      	// Replace newlines by spaces, drop carriage returns
	      v = StringUtils.replace(v, "\n", " ");
	      v = StringUtils.replace(v, "\r", "");
         
			// Quotes and separator need enclosure
	      boolean needString = isUseAlwaysQuots();
         
	      if (!needString && v.indexOf('"') != -1) {
				needString = true;
			} 
         
	      // Line breaks were already removed above, so here only colSep can force quoting.
	      if (!needString && (v.indexOf('\n') != -1 || v.indexOf('\r') != -1 || v.indexOf(colSep) != -1)) {
	         needString = true;
	      } 
			
	      // Add double quotes
			if (needString) {
				v = '"' + v + '"';
			}
      }
      
      return v;
   }
   
   
   public byte getCompatibilityMode() {
   	return compatibilityMode;
   }
   
   
   /**
    * Overwrites any custom separator, so call setColSep after this to keep a different one.
    */
   public void setCompatibilityMode(byte compatibilityMode) {
   	this.compatibilityMode = compatibilityMode;
   	if (compatibilityMode == MS_EXCEL) {
   		setColSep(";");
   	} else {
   		setColSep(",");
   	}
   }
   
   
   /**
    * Every record and line ends with CRLF in both modes, and output is flushed after each one.
    */
   private void newLine() {
   	out.print("\r\n");
   	out.flush();
   }
   
   public String getColSep() {
      return colSep;
   }
   
   /**
    * May be several characters; the quoting check looks for the whole string.
    */
   public void setColSep(String colSep) {
      this.colSep = colSep;
   }

   
   public void setUseAlwaysQuots(boolean useAlwaysQuots) {
      this.useAlwaysQuots = useAlwaysQuots;
   }
   
   public boolean isUseAlwaysQuots() {
      return useAlwaysQuots;
   }
   
}
