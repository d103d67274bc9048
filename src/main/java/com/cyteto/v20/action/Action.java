package com.cyteto.v20.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action the user can start, e.g. from a menu, or that runs on its own (auto start actions,
 * results of background tasks). It carries the name, icon and caption shown for it.
 */
public interface Action {


    /**
     * Component name of the action.
     */
    public String getName();


    /**
     * Icon location, may be null.
     */
    public String getIcon();


    /**
     * The caption shown for the action.
     */
    public LocalizeableObject getCaption();


    /**
     * Performs the action. Failures are handled by the action itself.
     */
    public void perform( Application application );


}
