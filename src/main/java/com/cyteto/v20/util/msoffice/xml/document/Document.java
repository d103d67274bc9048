/*
 * Root w:document element mapped by XStream: the string fields are emitted as namespace
 * declarations and mc:Ignorable on the root, and body carries the content tree of paragraphs and
 * section properties.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("w:document")
public class Document {
	
	/**
	 * Each prefix here must be declared because nested aliases such as w:p and w:rPr use it;
	 * XStream writes the alias text verbatim as the attribute name.
	 */
	@XStreamAsAttribute
	@XStreamAlias("xmlns:o")
	String xmlnsFo = "urn:schemas-microsoft-com:office:office";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:r")
	String xmlnsR = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:v")
	String xmlnsV = "urn:schemas-microsoft-com:vml";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:w")
	String xmlnsW = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:w10")
	String xmlnsW10 = "urn:schemas-microsoft-com:office:word";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:wp")
	String xmlnsWp = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:wps")
	String xmlnsWps = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:wpg")
	String xmlnsWpg = "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:mc")
	String xmlnsMc = "http://schemas.openxmlformats.org/markup-compatibility/2006";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:wp14")
	String xmlnsWp14 = "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing";
	
	@XStreamAsAttribute
	@XStreamAlias("xmlns:w14")
	String xmlnsW14 = "http://schemas.microsoft.com/office/word/2010/wordml";
	
	/**
	 * Lists the w14 and wp14 prefixes declared above as ignorable by consumers that do not
	 * understand them, so both must stay declared.
	 */
	@XStreamAsAttribute
	@XStreamAlias("mc:Ignorable")
	String mcIgnorable = "w14 wp14";


	@XStreamAlias("w:body")
	public Body body;

}
