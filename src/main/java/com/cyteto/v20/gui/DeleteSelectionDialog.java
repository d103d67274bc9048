/*
 * Runs a dialog that deletes a selection of documents, or marks them with a flag, after checking
 * access and broken links. The constructor builds the dialog document: an Archive choice plus five
 * read-only lists (Documents, Dependent, Denied, BrokenLinkWarning, BrokenLinkError). It then
 * installs the layout and runs checkBrokenLinks. That method calls findDependent, which refills
 * the lists and the deniedDocuments and dependentDocuments fields, using access contexts chosen by
 * getArchiving. delete and setFlag later read those fields to skip documents. RELOAD reruns the
 * checks, OK reruns them and then reaches perform, optionally after a confirmation, and CANCEL
 * closes the dialog and tells the parent.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveConfig;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.DeleteFlagType;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own action listener, so the RELOAD, OK and CANCEL commands from the installed layout
 * arrive in actionPerformed.
 */
public class DeleteSelectionDialog extends View implements ExtendedActionListener {

   /**
    * May be null; when set, it gets "OK" after perform and "CANCEL" after the dialog closes.
    */
   private ExtendedActionListener parent;
   /**
    * Stays null until delete or setFlag runs; it then holds the links that were processed without
    * an exception.
    */
   private ValueList deleted;

   /**
    * Selected links that may not be removed, either because the user lacks access to the document
    * itself or to one of its dependents; rebuilt by every findDependent call.
    */
   private Set<Value> deniedDocuments = new HashSet<>();
   /**
    * Maps each selected link to the first forward-delete list of its document; dependentIsDenied
    * reads it to find the parents of a dependent.
    */
   private Map<Value,ValueList> dependentDocuments = new HashMap<>();
   private ArchiveManagerContainer archives;

   /**
    *
    * @param application
    * @param parent if not null, the action command "CANCEL" or "OK" will be
    * sent to it
    * @param documents the selected documents
    * @param archives
    */
   public DeleteSelectionDialog(Application application,
         ExtendedActionListener parent, ValueList documents, ArchiveManagerContainer archives ) {

      super( application );
      this.parent = parent;
      this.archives = archives;
      setRef( new Gui5Ref( "DeleteSelectionDialog" ) );
      // Routes this view's events to actionPerformed below.
      setActionListener( this );

      // Only the first selected document picks the datastore whose default archive is preselected;
      // an empty selection falls back to "Default".
      String datastoreName = "Default";
      if( documents.size() > 0 ) {
         datastoreName = documents.get(0).documentLinkValue().getDatastore();
      }

      Document document = getDocument();
      try {
         ArchiveManager archive = archives.getDefault( datastoreName );
         // Without a default archive the Archive field starts empty, and getArchiving then treats
         // it as a plain delete unless the name matches a flag name.
         String archiveName = archive != null? archive.getName() : "";
         document.addValue( "Archive", new Value( archiveName ), false);
         // The Archive choices come from the collection of archive names plus the shredder entry.
         document.setProperty( "Archive", "Collection", new Value( archives.getNamesPlusShredder().getCollectionName() ) );
         // Names the RELOAD action, which actionPerformed answers by recomputing all lists and
         // redisplaying.
         document.setProperty( "Archive", "OnConfirm", new Value("actionEvent:RELOAD") );
         document.addValue( "Documents", new Value( documents), false );
         document.setProperty( "Documents", FieldProperty.ForceReadOnlyList, true );
         document.addValue( "Dependent", Value.create( new ValueList() ), false );
         document.setProperty( "Dependent", FieldProperty.ForceReadOnlyList, true );
         document.addValue( "Denied", new Value( new ValueList() ), false );
         document.setProperty( "Denied", FieldProperty.ForceReadOnlyList, true );
         document.addValue( "BrokenLinkWarning", new Value( new ValueList() ), false );
         document.setProperty( "BrokenLinkWarning", FieldProperty.ForceReadOnlyList, true );
         document.addValue( "BrokenLinkError", new Value( new ValueList() ), false );
         document.setProperty( "BrokenLinkError", FieldProperty.ForceReadOnlyList, true );

         // Each call applies one property to all five list fields, so the lists share the same
         // toolbar options.
         setFieldProperties( "Enabled", false );
         setFieldProperties( "ShowDocumentTypes", true );
         setFieldProperties( "ShowListTag", true );
         setFieldProperties( "ShowTree", true );
         setFieldProperties( "ShowQuicksearch", false );
         setFieldProperties( "ShowFind", false );
         setFieldProperties( "ShowNew", false );
         setFieldProperties( "ShowRemove", false );
         setFieldProperties( "ShowCut", false );
         setFieldProperties( "ShowCopy", false );
         setFieldProperties( "ShowPaste", false );
         setFieldProperties( "ShowInvert", false );
         setFieldProperties( "ShowCaption", true );
      }
      catch( DuplicateValueException ex ) {}

      // Runs after the fields exist, because the layout and the checks both read them.
      update();
   }

