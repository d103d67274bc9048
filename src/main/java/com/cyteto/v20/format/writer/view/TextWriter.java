/*
 * Writes tokens as bare text, printing text, link labels and simple cell values directly to the
 * output with no separators, escaping or line breaks; other tokens are left to IOWriter.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;

import java.io.OutputStream;
import java.io.Writer;

public class TextWriter extends IOWriter {
	
   
   
   // **************************************************************************************
   // Constructor and configuration
   // **************************************************************************************
   
   public TextWriter(Writer out) throws BsmException {
      super(out);
   }
   
   public TextWriter(OutputStream out) throws BsmException {
      super(out);
   }
   
   // **************************************************************************************
   // Methods
   // **************************************************************************************
   
   public void writeText(Text text) throws FormatterException {
   	// The text's line break flag is ignored, so consecutive texts run together.
   	out.print(text.getText());
   }
   
   
   public void writeLink(Link link) throws FormatterException {
   	// Only the label is printed; the link target is dropped.
   	out.print(link.getText());
   }
   
   
   public void writeCell(Cell cell) throws FormatterException {
   	// Non-simple cells print nothing here.
   	if (cell instanceof SimpleCell) {
      	out.print(((SimpleCell)cell).stringValue());
   	}
   }

	
}
