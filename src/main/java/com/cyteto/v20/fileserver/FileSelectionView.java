/*
 * Shows a navigable folder listing as a view. The constructor fixes the root at the starting
 * directory. load reads the current directory into two name-sorted maps, one for folders and one
 * for files, skipping hidden entries unless isHidden is set, and install rebuilds the buttons from
 * those maps. The buttons carry action strings Reload, Up, Down_ and Download_ (the last two
 * followed by a path), matching the handlers reload, up, down and download. Each navigation first
 * changes dir, then runs load, install and redisplay in that order. Up stops at the root, and
 * download hands the file to BSM.directDownload.
 */
package com.cyteto.v20.fileserver;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class FileSelectionView extends View {

	private String              root;
	private File                dir;
	private boolean             isAscending = true;
	private boolean             isHidden    = false;
	/**
	 * Keyed by file name, so iteration follows case-sensitive String order; install uses
	 * descendingMap for reverse order.
	 */
	private TreeMap<String, File> dirs        = new TreeMap<String, File>();
	private TreeMap<String, File> files       = new TreeMap<String, File>();

	public FileSelectionView( Application application, File dir ) {
		this( application, dir, true, false );
	}

	public FileSelectionView( Application application, File dir, boolean isAscending, boolean isHidden ) {

		super( application, new UidRef() );
		
		root        = dir.getAbsolutePath();
		this.dir    = dir.getAbsoluteFile();
		this.isAscending = isAscending;
		this.isHidden    = isHidden;
		
		setActionListener( new ActionListenerHelper( this ) );
		load();
		install( application );
		
	}

	private void load() {

		dirs.clear();
		files.clear();

		// dir must be a readable directory: listFiles returns null otherwise, and the loop then
		// throws NullPointerException.
		File[] dirlist = dir.listFiles();
		
		for( File file : dirlist ) {
			
			if( isHidden || ! file.isHidden() ) {
				
				// Entries that are neither directories nor regular files are left out of both
				// maps.
				if( file.isDirectory() ) {
					dirs.put( file.getName(), file );
				}
				
				if( file.isFile() ) {
					files.put( file.getName(), file );
				}
				
			}
			
		}
		
	}

	private void install( Application application ) {
		
		// Runs again on every navigation, so the previous buttons are cleared first.
		clear();

		setName( "FileSelection" );
		setCaption( this.dir.getName() );
		
		Geometry g = new Geometry();

		addButton(
				g, null, "reload_i1_16.gif", Loc.tooltip( "Reload" ).toString( application ),
				"actionEvent:Reload" );
		
		g = g.newLine();
		addTable( "Folder", g );
		
		g = new Geometry();

		// The ".." button is added even at the root; up ignores it there.
		addButton(
				g,
				"..",
				null,
				Loc.tooltip( "Up" ).toString( application ),
				"actionEvent:Up",
				"Folder" );

		g = g.newLine();

		Map<String, File> map = isAscending ? dirs : dirs.descendingMap();
		
		for( Map.Entry<String, File> entry : map.entrySet() ) {
		
			String name = entry.getKey();
			
			// This local dir hides the field of the same name inside the loop.
			File   dir = entry.getValue();
			String path  = dir.getAbsolutePath();
			String image = "folder_filled_i1_16.gif";
			String action = "actionEvent:Down_" + path;
			
			// An empty folder gets a hollow icon and a NoAction action instead of Down_, so it
			// cannot be entered.
			if( isEmpty( dir ) ) {
				image  = "folder_i1_16.gif";
				action = "actionEvent:NoAction_" + path;
			}
			
			addButton(
					g,
					name,
					image,
					null,
					action,
					"Folder" );
			
			g = g.newLine();
		
		}

		map = isAscending ? files : files.descendingMap();
		
		for( Map.Entry<String, File> entry : map.entrySet() ) {
		
			String name = entry.getKey();
			
			File   file = entry.getValue();
			String path = file.getAbsolutePath();
			
			addButton(
					g,
					name,
					"page_16.gif",
					null,
					"actionEvent:Download_" + path,
					"Folder" );
			
			g = g.newLine();
		
		}

	}

	/**
	 * Counts only directories and regular files, so a folder holding nothing else is reported
	 * empty. It has the same non-null listFiles requirement as load.
	 */
	private boolean isEmpty( File dir ) {

		for( File file : dir.listFiles() ) {
			if( file.isDirectory() || file.isFile() ) return false;
		}

		return true;

	}
	
	public void reload(
		ActionEvent actionEvent,
		View view ) {
		
		load();
		install( application );
		redisplay( false, true );
		
	}
	
	public void up(
		ActionEvent actionEvent,
		View view ) {
		
		Application application = view.getApplication();
		
		String path = dir.getAbsolutePath();
		
		// Both sides are absolute paths of the starting directory, so up never climbs above the
		// directory the view was opened with.
		if( path.equals( root ) ) return;

		dir = dir.getParentFile();

		load();
		install( application );
		redisplay( false, true );
		
	}
	
	public void down(
		ActionEvent actionEvent,
		View view,
		String path ) {
		
		Application application = view.getApplication();
		
		// The path comes from the Down_ action string, which install built with getAbsolutePath.
		dir = new File( path );
		
		load();
		install( application );
		redisplay( false, true );
		
	}
	
	public void download(
			ActionEvent actionEvent,
			View view,
			String path ) {
			
			Application application = view.getApplication();
			BSM.directDownload( application, new File( path ) );
		
	}
	
}
