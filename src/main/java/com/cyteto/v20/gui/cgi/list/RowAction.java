package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action offered in each row of a list.
 */
public class RowAction extends GridAction {

	private LocalizeableObject tooltip;
	private String fieldName;
	private boolean conditionalRowAction;

	public RowAction( String name, String icon, LocalizeableObject caption, String actionCommand ) {
		super( name, icon, caption, actionCommand );
	}

	/**
	 * @param conditionalRowAction whether the action is offered only where a ConditionalRowActions
	 *        selects it
	 * @param fieldName the field of the row the action belongs to
	 */
	public RowAction( String name, String icon, LocalizeableObject caption, String actionCommand,
			boolean conditionalRowAction, String fieldName ) {
		super( name, icon, caption, actionCommand );
		this.conditionalRowAction = conditionalRowAction;
		this.fieldName = fieldName;
	}

	/**
	 * The tool tip of the action; the caption if none is set.
	 */
	public LocalizeableObject getTooltip() {
		return tooltip != null ? tooltip : getCaption();
	}

	public void setTooltip( LocalizeableObject tooltip ) {
		this.tooltip = tooltip;
	}

	/**
	 * The field of the row the action belongs to; null for the whole row.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Whether the action is offered only in rows that a ConditionalRowActions selects.
	 */
	public boolean isConditionalRowAction() {
		return conditionalRowAction;
	}

	public void setConditionalRowAction( boolean conditionalRowAction ) {
		this.conditionalRowAction = conditionalRowAction;
	}

}
