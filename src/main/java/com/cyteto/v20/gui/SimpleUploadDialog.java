/*
 * Runs an upload as a SimpleInputDialog over a Document with one file field per allowed file,
 * shown as soon as the constructor finishes. The dialog's listener is an ActionListenerHelper
 * around this object, and oK and cancel report to the external listener with a command built from
 * actionPrefix. On OK, oK gathers the files from every field through the server's FileManager,
 * checks the count against minFiles and allowedFiles, moves them into targetDir and keeps their
 * new paths for getFiles.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Zeigt einen einfachen Upload Dialog.
 * 
 * Beim Bestaetigen werden die hochgeladenen Dateien in das Zielverzeichnis verschoben. 
 */
public class SimpleUploadDialog   {
   
    private Application application;
    
    private Document data;
    
    private int allowedFiles;
    
    private File targetDir;
    
    private ExtendedActionListener externalActionListener;
    
    private File[] files;
    
    private String actionPrefix;
    
    private int minFiles;
    
    private SimpleInputDialog dialog;
    
    public SimpleUploadDialog( Application application, String header,
            String message, String allowedExtensions, int minFiles, int allowedFiles, File targetDir,
            ExtendedActionListener externalActionListener, String actionPrefix ) throws IOException {
        this.application = application;
        this.minFiles = minFiles;
        // Zero or negative counts fall back to five fields, InputFile_0 to InputFile_4.
        if ( allowedFiles < 1 ) {
            allowedFiles = 5;
        }
        this.allowedFiles = allowedFiles;
        this.targetDir = targetDir;
        
        this.externalActionListener = externalActionListener;
        this.actionPrefix = actionPrefix;
        
        data = new Document( application );
        
        for ( int i = 0; i < allowedFiles; i ++ ) {
            String field = "InputFile_" + i;
            data.addValue( field, (byte) 0 );
            // Each field gets a blank caption, a load button and, if given, the allowed
            // extensions; the whole document is then marked Multipart.
            data.setProperty( field, "Caption", new Value( " ") );
            data.setProperty( field, "ShowLoadButton", new Value("1") );
            if ( allowedExtensions != null ) {
                data.setProperty( field, "AllowedExtensions", new Value( allowedExtensions ) );
            }
        }
        
        data.setProperty( "Multipart", new Value( "1" ) );
        
        ActionListenerHelper actionListener = new ActionListenerHelper( this );
        
        // The header is wrapped in STRONG and followed by BR before the message text.
        dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG><BR>" + message, 
                data, actionListener );        
        
        dialog.setIcon( "upload" );
        
        application.show( dialog );
        
    }
    
    public File[] getFiles() {
        return files;
    }
    
    public void oK( ActionEvent e, View view ) throws Exception {
        
        FileManager fileManager = Server.getServer().getFileManager();
        
        List<File> uploadedFiles = new ArrayList<> ();
        
        for ( int i = 0; i < allowedFiles; i ++ ) { 
            String field = "InputFile_" + i;
            // One field may yield several files, so the total can exceed allowedFiles; with
            // allowedFiles 2 and three files in one field, count is 3 and the maximum check fails.
            File[] currentFiles = fileManager.getFileObjects( data, field);
            for ( int j = 0; currentFiles != null && j < currentFiles.length; j ++ ) {
                uploadedFiles.add( currentFiles[ j ] );
            }
        }
        
        int count = uploadedFiles.size();
        
        // On either failure a message is shown and nothing is moved or forwarded.
        if ( minFiles > 0 && count < minFiles ) {
            
            application.showMessage( new LocalizedString( "Error", "Required number files $0",
                    "" + minFiles ).toString( application ) );
            return;
            
        } else if ( allowedFiles > 0 && count > allowedFiles ) {
            
            application.showMessage( application.getCaption(
                    "Error", "Maximum number of files is" ) + " " + allowedFiles ); 
            return;
        }            
            
        // Sized by count, but only files that still exist are moved and recorded, so with one of
        // three gone the last slot stays null.
        files = new File[ count ];
        
        targetDir.mkdirs();
        
        int index = 0;
        
        for ( File uploadedFile : uploadedFiles ) {
            if ( uploadedFile.exists() ) {
                         
                FileUtils.move(uploadedFile, targetDir);

                String fileName = uploadedFile.getName();
                // The recorded path is targetDir plus the original file name.
                files[index++] = new File(targetDir, fileName);            
            }
        }    
        
        String action = "OK";
        if ( actionPrefix != null ) {
            action = actionPrefix + action;
        }        
        
        // The event source is this upload dialog, not the view, and the ID is copied; prefix
        // Import gives ImportOK here, and cancel gives ImportCANCEL.
        externalActionListener.actionPerformed( new ActionEvent( this, e.getID(), action ) );
    }
    
    public void cancel( ActionEvent e, View view ) throws Exception {
        String action = "CANCEL";
        if ( actionPrefix != null ) {
            action = actionPrefix + action;
        }           
        externalActionListener.actionPerformed( new ActionEvent( this, e.getID(), action ) );
    }
    
    public View getView() {
        return dialog;
    }
    
    public File getTargetDir() {
        return targetDir;
    }

}
