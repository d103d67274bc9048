package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;

/**
 * Represents a field in the layout of a document.
 */
public interface Field {

	/**
	 * The name of the field which <i>this</i> layout field represents. This
	 * field must exist in the document-template to which the document of the
	 * corresponding document-view refers to.
	 *
	 * @return the name of the field
	 */
	String getName();

	/**
	 * A separator (line or space) above the field.
	 */
	Separator getSeparatorAbove();

	/**
	 * A separator (line or space) below the field.
	 */
	Separator getSeparatorBelow();

	/**
	 * A fieldset that contains this and multiple other fields.
	 * @return the name/id of the fieldset
	 */
	String getFieldSet();

	/**
	 * FieldRow.getActions skips a null result, so an implementation may return null when the field
	 * has no actions.
	 */
	Set<SimpleAction> getActions();

	/**
	 * The caption of the field. This overrides any caption in the
	 * field-template
	 * if the template can be found.
	 *
	 * @return the caption of the field.
	 */
	LocalizedString getCaption();

	/**
	 * @param document
	 *            only specified for condition-driven layouts.
	 */
	boolean getRequired( Document document );

	/**
	 * Unlike getRequired, this takes no document, so the answer cannot depend on field values.
	 */
	boolean getAlwaysRequired();

	boolean getHidden();

	boolean getReadOnly();

	boolean getSecret();

	boolean getFullWidth();

	boolean getImportantList();

	boolean getShowAsOverview();

	/**
	 * Is this "field" a field at all.
	 */
	boolean isSpace();

	/**
	 * Is this field only a label.
	 */
	boolean isLabel();

	/**
	 * In a label, there is sometimes raw HTML
	 */
	String getRawHtmlCaption();

	Style getCaptionStyle();

	/**
	 * A caption shown above the field.
	 */
	String getAboveCaption();

	Style getAboveCaptionStyle();

	/**
	 * @return can be <code>null</code>, when unspecified.
	 */
	Dimension getDimension();

	ListStyle getListStyle();

	/**
	 * FieldRow treats getName as the identity of a field within a row. containsField and getIndex
	 * match on it with equals, so it must not be null.
	 */
	ListColumns getListColumns(int p);

	com.cyteto.v20.gui.cgi.list.ListConfig getListConfig();

	String getCollectionName();

	/**
	 * Get the query, that defines this collection. If the query is
	 * <code>null</code> it does not make sense to save links to this list.
	 */
	String getQuery();

	/**
	 * The used content-category for the caption. When specified, all the
	 * display-names (captions) of the current collection will be the value of
	 * this category.
	 */
	String getCaptionsCategory();

	/**
	 * Configured, which button to show for which document category
	 */
	Buttons getButtons();

	/**
	 * The name of the item in a collection that a field can link to. When a
	 * field represents an item in a collection (i.e. links to that item), then
	 * it needs to be specified.
	 */
	String getGroupItem();

	/**
	 * A string which relates to CSS as being compliant for width on text fields
	 * 10em, 120pt ...
	 **/
	String getWidth();

}
