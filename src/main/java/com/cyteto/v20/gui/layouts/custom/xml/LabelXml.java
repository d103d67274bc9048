/*
 * Maps an XML Label element with XStream, carrying a caption or raw HTML plus optional style
 * attributes. The getters return the text as read. getStyle gathers the style attributes into a
 * Style object only when at least one of them was given.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.gui.gui5.json.Style;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Label")
public class LabelXml {

	@XStreamAlias("Name")
	@XStreamAsAttribute
	private String name;
	
	@XStreamAlias("Caption")
	@XStreamAsAttribute
	private String caption;

	@XStreamAlias("RawHtml")
	@XStreamAsAttribute
	private String rawHtml;
	
	@XStreamAlias("ForegroundColor")
	@XStreamAsAttribute
	private String foregroundColor;
	
	@XStreamAlias("BackgroundColor")
	@XStreamAsAttribute
	private String backgroundColor;
	
	@XStreamAlias("TextAlign")
	@XStreamAsAttribute
	private String textAlign;
	
	@XStreamAlias("WhiteSpace")
	@XStreamAsAttribute
	private String whiteSpace;
	
	@XStreamAlias("Bold")
	@XStreamAsAttribute
	private Boolean bold;

	@XStreamAlias("Italic")
	@XStreamAsAttribute
	private Boolean italic;

	@XStreamAlias("Underline")
	@XStreamAsAttribute
	private Boolean underline;

	@XStreamAlias("Colspan")
	@XStreamAsAttribute
	private Integer colspan;

	@XStreamAlias("Rowspan")
	@XStreamAsAttribute
	private Integer rowspan;

	
	public String getName() {
		return name;
	}

	
	public String getCaption() {
		return caption;
	}


	public String getRawHtml() {
		return rawHtml;
	}

	
	public Style getStyle() {
		// Returns null when no style attribute is set, so an unstyled label has no Style at all.
		// Once any attribute is present, a missing bold, italic or underline becomes false.
		Style style = null;
		if ( foregroundColor != null || backgroundColor != null || textAlign != null || whiteSpace != null 
				|| bold != null || italic != null || underline != null
				|| colspan != null || rowspan != null ) {
			style = new Style();
			style . bgColor = backgroundColor;
			style . fgColor = foregroundColor;
			style . textAlign = textAlign;
			style . whiteSpace = whiteSpace;
			style . bold = bold != null && bold;
			style . italic = italic != null && italic;
			style . underline = underline != null && underline;
			style . colspan = colspan;
			style . rowspan = rowspan;
		}
		return style;
	}
	
	
	public boolean hasColspan() {
		// An absent colspan, or one of 1 or less, counts as no span. For example, colspan 2 gives
		// true and colspan 1 gives false.
		return colspan != null && colspan > 1;
	}
	
	
}
