package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.FlyerPluginView;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;

/**
 * Creates the view of a folder: the Flyer plugin view in GUI 5, else a view with the default
 * layout of the folder document (the "DefaultView" of the Folder template). A {@link FlyerListener}
 * given here is kept as data of the view and told when the files of the folder change.
 */
public class FolderViewCreator extends ViewAction {

	public static View create( Application application, Folder folder ) {
		return create( application, folder, null );
	}

	public static View create( Application application, Folder folder, FlyerListener listener ) {
		View view;
		if ( application.gui5() ) {
			view = new FlyerPluginView(
				folder.getDocument(),
				application,
				new Gui5Ref( "app!flyer?list=" + folder.getId() ),
				"fff_folder_page",
				folder.getName() );
		}
		else {
			try {
				view = application.getViewManager().newView( "java:" + FolderViewCreator.class.getName(), folder.getDocument() );
			}
			catch ( Exception ex ) {
				throw new BsmRuntimeException( ex );
			}
		}
		if ( listener != null )
			view.setData( listener );
		return view;
	}

	@Override
	public void perform() throws Exception {
		Layout layout = LayoutUtils.getDefaultLayout( view );
		ViewFactory.install( layout, view.getDocument(), view, application.gui5() );
		view.setCaption( new Folder( view.getDocument() ).getName() );
	}

}
