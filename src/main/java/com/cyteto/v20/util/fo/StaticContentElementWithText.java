/*
 * Adds text-styling attributes such as color, font and line height for elements that hold text,
 * and extends the property copy to include them.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public abstract class StaticContentElementWithText extends StaticContentElement {
	
	@XStreamAsAttribute
	public
	String color;

	@XStreamAlias("font-size")
	@XStreamAsAttribute
	public
	String fontSize;

	@XStreamAsAttribute
	public
	String font;

	@XStreamAlias("font-family")
	@XStreamAsAttribute
	public
	String fontFamily;

	@XStreamAlias("font-weight")
	@XStreamAsAttribute
	public
	String fontWeight;

	@XStreamAlias("line-height")
	@XStreamAsAttribute
	public
	String lineHeight;

	/**
	 * Overloads rather than overrides the base method, because the parameter type differs. A call
	 * passes through this version only when the copy's static type is this class or a subclass, as
	 * in TableCell and TableRow. The base fields are copied first, then the text fields.
	 */
	public void clonePropertiesToCopy( StaticContentElementWithText copy ) {

		super.clonePropertiesToCopy( copy );

		copy.color = color;
		copy.fontSize = fontSize;
		copy.font = font;
		copy.fontFamily = fontFamily;
		copy.fontWeight = fontWeight;
		copy.lineHeight = lineHeight;
		
	}

}