   /**
    * Writes the same property to the five list fields of the dialog document; adding a list field
    * means adding it here too.
    */
   private void setFieldProperties( String name, Value value ) {
      Document document = getDocument();
      document.setProperty( "Documents", name, value );
      document.setProperty( "Dependent", name, value );
      document.setProperty( "Denied", name, value );
      document.setProperty( "BrokenLinkWarning", name, value );
      document.setProperty( "BrokenLinkError", name, value );
   }

   /**
    * Wraps the flag in a Value for the overload above.
    */
   private void setFieldProperties( String name, boolean value ) {
      setFieldProperties( name, new Value(value) );
   }

   /**
    * Loads the layout from "DeleteSelectionDialog.rav". If loading fails, the exception is logged
    * and the checks still run. The allowed/denied result of checkBrokenLinks is discarded here;
    * only its log is shown.
    */
   private void update() {
      try {
         RapidView rapidView = new RapidView( application, this, "DeleteSelectionDialog.rav" );
         rapidView.install( this );
         super.redisplay();
      }
      catch( IOException ex ) {
         application.log( ex );
      }

      checkBrokenLinks( getArchiving() );
   }

   /**
    * Recomputes the lists and then shows one warning and/or one error with the list sizes. It
    * returns false only when BrokenLinkError is not empty. Example: 3 warning entries and 0 error
    * entries show one warning and return true, so OK still proceeds.
    */
   private boolean checkBrokenLinks( boolean archiving ) {

      findDependent( archiving );
      boolean deletingAllowed = true;
      MemoryLog log = new MemoryLog( application );
      Document document = getDocument();
      ValueList brokenLinkWarning = document.collectionValue( "BrokenLinkWarning" );
      if( brokenLinkWarning != null && brokenLinkWarning.size() > 0 ) {
         log.log( Log.WARNING, new LocalizedString( "System",
               "$0 documents will have broken links after deleting",
               brokenLinkWarning.size() ) );
      }

      ValueList brokenLinkError = document.collectionValue( "BrokenLinkError" );
      if( brokenLinkError != null && brokenLinkError.size() > 0 ) {
         log.log( Log.ERROR, new LocalizedString( "System",
               "$0 documents will have broken links after deleting. Deleting is denied.",
               brokenLinkError.size() ) );

         deletingAllowed = false;
      }

      if( log.size() > 0 ) {
         showLog( log );
      }

      return deletingAllowed;
   }

