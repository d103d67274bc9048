package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Default action. This class supports both, view actions and application
 * actions, controlled by the boolean isBackgroundAction.
 */
public class SimpleAction
extends AbstractAction
implements Comparable<SimpleAction> {

    // the command
    private String actionCommand;

    // the target view on which the action is performed
    private View target;

    // a flag indicating if this is a background action or not
    private boolean isBackgroundAction = true;

    /**
     * condition and fieldName are only stored and exposed through accessors; perform does not read
     * them.
     */
    private String condition;

    private String fieldName;

    private Boolean confirmOnFrontend;


    /**
     * Constructor.
     *
     * @param name              component name for referencing inside application
     * @param icon              icon location
     * @param caption           the caption
     * @param acl               the acl
     * @param actionCommand     the action command (see ActionListeners)
     */
    public SimpleAction( String name, String icon, LocalizedString caption, AccessControlKey acl,
                         String actionCommand ) {
        // Delegates with isBackgroundAction true, so this action goes through
        // application.performAction and never touches a view.
        this( name, icon, caption, acl, actionCommand, true );
    }


    /**
     * Constructor.
     *
     * @param name                  component name for referencing inside application
     * @param icon                  icon location
     * @param caption               the caption
     * @param acl                   the acl
     * @param actionCommand         the action command (see ActionListeners)
     * @param isBackgroundAction    true if this action should be performed
     *                              in background without altering the view
     */
    public SimpleAction( String name, String icon, LocalizedString caption, AccessControlKey acl,
                         String actionCommand, boolean isBackgroundAction ) {
        super( name, icon, caption, acl );
        this.actionCommand = actionCommand;
        this.isBackgroundAction = isBackgroundAction;
    }


    /**
     * Constructor. If called, this action becomes an action applied to a view.
     *
     * @param name              component name for referencing inside application
     * @param icon              icon location
     * @param caption           the caption
     * @param acl               the acl
     * @param actionCommand     the action command (see ActionListeners)
     * @param target            the target view
     */
    public SimpleAction( String name, String icon, LocalizedString caption, AccessControlKey acl,
                         String actionCommand, View target ) {
        super( name, icon, caption, acl );
        this.actionCommand = actionCommand;
        // Giving a target always makes this a view action. target is only ever set here, so
        // background actions have no target.
        this.isBackgroundAction = false;
        this.target = target;
    }


    /**
     * Failures never reach the caller. A ServletApplication shows them to the user, and any other
     * application only logs them.
     */
    @Override
    public void perform( Application application ) {
        try {
            if ( isBackgroundAction ) {
                application.performAction( actionCommand );
            } else {
                // Without a target, the one-argument performViewAction is used and the application
                // decides which view receives the command.
                if ( target == null ) {
                    application.performViewAction( actionCommand );
                } else {
                    application.performViewAction( target, actionCommand );
                }
            }
        } catch ( Exception ex ) {
            if ( application instanceof ServletApplication ) {
                application.show( ex );
            } else {
                application.log( ex );
            }
        }
    }


    /**
     * Gets the action command.
     *
     * @return the action command
     */
    public String getActionCommand() {
        return actionCommand;
    }


    public String getFieldName() {
        return fieldName;
    }


    public void setFieldName( String fieldName ) {
        this.fieldName = fieldName;
    }


    public String getCondition() {
        return condition;
    }


    public void setCondition( String condition ) {
        this.condition = condition;
    }


    /**
     * True if the client asks the user to confirm before the action is sent; null for no confirmation.
     */
    public Boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }


    public void setConfirmOnFrontend( Boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }


    /**
     * Orders by name. An action with a null name sorts before any other. A null argument, or one
     * with a null name, sorts after an action that has a name.
     */
    @Override public int compareTo(SimpleAction o) {
        if (this.equals(o)) {
            return 0;
        }
        if (getName() == null) {
            return -1;
        }
        if (o == null || o.getName() == null) {
            return 1;
        }
        return getName().compareTo(o.getName());
    }
}
