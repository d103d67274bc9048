/*
 * Lists a flyer folder and its subfolders as rows of folder buttons next to action buttons for
 * opening, creating and deleting folders. The first constructor starts browse mode at folder 0,
 * with Up and Down navigation. The second starts deep mode, where create and delete depend on the
 * access manager and a folder with no subfolders opens directly. Every change runs load(), which
 * refills the folders map, then install(), which rebuilds all components from that map, then
 * redisplay. Button commands carry a folder id as suffix, and the handlers look that id up in the
 * map.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubFlyerSelectionView extends View
{
	
	private String documentType;
	
	private Folder folder;
	/**
	 * Keyed by folder id; insertion order keeps the current folder as the first row, followed by
	 * subfolders in the order getFolders returned them.
	 */
	private Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	
	
	/**
	 * Only set by the deep constructor; install reaches isEnabled only when deep is true, because
	 * each check is short-circuited by !deep.
	 */
	private DocumentActionAccessManager accessManager;
	
	private boolean deep = false;
	
	
	
	public SubFlyerSelectionView( Application application )
	{
		super( application, new UidRef() );
		
		setActionListener( new ActionListenerHelper( this ) );
		
		Flyer flyer = Flyer.getInstance( application );
		folder = flyer.getFolder( 0 );
		
		load();
		install( application );
	}
	
	
	
	
	public SubFlyerSelectionView( Application application, Folder folder, String documentType )
	{
		super( application, new UidRef() );

		setActionListener( new ActionListenerHelper( this ) );
		
		accessManager = DocumentActionAccessManager.getInstance( application );
		this.documentType = documentType;

		this.folder = folder;
		deep = true;
		load();
		
		// A size of 1 means only the folder itself was found, so its folder view is shown in place
		// of installing this selection view.
		if( folders.size() == 1 )
		{
			application.show( FolderViewCreator.create( application, folder ) );
		} else
		{
			install( application );
		}
	}
		


	
	private void load()
	{
		folders.clear();
		// The deep flag is passed through, so the two modes can collect different sets of
		// subfolders.
		Folder[] subFolders = folder.getFolders( deep, false );
		
		folders.put( folder.getId(), folder );
		
		for( Folder f : subFolders )
		{
			folders.put( f.getId(), f );
		}
	}
	
	
	
	
	/**
	 * clear() comes first so that rebuilding after reload, up, down, delete or create does not
	 * stack a second copy of the components.
	 */
	private void install( Application application )
	{
		clear();
		setName( application.getCaption( "Menu", "SubFlyerSelection" ) );
		setCaption( application.getCaption( "Menu", "SubFlyerSelection" ) );
		
		setComponentSpacing( 5 );
		
		Geometry g = new Geometry();
		
		TableComponent t = addTable( "Table", g );
		t.setComponentSpacing( 5 );
		g = new Geometry( 2, 1, 0, 0 );

		
		if( deep )
		{
			String message = Loc.local( "Action", "Open main or sub directory" ).toString( application ) + "?";
			addLabel( g, message, "Table" );
			g = g.newLine();
		}
		
		
		addButton( g, null, "reload_i1_16.gif", Loc.tooltip( "Reload" ).toString( application ), "actionEvent:Reload", "Table" );
		g = g.newLine();		
		
		
		if( !deep )
		{
			addButton( g, "..", null, Loc.tooltip( "Up" ).toString( application ), "actionEvent:Up", "Table" );
			g = g.newLine();
		}

		
		TableComponent ft = addTable( "Folder", g, "Table" );
		ft.setComponentSpacing( 5 );
		// next() places the Button table beside the Folder table, so each folder row lines up with
		// its action buttons.
		g = g.next();
		
		
		TableComponent bt = addTable( "Button", g, "Table" );
		bt.setComponentSpacing( 5 );
		
		Geometry fg = new Geometry();
		Geometry bg = new Geometry();
		
		for( String folderId : folders.keySet() )
		{
			// Computed before the loop declares local folder and folders, which shadow the fields;
			// after these lines the names refer to the row's folder and its subfolder count.
			boolean isTopFolder = folderId.equals( folder.getId() );
			Folder folder = folders.get( folderId );
			
			int files = folder.countFiles();
			int folders = folder.countFolders( false );
			
			String name = folder.getId() + " " + folder.getDescription();
			if( deep )
			{
				if( isTopFolder )
				name = Loc.name( "MainDirectory" ).toString( application );
				else
				name = folder.getDescription();
			}
			
			// One non-breaking-space label per level indents the row, e.g. a grandchild of the
			// current folder gets two labels.
			int hierachy = countHierarchy( folder );
			if( hierachy > 0 )
			{
				String nbsp = "&nbsp;&nbsp;&nbsp;";
				for( int i = 0; i < hierachy; ++i )
				{
					addLabel( fg, nbsp, "Folder" );
					fg = fg.next();
				}
			}
			
			
			String image = files > 0 ? "folder_filled_i1_16.gif" : "folder_i1_16.gif";
			if( deep )
			{
				addButton( fg, name, image, null, "actionEvent:OpenFolder_" + folderId, "Folder" );
				fg = fg.next();
			} else
			{
				// In browse mode, a folder with subfolders gets a Down action; one without
				// subfolders gets a NoAction command.
				if( folders > 0 )
				{
					addButton( fg, name, "folder_filled_i1_16.gif", null, "actionEvent:Down_" + folderId, "Folder" );
					fg = fg.next();
				} else
				{
					addButton( fg, name, "folder_i1_16.gif", null, "actionEvent:NoAction_" + folderId, "Folder" );
					fg = fg.next();
				}
			}
			
			
			
			// Stays true when neither create nor delete is offered, so a blank label still fills
			// the row's Button cell.
			boolean empty = true;
			
			if( !deep )
			{
				String caption = null;
				if( files > 0 )
				{
					caption = Integer.toString( files );
				}
				addButton( bg, caption, image, "", "actionEvent:OpenFolder_" + folderId, "Button" );
				bg = bg.next();
			}
			
			if( ( !deep || accessManager.isEnabled( documentType, "CreateFlyerFolder" ) ) && !folder.isArchive() )
			{
				// add "create" button
				String tooltip = Loc.local( "Flyer", "New Folder" ).toString( application );
				addButton( bg, null, "famfamfam/folder_add.png", tooltip, "actionEvent:NewFolder_" + folderId, "Button" );
				bg = bg.next();
				empty = false;
			}
			
			// Delete is offered only for a folder with no files and no subfolders that is not the
			// current top folder; deleteFolder repeats this check.
			if( ( !deep || accessManager.isEnabled( documentType, "DeleteFlyerFolder" ) ) && files == 0 && folders == 0 && !isTopFolder )
			{
				// add "delete" button
				String tooltip = Loc.local( "Flyer", "Delete Folder" ).toString( application );
				addButton( bg, null, "famfamfam/folder_delete.png", tooltip, "actionEvent:DeleteFolder_" + folderId, "Button" );
				// No next() is needed here because newLine() ends the row right after.
				empty = false;
			}

			if( empty )
			{
				addLabel( bg, "", "Button" );
			}
			
			fg = fg.newLine();
			bg = bg.newLine();
		}
	}	
	
	
	
	/**
	 * Walks up the parent chain until it reaches the top folder. For top T, child C and grandchild
	 * G: G's parent C is not T, so 1 + countHierarchy(C) = 1 + 1 = 2. If the chain ends without
	 * meeting T, the result is the number of ancestors walked.
	 */
	private int countHierarchy( Folder folder )
	{
		int count = 0;
		String topId = this.folder.getId();
		Folder parent = folder.getParent();
		
		if( folder.getId().equals( topId ) )
			return 0;
		
		if( parent != null )
		{
			if( parent.getId().equals( topId ) )
			{
				return 1;
			}
			else
			{
				count ++;
				count += countHierarchy( parent );
			}
		}
		
		return count;
	}
	
	
	
	public void reload( ActionEvent event, View view )
	{
		load();
		install( application );
		redisplay( false, true );
	}

	
	
	public void openFolder( ActionEvent event, View view, final String folderId )
	{
		Application application = view.getApplication();
		Folder folder = folders.get( folderId );
		
		application.show( FolderViewCreator.create( application, folder ) );
	}
	
	
	
	/**
	 * At a folder without a parent nothing happens and the view is not rebuilt.
	 */
	public void up( ActionEvent event, View view )
	{
		Application application = view.getApplication();
		
		Folder parent = folder.getParent();
		if( parent != null )
		{
			folder = parent;
			load();
			install( application );
			redisplay( false, true );
		}
	}
	
	
	
	/**
	 * An id not in the current map is ignored.
	 */
	public void down( ActionEvent event, View view, String folderId )
	{
		Application application = view.getApplication();
		
		Folder sub = folders.get( folderId );
		
		if( sub != null )
		{
			folder = sub;
			load();
			install( application );
			redisplay( false, true );
		}
	}
	
	
	
	/**
	 * Repeats the delete button's conditions with freshly counted files and subfolders. A failing
	 * delete is swallowed, and the view is rebuilt in every case.
	 */
	public void deleteFolder( ActionEvent event, View view, String folderId )
	{
		Application application = view.getApplication();
		
		// Evaluated against the field before the local folder shadows it.
		boolean isTopFolder = folderId.equals( folder.getId() );
		Folder folder = folders.get( folderId );
		
		int files = folder.countFiles();
		int folders = folder.countFolders( false );

		if( files == 0 && folders == 0 && !isTopFolder )
		{
			try
			{
				folder.delete();
			}
			catch( Exception e )
			{
				// nothing to do
			}
		}
		
		load();
		install( application );
		redisplay( false, true );
	}
	
	
	
	/**
	 * The name is asked for asynchronously, so creation happens in the callback; a null or empty
	 * input creates nothing.
	 */
	public void newFolder( ActionEvent event, View view, final String folderId )
	{
		final Application application = view.getApplication();

		BSM.input( application, Loc.name( "Name" ), new InputListener() 
		{
			public void afterInput( Value input ) 
			{
				if( input != null && !input.isNull() ) 
				{
					createFolder( application, folderId, input.stringValue() );
				}
			}
		} );
		
	}
	
	
	
	/**
	 * Asks the parent found by id for the named subfolder, passing true. Any exception is
	 * swallowed and the list is rebuilt regardless.
	 */
	private void createFolder( Application application, String folderId, String folderName )
	{
		Folder folder = folders.get( folderId );

		try
		{
			folder.getFolder( folderName, true );
		}
		catch( Exception e )
		{
			
		}
		
		load();
		install( application );
		redisplay( false, true );
	}
}
