package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Paragraph-level settings under w:pPr. Each field is optional and a null one is not written; the
 * style is referenced by id only.
 */
@XStreamAlias("w:pPr")
public class ParagraphProperties {

	@XStreamAsAttribute
	@XStreamAlias("w:pStyle")
	public ParagraphStyle paragraphStyle; // referred to in styles.xml
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:bidi")
	public ParagraphBidi bidi; // meaning unclear
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:jc")
	public ParagraphJustification paragraphJustification;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:rPr")
	public RunProperties paragraphGlyphProperties; // Font, etc. of paragraph mark (i.e. new line)
	
	
	// numPr (list)
	// rsId
	// tabs
	// ind
	// spacing
	// and many more, used or not

}
