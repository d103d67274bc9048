/*
 * Checks the "ExcelTemplate" folder under the document's Flyer folder. The ExcelTemplate field is
 * flagged when the folder holds more than one file, or one file whose name lacks ".xlsx". The
 * document's validity is first replaced with a fresh DocumentValidity, so only these checks'
 * results remain. An empty folder or a failed lookup leaves the document valid.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.QuotaException;

import java.io.File;
import java.util.List;

/**
 * Prüft ob im ExcelTemplate-Ordner nur eine Datei (im xlsx-Format) enthalten ist
 */
public class Event_ValidityCheckingReportDesigner extends DocumentAction {

    @Override
    public void perform() {
        Application application = document.getApplication();
        document.setValidity( new DocumentValidity( document ) );

        Flyer flyer = Flyer.getInstance( application );

        Folder folder = null;
        List<File> files = null;

        // Lookup failures print a stack trace and leave folder null, which skips both checks.
        try {
            folder = flyer.getFolder( document ).getFolder( "ExcelTemplate" );
        } catch ( ApplicationException | DatastoreException | QuotaException | AccessException e ) {
            e.printStackTrace();
        }

        if ( folder != null && folder.countFiles() == 1 ) {
            files = folder.getAbsoluteFiles();
            // A plain substring test: 'plan.xlsx' passes, and so would 'plan.xlsx.bak'.
            if ( ! files.get( 0 ).getName().contains( ".xlsx" ) ) {
                DocumentValidity validity = document.getValidity();
                validity.invalidateField( "ExcelTemplate", (byte) 2, application.getCaption( "Report", "Wrong file type" ) );
            }
        } else if ( folder != null && folder.countFiles() > 1 ) {
            DocumentValidity validity = document.getValidity();
            validity.invalidateField( "ExcelTemplate", (byte) 2, application.getCaption( "Report", "Too many Files" ) );
        }

    }

}
