/*
 * Abstract base for the formatting-object elements. XStream writes each public field as an XML
 * attribute under its alias, and the enum border styles and background repeat go through
 * FoEnumConverter. Subclasses implement deepClone by building their own copy and then calling
 * clonePropertiesToCopy to carry the shared styling attributes over. The id and role fields also
 * drive lookup and hiding: StaticContent.find matches on id, and SimpleDataProvider.isHidden
 * checks both id and role.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

public abstract class StaticContentElement implements DeepClone {
	
	/**
	 * Matched by StaticContent.find and against SimpleDataProvider's hidden ids.
	 */
	@XStreamAsAttribute
	public
	String id;
	
	@XStreamAsAttribute
	@XStreamAlias("text-align")
	public
	String textAlign = null;

	@XStreamAsAttribute
	@XStreamAlias("border-color")
	public
	String borderColor;

	@XStreamAsAttribute
	@XStreamAlias("border-style")
	@XStreamConverter( value=FoEnumConverter.class, types=BorderStyle.class )
	public
	BorderStyle borderStyle;
	
	@XStreamAsAttribute
	@XStreamAlias("margin-top")
	public
	String marginTop;

	@XStreamAsAttribute
	@XStreamAlias("margin-bottom")
	public
	String marginBottom;
	
	@XStreamAsAttribute
	public
	String padding;

	@XStreamAsAttribute
	@XStreamAlias("padding-top")
	public
	String paddingTop;

	@XStreamAsAttribute
	@XStreamAlias("padding-bottom")
	public
	String paddingBottom;

	@XStreamAlias("page-break-before")
	@XStreamAsAttribute
	public
	PageBreak pageBreakBefore;

	@XStreamAlias("page-break-after")
	@XStreamAsAttribute
	public
	PageBreak pageBreakAfter;

	@XStreamAlias("border-bottom-style")
	@XStreamAsAttribute
	@XStreamConverter( value=FoEnumConverter.class, types=BorderStyle.class )
	public
	BorderStyle borderBottomStyle;

	@XStreamAlias("border-top-style")
	@XStreamAsAttribute
	@XStreamConverter( value=FoEnumConverter.class, types=BorderStyle.class )
	public
	BorderStyle borderTopStyle;

	@XStreamAlias("border-bottom-color")
	@XStreamAsAttribute
	public
	String borderBottomColor;

	@XStreamAlias("border-top-color")
	@XStreamAsAttribute
	public
	String borderTopColor;

	@XStreamAlias("border-bottom-width")
	@XStreamAsAttribute
	public
	String borderBottomWidth;

	@XStreamAlias("border-top-width")
	@XStreamAsAttribute
	public
	String borderTopWidth;
	
	@XStreamAlias("background-color")
	@XStreamAsAttribute
	public
	String backgroundColor;
	
	@XStreamAlias("background-image")
	@XStreamAsAttribute
	public
	String backgroundImage;
	
	@XStreamAlias("background-position-horizontal")
	@XStreamAsAttribute
	public
	String backgroundPositionHorizontal;

	@XStreamAlias("background-position-vertical")
	@XStreamAsAttribute
	public
	String backgroundPositionVertical;

	@XStreamAlias("background-repeat")
	@XStreamAsAttribute
	@XStreamConverter( value=FoEnumConverter.class, types=BackgroundRepeat.class )
	public
	BackgroundRepeat backgroundRepeat;

	@XStreamAlias("fox:background-image-width")
	@XStreamAsAttribute
	public
	String backgroundImageWidth;
	
	@XStreamAsAttribute
	public
	String border;
	
	@XStreamAsAttribute
	public
	String width;
	
	/**
	 * In SimpleDataProvider.isHidden, a non-null role hides the element unless that role was added
	 * to the provider.
	 */
	@XStreamAsAttribute
	public
	String role;

	/**
	 * Copies every styling field except id, so each subclass must set the id itself, as Table does
	 * through its constructor. Values are assigned directly, and Strings and enums are immutable,
	 * so sharing them between copies is harmless.
	 */
	public void clonePropertiesToCopy( StaticContentElement copy ) {

		copy.backgroundColor = backgroundColor;
		copy.backgroundImage = backgroundImage;
		copy.backgroundImageWidth = backgroundImageWidth;
		copy.backgroundPositionHorizontal = backgroundPositionHorizontal;
		copy.backgroundPositionVertical = backgroundPositionVertical;
		copy.backgroundRepeat = backgroundRepeat;
		copy.border = border;
		copy.borderBottomColor = borderBottomColor;
		copy.borderBottomStyle = borderBottomStyle;
		copy.borderBottomWidth = borderBottomWidth;
		copy.borderColor = borderColor;
		copy.borderStyle = borderStyle;
		copy.borderTopColor = borderTopColor;
		copy.borderTopStyle = borderTopStyle;
		copy.borderTopWidth = borderTopWidth;
		copy.marginBottom = marginBottom;
		copy.marginTop = marginTop;
		copy.padding = padding;
		copy.paddingTop = paddingTop;
		copy.paddingBottom = paddingBottom;
		copy.pageBreakAfter = pageBreakAfter;
		copy.pageBreakBefore = pageBreakBefore;
		copy.role = role;
		copy.textAlign = textAlign;
		copy.width = width;
	}
	
	@Override
	public String toString() {
		
		// Gives the simple class name, followed by the id when one is set. For example, a Table
		// with id "t1" prints as "Table t1".
		StringBuilder sb = new StringBuilder();
		sb.append( getClass().getSimpleName() );
		if( id != null ) sb.append( " " ).append( id );
		return sb.toString();
		
	}

}
