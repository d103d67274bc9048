/*
 * Renders a report as an XML tree built in memory and written in one piece when the writer closes.
 * The base Report drives the callbacks. openDocument creates the "report" root and pushes it on a
 * stack; each printLineStart appends a "row" element to the top of the stack and pushes it, and
 * printLineEnd pops it. Column headers and cells attach to whatever is on top. Headers record
 * their text by column id so that later cells can carry it as fieldName. Page, table, text and
 * break callbacks write nothing, so the output has no pagination or decoration.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.ecs.xml.XML;

public class XMLReport extends Report {


	private static final long serialVersionUID = 1L;
	/**
	 * Only used in closeWriter; nothing is streamed while rows are produced.
	 */
	private PrintWriter writer;
	private XML root;
	/**
	 * The top of the stack is the element that new headers, rows and cells attach to; openDocument
	 * must run first, or peek() finds an empty stack.
	 */
	private Stack<XML> xmlStack = new Stack<XML>();
	/**
	 * Filled by printColumnHeader, so headers have to be printed before cells for fieldName to be
	 * known.
	 */
	private Map<Integer,String> fieldNamesByColumnId = new HashMap<>();
	private static final String DEFAULT_ENCODING = "UTF-8";


	public XMLReport() {
	}


	public XMLReport(
			final Application application,
			final DocumentList documents,
			final ReportDefinition definition) throws ParseException  {
		super(application, documents, definition, OutputFormat.XML);
	}


	public XMLReport(
			final Application application,
			final DocumentList documents,
			final ReportDefinition definition,
			final String urlBase) throws ParseException  {
		super(application, documents, definition, OutputFormat.XML);
	}


	@Override
	protected void printReportHeader() throws IOException {

	}


	@Override
	protected void printReportFooter() throws IOException {

	}


	@Override
	protected void printPageHeader( int page ) throws IOException {

	}


	@Override
	protected void printPageFooter( int page ) throws IOException {

	}


	@Override
	protected void printTableHeader( int page ) throws IOException {

	}


	@Override
	protected void printTableFooter( int page ) throws IOException {

	}


	@Override
	protected void printPageCounter( int page ) throws IOException {

	}


	@Override
	protected void printColumnHeader( final int columnId ) throws IOException {
		String header = getColumnHeader(columnId, true);
		fieldNamesByColumnId.put(columnId, header);
		XML current = xmlStack.peek();
		XML headerCell = new XML("column");
		headerCell.setTagText(encode(header));
		headerCell.addXMLAttribute("columnId", ""+columnId);
		current.addElement(headerCell);
	}


	@Override
	protected void printLineStart( final boolean isHeader, final DataRow row ) throws IOException {
		XML xmlRow = new XML("row");
		xmlRow.addXMLAttribute("type", isHeader ? "header" : "data");
		XML currentElement = xmlStack.peek();
		currentElement.addElement(xmlRow);
		xmlStack.push(xmlRow);
	}


	@Override
	protected void printLineEnd(final boolean isHeader) throws IOException {
		xmlStack.pop();
	}


	@Override
	protected void printIndex( final byte id ) throws IOException {
		// Ids 0 and 1 both map to "=" and id 2 to "#"; the string overload writes nothing in this
		// format.
		if ( id == 0 ) {
			printIndex("=");
		} else if ( id == 1 ) {
			printIndex("=");
		} else if ( id == 2 ) {
			printIndex("#");
		}
	}


	@Override
	protected void printIndex( final String index ) throws IOException {
	}


	@Override
	protected int printColumn(
			final ReportCell reportCell,
			final boolean  formatAsSum,
			final Value rowIndexValue,
			final List<Value> discriminatorValues,
			final byte    cellType,
			final boolean isSubTotal,
			final boolean isTotal) throws IOException {

		Value value = reportCell.getValue();
		DocumentTemplate template = reportCell.getTemplate();
		int fieldIndex = reportCell.getIndex();


		// If a value-based format matches and has text, that text replaces the cell value, so the
		// type below becomes that of the text value.
		ValueBasedFormats formats = reportCell.getValueBasedFormats();
		ValueBasedFormat format = null;
		if ( formats != null ) {
			format = formats.evaluate( value, getGlobalVariables() );
			if ( format != null && format.getText() != null ) {
				value = new Value( format.getText() );
			}
		}
		
		// A null or null-valued cell becomes a "cell" element with only columnId and fieldName.
		byte type = 0;
		if ( value != null ) {
			type = value.getType();
		}

		int currentColumnId = reportCell.getColumn();
		XML current = xmlStack.peek();
		XML c = new XML("cell");
		c.addXMLAttribute("columnId", ""+currentColumnId);
		// Newlines in the header are turned into spaces after encoding, so the attribute stays on
		// one line.
		c.addXMLAttribute("fieldName", encode(fieldNamesByColumnId.get(currentColumnId)).replace('\n',' '));
		if ( value != null && !value.isNull() ) {
			// Type 8 values are read through documentLinkValue, so the cell gets the raw text plus
			// an external link and a caption.
			if ( type == 8 ) {
				String reference =
						application.createExternalDocumentURL( application.getClientId(), value.documentLinkValue() );
				String caption = application.getCaption(value.documentLinkValue(), false);
				c.setTagText(encode(value.stringValue()));				
				c.addXMLAttribute("type", Value.typeName(type));
				c.addXMLAttribute("link", encode(reference));
				c.addXMLAttribute("caption", encode(caption));
			} else if ( type == 7 ) {
				c.addAttribute("type", Value.typeName((byte)7));
				// Each element of a collection value becomes an "entry" child; link elements are
				// treated like a single link cell.
				for ( Value v: value.collectionValue() ) {
					XML entry = new XML("entry");
					if ( v.getType() == 8 ) {
						String reference =
								application.createExternalDocumentURL( application.getClientId(), v.documentLinkValue() );
						String caption = application.getCaption(v.documentLinkValue(), false);
						entry.setTagText(encode(v.stringValue()));
						entry.addXMLAttribute("type", Value.typeName(v.getType()));
						entry.addXMLAttribute("link", encode(reference));
						entry.addXMLAttribute("caption", encode(caption));
					} else {						
						entry.setTagText(encode(v.stringValue()));
						entry.addXMLAttribute("type", Value.typeName(v.getType()));
						// A field index of -1 means no template field is known, so no caption is
						// added.
						if ( template != null && fieldIndex != -1 ) {
							
							String caption = template.getField( fieldIndex ).formatAndLocalize( application, v );
							entry.addXMLAttribute("caption", encode(caption));
							
						}
					}
					c.addElement(entry);
				}
				
			} else {
				DocumentLink link = reportCell.getDocumentLink();
				// Key fields are shown as an application link only when the definition asks for it
				// and both the link and the template are present.
				if ( definition.showIdAsLink() && link != null && template != null && fieldIndex != -1 && template.isKey( fieldIndex ) ) {
					// show an application-link
					String reference =
							application.createExternalDocumentURL( application.getClientId(), link );
					c.setTagText(encode(value.stringValue()));
					c.addXMLAttribute("type", Value.typeName(type));
					c.addXMLAttribute("link", encode(reference));
					c.addXMLAttribute("ref", encode(link.toString()));
				} else {
					String text = value.stringValue();
		          	// Types 1 to 3 are rewritten from their typed accessor; types 4 to 6 all use
		          	// getTime() of dateTimeValue(). Any other type keeps stringValue().
		          	switch( type ) {
		          	case 1:
		          		text = Integer.toString( value.intValue() );
		          		break;
		          	case 2:
		          		text = Double.toString( value.doubleValue() );
		          		break;
		          	case 3:
		          		text = Boolean.toString( value.booleanValue() );
		          		break;
		          	case 4:
		          		text = value.dateTimeValue().getTime().toString();
		          		break;
		          	case 5:
		          		text = value.dateTimeValue().getTime().toString();
		          		break;
		          	case 6:
		          		text = value.dateTimeValue().getTime().toString();
		          		break;
		          	default:
		          		break;
		          	}
					c.setTagText(encode(text));
					c.addXMLAttribute("type", Value.typeName(value.getType()));
					// The caption prefers the cell's formatted value, falls back to template
					// formatting, and is left out when neither is available.
					Value formattedValue = reportCell.getFormattedValue();
					if ( formattedValue != null && !formattedValue.isNull() ) {
						c.addXMLAttribute("caption", encode(formattedValue.stringValue()));
					} else if ( template != null && fieldIndex != -1 ) {
						String caption = template.getField( fieldIndex ).formatAndLocalize( application, value );
						c.addXMLAttribute("caption", encode(caption));
					}
				}
			}
		}
		current.addElement(c);
		return 1;
	}


	/**
	 * Uses the encoding in effect when the call is made, so setEncoding affects only text encoded
	 * after it.
	 */
	private String encode(String text) {
		return StringUtils.encodeXML(text, encoding, true, true);
	}



	@Override
	protected String getFileSuffix() {
		return ".xml";
	}


	@Override
	protected String getFileHeader() {
		return "";
	}


	@Override
	protected String getFileFooter() {
		return "";
	}


	@Override
	protected boolean multiPage() {
		return false;
	}


	@Override
	protected void openWriter() throws IOException {
		// Wraps the base output's current stream; nothing is written until closeWriter.
		writer = new PrintWriter( new BufferedWriter( new OutputStreamWriter( out.getCurrentOutputStream() ) ) );
	}


	@Override
	protected void closeWriter() throws IOException {
		// Writes the XML declaration, a blank line, then the whole tree serialized in the current
		// encoding; root must already have been set by openDocument.
		writer.write(XMLUtils.createXmlHeader(encoding));
		writer.write("\n\n");
		writer.write(root.toString(encoding));
		writer.close();
	}


	@Override
	protected void openDocument() throws IOException {
		root = new XML("report");
		xmlStack.push(root);
	}


	@Override
	protected void closeDocument() throws IOException {
	}


	@Override
	protected boolean rowWasCreated(Row row, Document source) {
		return true;
	}


	private String encoding = DEFAULT_ENCODING;

	public String getEncoding() {
		return encoding;
	}


	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	@Override
	protected void printText( String text) throws IOException {

	}


	@Override
	protected void printPageBreak() throws IOException {

	}


	@Override
	protected void printExtraHeader(ExtraRowCell cell) throws IOException {
	}


}
