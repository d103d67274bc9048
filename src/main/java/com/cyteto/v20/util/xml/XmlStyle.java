package com.cyteto.v20.util.xml;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How XML is written: indentation, character set and whether the XML declaration is printed.
 */
public class XmlStyle {



	private final int indent;
	private final Charset charset;
	private final boolean printHeader;



	/**
	 * @param indent spaces per level, 0 for no line breaks between elements
	 */
	public XmlStyle( int indent, Charset charset, boolean printHeader ) {
		this.indent = indent;
		this.charset = charset;
		this.printHeader = printHeader;
	}



	/**
	 * Indented by 2, UTF-8, with XML declaration.
	 */
	public static XmlStyle DEFAULT() {
		return new XmlStyle( 2, StandardCharsets.UTF_8, true );
	}



	public int getIndent() {
		return indent;
	}



	public Charset getCharset() {
		return charset;
	}



	public boolean getPrintHeader() {
		return printHeader;
	}



}
