package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Settings of the last section, kept under w:body as w:sectPr. All fields are optional and null
 * ones are omitted; enum values inside must match the constant names exactly.
 */
@XStreamAlias("w:sectPr")
public class SectionProperties {
	
	@XStreamAsAttribute
	@XStreamAlias("w:type")
	public SectionType type;
	
	@XStreamAsAttribute
	@XStreamAlias("w:pgSz")
	public PageSize pgSz;
	
	@XStreamAsAttribute
	@XStreamAlias("w:pgMar")
	public PageMargins pgMar;
	
	@XStreamAsAttribute
	@XStreamAlias("w:pgNumType")
	public PageNumberType pgNumType;
	
	@XStreamAsAttribute
	@XStreamAlias("w:formProt")
	public FormProtected formProt;
	
	@XStreamAsAttribute
	@XStreamAlias("w:textDirection")
	public TextDirection textDirection;
	
	@XStreamAsAttribute
	@XStreamAlias("w:docGrid")
	public DocumentGrid docGrid;
	
	// cols
	// footerRef
	// headerRef
	// rsidr, rsdrDefault, etc
	// decimalSymbol
	// sectPrChange (what's that? maybe "change" from last revision of a new revision)
	// titlePg
	// vAlign
	// pgBorders

}
