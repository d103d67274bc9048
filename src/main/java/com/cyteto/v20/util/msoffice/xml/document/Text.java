/*
 * A w:t run element; the converter writes space as the xml:space attribute and text as the element
 * content, so leading spaces survive only with preserve.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

@XStreamAlias("w:t")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {"text"})
public class Text implements RunElement {

	@XStreamAsAttribute
	@XStreamAlias("xml:space")
	public Space space;

	public String text;

}
