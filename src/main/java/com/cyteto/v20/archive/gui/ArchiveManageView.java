/*
 * Builds a form for choosing an archive and a date range, then counts or relocates that archive's
 * XML files day by day. The constructor fills the document with Archive, Path, Period, Start and
 * End. It publishes a list of archive names that leaves out flag captions, and derives Start, End
 * and Path once through confirmPeriod and confirmArchive. Both count and move call load, which
 * scans the archive directory once per day and caches the matches in allFiles; the cache is reused
 * while archive, start and end stay the same. move copies each file into a yyyy/MM/dd subfolder
 * beside it, deletes the source and clears the cache.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileFilter;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ArchiveManageView
      extends View {
   
   public static Gui5Ref REF = new Gui5Ref( "OptimizeArchive" );
   
   
   private ArchiveManagerContainer archives;
   /**
    * Cache of matching files per day, filled by load and emptied by move; being a TreeMap, count
    * and move walk the days in ascending date order.
    */
   private Map< Date, List< File > > allFiles = new TreeMap<>();
   /**
    * Together with start and end, records which selection allFiles was built for, so load can tell
    * whether a rescan is needed.
    */
   private String archiveName;
   private DateTime start;
   private DateTime end;
   /**
    * Slashes in the pattern make the folder name three nested levels (year, then month, then day)
    * when move passes it to new File and mkdirs.
    */
   private DateFormat format = new SimpleDateFormat( "yyyy/MM/dd" );
   
   
   public ArchiveManageView( Application application )
   {
      super( application, REF );
      
      setActionListener( new ActionListenerHelper( this ) );
      
      archives = ArchiveManagerContainer.getInstance( application );
      
      final String constantArchive = application.getDefaultDatastore().getName();
      // The archive that getDefault returns for the default datastore's name is preselected in the
      // Archive field.
      final String defaultArchive = archives.getDefault( constantArchive ).getName();
      
      ValueList collection = new ValueList();
      for( ArchiveManager archive : archives.getAll() ) {
         
         // Managers whose name equals the caption of the ARCHIVE, REMOVE or NOFLAG flag type are
         // left out, and the contains check keeps each name only once.
         if( !archive.getName().equals( FlagType.ARCHIVE.getActionCaption() ) && 
             !archive.getName().equals( FlagType.REMOVE.getActionCaption() ) &&
             !archive.getName().equals( FlagType.NOFLAG.getActionCaption() ) ) {
         
            Value value = new Value( archive.getName() );
            if( !collection.contains( value ) ) {
               collection.add( value );
            }
            
         }
               
      }
      // Registered under the name that the Archive field's Collection property refers to below,
      // which is what supplies its choices.
      application.getCollectionManager().put( "ArchiveManagersWithoutFlags", collection );
      
      Document document = getDocument();
      document.addValue( "Archive", new Value( defaultArchive ) );
      document.setProperty( "Archive", "Collection", new Value( "ArchiveManagersWithoutFlags" ) );
      document.setProperty( "Archive", "OnConfirm", new Value( "actionEvent:ConfirmArchive" ) );
      
      document.addValue( "Path", new Value( (byte) 0 ) );
      // Path is display only; confirmArchive writes the resolved archive directory into it.
      document.setProperty( "Path", "Enabled", new Value( false ) );
      document.setProperty( "Path", "Size", new Value( 100 ) );
      
      // Period starts as ActualMonth; confirmPeriod turns it into concrete Start and End values.
      document.addValue( "Period", new Value( "ActualMonth" ) );
      document.setProperty( "Period", "Collection", new Value( "ChartPeriods" ) );
      document.setProperty( "Period", "CaptionsCategory", new Value( "Value.ChartPeriod" ) );
      document.setProperty( "Period", "OnConfirm", new Value( "actionEvent:ConfirmPeriod" ) );
      
      document.addValue( "Start", new Value( (byte) 4 ) );
      document.addValue( "End", new Value( (byte) 4 ) );
      
      // Runs after every field exists, because both helpers read and write Start, End, Archive and
      // Path.
      confirmPeriod( document );
      confirmArchive( document );
   
      setComponentSpacing( 2 );
      setName( "FilterArchive" );
      setCaption( "Optimize archive" );
      
      Geometry g = new Geometry();
      
      ViewComponent c = addLabel( g, "lArchive" );
      ((LabelComponent) c).setCaption( "Archive" );
      g = g.next();
      addField( g, "Archive" );
      g = g.newLine().next();
      addField( g, "Path" );
      
      g = g.newLine();
      c = addLabel( g, "lPeriod" );
      ((LabelComponent) c).setCaption( "Period" );
      g = g.next();
      addField( g, "Period" );
      
      g = g.newLine();
      c = addLabel( g, "lStart" );
      ((LabelComponent) c).setCaption( "Start" );
      g = g.next();
      addField( g, "Start" );
      
      g = g.newLine();
      c = addLabel( g, "lEnd" );
      ((LabelComponent) c).setCaption( "End" );
      g = g.next();
      addField( g, "End" );
      
      g = g.newLine();
      // The action strings name the public handlers count and move below.
      addButton( g, "count", "chart_i1_16.gif", null, "actionEvent:Count" );
      g = g.next();
      addButton( g, "optimize", "folder_filled_i1_16.gif", null, "actionEvent:Move" );
      
      
      application.show( this );
   }
   
   
   /**
    * Reports one line per day that has matches, then the total; for example two days with 3 and 5
    * files end with "8 files". Any validation message from load comes first.
    */
   public void count( ActionEvent event, View view )
   {
      String message = load( view );
      
      int total = 0;
      for( Map.Entry< Date, List< File > > entry : allFiles.entrySet() ) {
         
         Date date = entry.getKey();
         List< File > eachFiles = entry.getValue();
         
         DateTime dateTime = new DateTime( date );
         
         message += dateTime.getDateString() + ": " + eachFiles.size() + "\n";
         
         total += eachFiles.size();
         
      }
      
      message += total + " files";
      
      application.showMessage( message );
      
   }

   
   public void move( ActionEvent event, View view )
   {
      String message = load( view );
      
      int moved = 0;
      
      // Progress is counted per day that has files, not per file.
      int periodSize = allFiles.keySet().size();
      ThreadInfo.start( periodSize );
      
      for( Map.Entry< Date, List< File > > entry : allFiles.entrySet() ) {
         
         // A stop request ends the loop between days; the cache is still cleared afterwards, so
         // the next run rescans.
         if( ThreadUtils.hasStopRequest() ) {
            break;
         }
         
         Date date = entry.getKey();
         List< File > eachFiles = entry.getValue();
         
         String child = format.format( date );
         
         for( File file : eachFiles ) {
            
            File dir = file.getParentFile();
            
            // The dated folder is created inside each file's own parent directory, so files move
            // down into dir/yyyy/MM/dd.
            File existingChildDir = new File( dir, child );
            existingChildDir.mkdirs();
            
            File target = new File( existingChildDir, file.getName() );

            try {
               // Copies only when the target is absent, and only those copies add to moved.
               if( file.exists() && !target.exists() ) {
                  FileUtils.copy( file, target );
                  moved++;
               }
               
               // The source is deleted whenever the target exists, including one that was already
               // there, so such files leave the top level without being counted.
               if( file.exists() && target.exists() ) {
                  file.delete();
               }
               
            }
            catch( Exception e ) {
               //ignore this
            }
            
         }

         ThreadInfo.count();
         
      }
      
      ThreadInfo.stop();
      // Files have moved, so the cached lists no longer match the disk.
      allFiles.clear();
      
      message += moved + " files moved";
      
      application.showMessage( message );
      
   }
   
   
   /**
    * Returns an empty string on success, or a message that callers put in front of their report.
    */
   private String load( View view )
   {
      Document document = view.getDocument();
      
      String archiveName = document.stringValue( "Archive" );
      DateTime start = document.dateTimeValue( "Start" );
      DateTime end = document.dateTimeValue( "End" );
      
      if( archiveName == null || start == null || end == null ) {
         return "Archive, Start and End must no be empty\n";
      }
      
      // Rescans when the cache is empty or the archive, start or end differs from the cached
      // selection; an empty result therefore triggers a rescan on every call.
      if( allFiles.isEmpty() || this.archiveName == null || !this.archiveName.equals( archiveName ) || this.start == null || 
                                !this.start.equals( start ) || this.end == null || !this.end.equals( end )) {
         
         allFiles.clear();
         
         this.archiveName = archiveName;
         this.start = start;
         this.end = end;
         
         ArchiveManager archive = archives.get( archiveName );
         
         File dir = new File( application.fullname( archive.getConfig().getDir() ) );
         
         // Adding 1 makes the range inclusive: start and end on the same day give 1 progress step.
         int daysUntil = (int) start.daysUntil( end ) + 1;
         
         ThreadInfo.start( daysUntil );
         
         for( Date day : DateUtils.dates( start.getTime(), end.getTime() ) ) {
         
            if( ThreadUtils.hasStopRequest() ) {
               break;
            }
            
            // The mask embeds each day's date string, so every pass collects only that day's
            // files.
            final String mask = "AtticDocument_^._*_" + new DateTime( day ).getDateString() + " *.xml";
            
            FileFilter filter = new FileFilter( mask, true );
            
            for( File file : dir.listFiles( filter ) ) {
               
               // Lists are created lazily, so days without matches get no entry and are absent
               // from count and move.
               List< File > eachFiles = allFiles.get( day );
               if( eachFiles == null ) {
               
                  eachFiles = new ArrayList<>();
                  allFiles.put( day, eachFiles );
                  
               }
               
               if( !eachFiles.contains( file ) ) {
                  eachFiles.add( file );
               }
               
            }
            
            ThreadInfo.count();
            
         }
         
         ThreadInfo.stop();
         
      }
      
      return "";
   }
   
   
   public void confirmArchive( ActionEvent event, View view )
   {
      confirmArchive( view.getDocument() );
      
   }
   
   
   /**
    * Path becomes the archive's resolved directory, or an empty string when no archive is
    * selected.
    */
   private void confirmArchive( Document document )
   {
      String path = "";
      
      String archiveName = document.stringValue( "Archive" );
      if( archiveName != null ) {
         ArchiveManager archive = archives.get( archiveName );
         
         path = application.fullname( archive.getConfig().getDir() );
      }
      
      document.setValue( "Path", path );
      
   }
   
   
   public void confirmPeriod( ActionEvent event, View view )
   {
      Document document = view.getDocument();
      confirmPeriod( document );
   }
   
   
   /**
    * The current Start and End are passed to createPeriod along with the period name, and the
    * returned period replaces both values.
    */
   private void confirmPeriod( Document document )
   {
      String period = document.stringValue( "Period" );
      
      if( period != null ) {
         
         TimePeriod result = DateUtils.createPeriod( period, document.dateValue( "Start" ), document.dateValue( "End" ) );
         
         document.setValue( "Start", result.getStart() );
         document.setValue( "End", result.getEnd() );
         
      }
      
   }
   
   
}
