/*
 * Handles the actions of a folder view: opening the parent folder, the search and the upload
 * views, and row actions that download, delete, lock or unlock a file or open a related file's
 * folder. Each row action finds the list entry the application currently has open and reads its
 * "File" field. It then looks the file up in a folder's file system and does nothing when any step
 * yields null. Actions that change files end in filesChanged, which schedules an index rebuild,
 * refreshes the GUI 5 file lists and notifies a FlyerListener kept as the view's data.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.util.file.RelativeFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

/**
 * Actions of the folder view ("ViewActionListener" of the Folder template): navigation, upload
 * and the row actions of the file lists.
 */
public class FolderFrontendListener extends DefaultViewActionListener {

	private static final long serialVersionUID = 1L;


	/**
	 * Fills the file lists of a GUI 5 folder view before it is shown.
	 */
	public void beforeViewCreation( ActionEvent actionEvent, View view ) {
		if ( view.getApplication().gui5() )
			FlyerUtils.updateFilesListInFolder( view );
	}

	public void quickSearch( ActionEvent actionEvent, View view ) {
		view.getApplication().show( new FlyerSearchView( view.getApplication() ) );
	}

	public void folderUp( ActionEvent actionEvent, View view ) {
		// When getParent returns null, the action does nothing and the current view stays.
		Folder parent = new Folder( view.getDocument() ).getParent();
		if ( parent != null )
			view.getApplication().show( FolderViewCreator.create( view.getApplication(), parent ) );
	}

	public void upload( ActionEvent actionEvent, View view ) {
		view.getApplication().show( new UploadView( view ) );
	}

	public void openFile( ActionEvent actionEvent, View view ) {
		// A history may hold only older revisions, because the file system returns it as long as
		// any revision exists; getCurrent is then null and nothing is downloaded.
		FileHistory history = getFileHistory( view );
		if ( history != null && history.getCurrent() != null )
			BSM.download( view.getApplication(), history.getCurrent().getLocation().getAbsoluteLocation() );
	}

	public void deleteFile( ActionEvent actionEvent, View view ) {
		FileHistory history = getFileHistory( view );
		if ( history != null ) {
			// filesChanged runs only if delete returns normally, so a thrown exception leaves the
			// lists unrefreshed.
			FlyerUtils.delete( history, view.getApplication().getUser() );
			filesChanged( view );
		}
	}

	/**
	 * Locks the file for the user, who then edits it.
	 */
	public void editFile( ActionEvent actionEvent, View view ) {
		FileHistory history = getFileHistory( view );
		if ( history != null ) {
			FlyerUtils.lock( history, view.getApplication().getUser(), null, new Date(), false );
			filesChanged( view );
		}
	}

	public void unlockFile( ActionEvent actionEvent, View view ) {
		FileHistory history = getFileHistory( view );
		if ( history != null ) {
			FlyerUtils.unlock( history, view.getApplication().getUser(), false );
			filesChanged( view );
		}
	}

	/**
	 * Opens the folder of the chosen related file.
	 */
	public void openFolder( ActionEvent actionEvent, View view ) {
		Document row = getRow( view );
		// Related-file rows link to their own folder document; a row without that link yields null
		// and the action is skipped.
		Document folderDocument = row == null ? null : row.followLinkSilent( "FolderDocument" );
		if ( folderDocument != null )
			view.getApplication().show( FolderViewCreator.create( view.getApplication(), new Folder( folderDocument ) ) );
	}

	public void openRelatedFile( ActionEvent actionEvent, View view ) {
		Document row = getRow( view );
		Document folderDocument = row == null ? null : row.followLinkSilent( "FolderDocument" );
		if ( folderDocument != null ) {
			// The file is looked up in the linked folder, not in the folder of this view as
			// getFileHistory does.
			FileHistory history = findHistory( new Folder( folderDocument ), row.stringValue( "File" ) );
			if ( history != null && history.getCurrent() != null )
				BSM.download( view.getApplication(), history.getCurrent().getLocation().getAbsoluteLocation() );
		}
	}


	private Document getRow( View view ) {
		Application application = view.getApplication();
		Value row = CurrentlyOpenedEntry.getValue( application );
		// An entry whose value is not of type 8 counts as no row.
		if ( row == null || row.getType() != 8 )
			return null;
		// If the link is not resolved yet, the document is loaded through the application; a
		// failure is logged and null is returned.
		Document document = row.documentLinkValue().checkDocument();
		if ( document == null ) {
			try {
				document = application.getDocument( row.documentLinkValue() );
			}
			catch ( Exception ex ) {
				application.log( ex );
			}
		}
		return document;
	}

	private FileHistory getFileHistory( View view ) {
		Document row = getRow( view );
		// The row's "File" value is taken as a path relative to the folder shown by this view.
		return row == null ? null : findHistory( new Folder( view.getDocument() ), row.stringValue( "File" ) );
	}

	private FileHistory findHistory( Folder folder, String file ) {
		if ( file == null )
			return null;
		try {
			FileSystem fileSystem = folder.getFileSystem( false );
			// With false, getFileHistory returns null for a file that has no revisions at all,
			// current or old.
			return fileSystem == null ? null : fileSystem.getFileHistory( new RelativeFile( new File( file ) ), false );
		}
		catch ( Exception ex ) {
			folder.getDocument().getApplication().log( ex );
			return null;
		}
	}

	/**
	 * Refreshes the file lists and tells the listener given to the view, if any.
	 */
	private void filesChanged( View view ) {
		// This only marks the index as outdated; the rebuild does not run here.
		OfflineIndex.sheduleRegenerate();
		if ( view.getApplication().gui5() )
			FlyerUtils.updateFilesListInFolder( view );
		// FolderViewCreator stores the listener given to it as the view's data, so this reaches
		// that listener.
		if ( view.getData() instanceof FlyerListener )
			( (FlyerListener) view.getData() ).filesChanged();
	}

}
