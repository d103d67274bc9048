package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.intro.templates.IntroTemplates;

import java.util.ArrayList;
import java.util.List;

/**
 * The intro page: tabs of views, as defined by the intro template "Default" (JSON format). The
 * document holds the tab captions ("Tabs"), the refs of each tab ("Tab0", "Tab1", ...) and the
 * refs of the views that changed since the client last read them ("Invalid").
 */
public class IntroView extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Intro" );

	public static final String TEMPLATE = "Default";

	private final List<Tab> tabs;


	public IntroView( Gui5Application application ) {
		super( application, REF );
		setCaption( REF.getEntity() );
		tabs = loadTabs( application );

		ValueList captions = new ValueList();
		for ( int i = 0; i < tabs.size(); i++ ) {
			Tab tab = tabs.get( i );
			captions.add( new Value( tab.caption == null ? "" : tab.caption ) );
			ValueList refs = new ValueList();
			for ( String ref : tab.refs ) {
				refs.add( new Value( ref ) );
			}
			getDocument().addValue( "Tab" + i, new Value( refs ), false );
		}
		getDocument().addValue( "Tabs", new Value( captions ), false );
		getDocument().addValue( "Invalid", new Value( new ValueList() ), false );
	}


	public List<Tab> getIntroTabs() {
		return tabs;
	}


	/**
	 * Notes that a view shown on the intro page changed, so the client reloads it.
	 */
	public void invalidate( Gui5EnabledView view ) {
		ValueList invalid = getDocument().collectionValue( "Invalid" );
		Value ref = new Value( view.getRef().toString() );
		if ( !invalid.contains( ref ) ) {
			invalid.add( ref );
			getDocument().set( "Invalid", new Value( invalid ) );
		}
	}


	/**
	 * The tabs of the template; without a template, one tab with the start view.
	 */
	private static List<Tab> loadTabs( Gui5Application application ) {
		if ( IntroTemplates.templateExists( application, TEMPLATE, true ) ) {
			try {
				return IntroTemplates.loadNew( application, TEMPLATE );
			} catch ( Exception ex ) {
				application.log( ex, "Could not load intro template " + TEMPLATE );
			}
		}
		List<Tab> tabs = new ArrayList<>();
		Tab tab = new Tab( StartView.CAPTION.toString( application ) );
		tab.refs.add( StartView.REF.toString() );
		tabs.add( tab );
		return tabs;
	}

}
