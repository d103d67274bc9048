package com.cyteto.v20.archive;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes one line for each deleted or flagged document and for each deleted history: the time,
 * the user, what was done, the archive, the link and the caption of the document, separated by
 * tabs. Deletions into an archive with a directory go to that archive's log file (see
 * ArchiveManager.getArchiveLogFile), all others to logs/DeleteProtocol.log. The emergency flag
 * logDeletionInDeleteProtocol switches the protocol off. Failures to write are logged, never
 * thrown.
 */
public class DeleteProtocol {

   private static final String FILE_NAME = "logs/" + ArchiveManager.LOG_FILE;


   public static void logDelete( Document document, String archiveName ) {
      File file = null;
      Server server = Server.getServer();
      ArchiveManagerContainer archives = server == null ? null : server.getComponentOfType( ArchiveManagerContainer.class );
      if( archives != null ) {
         ArchiveManager manager = archives.get( archiveName );
         if( manager != null ) {
            file = manager.getLogFile();
         }
      }
      log( file, document, "Delete", archiveName );
   }


   public static void logFlag( Document document, FlagType flag ) {
      log( null, document, "Flag " + flag.name(), flag.getActionCaption() );
   }


   public static void logDeleteHistory( Document document ) {
      log( null, document, "DeleteHistory", null );
   }


   private static void log( File file, Document document, String action, String archiveName ) {
      if( !EmergencyFlags.logDeletionInDeleteProtocol ) {
         return;
      }
      if( file == null ) {
         file = new File( Fullname.fullname( FILE_NAME ) );
      }

      String user = "";
      Application application = document.getApplication();
      User currentUser = application == null ? null : application.getUser();
      if( currentUser != null ) {
         user = currentUser.getName() + " (" + currentUser.getId() + ")";
      }
      String line = new DateTime().getDateTimeString() + "\t" + user + "\t" + action + "\t" +
                    ( archiveName == null ? "" : archiveName ) + "\t" + new DocumentLink( document ) + "\t" +
                    document.getCaption();

      synchronized( DeleteProtocol.class ) {
         File dir = file.getParentFile();
         if( dir != null ) {
            dir.mkdirs();
         }
         try( PrintWriter out = new PrintWriter( new OutputStreamWriter(
               new FileOutputStream( file, true ), StandardCharsets.UTF_8 ) ) ) {
            out.println( line );
         }
         catch( IOException ex ) {
            BsmLogger.log( "Cannot write the delete protocol " + file, ex );
         }
      }
   }

}
