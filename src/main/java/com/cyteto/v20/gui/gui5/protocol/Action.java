/*
 * Represents one GUI action as a plain object whose annotated fields Pojos writes to JSON under
 * the short keys given in @FieldName. The ActionString constructor copies the ref, field name and
 * action name from the ActionString and stores its parameters as finished JSON text; the protected
 * no-argument constructor leaves every field null. The flags and the bookmark order are boxed
 * types, so a value that was never set stays null and can be told apart from false or 0. Actions
 * and ActionsValue identify an action by the string form of its ActionString.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.pojo.SubmitNulls;

public class Action {

    private ActionString actionString;

    @FieldName( "a" )
    private String actionName;

    @FieldName( "name" )
    private String fieldName;

    @FieldName( "params" )
    private String parameters;

    @FieldName( "c" )
    private String caption;

    @FieldName( "f" )
    private Boolean favorite;

    @FieldName( "b" )
    private Boolean bookmark;

    @FieldName( "bo" )
    private Integer bookmarkorder;

    @FieldName( "p" )
    private Boolean persistent;

    @FieldName( "icon" )
    private String icon;

    @FieldName( "iconcls" )
    private String iconCls;

    @FieldName( "order" )
    private String order;

    @FieldName( "ref" )
    private Gui5Ref ref;

    @FieldName( "iconOnly" )
    private Boolean iconOnly;

    @FieldName( "lock" )
    private Boolean lock;

    @FieldName( "indicator")
    @SubmitNulls
    private String indicator;

    @FieldName( "color")
    private String color;

    @FieldName( "iconextra")
    @SubmitNulls
    private String extraIcon;

    @FieldName( "tooltip")
    private String tooltip;

    @FieldName( "disabled")
    private Boolean disabled;

    @FieldName( "confirm")
    private Boolean confirm;

    @FieldName( "confirmText")
    private String confirmText;

    @FieldName( "short" )
    private String shortCaption;

    @FieldName( "buttontype")
    private String buttonType;


    protected Action() {
    }


    public Action( ActionString actionString ) {

        this.actionString = actionString;
        // Every field is read from actionString, so this constructor requires a non-null
        // ActionString.
        this.ref = actionString.getRef();
        this.fieldName = actionString.getFieldName();
        // Open actions use the complete string form of the ActionString as the action name; all
        // other actions use only its action name part.
        this.actionName = actionString.isOpenAction() ? actionString.toString() : actionString.getActionName();
        // Parameters are stored as already serialized JSON text, or as null when the ActionString
        // has none; there is no setter, so only this constructor sets them.
        this.parameters = actionString.getParameters() == null ? null : Pojos.createJson( actionString.getParameters() ).toString();

    }


    /* Zero-pads the timestamp to 15 digits, so that orders sort alphanumerically
     * in the same way as the timestamps sort numerically. */
    public static String createAlphanumOrderFromTimestamp( long timestamp ) {

        // Negative timestamps are clamped to 0, so the result never contains a minus sign that
        // would break the digit-only ordering.
        if ( timestamp < 0 ) {
            timestamp = 0;
        }

        // Prefixing 15 zeros and keeping the last 15 characters pads the number on the left: 1234
        // gives "0000000000000001234", which is cut to "000000000001234". A timestamp with more
        // than 15 digits keeps only its last 15 digits.
        String order = "000000000000000" + timestamp;
        return order.substring( order.length() - 15 );

    }


    @Override
    public String toString() {

        try {
            // Pretty-prints the JSON form with an indent of 2; if building it throws
            // JSONException, J.toString is used instead.
            return Pojos.createJson( this ).toString( 2 );
        }
        catch ( JSONException ex ) {
            return J.toString( this );
        }

    }


    public String getAction() {
        return actionName;
    }


    public void setAction( String action ) {
        this.actionName = action;
    }


    public String getCaption() {
        return caption;
    }


    public void setCaption( String caption ) {
        this.caption = caption;
    }


    public Boolean getFavorite() {
        return favorite;
    }


    public void setFavorite( Boolean favorite ) {
        this.favorite = favorite;
    }
    
    
    public Boolean getBookmark() {
        return bookmark;
    }
    
    
    public void setBookmark( Boolean bookmark ) {
        this.bookmark = bookmark;
    }
    
    
    /**
     * Reads and writes the bookmarkorder field, which is serialized under "bo".
     */
    public Integer getBookmarkOrder() {
        return bookmarkorder;
    }
    
    
    public void setBookmarkOrder( Integer order ) {
        this.bookmarkorder = order;
    }

    
    public Boolean getPersistent() {
        return persistent;
    }
    
    
    public void setPersistent( Boolean persistent ) {
        this.persistent = persistent;
    }


    public String getIcon() {
        return icon;
    }


    public void setIcon( String icon ) {
        this.icon = icon;
    }


    public String getOrder() {
        return order;
    }


    public void setOrder( String order ) {
        this.order = order;
    }


    public Gui5Ref getRef() {
        return ref;
    }


    public void setRef( Gui5Ref ref ) {
        this.ref = ref;
    }


    public Boolean getIconOnly() {
        return iconOnly;
    }


    public void setIconOnly( Boolean iconOnly ) {
        this.iconOnly = iconOnly;
    }


    public Boolean getLock() {
        return lock;
    }


    public void setLock( Boolean lock ) {
        this.lock = lock;
    }


    public String getIndicator() {
        return indicator;
    }


    public void setIndicator( String indicator ) {
        this.indicator = indicator;
    }


    public String getColor() {
        return color;
    }


    public void setColor( String color ) {
        this.color = color;
    }


    public String getIconCls() {
        return iconCls;
    }


    public void setIconCls( String iconCls ) {
        this.iconCls = iconCls;
    }


    public String getExtraIcon() {
        return extraIcon;
    }


    public void setExtraIcon( String extraIcon ) {
        this.extraIcon = extraIcon;
    }


    public String getTooltip() {
        return tooltip;
    }


    public void setTooltip( String tooltip ) {
        this.tooltip = tooltip;
    }


    public Boolean getDisabled() {
        return disabled;
    }


    public void setDisabled( Boolean disabled ) {
        this.disabled = disabled;
    }


    public String getFieldName() {
        return fieldName;
    }


    public void setFieldName( String fieldName ) {
        this.fieldName = fieldName;
    }


    /**
     * Returns the JSON text built in the constructor, not the parameter object itself.
     */
    public String getParameters() {
        return parameters;
    }


    public ActionString getActionString() {
        return actionString;
    }


    /**
     * Returns the boxed value, which is null when confirm was never set.
     */
    public Boolean isConfirm() {
        return confirm;
    }


    public void setConfirm( Boolean confirm ) {
        this.confirm = confirm;
    }


    public String getConfirmText() {
        return confirmText;
    }


    public void setConfirmText( String confirmText ) {
        this.confirmText = confirmText;
    }


    public String getShortCaption() {
        return shortCaption;
    }


    public void setShortCaption( String shortCaption ) {
        this.shortCaption = shortCaption;
    }


    public String getButtonType() {
        return buttonType;
    }


    public void setButtonType( String buttonType ) {
        this.buttonType = buttonType;
    }

}