   /**
    * Fills Dependent, Denied and both broken-link lists for the current Archive choice. Access
    * results below 4 count as denied.
    */
   private void findDependent( boolean archiving ) {
      Document document = getDocument();
      ValueList documents = document.collectionValue( "Documents" );
      ValueList dependent = document.collectionValue( "Dependent" );
      ValueList denied = document.collectionValue( "Denied" );
      ValueList linkedWarning = new ValueList();
      ValueList linkedError = new ValueList();

      AccessManager accessManager = application.getAccessManager();

      // Clearing first keeps reruns after an archive change from stacking up entries from the
      // earlier choice.
      dependent.clear();
      denied.clear();
      deniedDocuments.clear();
      dependentDocuments.clear();

      AccessContext rootContext = AccessContext.STANDARD;
      AccessContext subContext = AccessContext.DEPENDENT_DELETE;

      // Archiving checks the selection in the ARCHIVE context and its dependents in
      // DEPENDENT_ARCHIVE instead of the delete contexts.
      if( archiving ) {
         rootContext = AccessContext.ARCHIVE;
         subContext = AccessContext.DEPENDENT_ARCHIVE;
      }

      for( int i = 0; i < documents.size(); i++ ) {
         Value linkValue = documents.get(i);
         try {
            Document currentDocument = application.getDocument( linkValue.documentLinkValue() );

            if( accessManager.getAccess( currentDocument.getApplication(), currentDocument.getApplication().getUser(), currentDocument, rootContext, (byte)5, null ) < 4 ) {
               denied.add( linkValue, (byte)1 );
               deniedDocuments.add( linkValue );
            }

            // Only the first list returned by getForwardDeleteDocuments is used; it can be null,
            // which the dependent loop below allows for.
            ValueList currentDependents = currentDocument.getForwardDeleteDocuments()[0];
            dependentDocuments.put( linkValue, currentDependents );
            // A link goes to the warning list the first time it is met. If the document also
            // denies broken links, a link already in the warning list is placed in the error list
            // instead. A document that only denies puts its links straight into the error list.
            if( currentDocument.warnBrokenLinksInLinkedDocuments() || currentDocument.denyBrokenLinksInLinkedDocuments() ) {
               ValueList currentLinked = currentDocument.getLinkedDocuments( currentDependents );
               for( Value link : currentLinked ) {
                  if( currentDocument.warnBrokenLinksInLinkedDocuments() && !linkedWarning.contains( link ) ) {
                     linkedWarning.add( link );
                  }
                  else if( currentDocument.denyBrokenLinksInLinkedDocuments() && !linkedError.contains( link ) ) {
                     linkedError.add( link );
                  }
               }
            }

            // A single dependent without access puts that dependent in Denied and marks the whole
            // parent as denied. Permitted dependents go to Dependent.
            for( int j = 0; currentDependents != null && j < currentDependents.size(); j++ ) {
               try {
                  Document currentDependent = application.getDocument( currentDependents.get(j).documentLinkValue() );
                  if( accessManager.getAccess( currentDependent.getApplication(), currentDependent.getApplication().getUser(), currentDependent, subContext, (byte)5, null ) < 4
                        ) {
                     denied.add( currentDependents.get(j) );
                     deniedDocuments.add( linkValue );
                  }
                  else {
                     dependent.add( currentDependents.get(j) );
                  }
               }
               catch( Exception ex ) {
                  DocumentLink link = currentDependents.get(j).documentLinkValue();
                  link.setDocument( null );
                  denied.add( new Value( link ) );

                  if( ex instanceof AccessException ) {
                     deniedDocuments.add( linkValue );
                  }
               }
            }
         }
         catch( Exception ex ) {
            DocumentLink link = linkValue.documentLinkValue();
            link.setDocument( null );
            denied.add( new Value( link ) );

            if( ex instanceof AccessException ) {
               deniedDocuments.add( linkValue );
            }
         }
      }

      // The broken-link lists combine the referential warnings and errors of the selection and of
      // the permitted dependents. Links collected above are then added without duplicates.
      ValueList brokenLinkWarning = document.collectionValue( "BrokenLinkWarning" );
      ValueList brokenLinkError = document.collectionValue( "BrokenLinkError" );

      brokenLinkWarning.clear();
      brokenLinkError.clear();

      CollectionDocument documentsCD = new CollectionDocument( application, "", documents );
      CollectionDocument dependentCD = new CollectionDocument( application, "", dependent );

      brokenLinkWarning.add( documentsCD.getAllRIwarn().getCollection(), false );
      brokenLinkWarning.add( dependentCD.getAllRIwarn().getCollection(), false );
      brokenLinkError.add( documentsCD.getAllRIerror().getCollection(), false );
      brokenLinkError.add( dependentCD.getAllRIerror().getCollection(), false );

      // The contains checks keep each link once, even when it appears both in the referential
      // result and in the linked documents.
      for( Value linked : linkedWarning ) {
         if( !brokenLinkWarning.contains( linked ) ) {
            brokenLinkWarning.add( linked );
         }
      }

      for( Value linked : linkedError ) {
         if( !brokenLinkError.contains( linked ) ) {
            brokenLinkError.add( linked );
         }
      }
   }

   /**
    * Returns true if the given dependent document belongs to a parent document
    * that is denied.
    */
   private boolean dependentIsDenied( Value dependent ) {

      for( Map.Entry<Value,ValueList> entry : dependentDocuments.entrySet() ) {

         Value parent = entry.getKey();
         ValueList dependents = entry.getValue();

         if( deniedDocuments.contains( parent ) && dependents.contains( dependent ) ) {
            return true;
         }
      }

      return false;
   }

