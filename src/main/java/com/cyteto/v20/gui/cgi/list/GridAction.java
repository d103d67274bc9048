package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action offered by a grid: a symbolic name, an icon, a caption and the command that is sent
 * when the action is chosen.
 */
public class GridAction {

	private String name;
	private String icon;
	private LocalizeableObject caption;
	private String actionCommand;
	private String confirmText;

	public GridAction( String name, String icon, LocalizeableObject caption, String actionCommand ) {
		this.name = name;
		this.icon = icon;
		this.caption = caption;
		this.actionCommand = actionCommand;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon( String icon ) {
		this.icon = icon;
	}

	public LocalizeableObject getCaption() {
		return caption;
	}

	public void setCaption( LocalizeableObject caption ) {
		this.caption = caption;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public void setActionCommand( String actionCommand ) {
		this.actionCommand = actionCommand;
	}

	/**
	 * Whether the user has to confirm the action before it runs.
	 */
	public boolean isConfirm() {
		return confirmText != null;
	}

	/**
	 * The question the user has to confirm; null runs the action directly.
	 */
	public String getConfirmText() {
		return confirmText;
	}

	public void setConfirmText( String confirmText ) {
		this.confirmText = confirmText;
	}

}
