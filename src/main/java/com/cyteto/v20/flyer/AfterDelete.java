package com.cyteto.v20.flyer;

import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;

/**
 * Runs after a folder document was deleted ("AfterDelete" of the Folder template): removes the
 * files of the folder from the file storage.
 */
public class AfterDelete extends DocumentAction {

	@Override
	public void perform() {
		try {
			FileSystem fileSystem = new Folder( document ).getFileSystem( false );
			if ( fileSystem != null )
				fileSystem.purge();
		}
		catch ( QuotaException | BackendProblem ex ) {
			document.getApplication().log( ex );
		}
	}

}
