/*
 * Exposes a field's toolbar button switches by storing each one as a "Show..." property on the
 * wrapped DocumentField, so the state lives in that field rather than in this object. Each getter
 * reads its property and, when J.isNull reports it missing, returns a fixed default: true for most
 * buttons, false for navigator and upload, and for copy a value tied to the field's type. Setters
 * write the property back, after which the default no longer applies. The generic get and set
 * methods route a Button constant to the matching named getter or setter.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;

public class TemplateBasedButtons extends AbstractButtons {

    /**
     * Holds no copy of the button state; every getter and setter below reads or writes this
     * field's properties.
     */
    private DocumentField field;

    public TemplateBasedButtons( DocumentField field ) {
        this.field = field;
    }

    /**
     * Without a ShowCopy property, copy is shown only when the field's type number is 7; any other
     * type hides it until setCopy stores a value.
     */
    @Override
    public boolean getCopy() {

        Value property = field.getProperty( "ShowCopy" );
        return J.isNull( property ) ? field.getType() == 7 : property.booleanValue();

    }

    /**
     * When their property is absent, cut, new, paste, remove, sort, find, goto, invert, report,
     * print, list-to-dock and to-overview all default to shown.
     */
    @Override
    public boolean getCut() {

        Value property = field.getProperty( "ShowCut" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public boolean getNew() {

        Value property = field.getProperty( "ShowNew" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public boolean getPaste() {

        Value property = field.getProperty( "ShowPaste" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public boolean getRemove() {

        Value property = field.getProperty( "ShowRemove" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    /**
     * Stores the flag under the same key that getCopy reads, so the type-based default stops
     * applying from then on.
     */
    @Override
    public void setCopy( boolean copy ) {
        field.setProperty( "ShowCopy", copy );
    }

    @Override
    public void setCut( boolean cut ) {
        field.setProperty( "ShowCut", cut );
    }

    @Override
    public void setNew( boolean nu ) {
        field.setProperty( "ShowNew", nu );
    }

    @Override
    public void setPaste( boolean paste ) {
        field.setProperty( "ShowPaste", paste );
    }

    @Override
    public void setRemove( boolean remove ) {
        field.setProperty( "ShowRemove", remove );
    }

    /**
     * Navigator and upload are the two buttons that default to hidden when no property exists.
     */
    @Override
    public boolean getNavigator() {

        Value property = field.getProperty( "ShowNavigator" );
        return J.isNull( property ) ? false : property.booleanValue();

    }

    @Override
    public boolean getSort() {
        Value property = field.getProperty( "ShowSort" );
        return J.isNull( property ) ? true :  property.booleanValue();
    }

    @Override
    public boolean getUpload() {

        Value property = field.getProperty( "ShowUpload" );
        return J.isNull( property ) ? false : property.booleanValue();

    }

    @Override
    public void setNavigator( boolean navigator ) {
        
        field.setProperty( "ShowNavigator", navigator );

    }

    @Override
    public void setSort( boolean sort ) {
        
        field.setProperty( "ShowSort", sort );

    }

    @Override
    public void setUpload( boolean upload ) {
        
        field.setProperty( "ShowUpload", upload );

    }

    @Override
    public boolean getFind() {

        Value property = field.getProperty( "ShowFind" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setFind( boolean find ) {
        
        field.setProperty( "ShowFind", find );

    }

    @Override
    public boolean getGoto() {

        Value property = field.getProperty( "ShowGoto" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setGoto( boolean GoTo ) {
        
        field.setProperty( "ShowGoto", GoTo );

    }

    @Override
    public boolean getInvert() {

        Value property = field.getProperty( "ShowInvert" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setInvert( boolean invert ) {
        
        field.setProperty( "ShowInvert", invert );

    }

    @Override
    public boolean getReport() {

        Value property = field.getProperty( "ShowReport" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setReport( boolean report ) {
        
        field.setProperty( "ShowReport", report );

    }

    @Override
    public boolean getPrint() {

        Value property = field.getProperty( "ShowPrint" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setPrint( boolean print ) {
        
        field.setProperty( "ShowPrint", print );

    }

    @Override
    public boolean getListToDock() {

        Value property = field.getProperty( "ShowListToDock" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setListToDock( boolean listToDock ) {
        
        field.setProperty( "ShowListToDock", listToDock );

    }

    @Override
    public boolean getToOverview() {

        Value property = field.getProperty( "ShowToOverview" );
        return J.isNull( property ) ? true : property.booleanValue();

    }

    @Override
    public void setToOverview( boolean toOverview ) {
        
        field.setProperty( "ShowToOverview", toOverview );

    }

    /**
     * Compares the argument by identity against each listed Button constant in turn and delegates
     * to the named getter. Example: get(Button.Upload) on a field with no ShowUpload property
     * returns false. A constant not listed, or null, reaches the final branch and throws.
     */
    @Override
    public boolean get(Button button) {

        if (button == Button.Copy) {
            return getCopy();
        }
        else if (button == Button.Cut) {
            return getCut();
        }
        else if (button == Button.Find) {
            return getFind();
        }
        else if (button == Button.Goto) {
            return getGoto();
        }
        else if (button == Button.Invert) {
            return getInvert();
        }
        else if (button == Button.Navigator) {
            return getNavigator();
        }
        else if (button == Button.New) {
            return getNew();
        }
        else if (button == Button.Paste) {
            return getPaste();
        }
        else if (button == Button.Remove) {
            return getRemove();
        }
        else if (button == Button.Report) {
            return getReport();
        }
        else if (button == Button.Sort) {
            return getSort();
        }
        else if (button == Button.Upload) {
            return getUpload();
        }
        else if (button == Button.Print) {
            return getPrint();
        }
        else if (button == Button.ListToDock) {
            return getListToDock();
        }
        else if (button == Button.ToOverview) {
            return getToOverview();
        }
        else {
            // The message includes the argument, so a null button shows as "Unknown button type
            // null".
            throw new RuntimeException( "Unknown button type " + button );
        }
       
    }

    /**
     * Mirrors get: every constant handled there is written here under the same Show property name.
     * Unhandled constants throw before anything is written.
     */
    @Override
    public void set(Button button, boolean set) {

        if (button == Button.Copy) {
            setCopy(set);
        }
        else if (button == Button.Cut) {
            setCut(set);
        }
        else if (button == Button.Find) {
            setFind(set);
        }
        else if (button == Button.Goto) {
            setGoto(set);
        }
        else if (button == Button.Invert) {
            setInvert(set);
        }
        else if (button == Button.Navigator) {
            setNavigator(set);
        }
        else if (button == Button.New) {
            setNew(set);
        }
        else if (button == Button.Paste) {
            setPaste(set);
        }
        else if (button == Button.Remove) {
            setRemove(set);
        }
        else if (button == Button.Report) {
            setReport(set);
        }
        else if (button == Button.Sort) {
            setSort(set);
        }
        else if (button == Button.Upload) {
            setUpload(set);
        }
        else if (button == Button.Print) {
            setPrint(set);
        }
        else if (button == Button.ListToDock) {
            setListToDock(set);
        }
        else if (button == Button.ToOverview) {
            setToOverview(set);
        }
        else {
            throw new RuntimeException( "Unknown button type " + button );
        }

    }

    /**
     * Hands this instance to a new SimpleButtons and returns that object instead of this one.
     */
    public Buttons noApp() {
        return new SimpleButtons( this );
    }

}
