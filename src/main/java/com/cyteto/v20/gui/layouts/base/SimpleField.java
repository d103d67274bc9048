/*
 * Describes one layout field by holding its own settings plus an optional base Field to inherit
 * from. Flags are nullable Boolean values where null means unset, so the hidden, read-only,
 * secret, full-width, important-list and show-as-overview getters return the field's own value
 * when set, else the base field's answer, else false. The caption falls back the same way but ends
 * in null. Actions are merged from the base once, at construction. Other layout properties such as
 * dimension, list settings, query and buttons are plain values set after construction, with no
 * fallback.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;
import java.util.TreeSet;

public class SimpleField implements Field {

    private String name;
    private Separator separatorAbove;
    private Separator separatorBelow;
    private String fieldSet;
    private Set<SimpleAction> actions;
    private LocalizedString caption;
    /**
     * Tri-state: null means unset and lets the base field decide in the getters below, while an
     * explicit false still overrides a base value of true (getRequired is the exception).
     */
    private Boolean required;
    private Boolean hidden;
    private Boolean readOnly;
    /**
     * Optional parent consulted by the caption and flag getters whenever this field leaves a value
     * unset; no setter exists, so it is fixed once the constructor runs.
     */
    private Field baseField;
    private Boolean secret;
    private Boolean fullWidth;
    private Boolean importantList;
    private Boolean showAsOverview;
    /**
     * Primitive flags with no fallback to the base field, unlike the Boolean flags above.
     */
    private boolean isSpace;
    private boolean isLabel;
    private String rawHtmlCaption;
    private Style captionStyle;
    private Style aboveCaptionStyle;
    private Dimension dimension;
    private ListStyle listStyle;
    private ListColumns listColumns;
    private ListConfig listConfig;
    private String aboveCaption;
    private String collectionName;
    private String captionsCategory;
    private String query;

    public SimpleField( Field baseField, String name, Separator separatorAbove,
            Separator separatorBelow, String fieldSet, Set<SimpleAction> actions,
            LocalizedString caption, Boolean required,
            Boolean hidden, Boolean readonly, Boolean secret,
            Boolean fullWidth, Boolean importantList, Boolean showAsOverview, String aboveCaption,
            boolean isSpace, boolean isLabel) {
                
        this.baseField = baseField;
        this.name = name;
        this.separatorAbove = separatorAbove;
        this.separatorBelow = separatorBelow;
        this.fieldSet = fieldSet;
        this.actions = actions;
        this.caption = caption;
        this.required = required;
        this.hidden = hidden;
        this.readOnly = readonly;
        this.secret = secret;
        this.fullWidth = fullWidth;
        this.importantList = importantList;
        this.showAsOverview = showAsOverview;
        this.aboveCaption = aboveCaption;
        this.isSpace = isSpace;
        this.isLabel = isLabel;

        // Base actions are merged here so getActions needs no fallback. When a set was passed in,
        // that same object is extended. When none was, a TreeSet is created, which needs
        // SimpleAction elements to be mutually comparable.
        if ( baseField != null && J.notEmpty( baseField.getActions() ) ) {
            if ( this.actions == null ) {
                this.actions = new TreeSet<>();
            }
            this.actions.addAll( baseField.getActions() );
        }

    }

    /**
     * Wraps an existing field as its base and seeds every constructor setting from it. Because the
     * base's boolean getters return primitives, each copied flag arrives as a non-null Boolean, so
     * those flags keep the base's values from copy time rather than being looked up later. A null
     * caption still falls back at read time. The copied actions set is the base's own set, so the
     * merge above adds it to itself.
     */
    public SimpleField( Field field ) {
        this(field,
                field.getName(),
                field.getSeparatorAbove(),
                field.getSeparatorBelow(), 
                field.getFieldSet(),
                field.getActions(),
                field.getCaption(),
                field.getAlwaysRequired(),
                field.getHidden(),
                field.getReadOnly(),
                field.getSecret(),
                field.getFullWidth(),
                field.getImportantList(),
                field.getShowAsOverview(), 
                field.getAboveCaption(),
                field.isSpace(),
                field.isLabel()
                );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Separator getSeparatorAbove() {
        return separatorAbove;
    }

    @Override
    public Separator getSeparatorBelow() {
        return separatorBelow;
    }

    @Override
    public Set<SimpleAction> getActions() {
        return actions;
    }

    /**
     * Returns the own caption if set, otherwise the base field's caption; with neither, the result
     * is null.
     */
    @Override
    public LocalizedString getCaption() {

        if ( caption != null ) {
            return caption;
        }

        if ( baseField != null ) {
            return baseField.getCaption();
        }

        return caption;

    }

    /**
     * A true from the base field wins over this field's own setting. Example: the base is required
     * for the document and required == false, so the result is true. With the base not required
     * and required == null, the result is false.
     */
    @Override
    public boolean getRequired( Document document ) {

        if ( baseField != null && baseField.getRequired( document ) ) {
            return true;
        }

        if ( required != null ) {
            return required;
        }

        return false;

    }

    /**
     * Unlike getRequired, reads only this field's own flag and never consults the base field or a
     * document; null counts as false.
     */
    @Override
    public boolean getAlwaysRequired() {

        if ( required != null ) {
            return required;
        }

        return false;

    }

    /**
     * The own value comes first, even when false: hidden == false with a hidden base field returns
     * false. Only null defers to the base, and with no base the answer is false.
     */
    @Override
    public boolean getHidden() {

        if ( hidden != null ) {
            return hidden;
        }

        if ( baseField != null ) {
            return baseField.getHidden();
        }

        return false;

    }

    /**
     * Any value set here stops getHidden from consulting the base field, because the flag can no
     * longer be null.
     */
    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    /**
     * Same order as getHidden: own value, then base field, then false. The secret, full-width,
     * important-list and show-as-overview getters below follow it too.
     */
    @Override
    public boolean getReadOnly() {

        if ( readOnly != null ) {
            return readOnly;
        }

        if ( baseField != null ) {
            return baseField.getReadOnly();
        }

        return false;

    }

    @Override
    public boolean getSecret() {

        if ( secret != null ) {
            return secret;
        }

        if ( baseField != null ) {
            return baseField.getSecret();
        }

        return false;

    }

    /**
     * Passing null restores the fallback to the base field's caption.
     */
    public void setCaption( LocalizedString caption ) {
        this.caption = caption;
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension( Dimension dimension ) {
        this.dimension = dimension;
    }

    @Override
    public ListStyle getListStyle() {
        return listStyle;
    }

    public void setListStyle( ListStyle listStyle ) {
        this.listStyle = listStyle;
    }

    @Override
    public ListColumns getListColumns( int columnsPerRow ) {
        return listColumns;
    }

    public void setListColumns( ListColumns listColumns ) {
        this.listColumns = listColumns;
    }

    @Override
    public ListConfig getListConfig() {
        return listConfig;
    }

    public void setListConfig( ListConfig listConfig ) {
        this.listConfig = listConfig;
    }

    public void setSeparatorAbove( Separator separator ) {
        this.separatorAbove = separator;
    }

    @Override
    public boolean getFullWidth() {

        if ( fullWidth != null ) {
            return fullWidth;
        }

        if ( baseField != null ) {
            return baseField.getFullWidth();
        }

        return false;

    }

    public void setFullwidth( boolean fullWidth ) {
        this.fullWidth = fullWidth;
    }

    @Override
    public boolean getImportantList() {

        if ( importantList != null ) {
            return importantList;
        }

        if ( baseField != null ) {
            return baseField.getImportantList();
        }

        return false;

    }

    public void setImportantList( boolean importantList ) {
        this.importantList = importantList;
    }

    @Override
    public boolean getShowAsOverview() {

        if ( showAsOverview != null ) {
            return showAsOverview;
        }

        if ( baseField != null ) {
            return baseField.getShowAsOverview();
        }

        return false;

    }

    @Override
    public boolean isSpace() {
        return isSpace;
    }

    @Override
    public boolean isLabel() {
        return isLabel;
    }

    @Override
    public String getRawHtmlCaption() {
        return rawHtmlCaption;
    }

    public void setRawHtmlCaption( String rawHtml ) {
        this.rawHtmlCaption = rawHtml;
    }

    @Override
    public Style getCaptionStyle() {
        return captionStyle;
    }

    public void setCaptionStyle( Style style ) {
        this.captionStyle = style;
    }

    @Override
    public Style getAboveCaptionStyle() {
        return aboveCaptionStyle;
    }

    public void setAboveCaptionStyle( Style style ) {
        this.aboveCaptionStyle = style;
    }

    public void setShowAsOverview( boolean showAsOverview ) {
        this.showAsOverview = showAsOverview;
    }

    @Override
    public String getAboveCaption() {
        return aboveCaption;
    }

    public void setAboveCaption( String aboveCaption ) {
        this.aboveCaption = aboveCaption;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName( String collectionName ) {
        this.collectionName = collectionName;
    }

    @Override
    public String getQuery() {
        return query;
    }

    public void setQuery( String query ) {
        this.query = query;
    }

    @Override
    public String getCaptionsCategory() {
        return captionsCategory;
    }

    public void setCaptionsCategory( String captionsCategory ) {
        this.captionsCategory = captionsCategory;
    }

    /**
     * Every field starts with its own SimpleButtons instance, so getButtons returns non-null until
     * setButtons is given null.
     */
    private Buttons buttons = new SimpleButtons();
    private String groupItem;
    private String width;

    @Override
    public Buttons getButtons() {
        return buttons;
    }

    public void setButtons( Buttons buttons ) {
        this.buttons = buttons;
    }

    @Override
    public String getGroupItem() {
        return groupItem;
    }

    public void setGroupItem( String groupItem ) {
        this.groupItem = groupItem;
    }

    @Override
    public String getWidth() {
        return width;
    }

    public void setWidth( String width ) {
        this.width = width;
    }

    @Override
    public String getFieldSet() {
        return fieldSet;
    }

    public void setFieldSet( String fieldSet ) {
        this.fieldSet = fieldSet;
    }

    /**
     * Uses only the name, so fields with equal names print alike and an unnamed field prints as
     * null.
     */
    @Override
    public String toString() {
        return name;
    }
}