   @Override
   public void actionPerformed( ActionEvent event ) throws Exception {
      // Rechecks without acting, so the lists follow a new Archive choice.
      if( event.getActionCommand().equals( "RELOAD" ) ) {
         checkBrokenLinks( getArchiving() );
         redisplay();
      }
      else if( event.getActionCommand().equals( "OK" ) ) {
         // A non-empty BrokenLinkError list stops OK here; the error log has already been shown by
         // checkBrokenLinks.
         if( checkBrokenLinks( getArchiving() ) ) {
            // The system property bsm.delete.confirm, default "true", decides whether the question
            // is asked.
            if( Value.toBoolean( System.getProperty( "bsm.delete.confirm", "true" ) ) ) {
               // The answer arrives later through the listener, so exceptions from perform there
               // go to application.handle. In the direct branch they propagate from
               // actionPerformed instead.
               BSM.answer( application, Loc.local( "Question", "REALLY_DELETE" ), new AnswerListener() {
                  @Override
                  public void afterAnswer( BSM.Answer answer ) {
                     if( answer == BSM.Answer.YES ) {
                        try {
                           perform();
                        }
                        catch( Exception ex ) {
                           application.handle( ex );
                        }
                     }
                  }
               }, BSM.Answer.YES, BSM.Answer.CANCEL  );
            }
            else {
               perform();
            }
         }
      }
      else if( event.getActionCommand().equals( "CANCEL" ) ) {
         // The dialog closes before the parent hears "CANCEL".
         application.close( this );
         if( this.parent != null ) {
            parent.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "CANCEL" ) );
         }
      }
   }

   /**
    * Reads the chosen Archive name and asks the application-wide container whether it is a flag.
    * If so, it resolves the FlagType by action caption and the DeleteFlagType by archive name, and
    * calls setFlag only if at least one is found. Otherwise it deletes into that archive.
    */
   private void perform() throws Exception {
      final String archiveName = getDocument().stringValue("Archive");
      ArchiveManagerContainer container = ArchiveManagerContainer.getInstance( application );

      boolean isFlag = container.isFlag( archiveName );
      if( isFlag ) {
         FlagType flag = FlagType.findByActionCaption( archiveName );
         DeleteFlagType deleteFlag = DeleteFlagType.getByArchive( archiveName );
         if( flag != null || deleteFlag != null ) {
            setFlag( flag, deleteFlag );
         }
      }
      else {
         delete( archiveName );
      }

      // The parent gets "OK" even when every document was skipped or failed.
      if( this.parent != null ) {
         parent.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "OK" ) );
      }
   }

   /**
    * Deletes only the selected documents, not the Dependent list, by calling delete with the
    * archive name on each one. Documents in deniedDocuments are skipped unless the system property
    * bsm.delete.ignoreAccessDenied is set (default "0").
    */
   private void delete( String archiveName ) {
      int count = 0;
      Document document = getDocument();
      deleted = new ValueList( application );

      final ValueList documents = document.collectionValue( "Documents" );
      final ValueList denied = document.collectionValue( "Denied" );
      MemoryLog log = new MemoryLog( application );
      boolean ignoreDenied = Value.toBoolean( System.getProperty( "bsm.delete.ignoreAccessDenied", "0" ) );

      // Progress advances for each success or skip, but not for a failure.
      ThreadInfo.start( documents.size() );

      for( int i = 0; i < documents.size(); i++ ) {
         Value linkValue = documents.get( i );
         if( ignoreDenied || !deniedDocuments.contains( linkValue ) ) {
            Document currentDocument = null;
            try {
               currentDocument = application.getDocument( linkValue.documentLinkValue() );
               currentDocument.delete( archiveName );
               count++;

               deleted.add( linkValue );
               ThreadInfo.count();
            }
            catch( ApplicationException ex ) {
               // currentDocument is still null here if loading the document itself failed.
               LocalizeableChain message = new LocalizedString(
                     "Error", "Error deleting document '$0'", currentDocument );
               // A constraint violation at the root gets an extra hint that the document may still
               // be referenced.
               if( ex.getRootCause() instanceof ConstraintViolationException ) {
                  message = message.append( Loc.system( "Document might still be referenced elsewhere." ) );
                  log.log( new LogMessage( LogLevel.ERROR, message, ex ) );
               }
               else {
                  log.log( new LogMessage( LogLevel.ERROR, message, ex ) );
               }
               // Failures from the application or from access checks are added to Denied;
               // data-not-found and datastore errors are only logged.
               denied.add( new Value( linkValue ), (byte)1 );
            }
            catch( AccessException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
               denied.add( new Value( linkValue ), (byte)1 );
            }
            catch( DataNotFoundException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
            }
            catch( DatastoreException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
            }
         }
         else {
            ThreadInfo.count();
         }
      }
      ThreadInfo.stop();

      // Closing first lets the messages below appear on the view that is current afterwards.
      application.close( this );

      // The summary appears only when some selected documents were not deleted. Its first number
      // is the size of Denied, which also holds entries from findDependent. Example: 4 selected, 1
      // dependent denied during the check, 1 delete failure gives "2 ... could not be deleted",
      // then "3 ... were successfully deleted".
      if( count != documents.size() ) {
         String info = "";
         if( log.size() > 0 ) {
            // In gui5 the log text is appended to the message; otherwise the log is shown on its
            // own before the message.
            if( application.gui5() ) {
               info = "\n" + log.getInfo( application );
            }
            else {
               application.getCurrentView().showLog( log, false );
            }
         }
         application.getCurrentView().showMessage( denied.size() + " " + application.getCaption( "System", "dependent documents could not be deleted" ) +
               "<br>" + count + " " + application.getCaption( "System", "Documents" ) + " " +
               application.getCaption( "System", "were successfully deleted" ) +
               info );
      }
   }

   /**
    * Flags the selected documents and the permitted dependents, not just the selection. A document
    * is skipped when it or any of its parents is denied, unless ignoreAccessDenied is set.
    * Documents are added to deleted even when no flag field was found.
    */
   private void setFlag( FlagType flag, DeleteFlagType deleteFlag ) {

      Document document = getDocument();
      deleted = new ValueList( application );

      final ValueList documents = new ValueList( document.collectionValue( "Documents" ) );
      documents.addAll( document.collectionValue( "Dependent" ) );

      final ValueList denied = document.collectionValue( "Denied" );
      MemoryLog log = new MemoryLog( application );
      boolean ignoreDenied = Value.toBoolean( System.getProperty("bsm.delete.ignoreAccessDenied", "0" ) );

      for( int i = 0; i < documents.size(); i++ ) {

         Value linkValue = documents.get( i );

         if( ignoreDenied || ( !deniedDocuments.contains( linkValue ) && !dependentIsDenied( linkValue ) ) ) {
            Document currentDocument = null;
            try {
               currentDocument = application.getDocument( linkValue.documentLinkValue() );

               boolean hasFlag = Flags.setFlag( currentDocument, flag, deleteFlag );
               Refs.updateCaption( currentDocument );

               deleted.add( linkValue );

               if( hasFlag ) {
                  String value = "";
                  // The log names the localized archive; if that is empty or there is no delete
                  // flag, it falls back to the flag character.
                  if( deleteFlag != null ) {
                     value = Loc.local( "Value.Archive", deleteFlag.getArchive() ).toString( application );
                  }
                  if( value.isEmpty() && flag != null ) {
                     value = "" + flag.getChar();
                  }
                  log.log( LogLevel.INFO, Loc.system( "Flag $0 was set in $1", value, currentDocument.getDisplayName( true ) ) );
               }
               else {
                  log.log( LogLevel.WARNING, Loc.system( "No flag field found in $0", currentDocument.getDisplayName( true ) ) );
               }
            }
            catch( ApplicationException ex ) {
               LocalizeableChain message = new LocalizedString(
                     "Error", "Error deleting document '$0'", currentDocument );
               log.log( new LogMessage( LogLevel.ERROR, message, ex ) );
               denied.add( new Value( linkValue ), (byte)1 );
            }
            catch( AccessException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
               denied.add( new Value( linkValue ), (byte)1 );
            }
            catch( DataNotFoundException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
            }
            catch( DatastoreException ex ) {
               log.log( new LogMessage( LogLevel.ERROR, ex ) );
            }
         }
         else {
            // Unlike delete, each skipped document here gets a "not allowed" error in the log.
            String documentName = application.getCaption( linkValue.documentLinkValue() );
            log.log( LogLevel.ERROR, Phrase.notAllowed( Phrase.delete( documentName ) ) );
         }
      }

      // The log is always shown, because successful flags also write info entries.
      showLog( log, false );
   }

   /**
    * Returns true when the chosen archive's config overrides or forces deletion, or when the name
    * is not a known archive but equals one of the three flag names. A null name, or a known
    * archive without a config, returns false.
    */
   private boolean getArchiving() {
      String archiveName = getDocument().stringValue( "Archive" );
      if( archiveName == null ) {
         return false;
      }
      ArchiveManager archiveManager = archives.get( archiveName );
      if( archiveManager != null ) {
         ArchiveConfig config = archiveManager.getConfig();
         if( config != null ) {
            return config.getDeleteOverride() || config.getDeleteForce();
         }
      }
      else {
         if( archiveName.equals( FlagType.NOFLAG.getActionCaption() ) ||
               archiveName.equals( DeleteFlagType.DELETE.getArchive() ) ||
               archiveName.equals( DeleteFlagType.NOFLAG.getArchive() ) ) {

            return true;
         }
      }

      return false;
   }

   /**
    * Null until OK has led to delete or setFlag.
    */
   public ValueList getDeleted() {
      return deleted;
   }

   /**
    * Read live from the dialog document, so it includes entries from the checks as well as
    * failures from delete or setFlag.
    */
   public ValueList getDenied() {
      return getDocument().collectionValue( "Denied" );
   }

}
