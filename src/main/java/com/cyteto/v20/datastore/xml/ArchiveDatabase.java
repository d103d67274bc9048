/*
 * Stores archived documents in date-named subfolders and limits directory scans to those dates
 * when a query allows it. getDirs starts from the client directories, reads the Attic_Deleted
 * bounds from the query's simple expressions, and adds one year/month/day subfolder per date in
 * that range, or every subfolder when either bound is missing. getFile puts AtticDocument files in
 * the same layout by parsing the link's deletion date, and on lookup falls back to the data
 * directory's top level. Both methods share the two date formats, so their folder naming stays
 * consistent.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.util.ClientUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArchiveDatabase
   extends SaxXMLDatabase {

   private final static long serialVersionUID = 1L;

   /**
    * sourceFormat reads a day.month.year key with dots, and targetFormat turns the parsed date
    * into the relative folder path year/month/day used by both methods.
    */
   private DateFormat
      sourceFormat = new SimpleDateFormat( "dd.MM.yyyy" ),
      targetFormat = new SimpleDateFormat( "yyyy/MM/dd" );

   public ArchiveDatabase(
      Application application,
      String datastoreName,
      String databaseDirectory,
      XMLDatastore datastore,
      boolean multiClientSystem,
      boolean multiClientDatastore,
      ClientAccess defaultClient
   ) {

      super(
         application,
         datastoreName,
         databaseDirectory,
         datastore,
         multiClientSystem,
         multiClientDatastore,
         defaultClient );
   }

   @Override
   protected List< File > getDirs( File baseDir,
                                   Query query,
                                   boolean multiClientMode,
                                   ClientAccess clientAccess ) {

      List< File > list =
         ClientUtils.findDirsForClient( baseDir, multiClientMode, clientAccess );

      // A separate list is built so that adding subfolders below never changes the list returned
      // by findDirsForClient.
      List< File > dirs = new ArrayList<>( list );

      DateTime start = null, end = null;

      // only look for Attic date, otherwise load all!
      for( QueryExpression exp : query.getExpressions() ) {
         if( exp.isSimpleExpression ) {
            String fieldName = exp.getFieldName();
            if( fieldName != null && fieldName.equals( "Attic_Deleted" ) ) {
               // Later matching expressions overwrite earlier bounds, and comparators other than
               // these three are ignored; Equal sets both bounds to one value so only that date's
               // folder is added.
               if( exp.getComparator() == Comparator.Type.GreaterOrEqual )
                  start = exp.getValue().dateTimeValue();
               else if( exp.getComparator() == Comparator.Type.LessOrEqual )
                  end = exp.getValue().dateTimeValue();
               else if( exp.getComparator() == Comparator.Type.Equal ) {
                  start = exp.getValue().dateTimeValue();
                  end = exp.getValue().dateTimeValue();
               }
            }
         }
      }

      // Both bounds are required: a query with only a lower or only an upper bound falls through
      // to loading every subfolder.
      if( start != null && end != null ) {
         List< String > paths = new ArrayList<>();
         for( Date date : DateUtils.dates( start.getTime(), end.getTime() ) ) {
            String path = targetFormat.format( date );
            paths.add( path );
         }

         // The loop iterates over a snapshot because it appends to dirs, and appending to an
         // ArrayList while iterating it would throw ConcurrentModificationException; the result
         // keeps the base directories followed by the found subfolders.
         List< File > tmpDirs = new ArrayList<>( dirs );
         for( File dir : tmpDirs ) {
            dirs.addAll( FileUtils.getSubDirs( dir, paths ) );
         }
      }
      else {
         List< File > tmpDirs = new ArrayList<>( dirs );
         for( File dir : tmpDirs ) {
            dirs.addAll( FileUtils.getSubDirs( dir ) );
         }
      }

      return dirs;
   }

   @Override
   protected File getFile(
      DocumentLink documentLink,
      String clientId,
      boolean create ) {

      File dataDir = getDataDir( clientId, create );

      String fileName = createFilename( documentLink ) + ".xml";
      String path = "";

      // Other document types have no dated folder, so path stays empty and the file sits directly
      // in the data directory.
      if( documentLink.getDocumentType().equals( "AtticDocument" ) ) {

         String key = documentLink.getKey( 1 ); // deleted date
         try {
            // If the key does not parse, the ParseException is swallowed and path stays empty, so
            // the file falls back to the top level.
            Date date = sourceFormat.parse( key );
            path = targetFormat.format( date ) + "/";

            if( create ) {
               File dir = new File( dataDir, path );
               // The dated folder is created before the file path is returned so that the caller
               // can write the file there.
               dir.mkdirs();
            }
         } catch( ParseException e ) {
         }
      }

      if( create ) {
         return new File( dataDir, path + fileName );
      }
      else {
         File file = new File( dataDir, path + fileName );
         // When the dated file is missing but a top-level file of the same name exists, the
         // top-level one is returned; otherwise the dated path is returned even if it does not
         // exist.
         if( !file.exists() ) {
            File topFile = new File( dataDir, fileName );
            if( topFile.exists() ) {
               return topFile;
            }
         }
         return file;
      }
   }

}
