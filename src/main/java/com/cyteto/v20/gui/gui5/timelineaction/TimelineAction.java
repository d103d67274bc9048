/*
 * Contract shared by timeline actions. Each one supplies a ref name, plus an icon, a localized
 * caption and an area taken from the action string, and answers an access check for a ref and a
 * document link.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.locale.LocalizeableObject;

public interface TimelineAction {

	public Gui5Ref getName();

	
	public String getIcon( ActionString actionString );

	
	public LocalizeableObject getCaption( Application application, ActionString actionString );
	
	
	public Area getArea( Areas areas, ActionString actionString );
	
	
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link );
	
}
