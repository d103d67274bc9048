/*
 * Plugs the script interpreter into the timeline view actions. It reports the interpreter's ref
 * and caption, a fixed icon and the admin area, and builds its view through the application's
 * interpreter. Access needs three things at once: a system property that defaults to true,
 * administrative access for the user, and an ACL check on the "ScriptInterpreter" view key.
 */
package com.cyteto.v20.scripting;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ViewKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class InterpreterTimelineAction implements TimelineViewAction {

	public Gui5Ref getName() {
		return Interpreter.REF;
	}

	public String getIcon(ActionString ref) {
		return "fff_page_white_code";
	}

	public LocalizeableObject getCaption(Application app, ActionString actionString) {
		return Interpreter.CAPTION;
	}

	public Area getArea(Areas framework, ActionString ref) {
		return Areas.getAdminArea();
	}

	/**
	 * The ref and document link are ignored, so access is the same for every document.
	 */
	public boolean getAccess(Application app, Gui5Ref ref, DocumentLink documentlink) {
		return hasAccess( app );
	}

	public Gui5EnabledView createView(Gui5Application gui5app, Gui5Ref ref) {

		return gui5app.getInterpreter().createView();

	}

	/**
	 * Determines if the user has access to the script interpreter
	 *
	 * @param app Application
	 * @return True when the user has access
	 */
	public static boolean hasAccess( Application app ) {

		// The property is read on every call, so changing it at runtime takes effect at once. When
		// it is false, the user and ACL are never queried, because the checks short-circuit.
		return Value.toBoolean( System.getProperty("bsm.scripting.gui", "true") ) &&
				app.getUser().getAdministrativeAccess() &&
				app.getAcl().enabledOrNull( new ViewKey( "ScriptInterpreter" ), true );

	}

}
