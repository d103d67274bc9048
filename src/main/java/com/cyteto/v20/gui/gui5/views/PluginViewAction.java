package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Timeline action of a plugin application, registered under the ref "app/" plus its id. It is
 * available when the application has the plugin's module.
 */
public class PluginViewAction implements TimelineViewAction {

	private final Gui5Ref name;

	private final String icon;

	private final LocalizeableObject caption;

	private final Area area;

	private final String module;


	public PluginViewAction( String id, String icon, LocalizeableObject caption, Area area, String module ) {
		this.name = new Gui5Ref( "app", id );
		this.icon = icon;
		this.caption = caption;
		this.area = area;
		this.module = module;
	}


	@Override
	public Gui5Ref getName() {
		return name;
	}


	@Override
	public String getIcon( ActionString actionString ) {
		return icon;
	}


	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		Gui5Ref ref = actionString.getRef();
		return getCaption( ref == null ? name : ref, application );
	}


	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		return area;
	}


	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
		return module == null || application.getModule( module ) != null;
	}


	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
		return createView( ref, icon, getCaption( ref, application ), application );
	}


	/**
	 * Creates the view of the ref; subclasses may show something else.
	 */
	protected Gui5EnabledView createView( Gui5Ref ref, String icon, LocalizeableObject caption,
		Gui5Application application ) {
		return new PluginView( application, ref, icon, caption.toString( application ) );
	}


	/**
	 * The caption of the view of the ref.
	 */
	protected LocalizeableObject getCaption( Gui5Ref ref, Application application ) {
		return caption;
	}

}
