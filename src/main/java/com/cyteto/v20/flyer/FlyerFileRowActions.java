package com.cyteto.v20.flyer;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conditional actions of a file row of a folder view: Edit for the current version of a file
 * that is not locked, Unlock for the current version of a locked file.
 */
public class FlyerFileRowActions implements ConditionalRowActions {

	public static final RowAction EDIT_FILE = new RowAction( "EditFile", "fff_page_white_edit",
		Loc.local( "Tooltip", "Edit" ), "actionEvent:EditFile", true, "Files" );

	public static final RowAction UNLOCK_FILE = new RowAction( "UnlockFile", "fff_lock",
		Loc.local( "Tooltip", "Unlock" ), "actionEvent:UnlockFile", true, "Files" );


	@Override
	public Collection<RowAction> getConditionalRowActions( View parentView, Value row ) {
		List<RowAction> actions = new ArrayList<>();
		if ( row == null || row.getType() != 8 )
			return actions;

		Document fileRow = row.documentLinkValue().checkDocument();
		if ( fileRow == null ) {
			try {
				fileRow = parentView.getApplication().getDocument( row.documentLinkValue() );
			}
			catch ( BsmException ex ) {
				return actions;
			}
		}

		// An empty version marks the current revision; older revisions get no action.
		String version = fileRow.stringValue( "Version" );
		if ( version != null && version.length() > 0 )
			return actions;

		try {
			FileSystem fileSystem = new Folder( parentView.getDocument() ).getFileSystem( false );
			FileHistory history = fileSystem == null ? null
				: fileSystem.getFileHistory( new RelativeFile( new File( fileRow.stringValue( "File" ) ) ), false );
			if ( history != null ) {
				Lock lock = history.getLock();
				actions.add( lock == null ? EDIT_FILE : UNLOCK_FILE );
			}
		}
		catch ( Exception ex ) {
			parentView.getApplication().log( ex );
		}
		return actions;
	}

}
