package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.stateflow.StateFlowManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tag that renders one view. It knows the view, the actions the user selected in its menus,
 * and the checkboxes it displayed: an unchecked checkbox sends nothing, so only the displayed
 * ones can be read back as unchecked.
 */
public class ViewTag {

	private final View view;
	private final Set<String> displayedCheckboxes = new LinkedHashSet<String>();
	private SelectedAction selectedAction;
	private SelectedAction selectedBackReferenceAction;

	public ViewTag( View view ) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	/**
	 * Called whenever a checkbox of the view is rendered.
	 */
	public void checkboxDisplayed( String name ) {
		displayedCheckboxes.add( name );
	}

	/**
	 * The names of the checkboxes rendered since the last request.
	 */
	public Set<String> getDisplayedCheckboxes() {
		return displayedCheckboxes;
	}

	/**
	 * The action last selected in the actions menu; null if none.
	 */
	public SelectedAction getSelectedAction() {
		return selectedAction;
	}

	public void setSelectedAction( SelectedAction selectedAction ) {
		this.selectedAction = selectedAction;
	}

	/**
	 * The action last selected in the back references menu; null if none.
	 */
	public SelectedAction getSelectedBackReferenceAction() {
		return selectedBackReferenceAction;
	}

	public void setSelectedBackReferenceAction( SelectedAction selectedBackReferenceAction ) {
		this.selectedBackReferenceAction = selectedBackReferenceAction;
	}

	public StateFlowManager getStateFlowManager() {
		return StateFlowManager.getInstance();
	}

	/**
	 * Shows the result of a validation in the view. A valid document is shown only if showOK is
	 * set.
	 */
	public void showValidity( DocumentValidity validity, Document document, boolean showOK ) {
		if ( validity == null ) {
			return;
		}
		if ( validity.size() > 0 || showOK ) {
			view.showLog( validity.createLog( document ) );
		}
	}

}
