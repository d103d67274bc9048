/*
 * Provides a search form over one archive manager, with archive, free text, document type,
 * deletion date range and sort order, plus buttons to search and to download the archive's log
 * file. The constructor seeds the document with the default archive, From a week ago, To now and
 * Ascending false, loads the document-type choices for that archive, and lays out label and field
 * rows. search checks the fields and caps the range at 30 days unless
 * EmergencyFlags.useSubFolderArchive is set. It then runs the manager's search, counts result
 * documents of type "Error" and shows the results either in the gui5 transaction or in a separate
 * view. Confirming a new archive reloads the document-type choices.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;

public class ArchiveSearchView
      extends
      View
      implements
      InstantiatingComponent,
      ApplicationComponent
{

   public static Gui5Ref REF = new Gui5Ref( "Archive" );
   
   /**
    * Field keys shared by the document values and the field components created below.
    */
   public static final String FIELD_ARCHIVE = "Archive";
   public static final String FIELD_FREETEXT = "Freetext";
   public static final String FIELD_DOCUMENT_TYPE = "DocumentType";
   public static final String FIELD_FROM = "From";
   public static final String FIELD_TO = "To";
   public static final String FIELD_ASCENDING = "Ascending";
   public static final String FIELD_DUMMY_ID = "DummyId";
   
   private ActionListenerHelper actionListenerHelper;
   private ArchiveManagerContainer archives;

   
   /**
    * attic is the archive container; it is kept in archives and used to resolve the selected name.
    */
   public ArchiveSearchView( Application application, ArchiveManagerContainer attic )
         throws ApplicationException
   {

      super( application, REF );

      this.archives = attic;

      setShowInTimeline( true );

      actionListenerHelper = new ActionListenerHelper( this );
      setActionListener( actionListenerHelper );

      // Document
      Document document = getDocument();

      ArchiveManager thisAttic = attic.getDefault( application.getDefaultDatastore().getName() );
      // Falls back to an empty name when the datastore has no default archive.
      String thisArchive = thisAttic != null ? thisAttic.getName() : "";

      document.addValue( FIELD_ARCHIVE, Value.create( thisArchive ), false );
      // The Archive field takes its choices from the container's name collection.
      document.setProperty( FIELD_ARCHIVE, "Collection", new Value( attic.getNames().getCollectionName() ) );
      document.setProperty( FIELD_ARCHIVE, "OnConfirm", new Value( "actionEvent:ConfirmArchive" ) );

      document.addValue( FIELD_FREETEXT, new Value( (byte) 0 ), false );

      document.addValue( FIELD_DOCUMENT_TYPE, new Value( (byte) 0 ), false );
      // Must follow adding FIELD_ARCHIVE, since reloadDocumentTypes reads that value to pick the
      // type collection.
      reloadDocumentTypes();
      document.setProperty( FIELD_DOCUMENT_TYPE, "CaptionsCategory", new Value( "Document" ) );

      // Default range of seven days, inside the 30-day cap that search enforces.
      DateTime aWeekAgo = new DateTime();
      aWeekAgo.add( Calendar.DATE, -7 );

      DateTime today = new DateTime();

      document.addValue( FIELD_FROM, new Value( aWeekAgo, (byte) 4 ), false );
      document.addValue( FIELD_TO, new Value( today, (byte) 4 ), false );

      document.addValue( FIELD_ASCENDING, new Value( false ), false );

      String header = application.getCaption( "History", "Search the Attic" );

      setComponentSpacing( 2 );
      setName( "History" );
      setCaption( header );



      // Row index for the grid: labels sit in column 0 and fields in column 1.
      int y = 0;

      // component types: 1 = label, 2 = button, 3 = field
      ViewComponent lArchive = createViewComponent( (byte) 1, "Caption_Archive", 0, y, 1, 1 );
      ((LabelComponent) lArchive).setCaption( "Archive" );
      ((LocalizeableComponent) lArchive).setAutoTranslate( true );

      ViewComponent fArchive = createViewComponent( (byte) 3, FIELD_ARCHIVE, 1, y, 1, 1 );
      y++;



      ViewComponent lFreetext = createViewComponent( (byte) 1, "Caption_Freetext", 0, y, 1, 1 );
      ((LabelComponent) lFreetext).setCaption( "Freetext" );
      ((LocalizeableComponent) lFreetext).setAutoTranslate( true );

      ViewComponent fFreetext = createViewComponent( (byte) 3, FIELD_FREETEXT, 1, y, 1, 1 );
      y++;



      ViewComponent lDocumentType = createViewComponent( (byte) 1, "Caption_DocumentType", 0, y, 1, 1 );
      ((LabelComponent) lDocumentType).setCaption( "DocumentType" );
      ((LocalizeableComponent) lDocumentType).setAutoTranslate( true );

      ViewComponent fDocumentType = createViewComponent( (byte) 3, FIELD_DOCUMENT_TYPE, 1, y, 1, 1 );
      y++;



      ViewComponent lFrom = createViewComponent( (byte) 1, "Caption_From", 0, y, 1, 1 );
      ((LabelComponent) lFrom).setCaption( "Deleted from" );
      ((LocalizeableComponent) lFrom).setAutoTranslate( true );

      ViewComponent fFrom = createViewComponent( (byte) 3, FIELD_FROM, 1, y, 1, 1 );
      y++;



      ViewComponent lTo = createViewComponent( (byte) 1, "Caption_To", 0, y, 1, 1 );
      ((LabelComponent) lTo).setCaption( "To" );
      ((LocalizeableComponent) lTo).setAutoTranslate( true );

      ViewComponent fTo = createViewComponent( (byte) 3, FIELD_TO, 1, y, 1, 1 );
      y++;



      ViewComponent lAscending = createViewComponent( (byte) 1, "Caption_Ascending", 0, y, 1, 1 );
      ((LabelComponent) lAscending).setCaption( "Ascending" );
      ((LocalizeableComponent) lAscending).setAutoTranslate( true );

      ViewComponent fAscending = createViewComponent( (byte) 3, FIELD_ASCENDING, 1, y, 1, 1 );
      // Advancing by two leaves an empty row before the buttons.
      y += 2;



      ViewComponent bSearch = createViewComponent( (byte) 2, "Search", 1, y, 1, 1 );

      ((LabelComponent) bSearch).setCaption( "${Action:Start Search}" );
      ((LocalizeableComponent) bSearch).setAutoTranslate( true );
      ((ButtonComponent) bSearch).setOnAction( "actionEvent:Search" );

      // Download sits on the same row as Search, one column to the right.
      ViewComponent bDownload = createViewComponent( (byte) 2, "Download", 2, y, 1, 1 );

      ((LabelComponent) bDownload).setCaption( "${Action:Download Logfile}" );
      ((LocalizeableComponent) bDownload).setAutoTranslate( true );
      ((ButtonComponent) bDownload).setOnAction( "actionEvent:Download" );

      application.show( this );

   }



   /**
    * Reads this view's own document rather than the one belonging to the view argument.
    */
   public void search( ActionEvent actionEvent, View view )
         throws ApplicationException
   {

      // When this flag is set, the 30-day limit below is skipped.
      boolean overrideTimeMaximum = EmergencyFlags.useSubFolderArchive;

      Document document = getDocument();

      String sArchive = document.stringValue( FIELD_ARCHIVE );
      DateTime from = document.dateTimeValue( FIELD_FROM );
      DateTime to = document.dateTimeValue( FIELD_TO );

      if( sArchive == null ) {

         showError( Phrase.mustNotBeEmpty( Loc.name( FIELD_ARCHIVE ) ) );

         return;

      }

      // Missing From and To each produce their own error before returning, so the user sees both
      // at once.
      if( from == null || to == null ) {

         if( from == null ) {
            showError( Phrase.mustNotBeEmpty( Loc.name( FIELD_FROM ).toString( application ) ) );
         }
         if( to == null ) {
            showError( Phrase.mustNotBeEmpty( Loc.name( FIELD_TO ).toString( application ) ) );
         }

         return;

      }

      if( !overrideTimeMaximum ) {

         // A span of exactly 30 days passes; 31 or more is rejected.
         if( from.daysUntil( to ) > 30 ) {

            showError( Phrase.greaterThan( Loc.name( "Timespan" ).toString( application ),
                  "30 " + Loc.system( "days" ).toString( application ) ) );

            return;

         }

      }

      ArchiveManager attic = archives.get( sArchive );

      // To is adjusted only after validation, so the 30-day check uses the value as entered.
      to.setMidnight( true );
      CollectionDocument results = attic.search( document.stringValue( FIELD_FREETEXT ),
            document.stringValue( FIELD_DOCUMENT_TYPE ), from, to, document.booleanValue( FIELD_ASCENDING ),
            application );

      // Error documents are only counted; they stay in the results that are shown.
      int errors = 0;
      for( Document d : results ) {

         if( d.getType().equals( "Error" ) ) {
            errors++;
         }

      }

      // In gui5 mode the error count becomes a Problem on the current transaction; the cast
      // assumes application is a Gui5Application whenever gui5() is true.
      if( application.gui5() ) {

         application.showDocument( results );

         if( errors > 0 ) {

            Problem problem = new Problem();
            problem.ref = getRef();
            problem.severity = Severity.Error;
            problem.message = application.getCaption( "Error", "$0 Errors occured while loading the documents",
                  "" + errors );

            ((Gui5Application) application).getCurrentTransaction().addProblem( problem );

         }

      } else {

         // Otherwise the results get a view of their own, and the error is shown on that view
         // rather than on the search form.
         View resultView = application.createDocumentView( results );
         application.show( resultView );

         if( errors > 0 ) {

            resultView.showError(
                  Loc.local( "Error", "$0 Errors occured while loading the documents", Integer.valueOf( errors ) ) );

         }

      }

   }



   /**
    * Does nothing when no archive is selected or the manager reports no log file.
    */
   public void download( ActionEvent event, View view )
   {

      String constantArchive = getDocument().stringValue( FIELD_ARCHIVE );

      if( constantArchive != null ) {

         ArchiveManager thisAttic = archives.get( constantArchive );
         File ef = thisAttic.getArchiveLogFile();

         if( ef != null ) {
            BSM.download(  application, ef );
         }

      }

   }



   /**
    * Triggered by the Archive field's OnConfirm action.
    */
   public void confirmArchive( ActionEvent actionEvent, View view )
         throws ApplicationException
   {

      reloadDocumentTypes();

   }



   /**
    * Points the DocumentType field at the selected manager's managed-type collection, or at an
    * empty name if the manager is not found, then redisplays so the new choices appear. An empty
    * Archive shows an error message instead.
    */
   private void reloadDocumentTypes()
   {

      Document document = getDocument();

      String constantArchive = document.stringValue( FIELD_ARCHIVE );

      if( constantArchive == null ) {

         showMessage( (byte) 2, new LocalizedString( "Error", "Field '$0' may not be empty",
               application.getCaption( "Document", FIELD_ARCHIVE ) ) );

      } else {

         ArchiveManager thisAttic = archives.get( constantArchive );
         String ccManagedDocumentTypes = thisAttic != null ? thisAttic.getManagedDocumentTypes().getCollectionName()
               : "";

         document.setProperty( FIELD_DOCUMENT_TYPE, "Collection", new Value( ccManagedDocumentTypes ) );

         redisplay();

      }

   }


}
