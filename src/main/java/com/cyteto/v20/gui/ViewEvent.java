package com.cyteto.v20.gui;

/**
 * Events fired for a view by the application. A view document may map the name of an event to an
 * action, e.g. "AfterShow" to "actionEvent:AfterShow".
 */
public enum ViewEvent {

	BeforeShow,

	AfterShow

}
