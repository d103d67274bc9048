/*
 * Renders the formatter's token stream as HTML, printing markup to the inherited out stream as
 * each write or close callback arrives. Tables keep state on a stack of TableHelper objects.
 * writeTable pushes one, writeCell opens a row and records the cell, closeCell ends the cell and
 * possibly the row, and closeTable pops, so cells must arrive between a table's open and close.
 * Text and simple cells go through writeText, which nests bold, italic, underline and span tags
 * around the escaped text. The html, head and body wrapper is optional, and the header and footer
 * are flushed at document start, page breaks and document end.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.application.WebBasedApplication;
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
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

import org.apache.log4j.Logger;

public class HtmlWriter extends IOWriter {
   
   // **************************************************************************************
   // Fields
   // **************************************************************************************
   
   private Stack<TableHelper> tables = new Stack<>();
   /**
    * When true, each table is wrapped in an outer colored table and cells default to a white
    * background, so the gaps between cells show as grid lines; closeTable depends on this flag
    * keeping the value it had in writeTable.
    */
   private boolean niceTables    = true;	
   /**
    * Only adds HTML comments and blank lines around sections and tables; the rendered result is
    * unchanged.
    */
   private boolean readableHtml  = false;
   /**
    * Used by writeImage to turn image files into download URLs; while it is null, the raw filename
    * is used as the src.
    */
   private WebBasedApplication webBasedApplication; 
   
   
   // **************************************************************************************
   // Constructor and configuration
   // **************************************************************************************
   
   public HtmlWriter(OutputStream out) {
      super(out);
   }
   
   public HtmlWriter(Writer out) {
      super(out);
   }
   
   
   // **************************************************************************************
   // Methods
   // **************************************************************************************
   
   public void writeCell(Cell cell) throws FormatterException {
   	// newRow is asked before addCell here to decide whether a row tag opens, and closeCell asks it
   	// again after addCell to decide whether the row ends.
   	TableHelper helper = tables.peek();
      if (helper.newRow()) {
         out.println("<tr>");
      }
      helper.addCell(cell);
   	out.print("<td");
   	
   	// Absolute width wins over percent; a cell with width 0 in both gets no width attribute.
   	if (cell.getWidthAbsolute() > 0) {
   		out.print(" width=\"" + cell.getWidthAbsolute() + '"');
   	} else if (cell.getWidthPercent() > 0) {
   		out.print(" width=\"" + cell.getWidthPercent() + "%\"");
   	}
   	
   	if (cell.getWidthAbsolute() > 0) {
   		out.print(" width=\"" + cell.getWidthAbsolute() + '"');
   	} else if (cell.getWidthPercent() > 0) {
   		out.print(" width=\"" + cell.getWidthPercent() + "%\"");
   	}
   	
   	if (cell.getBackgroundColor() != null) {
   	   out.print(" bgcolor=\"" + getColor(cell.getBackgroundColor()) + '"');
      } else if (niceTables) {
         out.print(" bgcolor=\"#FFFFFF\"");
      }
   	if (cell.getColSpan() > 1) {
   		out.print(" colspan=\"" + cell.getColSpan() + '"');
   	}
   	if (cell.getRowSpan() > 1) {
   		out.print(" rowspan=\"" + cell.getRowSpan() + '"');
   	}
   	// align: 1 = left, 2/4 = center, 3 = right
   	if (cell.getAlign() == 1) {
   		out.print(" align=\"left\"");
   	} else if (cell.getAlign() == 2 || cell.getAlign() == 4) {
   		out.print(" align=\"center\"");
   	} else if (cell.getAlign() == 3) {
   		out.print(" align=\"right\"");
   	}
   	
   	// valign: 1 = top, 2 = middle, 3 = bottom
   	if (cell.getVAlign() == 1) {
   		out.print(" valign=\"top\"");
   	} else if (cell.getVAlign() == 2) {
   		out.print(" valign=\"middle\"");
   	} else if (cell.getVAlign() == 3) {
   		out.print(" valign=\"bottom\"");
   	}
   	
   	out.println('>');
   	// A simple cell's value is known now, so its cell styling is copied onto a Text, written
   	// through writeText and the cell is closed at once; other cell types stay open until the
   	// caller invokes closeCell.
   	if (cell instanceof SimpleCell) {
   	   Text text = new Text(((SimpleCell)cell).stringValue());
   	   text.setForegroundColor(cell.getForegroundColor());
   	   text.setFont(cell.getFont());
   	   text.setFontSize(cell.getFontSize());
   	   text.setBold(cell.getBold());
   	   text.setItalic(cell.getItalic());
   	   text.setUnderline(cell.getUnderline());
         write(text);
         closeCell(cell);
      }
   }
   
   public void writeImage(Image image) throws FormatterException {
   	// Sources are tried in order: file, then URL, then in-memory image; an in-memory image only
   	// logs a warning and writes nothing.
   	if (image.getFilename() != null) {
   		File file = new File(image.getFilename());
			if (webBasedApplication == null) {
				Logger.getLogger("bsm.format").warn("To use files as images in html, you need to call setApplication in the writer object");
   			out.println(createImageTag(image.getFilename(), file));
			} else {
			   String url = webBasedApplication.getFileDownloadURL(file);
   			out.println(createImageTag(url, file));
			}
   	} else if (image.getUrl() != null) {
         String url = image.getUrl().toString();
   		out.println(createImageTag(url, null));
      } else if (image.getImage() != null) {
         Logger.getLogger("bsm.format").warn("Memory image not yet supported in HTML writer");
      }
   }
   
   private String createImageTag(String url, File file) {
		Dimension dimension = null;
		
		// Size is read only for file images; if reading fails, dimension stays null and the tag
		// has no width or height, and only positive values are emitted.
		if (file != null) {
   		try {
   			dimension = ImageUtils.getImageDimension(file);
   		} catch (IOException e) {
   		}
      }
		
		String result = "<img src=\"" + encodeHtml(url) + "\"";
		if (dimension != null) {
			if (dimension.width > 0) {
				result += " width=\"" + dimension.width + "\"";
			}
			if (dimension.height > 0) {
				result += " height=\"" + dimension.height + "\"";
			}
		}
		result += ">";
		return result;
   }
   
   /**
    * The current page's footer comes first, then the rule, then the header for the next page.
    */
   public void writePage(Page page) throws FormatterException {
      if (footer != null) {
         footer.flush(this);
      }
      super.writePage(page);
   	out.println("<hr>");
      if (header != null) {
         header.flush(this);
      }
   }
   
   public void writeDocument(Document document) throws FormatterException {
      super.writeDocument(document);

      // Off by default, so the output is an HTML fragment; the document header is flushed only in
      // this branch, whereas closeDocument flushes the footer in both modes.
      if (createHtmlHeadAndFooter) {
	      out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
	   	out.println("<html>");
	      out.println("   <head>");
	      if (document.getTitle() != null) {
	         out.println("      <title>" + encodeHtml(String.valueOf(document.getTitle())) + "</title>");
	      }
	      if (document.getAuthor() != null) {
	         out.println("      <meta name=\"author\" content=\"" + encodeHtml(String.valueOf(document.getAuthor())) + "\">");
	      }
	      if (document.getCreated() != null) {
	         out.println("      <meta name=\"created\" content=\"" + encodeHtml(String.valueOf(document.getCreated())) + "\">");
	      }
	      if (document.getFormatted() != null) {
	         out.println("      <meta name=\"date\" content=\"" + encodeHtml(String.valueOf(document.getFormatted())) + "\">");
	      }
	      if (document.getKeywords() != null) {
	         out.println("      <meta name=\"keywords\" content=\"" + encodeHtml(String.valueOf(document.getKeywords())) + "\">");
	      }
	      out.println("   </head>");
	      out.println("   <body>");
	      if (header != null) {
	         header.flush(this);
	      }
      }
   }
   
   public void writeSection(Section section) throws FormatterException {
      String title = section.getHeading();
      if (section.getNumber() != null) {
         title = section.getNumber() + " " + title;
      }
   	int level = section.getLevel();
   	// HTML only defines h1 to h6, so deeper levels are capped; a level 8 section renders as h6.
   	if (level > 6) level = 6;
   	if (readableHtml) out.println("\n<!-- *** SECTION " + encodeHtml(String.valueOf(title)) + " *** -->");
   	out.println("<h" + level + '>' + HtmlUtils.escapeXssWhitelisted(String.valueOf(title)) + "</h" + level + '>');
   	if (readableHtml) out.println("");
   }
   
   public void writeLineBreak(LineBreak lineBreak) throws FormatterException {
   	out.println("<br>");
   }
   
   public void writeTable(Table table) throws FormatterException {
   	// CSS padding shorthand runs top, right, bottom, left, so paddings 2, 4, 2, 4 give
   	// "padding:2px 4px 2px 4px;". The rule targets every resultTable cell on the page, so the last
   	// table written sets it for all.
   	out.println("<style type=\"text/css\">" +
   				   ".resultTable td {padding:" +
   				   table.getCellpaddingTop() + "px " +
   				   table.getCellpaddingRight() + "px " +
   				   table.getCellpaddingBottom() + "px " +
   				   table.getCellpaddingLeft() + "px;}" +
   	            "</style>");
   	if (readableHtml) out.println("");
   	if (niceTables) {
   		out.print("<table");
   		if (table.getBorderColor() != null) {
      	    out.print(" bgcolor=\"" + getColor(table.getBorderColor()) + '"');
   		} else {
      	    out.print(" bgcolor=\"" + getColor(Color.black) + '"');
   		}
   		// The outer table's cellspacing shows its background as the border, so border 3 gives
   		// spacing 2; border 0 gives -1, which is raised to 0.
   		int border = table.getBorder() - 1;
   		if (border < 0) border = 0;
   		out.println(" cellspacing=\"" + border + "\" cellpadding=\"0\"><tr><td>");
  	}
  	
  	out.print("<table class=\"resultTable\"");
   	if (niceTables) {
   		// The inner table's gray background shows through cellspacing + 1, so even spacing 0
   		// leaves a one-pixel grid line between white cells.
   		out.print(" bgcolor=\"#5F5F5F\" border=\"0\" cellspacing=\"" + (table.getCellspacing() + 1) + '"');
   	} else {
   		out.print(" border=\"" + table.getBorder() + '"');
   		if (table.getCellspacing() >= 0) {
   			out.print(" cellspacing=\"" + table.getCellspacing() + '"');
   		}
   	}
   	
   	if (!niceTables) {
   		if (table.getWidthAbsolute() > 0) {
   			out.print(" width=\"" + table.getWidthAbsolute() + '"');
   		} else if (table.getWidthPercent() > 0) {
   			out.print(" width=\"" + table.getWidthPercent() + "%\"");
   		}
   	}
   	
	   // A negative cellpadding leaves the attribute out.
	   if (table.getCellpadding() >= 0) {
			out.print(" cellpadding=\"" + table.getCellpadding() + '"');
	   }
	   out.println('>');
	   // Pushed only after the opening tags are printed; closeTable pops it before printing the
	   // matching end tags.
	   tables.push(new TableHelper(table));
   }

   
   public void writeLink(Link link) throws FormatterException {
   	String url = link.getReference().toString();
   	out.print("<a href=\"" + encodeHtml(url) + '"');
   	out.print(" style=\"text-decoration:none\"");
   	if (link.getTarget() != null) {
   		out.print(" target=\"" + encodeHtml(String.valueOf(link.getTarget())) + '"');
   	}
   	out.print('>');
   	// Link is passed where a Text is expected, so its label gets the same styling and escaping as
   	// plain text.
   	writeText(link);
   	out.println("</a>");
   }

   
   /**
    * Prints the string exactly as given, with no escaping or encoding.
    */
   public void writeStraight(String finalHTML) {
      this.out.print(finalHTML);	
   }
   
   public void writeText(Text text) throws FormatterException {
      byte font			       = getFont(text);
      float fontSize		       = getFontSize(text);
   	Color foregroundColor   = getForegroundColor(text);
      Color backgroundColor   = getBackgroundColor(text);
   	boolean bold			       = getBold(text);
   	boolean italic		       = getItalic(text);
   	boolean underline		       = getUnderline(text);
   	
   	// font 0 means no font set
   	boolean needStyle = font != 0 || fontSize > 0 || foregroundColor != null || backgroundColor != null;
   	if (bold) {
   		out.print("<b>");
   	}
   	if (italic) {
   		out.print("<i>");
   	}
   	if (underline) {
   		out.print("<u>");
   	}
   	if (needStyle) {
   		out.print("<span style=\"");
   		if (font != 0) {
   			out.print("font-family:" + getFace(font) + ';');
   		}
   		if (fontSize > 0) {
   			out.print("font-size:" + fontSize + "pt;");
   		}
   		if (foregroundColor != null) {
   			out.print("color:" + getColor(foregroundColor) + ';');
   		}
        if (backgroundColor != null) {
            out.print("background-color:" + getColor(backgroundColor) + ';');
        }
   		out.print("\">");
   	}
   	
      String text2 = text.getText();
      // Null or whitespace-only text becomes a non-breaking space entity, which skips the XSS
      // escaping step; other text is escaped before the leader/trailer and encoding steps.
      if (text2 == null || text2.trim().length() == 0) {
         text2 = "&nbsp;"; 
      } else {
         text2 = HtmlUtils.escapeXssWhitelisted(text2);
      }
      text2 = HtmlUtils.retainLeaderTrailer(text2, 2);
      text2 = getEncodingManager().uni2html(text2);
   	out.print(text2);
   	
   	if (needStyle) {
   		out.print("</span>");
   	}
   	if (underline) {
   		out.print("</u>");
   	}
   	if (italic) {
   		out.print("</i>");
   	}
   	if (bold) {
   		out.print("</b>");
   	}
   	if (text.getLineBreak()) {
   		out.println("<br>");
   	}
   }
   
   
   public void writeParagraph(Paragraph paragraph) throws FormatterException {
   	out.println("<p>");
   }
   

   public void closeCell(Cell cell) throws FormatterException {
      // The cell ends on every call; the row ends only when the helper reports newRow, and
      // forgetRow then clears that state.
      out.println("\n</td>");
      TableHelper helper = (TableHelper)tables.peek();
      if (helper.newRow()) {
         out.println("</tr>");
         helper.forgetRow();
      }
   }
   
   
   public void closePage() throws FormatterException {
   }
   
   
   public void closeDocument() throws FormatterException {
      if (footer != null) {
         footer.flush(this);
      }
      if (createHtmlHeadAndFooter) {
	   	out.println("   </body>");
	      out.println("</html>");
      }
   }
   
   
   public void closeSection(Section section) throws FormatterException {
   }
   
   public void closeTable() throws FormatterException {
   	// In nice-table mode this also closes the wrapper cell, row and table that writeTable opened.
   	tables.pop();
   	out.println("</table>");
   	if (niceTables) {
   		out.println("</td></tr></table>");
   	}
   }
   
   
   public void closeParagraph() throws FormatterException {
   	out.println("</p>");
   }
   
   
   /**
    * Maps font ids 1 to 5 to face names; any other id logs an error and falls back to times. Id 0
    * never reaches here because writeText skips the font-family for it.
    */
   private String getFace(byte font) {
   	if (font == 1) {
   		return "Times New Roman";
   	} else if (font == 2) {
   		return "Helvetica";
      } else if (font == 3) {
         return "Courier New";
   	} else if (font == 4) {
         return "Symbol";
   	} else if (font == 5) {
   		return "Zapfdingbats";
   	} else {
         Logger.getLogger("bsm.format").error("Font id '" + font + "' is not valid. Using Times.");
   		return "times";
   	}
   }
   
   
   private int getFontSize(float size) {
   	if (size <= 8) return 1;
   	if (size <= 10) return 2;
   	if (size <= 12) return 3;
   	if (size <= 14) return 4;
   	if (size <= 18) return 5;
   	if (size <= 26) return 6;
   	return 7;
   }
   
   
   private String getColor(Color color) {
   	// getRGB packs alpha into the top byte, so opaque Color.black gives ff000000 and substring(2)
   	// drops the alpha digits, leaving #000000.
   	return "#" + Integer.toHexString(color.getRGB()).substring(2);
   }
   
   
   /**
    * Escapes the five characters that matter in element text and quoted attributes; for example
    * a&b"c becomes a&amp;b&quot;c. Null passes through as null.
    */
   private static String encodeHtml(String value) {
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length() + 16);
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   
   
   public boolean getNiceTables() {
   	return niceTables;
   }
   
   
   public void setNiceTables(boolean niceTables) {
   	this.niceTables = niceTables;
   }
   
   
   public boolean getReadableHtml() {
   	return readableHtml;
   }
   
   
   public void setReadableHtml(boolean readableHtml) {
   	this.readableHtml = readableHtml;
   }
   
   
   public WebBasedApplication getApplication() {
   	return this.webBasedApplication;
   }
   
   
   public void setApplication(WebBasedApplication webBasedApplication) {
   	this.webBasedApplication = webBasedApplication;
   }
   
   
/**
 * Read by writeDocument and closeDocument; it must be set before writeDocument, because changing
 * it between the two calls leaves the html and body tags unbalanced.
 */
private boolean createHtmlHeadAndFooter = false;

public boolean getCreateHtmlHeadAndFooter() {
   return this.createHtmlHeadAndFooter;
}

public void setCreateHtmlHeadAndFooter(boolean createHtmlHeadAndFooter) {
   this.createHtmlHeadAndFooter = createHtmlHeadAndFooter;
}
   
}
