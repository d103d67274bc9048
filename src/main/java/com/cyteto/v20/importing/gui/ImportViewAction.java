/*
 * Registers the import view as a timeline action placed in the admin area, using ImportView's ref,
 * icon and caption, with access decided by the "Importing2" menu entry.
 */
package com.cyteto.v20.importing.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.importing.ImportConfigContainer;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.IOException;

public class ImportViewAction implements TimelineViewAction {

	@Override
	public Gui5Ref getName() {
		return ImportView.REF;
	}
	
	
	@Override
	public String getIcon( ActionString actionString ) {
		return ImportView.ICON;
	}
	
	
	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		return ImportView.CAPTION;
	}
	
	
	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		
		return Areas.getAdminArea();
		
	}


	@Override
	public boolean getAccess(
		Application application,
		Gui5Ref ref,
		DocumentLink link ) {
		
		// Access is looked up in the application's ACL under the "Importing2" menu key, with true
		// passed as the second argument.
		return application.getAcl().enabledOrNull( new MenuEntryKey( "Importing2" ), true );
		
	}
	
	
	@Override
	public Gui5EnabledView createView(
		Gui5Application application,
		Gui5Ref ref ) {
		
		// The view gets its configurations, importer and provider container from the application's
		// components; if the constructor throws IOException the error is logged and null is
		// returned instead of a view.
		ImportConfigContainer importConfigs =
			application.getComponentOfType( ImportConfigContainer.class );
		Importer importer = application.getComponentOfType( Importer.class );
		ProviderContainer providerContainer =
			application.getComponentOfType( ProviderContainer.class );

		ImportView view = null;
		
		try {
			view = new ImportView( application, importConfigs, importer, providerContainer );
		} catch ( IOException ex ) {
			application.log(
				ex,
				"could not create view '" + ImportView.REF + "'"
			);
		}

		return view;
		
	}
	
}
