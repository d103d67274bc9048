/*
 * Builds the application's navigation menu tree under a root entry named Default. The constructor
 * picks a menu file by interface generation and device. load then either fills the tree from that
 * semicolon-separated file or, when the file is absent, builds a fallback of Change Password and
 * Logout. Rows from the file are attached by indent level and filtered through the menu access
 * list, and get walks a dotted path through the finished tree.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.ClientVisual;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuImpl;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.io.File;
import java.io.IOException;

/**
 * Menu for the application's global navigation menu.
 */
public class ApplicationMenu extends MenuImpl implements ApplicationComponent
{
	public static final String FILE_NAME = "config/Default.menu";
  public static final String FILE_NAME5 = "config/Default5.menu";
  public static final String FILE_NAME5_MOBILE = "config/Mobile5.menu";

  /**
	 * @throws IOException
	 */
	public ApplicationMenu ( Application application ) throws IOException
	{
		String file = "config/Default.menu";

    // Outside gui5 the Default.menu path stays; in gui5, mobile clients get Mobile5.menu and all
    // others get Default5.menu.
    if ( application.gui5() )
    	if ( application.isMobile() )
    		file = FILE_NAME5_MOBILE;
    	else
				file = FILE_NAME5;

    load( new File( Fullname.fullname ( file ) ), application );
	}

	private void load ( File file, Application application ) throws IOException
	{
		SimpleMenuEntry root = new SimpleMenuEntry( null, application, "Default", new LocalizedString( "Menu", "Default" ) );
		setRoot( root );

		if ( !file.exists() )
		{
			ActionManager am = application.getActionManager();

			Action changePassword = new Action( "ChangePassword", new LocalizedString( "Menu", "Change Password" ), "application.changePassword();", true, true, null, null, null, null, null, null, (byte) 5 );
			// The actions are registered only when the manager does not know the name yet, but the
			// menu entries below always use the freshly built objects.
			if ( !am.hasAction( "ChangePassword" ) )
				am.addAction( changePassword, true );

			Action logout = new Action( "Logout", new LocalizedString( "Menu", "Logout" ), "application.logout();", true, true, null, null, null, null, null, null, (byte) 5 );
			if ( !am.hasAction( "Logout" ) )
				am.addAction( logout, true );

			root.add( new SimpleMenuEntry( root, application, changePassword ) );
			root.add( new SimpleMenuEntry( root, application, logout ) );
		}
		else
		{
			// Maps a depth to the entry that rows one level deeper attach to: a level 0 row File
			// is stored at 1, so a following level 1 row Open becomes its child, and the next
			// level 0 row replaces the entry at 1.
			StrictMap<Integer,MenuEntry> levels = new StrictHashMap<Integer,MenuEntry>();
			levels.put( 0, root );

			CollectionDocument definition = CSVDatastore.readFile( file, ";", "\"", application, true, false, false );
			for ( int i = 0; i < definition.getDocumentCount(); i++ )
			{
				Document config = definition.getDocument( i );

				if ( ( "" + config.getValue( 0 ) ).trim().startsWith( "//" ) )
					continue; // Skip comments

				int level = MenuUtils.getLevel( config );

				MenuEntry parent = levels.get( level );

				MenuEntry current = MenuUtils.loadEntry( application, parent, config, GuiAcl.MENU );

				// When loadEntry returns null, the entry previously stored at level + 1 stays, so
				// deeper rows attach to it.
				if ( current != null )
					levels.put( level + 1, current );
			}

			ClientVisual clientVisual = ClientVisual.getInstance( application );
			// Web links are appended after the file's entries, only on this branch, each as an
			// action whose command is href: followed by the link URL.
			for ( ClientVisual.WebLink webLink : clientVisual.getWebLinksInMenu() )
				root.add( new SimpleMenuEntry( root, application, new Action( "CustomURL_" + webLink.getName(), Loc.untranslated( webLink.getName() ), "href:" + webLink.getUrl(), true, true, null, null, null, null, "famfamfam/world.png", null, (byte) 5 ) ) );
		}
	}

	public MenuEntry get ( String path ) throws AccessException
	{
		String[] segments = path.split( "\\." );
		MenuEntry parent = getRoot();
		for ( String segment : segments )
		{
			// For path File.Open, File is found under the root, then Open under File; a missing
			// segment gives null, while a found but invisible one throws.
			parent = (MenuEntry) parent.find( segment );
			if ( parent == null )
				return null;

			if ( !parent.getVisible() )
				throw new AccessException( Phrase.noAccessTo( segment ) );
		}

		return parent;
	}
}
