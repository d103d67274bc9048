package com.cyteto.v20.gui;

/**
 * Action registered with {@link View#registerOnReturnAction(String, OnReturnAction)} for a tag:
 * the action command that is performed when return is pressed while the tag has the focus.
 */
public class OnReturnAction {

	private final String actionCommand;

	public OnReturnAction(String actionCommand) {
		this.actionCommand = actionCommand;
	}

	public String getActionCommand() {
		return actionCommand;
	}
}
