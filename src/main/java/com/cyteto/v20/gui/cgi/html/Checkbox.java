package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Instances represent checkboxes.
 *
 */
public class Checkbox extends PaneImpl {

    /**
     * Constructor.
     *
     * @param name the name of the single XML element hidden in the form
     * @param checkedImage the URI of the checked image
     * @param uncheckedImage the URI of the unchecked image
     */
    public Checkbox(
            String name,
            String checkedImage,
            String uncheckedImage,
            boolean gui4,
            TemplateManager templateManager,
            ViewTag viewTag,
            String aboveCaption
    ) {
        this.name = name;
        this.checkedImage = checkedImage;
        this.uncheckedImage = uncheckedImage;
        this.gui4 = gui4;
        this.templateManager = templateManager;
        this.viewTag = viewTag;
        this.aboveCaption = aboveCaption;
    }


    /**
     * Symbolic name.
     */
    protected String name;


    /**
     * Value.
     */
    protected boolean value;


    /**
     * Image file.
     */
    protected String checkedImage;

    /**
     * Image file.
     */
    protected String uncheckedImage;


    /**
     * GUI 4 for this instance.
     */
    private boolean gui4;


    /**
     * The template manager.
     */
    private TemplateManager templateManager;


    /**
     * The view tag.
     */
    private ViewTag viewTag;


    /**
     * HTML code to appear above the checkbox.
     * */
    private String aboveCaption;


    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
            throws GuiRuntimeException {
        // The view tag is told about every rendering, whichever style is used.
        viewTag.checkboxDisplayed( name );
        // GUI 4 is used only when both this instance and the caller allow it.
        if ( gui4 && supportGui4 ) {
            showGui4( guiRuntime, parentContext );
        } else {
            showGui3( guiRuntime, parentContext );
        }
    }


    /**
     * Show the component in GUI 3 style.
     *
     * @param guiRuntime the GUI runtime
     * @param parentContext the parent velocity context
     * @throws GuiRuntimeException on error
     */
    public void showGui3( GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException {
        // This reduces to a disabled checkbox with a checked image: it renders as a static image.
        // A disabled checkbox without checkedImage falls through to a live input.
        if ( ! enabled && ( enabled || checkedImage != null )) {
            if ( value ) {
                guiRuntime.getOut().print( "<IMG SRC=\"" + checkedImage + "\" BORDER=0 ALIGN=TOP >" );
            } else {
                guiRuntime.getOut().print( "<IMG SRC=\"" + uncheckedImage + "\" BORDER=0 ALIGN=TOP >" );
            }
        } else {
            if ( J.notEmpty( aboveCaption )) {
                guiRuntime.getOut().print( aboveCaption + "<br>" );
            }
            // Per HTML, an unchecked box sends nothing on submit, so only the value 1 shows up
            // when it is checked.
            guiRuntime.getOut().print( "<INPUT NAME=\"" + name + "\" TYPE=CHECKBOX VALUE=1" );
            if ( value ) guiRuntime.getOut().print( " CHECKED " );
            if ( extraHtmlTagAttributes != null ) {
                guiRuntime.getOut().print( " " + extraHtmlTagAttributes );
            }
            guiRuntime.getOut().print( ">" );
        }
    }


    /**
     * Show the component in GUI 4 style.
     *
     * @param guiRuntime the GUI runtime
     * @param parentContext the parent velocity context
     * @throws GuiRuntimeException on error
     */
    public void showGui4( GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException {

        // The "checkbox" template is chosen by the runtime's GUI level.
        Template template = templateManager.get( "checkbox", guiRuntime.getGuiLevel() );

        Map< String, Object > contextData =  new HashMap<>();
        contextData.put( "entity", this );
        contextData.put( "name", name );
        contextData.put( "aboveCaption", aboveCaption );
        contextData.put( "value", value );
        contextData.put( "enabled", enabled );
        VelocityContext velocityContext = null;
        // Chaining to the parent lets the template read outer variables. The keys set here shadow
        // outer keys of the same name.
        if ( parentContext == null ) {
            velocityContext = new VelocityContext( contextData );
        } else {
            velocityContext = new VelocityContext( contextData, parentContext );
        }
        try {
            template.merge( velocityContext, guiRuntime.getOut() );
        } catch ( Exception ex ) {
            BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
            guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
        }

    }


    /**
     * Set the value.
     *
     * @param value
     *            the value.
     */
    public void setValue( String value ) {
        // The text is converted by Value's boolean conversion.
        this.value = new Value( value ).booleanValue();
    }


    /**
     * Set the value.
     *
     * @param value
     *            the value.
     */
    public void setValue( Value value ) {
        // value must not be null.
        this.value = value.booleanValue();
    }


    /**
     * Get the value of this entity.
     *
     * @return the value
     */
    public boolean getValue() {
        return value;
    }

}
