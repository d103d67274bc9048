/*
 * Collects the actions of a document view as static helpers that take a view, document or
 * application and act on them. They cover saving, deleting, duplicating, confirming field values,
 * running configured actions and templates, and showing history, figures, referrers and flyers.
 * Several actions first look for a document property (Action_<name>, HistoryAction,
 * DuplicateAction, AfterToolbarAction) that names a script for performViewAction, and use built-in
 * behaviour only when it is absent. Saving is the central path: saveView checks validity, wraps
 * the top-level save in a user transaction and retries duplicate keys with fresh auto-numbers.
 * Before that, insertWithoutBacklinks gives a new document its primary key so its sub-views can be
 * saved. The only shared state is two static flags read lazily from system properties.
 */
package com.cyteto.v20.gui.gui5.migration;

import bsh.EvalError;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.archive.DeleteProtocol;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.NoDatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QuerySpec;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.FigureInfo;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DeleteFlyerKey;
import com.cyteto.v20.document.relation.RelatedDocumentsView;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.Referrers;
import com.cyteto.v20.event2.EventContext;
import com.cyteto.v20.event2.EventManager;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureExplainer;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.SubFlyerSelectionView;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.DocumentFormatingContext;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.history.HistoryCleanup;
import com.cyteto.v20.history.HistoryView;
import com.cyteto.v20.history.TextHistoryManager;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.stateflow.StateChangeDialog;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.templating.velocity.impl.FileTemplateAdapter;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.workflow.eventlog.gui.DocumentRelatedEventLogView;
import com.cyteto.v20.workflow.gui.DocumentRunningWorkflows;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

public class Migration {

    /**
     * Lazily filled caches of system properties; null means the property has not been read yet,
     * after which the first read value is kept for the life of the class.
     */
    private static Boolean supportRelayout;
    private static Boolean considerConditionsForRelayout;

    /**
     * Save a view
     * @return false if saving failed, e.g. because the data cannot be stored in
     *         the datastore
     */
    public static boolean saveView( SaveView saveView, boolean saveSubViews ) {
        // Delegates with saveWithNewAutoNumber false, so a duplicate key on a new document is
        // reported as an error instead of being retried with new auto-numbers; only the internal
        // save started by insertWithoutBacklinks enables that retry.
        return saveView( saveView, saveSubViews, false );
    }
    
    /**
     * Runs one save of the view's document and returns whether it was stored. A top-level view
     * owns the steps around the save: it notifies editors, checks validity before writing, begins
     * and commits the user transaction and refreshes other open views. A sub-view skips all of
     * these. Failure paths mark the transaction rollback-only and show an error instead of
     * throwing, so the commit below undoes writes made under it.
     */
    private static boolean saveView( SaveView saveView, boolean saveSubViews, 
                             boolean saveWithNewAutoNumber ) {

        boolean saved = false;

        Application application = saveView.getApplication();
        boolean isSubView = saveView.isSubView();

        // An edit-list document view with nothing to save counts as saved at once, before any
        // validity check or transaction; otherwise willSaveNow is called before any other step.
        if ( saveView.isEditListDocumentView() ) {
        	if ( ! saveView.needSave() ) {
        		return true;
        	}
        	else {
        		saveView.willSaveNow();
        	}
        }
        
        if ( ! isSubView ) {
            saveView.notifyEditorsOnBeforeSave();
        }

        // The document is read after notifyEditorsOnBeforeSave, so anything the editors set in
        // that call is part of this save.
        Document document = saveView.getDocument();

        if ( saveSubViews ) {

            // A new top-level document is inserted before its sub-views are saved, through a
            // nested call of this method inside insertWithoutBacklinks. If it is still not
            // persistent afterward, that insert failed and the whole save stops with false,
            // leaving the sub-views unsaved.
            if ( ! isSubView ) {
                if ( ! document.getChangeState().isPersistent() ) {
                    insertWithoutBacklinks( saveView );

                    if ( document.getChangeState().notPersistent() ) {

                        return false;
                    }
                }
            }

            // Sub-views are saved after the parent has a key, and before the parent's own validity
            // check and final save below.
            saveView.saveSubViews();
        }

        if ( !isSubView ) {

            // Refresh the validity
            document.setValidity( null );

            // Validity is cleared before saveEditors and read again after it, so the check covers
            // whatever the editors changed; a result that is not saveable returns false before any
            // transaction is begun.
            saveView.saveEditors();

            DocumentValidity validity = document.getValidity( false );
            if ( validity != null ) {
                saveView.showValidity( validity, false );
                if ( ! validity.isSaveable() ) {
                    return false;
                }
            }
        }

        try {
            Datastore datastore = null;
            // The datastore stays null only for a null document; a sub-view without a datastore
            // skips the save step below entirely.
            if ( document != null ) {
                datastore = document.getDatastore();
            }

            UserTransaction transaction = application.getUserTransaction();

            // Only the top-level call begins and later commits a transaction; a sub-view call does
            // neither.
            if ( ! isSubView ) {
                transaction.begin();
            }

            // Edit-list views also save documents that are not currently shown, and receive the
            // transaction so those writes can take part in it.
            if ( saveView.isEditListView() ) {
                saveView.saveInvisibleDocuments( transaction );
            }

            if ( isSubView && ( datastore == null ) ) {
                // do nothing
            }
            else {
                // Both values are captured before saving: update tells fireCallback whether an
                // already stored document was updated rather than inserted, which save would
                // otherwise change, and changedFields drives the text history after a successful
                // save.
                Set<String> changedFields = document.getChangedFields();

                boolean update =
                            document.getChangeState().isPersistent();

                try {
                	
                	// An edit-list row whose change state needs no save counts as saved without
                	// writing; any other document first gets its pending auto-numbered keys and is
                	// then saved with save(false).
                	if ( saveView.isEditListDocumentView() && ! document.getChangeState().needSave() ) {
                		saved = true;
                	}
                	else {
	                	document.autoNumberKeys();
	                    saved = document.save( false );
                	}

	                // The validity after the save is shown in the parent table when the view
	                // reuses it; otherwise it is shown in the view itself only outside gui5.
	                DocumentValidity validity = document.getValidity();

	                if ( saveView.reuseParentTable() ) {
	                    saveView.getParentViewTag().showValidity(
	                            validity, document, true );
	                }
	                else {
	                    if ( ! application.gui5() ) {
	                        saveView.showValidity( validity, false );
	                    }
	                }

	                // When save(false) fails but the validity reports the value 1, the document is
	                // saved again with save(true) and a 'Document was saved' message follows; any
	                // other validity value, or none, leaves saved false.
	                if ( ! saved ) {
	                    if ( validity != null ) {
	                        if ( validity.getValidity() == 1 ) {
	                            saved = document.save( true );

	                            saveView.showMessage(
	                                    application.getCaption( "System",
	                                            "Document was saved" ) );
	                        }
	                    }
	                }

	                // Text history and figures are updated only after a successful save, and
	                // figures only for persistent documents that have them; registerView and
	                // fireCallback come last, after the recalculation.
	                if ( saved ) {
	                    updateTextHistory( document, changedFields, application );

	                    // Recalculate figures
	                    if ( document != null ) {
	                        if ( document.getChangeState().isPersistent() ) {
	                            if ( document.hasFigures() ) {
	                                document.recalculateFigures(
	                                               new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), true, true );
	                            }
	                        }
	                    }

	                    saveView.registerView();
	                    saveView.fireCallback( update );

	                }
	                else {
	                    // A refused save leaves the transaction rollback-only, so the top-level
	                    // commit discards the writes made under it, such as those of invisible
	                    // edit-list documents.
	                    transaction.setRollbackOnly();
	                }
                }
                catch ( DuplicateKeyException ex ) {

                    // Only a document that was being inserted can recover from a duplicate key by
                    // drawing new auto-numbers; a duplicate on an update is logged and reported as
                    // it is.
                    if ( document.getChangeState().notPersistent() ) {

                        try {
                            boolean documentHasAutoNumber = false;
                            // Each field that is a key, or is marked Unique or FieldUnique and
                            // holds a value, gets a fresh auto-number if it has one. Example: a
                            // new document whose auto-numbered key collided draws the next number,
                            // documentHasAutoNumber becomes true and a retry can succeed; a
                            // colliding key typed by hand draws nothing and ends in the plain
                            // duplicate-key error.
                            for ( int f = 0; f < document.size(); f++ ) {
                                boolean fieldUnique = false;
                                Value uniqueProperty = document.getProperty( f, FieldProperty.Unique );
                                Value fieldUniqueProperty = document.getProperty( f, FieldProperty.FieldUnique );
                                if ( J.notNull( uniqueProperty ) && uniqueProperty.booleanValue() 
                                        || J.notNull( fieldUniqueProperty ) && fieldUniqueProperty.booleanValue() ) {
                                    fieldUnique = true;
                                }
                                if ( document.isKey( f ) || 
                                        fieldUnique && ! document
                                              .getValue( f ).isNull() ) {
                                    if ( document.hasAutoNumber( f ) ) {
                                        document.autoNumber( f );
                                        documentHasAutoNumber = true;
                                    }
                                }
                            }
                            if ( documentHasAutoNumber ) {
                                LocalizedString message = Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore; new keys were generated" );
                                // The retry goes through the public overload, which passes false,
                                // so a second collision is reported instead of retrying again. The
                                // new-keys message appears only if the retry made the document
                                // persistent.
                                if ( saveWithNewAutoNumber ) {
                                    saveView( saveView, false );

                                    if ( document.getChangeState() 
                                              .isPersistent() ) {
                                        saveView.showMessage( message.toString( application ) );

                                    }
                                }
                                else {

                                    // Outside that nested save the new numbers stay in the
                                    // document, but this save is rolled back and the user is told,
                                    // after the localized 'Error: ' prefix, that new keys were
                                    // generated.
                                    transaction.setRollbackOnly();
                                    application.log( ex );
                                    String error = 
                                        Loc.error( "Error" ).toString( application ) + ": ";
                                    saveView.showError( Loc.prepend( error, message ) );

                                }
                            }
                            else {
                                // No key field had an auto-number to redraw, so the collision
                                // cannot be resolved here.
                                transaction.setRollbackOnly();
                                saveView.showError( Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore" ) );
                            }
                        }
                        catch ( NumberExceededException ex2 ) {
                            // The three catches cover failures while drawing new numbers; each
                            // rolls back and shows an error, and only NumberExceededException is
                            // not logged.
                            transaction.setRollbackOnly();
                            saveView.showError( Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore; new keys could not be generated: Autonumber exceeded" ),
                                    ex2 );

                        }
                        catch ( AutoNumberException ex2 ) {
                            transaction.setRollbackOnly();
                            application.log( ex2 );
                            saveView.showError( Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore; new keys could not be generated" ),
                                    ex2 );

                        }
                        catch ( DatastoreException ex2 ) {
                            transaction.setRollbackOnly();
                            application.log( ex2 );
                            saveView.showError( Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore; new keys could not be generated" ), 
                                    ex2 );

                        }
                    }

                    else {
                        transaction.setRollbackOnly();
                        application.log( ex );
                        saveView.showError( Loc.error( "Document with the same key is already stored in " 
                                        + "the datastore" ), ex );
                    }
                }
                catch ( ConstraintViolationException ex ) {
                    // The violation is mapped to fields by SqlUtils; each caption is appended
                    // after 'Likely concerned fields' with ', ' in front. Example: two concerned
                    // fields give '... Likely concerned fields, Name, City'. When no field is
                    // found, the SQL state, vendor code and system message are shown instead, and
                    // only in that case is the exception logged.
                    transaction.setRollbackOnly();
					String sqlState = ex.getSQLState();
                    int vendorCode = ex.getVendorCode();
                    String systemMessage = ex.getSystemMessage();
                    LocalizedString errorMessage = 
                        Phrase.cannotSave( Loc.name( "Document" ) );
                    List<String> concernedFields = 
                          SqlUtils.findConcernedFields( ex, document );
                    if ( concernedFields.size() > 0 ) {
                        errorMessage.append( Loc.system(
                                "Likely concerned fields" ) );
                        for ( int i = 0; i < concernedFields.size(); i++ ) {
                            String fieldName = concernedFields.get( i );
                            errorMessage.append( ", ", 
                                   document.getCaption( fieldName ) );
                        }
                    }
                    else {
                        application.log( ex );
                        errorMessage.append( 
                            Loc.error( 
                                "Database constraint violated. (" 
                                + "SQLCode=$0, Vendor code=$1, System message=$2)", 
                                          sqlState, vendorCode,
                                          systemMessage ) );
                    }
                    saveView.showError( errorMessage, ex );
                }
                catch ( DataNotFoundException ex ) {
                    transaction.setRollbackOnly();
                    application.log( ex );
                    saveView.showError( 
                            Loc.error( 
                                "Document not found in datastore" ), ex );
                }
                catch ( NoDatastoreException ex ) {
                    transaction.setRollbackOnly();
                    saveView.showError( Loc.error( "Document has no datastore" )
                                     .append( "<br>", ex ), ex );
                }
                catch ( DatastoreException ex ) {
                    transaction.setRollbackOnly();
                    saveView.showError( 
                            Loc.error( "DATASTORE_ERROR" )
                                     .append( "<br>", ex ), ex );
                }
                catch ( ApplicationException ex ) {
                    // Any other application failure also rolls back; its localized message is
                    // shown untranslated after the generic caption.
                    transaction.setRollbackOnly();
                    saveView.showError( 
                            Loc.error( "Error saving the document" )
                               .append( ":<br>", Loc.untranslated(
                                    ex.getLocalizedMessage( application ) ) ),
                            ex );
                }
            }

            if ( ! isSubView ) {
                // Commit transaction

                try {
                    // A RollbackException is the expected outcome after setRollbackOnly, so it is
                    // swallowed; heuristic outcomes are only logged.
                    transaction.commit();
                }
                catch ( RollbackException ex ) {
                    // Obviously rolled back!
                }
                catch ( HeuristicMixedException ex ) {
                    application.log( ex );
                }
                catch ( HeuristicRollbackException ex ) {
                    application.log( ex );
                }
            }
        }
        catch ( NotSupportedException ex ) {
            // Failures of the transaction manager in begin or commit are shown as fatal; saved
            // keeps whatever value it had reached.
            application.show( ex, "Fatal error: TransactionManager failed" );
        }
        catch ( SystemException ex ) {
            application.show( ex, "Fatal error: TransactionManager failed" );
        }

        // Edit-list views are redisplayed on every path that reaches here, failed saves included;
        // only the early returns above skip it.
        saveView.redisplayEditListViews();

        if ( !isSubView ) {
            // Update other all open views of this document
            saveView.updateOpenViews();
        }

        return saved;
    }

    /**
     * Adds a text history entry for each changed field whose TextHistory property is greater than
     * zero and whose current value is not null; fields without the property, with 0, or emptied by
     * the save get no entry.
     */
    private static void updateTextHistory( Document document, Set<String> fields, 
                                    Application application ) {

        TextHistoryManager manager = TextHistoryManager.getInstance(
                                                    application );
        for ( String field : fields ) {
            Value textHistory = document.getProperty( field, "TextHistory" );
            if ( textHistory != null ) {
                if ( textHistory.intValue() > 0 ) {
                    Value text = document.getValue( field );
                    if ( ! text.isNull() ) {
                        manager.addHistory( document, field, text );
                    }
                }
            }
        }
    }

    private static void insertWithoutBacklinks( SaveView saveView ) {
        // Backlinks can't be saved because they point to a document that is
        // not saved and thus has no primary key. So we remove them, then save
        // the document again and then restore them. If afterwards one or more
        // links to other documents is still present, we assume that the
        // insertion was successful and keep them. Otherwise we assume that
        // the insertion was rolled back and we restore them. Of course we still
        // could try to roll back also the other document, but this gets rather
        // complicated, particularly if there are recursive backlinks (e.g.
        // employee boss field).

        Document document = saveView.getDocument();
        // Holds a copy of each cleared backlink value, keyed by field name, so it can be put back
        // after the insert.
        Map<String, Value> savedBacklinks = new HashMap<String, Value>();
        for ( DocumentField field : document.getFields() ) {
            String fieldName = field.getName();
            // Only backlink fields that hold a value and whose linked documents are all unsaved or
            // unloadable are cleared; a field pointing at an already stored document keeps its
            // value through the insert.
            if ( J.notNull( field.getProperty( FieldProperty.BackLink ) ) ) {

                if ( ! document.getValue( fieldName ).isNull() &&
                        allowBackLinkRemoval( document, fieldName ) ) {

                    savedBacklinks.put( fieldName,
                            new Value( document.get( fieldName ) ) );
                    // The field is replaced by new Value(field.getType()), which keeps the field's
                    // type for the save.
                    document.set( fieldName, new Value( field.getType() ) );
                }
            }
        }
        try {
            // Saves without sub-views and with saveWithNewAutoNumber true, so a key collision on
            // this first insert is retried once with fresh auto-numbers.
            saveView( saveView, false, true );
        }
        finally {
            // Runs even if the nested save throws. Example: a backlink list that held two links is
            // cleared for the insert; if collectionValue still gives null or size 0 afterward, the
            // two saved links are put back.
            for ( String fieldName : savedBacklinks.keySet() ) {
                ValueList collectionAfterSave =
                                        document.collectionValue( fieldName );
                if ( collectionAfterSave == null ||
                        collectionAfterSave.size() == 0 ) {

                    document.set( fieldName, savedBacklinks.get( fieldName ) );
                }
            }
        }
    }

    /**
     * Decides per field: a single document link is checked directly, and a value list whose
     * default type is a document link is allowed only if every entry is. Example: a list with one
     * unsaved and one stored document yields false, so the field keeps its value. An empty value
     * or any other type leaves the default true.
     */
    private static boolean allowBackLinkRemoval( Document document, String fieldName ) {
        boolean allow = true;
        Application application = document.getApplication();
        int index = document.getIndex( fieldName );
        byte type = document.getType( index );
        if ( ! document.getValue( index ).isNull() ) {
            // 8: document link, 7: value list
            if ( type == 8 ) {
                DocumentLink link = document.documentLinkValue( index );
                allow = allowBackLinkRemoval( application, link );
            }
            else if ( ( type == 7 ) &&
                    ( document.getDefaultType( index ) == 8 ) ) {

                for ( Value link : document.collectionValue( index ) ) {
                    allow = allow &&
                            allowBackLinkRemoval( application,
                                    link.documentLinkValue() );
                }
            }
        }
        return allow;
    }

    /**
     * Uses the document returned by checkDocument when there is one, otherwise loads it; a failed
     * load leaves it null, and a document that cannot be found counts as allowed just like an
     * unsaved one.
     */
    private static boolean allowBackLinkRemoval( Application application, DocumentLink link ) {
        Document linked = link.checkDocument();
        if ( linked == null ) {
            try {
                linked = application.load( link );
            }
            catch ( BsmException ex ) {
            }
        }

        return ( linked == null ) || linked.getChangeState().notPersistent();
    }

    /**
     * Deletion goes through DeleteSelectionDialog with a one-entry list holding this view's
     * document; the WaitForDeleteDialog listener closes the view only if the dialog reports that
     * document as deleted.
     */
    public static void delete( View view, ArchiveManagerContainer archives ) {
        WaitForDeleteDialog waitForDialog =
                        new WaitForDeleteDialog( view );

        Application application = view.getApplication();
        ValueList toDelete = new ValueList( application );
        toDelete.add( new Value( new DocumentLink( view.getDocument() ) ) );
        application.show( new DeleteSelectionDialog(
                        application, waitForDialog, toDelete, archives ) );
    }

    /**
     * Runs the script in the document property Action_<actionName>, asking first when
     * Confirm_<shortName> is true and force is false. Returns actionName only when a confirmation
     * dialog was shown, in which case ConfirmCallback runs the action later; otherwise returns
     * null, including when the name is empty or no script is configured.
     */
    public static String performAction( String actionName,
                                        boolean force, View view,
                                        Application application ) {
        String confirmedAction = null;

        Document document = view.getDocument();

        if ( ( actionName == null ) || ( actionName.length() == 0 ) ) {
            // do nothing
        }
        else {
            Value actionValue =
                                    document.getProperty( "Action_" + actionName );
            if ( ( actionValue == null ) || (actionValue.stringValue() == null) ) {
                // do nothing
            }
            else {
                try {
                	// A name may carry a prefix ending at the first '__'; the caption, the
                	// Confirm_ property and the dispatched event use the part after it. Example:
                	// 'Sales__Approve' gives shortName 'Approve', while the script is still read
                	// from Action_Sales__Approve.
                	String shortName = actionName;
                    int keySep = actionName.indexOf( "__" );
                    if ( keySep != -1 ) {
                    	shortName = actionName.substring( keySep + 2 );
                    }
                    Value actionConfirm = document.getProperty( "Confirm_" + shortName );
                    if ( ! force && ( actionConfirm != null ) && 
                             actionConfirm.booleanValue() ) {
                        LocalizedString actionCaption = new LocalizedString( 
                                "Action", shortName );
                        LocalizedString message = new LocalizedString(
                                "System", 
                                "Please confirm performing of action '$0'",
                                actionCaption );

                        ViewDialog dialog = ViewDialog.pleaseConfirm(
                                message.toString( application ),
                                Loc.system( "YES" ).toString( application ),
                                Loc.system( "NO" ).toString( application ),
                                  new ConfirmCallback( actionValue.stringValue(),
                                  		shortName, view, application ),
                                null );
                        dialog.setUseDefaultOkCancelIcons( true );

                        // The action name is returned to mark that execution is deferred; nothing
                        // runs now, and the dialog's YES answer triggers ConfirmCallback.
                        confirmedAction = actionName;
                        view.showDialog( dialog );
                    }
                    else {
                        // Without confirmation the script runs first, and the event for shortName
                        // is dispatched only if the script did not throw.
                        application.performViewAction( view, 
                                actionValue.stringValue() );
                        EventManager.dispatch( new EventContext( document, shortName ) );
                    }
                }
                catch ( BsmException ex ) {
                    view.showError( ex,
                            Loc.error( "APPLICATION_ERROR" )
                                     .append( "<br> ",
                                        Loc.untranslated(
                                                ex.getLocalizedMessage( application )
                                                ) ).toString( application ) );
                }
                catch ( InvocationTargetException ex ) {

                    // A TransactionStoppedException wrapped by the reflective call is unwrapped
                    // and rethrown, as is a direct one below, so it reaches the caller instead of
                    // being shown as an error.
                    if ( ( ex.getTargetException() != null ) 
                            && ( ex.getTargetException() instanceof TransactionStoppedException ) ) {
                        throw (TransactionStoppedException) ex.getTargetException();
                    }

                    application.log( ex.getCause() );
                    view.showError( ex,
                            Loc.error( "APPLICATION_ERROR" ).append( "<br> ",
                                    Loc.untranslated( ex.getCause() ) ).toString( application ) );
                }
                catch ( TransactionStoppedException ex ) {
                    // This catch must stay ahead of catch (Exception) so the exception is rethrown
                    // rather than displayed.
                    throw ex;
                }
                catch ( Exception ex ) {
                    application.log( ex );
                    view.showError( ex,
                            Loc.error( "APPLICATION_ERROR" )
                                     .append( "<br> ",
                                        Loc.untranslated( ex.getMessage() ) ).toString( application ) );
                }

                // The multi-select pane is hidden once a configured action was reached, whether it
                // ran, failed or only opened a confirmation dialog.
                if ( application instanceof ServletApplication ) {
                    ( (ServletApplication) application ).getMultiSelectPane().hide();
                }
            }
        }

        return confirmedAction;
    }

    public static void confirmValue( View view, Document document, String fieldname ) {
        // Treats the call as happening before commit, so the OnConfirm and AutoNumberOnConfirm
        // steps are not filtered by AutoCommit.
        confirmValue( view, document, fieldname, false );
    }

    /**
     * Handles the confirmation of one field: keeps linked date fields in order, then runs the
     * field's OnConfirm script and auto-numbers the field named by AutoNumberOnConfirm. Nothing
     * happens unless both the document's access and the field's access are at least 3.
     */
    public static void confirmValue( View view, Document document, 
                              String fieldName, boolean afterCommit ) {
        if ( document.getAccess() < 3 ) {
            return;
        }

        if ( document.getAccess( fieldName ) < 3 ) {
            return;
        }

        Value action = view.getFieldProperty( fieldName, "OnConfirm" );
        Value autoNumberOnConfirm = view.getFieldProperty( fieldName, "AutoNumberOnConfirm" );

        // Before commit both steps run; after commit AutoCommit decides. For a field with options
        // that is not a value list, an unset AutoCommit means yes; for every other field it must
        // be explicitly true. Example: a choice field without AutoCommit runs its OnConfirm after
        // commit, a field without options does not.
        boolean perform = ! afterCommit;
        byte fieldType = document.getType( fieldName );
        if ( afterCommit && ( ( action != null ) || ( autoNumberOnConfirm != null ) ) ) {
            Value autoCommit = view.getFieldProperty( fieldName, "AutoCommit" );
            if ( ( fieldType != 7 ) && view.hasOptions( fieldName ) ) {
                perform = ( ( autoCommit == null ) || autoCommit.booleanValue() );
            }
            else {
                perform = ( ( autoCommit != null ) && autoCommit.booleanValue() );
            }
        }

        // 4: date, 5: timestamp
        if ( ( fieldType == 4 ) || ( fieldType == 5 ) ) {
            // Runs whether or not perform is set. AfterDate names a partner field that is
            // overwritten with this date when it is empty or compares greater than it; BeforeDate
            // names one that is overwritten when empty or comparing less. A null date in this
            // field changes nothing.
            DateTime fieldDate = document.get( DateTime.class, fieldName );
            if ( fieldDate != null ) {
                String before = 
                    document.getProperty( String.class, fieldName, FieldProperty.AfterDate );
                if ( before != null ) {
                    DateTime beforeDate = document.get( DateTime.class, before );
                    if ( ( beforeDate == null ) || ( beforeDate.compare( fieldDate ) > 0 ) ) {
                        document.set( before, fieldDate );
                    }
                }

                String after = 
                    document.getProperty( String.class, fieldName, FieldProperty.BeforeDate );
                if ( after != null ) {
                    DateTime afterDate = document.get( DateTime.class, after );
                    if ( ( afterDate == null ) || ( afterDate.compare( fieldDate ) < 0 ) ) {
                        document.set( after, fieldDate );
                    }
                }
            }
        }

        // The script and the auto-number step are handled separately, so a failing OnConfirm still
        // lets the auto-number run; each failure is logged and shown.
        if ( perform && ( action != null ) ) {

            try {
                view.getApplication().performViewAction( view, action.stringValue() );
            }
            catch ( Exception ex ) {
                view.getApplication().log( ex );

                view.showError( Loc.error( "APPLICATION_ERROR" )
                                     .append( "<br>", ex ), ex );
            }
        }

        if ( perform && ( autoNumberOnConfirm != null ) ) {

            try {
                document.autoNumber( autoNumberOnConfirm.stringValue() );
            }
            catch ( Exception ex ) {
                view.getApplication().log( ex );

                view.showError( Loc.error( "APPLICATION_ERROR" )
                                     .append( "<br>", ex ), ex );
            }
        }
    }
    
    /**
     * The confirm button appears when either confirm property is set, or, outside gui5 only, when
     * IsLink is true; an absent IsLink counts as false.
     */
    public static boolean showConfirmButton( Document document, int index ) {
        return J.notNull( document.getProperty( index, "OnConfirm" ) )
                || J.notNull( document.getProperty( index, "AutoNumberOnConfirm" ) )
  			|| ( ! document.getApplication().gui5() 
  					&& document.getProperty( index, "IsLink", new Value( false ) ).booleanValue() );
    }

    public static void showHistory( View view, Application application ) {
        Document document = view.getDocument();
        // A HistoryAction property replaces the built-in HistoryView; an absent or null property
        // falls back to it, and script errors are shown.
        Value action = document.getProperty( "HistoryAction" );
        if ( ( action == null ) || action.isNull() ) {
            DirectoryService directoryService
                        = application.getComponentOfType( 
                                                DirectoryService.class );
            application.show( new HistoryView( application,
                    view.getDocument(), directoryService ) );
        }
        else {
            try {
                application.performViewAction( view, action.stringValue() );
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }

    /**
     * With HistoryCleanup active the deletion is delegated to it by client id and document link.
     * Otherwise every Entry in the History datastore whose Document matches is deleted one by one
     * with the 'Shredder' label; a failed delete is ignored so the remaining entries are still
     * removed.
     */
    public static void deleteHistoryWithoutLogOrFeedback( Application application, Document document ) {

        if ( HistoryCleanup.getActive() ) {

            HistoryCleanup.getInstance().deleteHistory( 
                            document.getClientId(),
                            document.createDocumentLink() );
        }
        else {
            Query query = Query.create( false, "Entry" );
            query.add( "Document", "=", new Value( document ) );

            SQLDatastore.loadAll( query );
            Datastore datastore = application.getDatastore( "History" );
            CollectionDocument entries = datastore.query( query );
            for ( Document entry : entries ) {
                try {
                    datastore.delete( entry, "Shredder" );
                }
                catch ( Exception ignore ) {
                } // ignore
            }
        }
    }

    /**
     * Deletes first, then writes the delete protocol and shows a success bubble; both follow even
     * if the fallback skipped failed entries.
     */
    public static void deleteHistory( Document document ) {

        Application application = document.getApplication();

        deleteHistoryWithoutLogOrFeedback( application, document );

        DeleteProtocol.logDeleteHistory( document );

        application.bubble(
                    Phrase.wasSuccesful(
                            Phrase.delete( Loc.name( "History" ) ) ) );
    }

    /**
     * DuplicateAction replaces the built-in copy. The built-in path copies the document, lets
     * duplicate copy linked documents, and shows the copy. If duplicate had to store the copy it
     * is shown as stored; otherwise it stays unsaved with its primary key cleared and the current
     * user as owner, and gui5 shows it through a fresh document view.
     */
    public static void createDuplicate( View view, Application application ) {

        Document document = view.getDocument();
        Value action = document.getProperty( "DuplicateAction" );
        if ( ( action == null ) || action.isNull() ) {

            try {
                Document newDocument =
                            new Document( document, false, true );

                duplicate( document, newDocument );

                if ( newDocument.getChangeState().isPersistent() ) {
                    application.showDocument( newDocument );
                }
                else {
                    newDocument.setPrimaryKey( null );
                    application.getAccessManager().setOwner( newDocument,
                                                            application.getUser() );
                    if ( application.gui5() ) {
                        View newView =
                                    application.createDocumentView( newDocument, false,
                                                                    false );
                        application.showView( newView );
                    }
                    else {
                        application.showDocument( newDocument );
                    }
                }
            }
            catch ( ApplicationException ex ) {
                application.log( ex );

                view.showError( Loc.error( "APPLICATION_ERROR" )
                                     .append( "<br>", ex.getOriginalException() ), ex );
            }
            catch ( Exception ex ) {
                application.handle( ex );
            }

        }
        else {
            try {
                application.performViewAction( view, action.stringValue() );
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }

    /**
     * Copies linked documents marked DuplicateToDuplicate into target, recursively. The first loop
     * copies plain value lists at once and collects fields whose entries must point back at the
     * new document, those with a BackLink. The second loop needs target stored, because each
     * copied child stores a link to it, so persistDuplicate saves it first if it is new.
     */
    private static void duplicate( Document source, Document target )
                                                        throws DatastoreException,
                                                                ApplicationException,
                                                                NumberExceededException,
                                                                AutoNumberException {

        boolean needSave = false;

        Application application = source.getApplication();

        Map<Integer, Value> sourceValues =
                                new HashMap<Integer, Value>();
        for ( int i = 0; i < source.size(); i++ ) {
            byte type = source.getType( i );
            // 8: document link, 7: value list
            if ( type == 8 ) {
                // A single link is taken over only when it also has a BackLink; its target field
                // is reset with setValue(i, 8) until the copied child is linked in by the second
                // loop.
                boolean duplicateToDuplicate = source.getProperty(
                                                              i,
                                                              "DuplicateToDuplicate",
                                                              new Value( false ) ).booleanValue();
                Value backlink = source.getProperty( i, "BackLink" );
                if ( duplicateToDuplicate && ( backlink != null ) ) {
                    Value value = source.getValue( i );
                    if ( ! value.isNull() ) {
                        sourceValues.put( i, value );
                        target.setValue( i, 8 );
                    }
                }
            }
            else if ( type == 7 ) {
                boolean duplicateToDuplicate = source.getProperty(
                                                              i,
                                                              "DuplicateToDuplicate",
                                                              new Value( false ) ).booleanValue();
                if ( duplicateToDuplicate ) {
                    Value value = source.getValue( i );
                    if ( ! value.isNull() ) {
                        Value backlink = source.getProperty( i, "BackLink" );
                        if ( backlink == null ) {
                            // A list without BackLink is set from Value.create(value), so the
                            // target refers to the same linked documents, which are not
                            // duplicated.
                            target.setValue( i, Value.create( value ) );
                        }
                        else {
                            sourceValues.put( i, value );
                        }
                    }
                }
            }
        }

        // Each collected field is either a single link or a list; both are handled by copying the
        // linked document, pointing its BackLink field at target, saving it and recursing into it.
        for ( Integer i : sourceValues.keySet() ) {
            Value value = sourceValues.get( i );
            String backlink = source.getProperty( i.intValue(), "BackLink" ).stringValue();

            if ( value.getType() == 8 ) {
                boolean ok = true;
                if ( target.getChangeState().notPersistent() ) {
                    ok = persistDuplicate( source, target );
                }
                if ( ok ) {
                    try {
                        Document sourceLink =
                                    application.load( value.documentLinkValue() );
                        Document targetLink =
                                    new Document( sourceLink, false, true );
                        // The child's BackLink field may be a single link or a list; a list gets
                        // target appended and keeps its other entries.
                        if ( targetLink.getType( backlink ) == 8 ) {
                            targetLink.setValue( backlink, target );
                        }
                        else {
                            targetLink.collectionValue( backlink ).add( target );
                        }
                        // Only a child copy that saved is linked into target and recursed into; a
                        // failed load of the source child is ignored and leaves the field as reset
                        // in the first loop.
                        if ( persistDuplicate( sourceLink, targetLink ) ) {
                            target.setValue( i.intValue(), new Value (
                                                                   targetLink ) );
                            needSave = true;
                            duplicate( sourceLink, targetLink );
                        }
                    }
                    catch ( BsmException ignore ) {
                    } // ignore
                }
            }

            else if ( value.getType() == 7 ) {
                boolean ok = true;
                ValueList sourceList = value.collectionValue();
                if ( target.getChangeState().notPersistent() ) {
                    ok = persistDuplicate( source, target );
                }
                if ( ok ) {
                    // Builds a new list from the child copies that saved; rows that fail to load
                    // or save are left out. Example: three rows where one fails to save give a
                    // list of two copies. The field is set even when every row failed, which
                    // leaves an empty list.
                    ValueList list = new ValueList();
                    for ( Value entry : sourceList ) {
                        try {
                            Document sourceRow =
                                        application.load( entry.documentLinkValue() );
                            Document targetRow =
                                        new Document( sourceRow, false, true );
                            if ( targetRow.getType( backlink ) == 8 ) {
                                targetRow.setValue( backlink, target );
                            }
                            else {
                                targetRow.collectionValue( backlink ).add( target );
                            }
                            if ( persistDuplicate( sourceRow, targetRow ) ) {
                                list.add( targetRow );
                                duplicate( sourceRow, targetRow );
                            }
                        }
                        catch ( BsmException ex ) {
                        } // ignore
                    }
                    target.setValue( i.intValue(), list );
                    needSave = true;
                }
            }
        }

        // target is saved again only when a field was filled from child copies.
        if ( needSave ) {
            target.save( true, false );
        }
    }

    /**
     * Makes target storable by filling each null field whose Null property is false, with nullable
     * as the default: an auto-numbered field gets a new number, any other takes the source's
     * value. It then saves with save(false) and returns that result; auto-number and datastore
     * errors go to the caller.
     */
    private static boolean persistDuplicate( Document source, Document target )
                                                    throws DatastoreException,
                                                            NumberExceededException,
                                                            AutoNumberException,
                                                            ApplicationException {

        boolean ok = false;

        for ( int j = 0; j < target.size(); j++ ) {
            if ( target.getValue( j ).isNull() ) {
                if ( ! target.getProperty( j, "Null",
                                        new Value( true ) ).booleanValue() ) {
                    if ( target.hasAutoNumber( j ) ) {
                        target.autoNumber( j );
                    }
                    else {
                        target.setValue( j, source.getValue( j ) );
                    }
                }
            }
        }

        ok = target.save( false );

        return ok;
    }
    
    /**
     * Replaces the clipboard content with a single link to this document and answers with a
     * no-reload reply carrying the clipboard and a 'was copied' info message.
     */
    public static void copy( View view, Application application ) {
        application.getClipboard().clear();
        application.getClipboard().add( new Value( new DocumentLink( view.getDocument() ) ) );
        application.setActionReply( new ActionReply( ReloadInfo.NoReload, 
        		Loc.phrase( "$0 was copied", Loc.name( "Document" ) ).toString( application ), Severity.Info,
                                                         application.getClipboard() ) );
    }

    public static void flyer( View view ) {
        Application application = view.getApplication();

        Document document = view.getDocument();
        Flyer flyer = (Flyer) application.getModule( "Flyer" );
        if ( flyer != null ) {
            try {
                // The ACL lookup for the DeleteFlyerKey of this document type runs before anything
                // is shown; any exception, from it or from the flyer module, is shown to the user.
                // Nothing happens when no Flyer module is registered.
                application.getAcl().get(new DeleteFlyerKey( document.getType() ), true );
                Folder folder = flyer.getFolder( document );
                // The sub-folder selection is used only when the emergency flag allows it and the
                // document's folder has at least one sub-folder; otherwise the folder view opens
                // directly.
                boolean showFlyerSelection = EmergencyFlags.useSubFolderSelection &&
                                                ( folder != null ) &&
                                                ( folder.getFolders( false ).length > 0 );
                if ( showFlyerSelection ) {
                    application.show(
                            new SubFlyerSelectionView( application, folder,
                                                             document.getType() ) );
                }
                else {
                    application.show( flyer.getFolderView( document ) );
                }
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }

    /**
     * Asks for a name and calls folder.getFolder(name, true) with it, then shows the selection
     * view. Null or empty input does nothing; a failure in getFolder is ignored and the selection
     * is still shown. document and folder are final for use inside the listener.
     */
    public static void subFlyer( View view ) {
        Application application = view.getApplication();

        final Document document = view.getDocument();
        Flyer flyer = (Flyer) application.getModule( "Flyer" );
        if ( flyer != null ) {
            try {
                final Folder folder = flyer.getFolder( document );
                if ( folder != null ) {
                    BSM.input( application, Loc.name( "Name" ),
                               new InputListener() {

                                   @Override
                                   public void afterInput( Value input ) {
                                       if ( ! ( ( input == null ) || input.isNull() ) ) {
                                           try {
                                               folder.getFolder( input.stringValue(),
                                                                 true );
                                           }
                                           catch ( Exception ex ) {
                                           }

                                           application.show(
                                                   new SubFlyerSelectionView(
                                                               application, folder,
                                                               document.getType() ) );
                                       }
                                   }
                               } );
                }
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }

    public static void showRelatedDocuments( View view ) {

        Application application = view.getApplication();
        Document document = view.getDocument();

        try {
            // Exceptions while building the related-documents view are shown rather than thrown.
            application.show( new RelatedDocumentsView( application,
                                                        document ) );
        }
        catch ( Exception ex ) {
            application.show( ex );
        }
    }

    /**
     * Collects referrers of the document and shows them as a search result. With 'ALL' it starts
     * from findAllReferrers and adds the results of each reference finder whose ACL the user may
     * see, skipping a finder named 'ALL'. Any other name is used only if the document has that
     * property; otherwise the result stays empty.
     */
    public static void referrer( String propertyName, Application application, Document document, MenuBar menubar ) {

        CollectionDocument allReferrers = new CollectionDocument(application);
        if ( propertyName.equals( "ALL" ) ) {
            allReferrers = Referrers.findAllReferrers( document );
            AccessControlList acl = application.getAcl();
            List<Referrers.ReferenceFinder> referenceFinders = Referrers.getReferenceFinders( document );
            for ( Referrers.ReferenceFinder finder : referenceFinders ) {
                // Only show the entry if the ACL of the reference finder is visible to the user
                if ( acl.visible( finder.getAcl(), true ) ) {
                    String name = finder.getName();
                    if ( ! name.equals( propertyName ) ) {
                        CollectionDocument referrers = findReferrersByName(name, application, document);
                        allReferrers.add( referrers, false, (byte) 1 );
                    }
                }
            }

            // Captions per entry are switched on only when the combined result mixes more than one
            // document type.
            boolean showCaption = ( allReferrers.getDocumentTypes().size() > 1 );
            allReferrers.setProperty("Entries", "ShowCaption", showCaption );
        }
        else if ( J.notNull( document.getProperty( propertyName ) ) ) {
            allReferrers = findReferrersByName( propertyName, application, document );
        }

        // Sorting runs for every case, including an empty result; if building the search view
        // fails, the error is logged and nothing is shown.
        allReferrers.sort( application.getDescriptiveSorting() );


        View searchResult = null;
        try {
            searchResult = StandardSearchAction.standardSearchResult(
            		application, allReferrers );
        } catch (ApplicationException e) {
            application.log(e);
        }

        if ( searchResult != null ) {
        	application.show( searchResult );
        }
    }

    /**
     * Reads the property's string value in one of two ways. If the name contains 'Relation', the
     * value is a relation id resolved against the document, and each link is loaded, with missing
     * documents logged and skipped. Otherwise the value is parsed as a QuerySpec and performed
     * into the collection; a parse error is rethrown as RuntimeException.
     */
    private static CollectionDocument findReferrersByName( String referrerName, Application application,
    		Document document ) {
    	
        CollectionDocument referrers = new CollectionDocument(application);
        String value = document.getProperty( referrerName ).stringValue();
        if ( referrerName.indexOf( "Relation" ) > -1 ) {
        	
        	RelationManager relationManager = RelationManager.getInstance();
        	Relation relation = relationManager.get( value );
        	// An unknown relation id or a failure while resolving is reported as fatal, naming the
        	// relation and the document.
        	if ( relation == null ) {
        		BSM.fatal( "Relation '" + value + "' not found. Used in '" + document + "'" );
        	}
        	else {
	        	
	        	Collection<DocumentLink> links = null;
	        	try {
					links = relation.resolve(document);
				} catch (Exception ex) {
					BSM.fatal( ex, 
							"Error resolving relation " + relation.getTitle() );
				}
	        	
	        	if ( J.notEmpty( links ) ) {
	        		
	        		for ( DocumentLink link : links ) {
	        		
						try {
							referrers.addDocument(application.load(link));
						} catch (DataNotFoundException e) {
						    application.log(e);
						}
					}
	        	}
        	}
        }
        else {
            QuerySpec querySpec = QuerySpec.fromString(value);
            if (querySpec != null) {
                try {
                    QuerySpec.perform(querySpec, document, referrers, application);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

        }
        return referrers;
    }


    /**
     * A newAction script given together with a view replaces the built-in behaviour. Otherwise a
     * new document is created for the field at index only when the document is already stored and
     * the field is not a back-linked single link that already holds a value; each refusal is shown
     * as an error dialog.
     */
    public static void createNew( Application application, View view,
    		Document document, int index, String newAction ) {

        if ( ( newAction != null ) && ( view != null ) ) {
            try {
                application.performViewAction( view, newAction );
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
        else if ( document != null ) {

            if ( document.getChangeState().notPersistent() ) {
                view.showDialog( new ViewDialog( (byte) 2,
                                                 application.getCaption( "Error",
                                                                         "Please save the document first" ),
                                                 null ) );
            }

            else {
                Value backLink = document.getProperty( index,
                                                        "BackLink" );
                Value value = document.getValue( index );
                if ( ( backLink != null ) &&
                        ! value.isNull() &&
                        ( value.getType() == 8 ) ) {
                    String caption = document.getDisplayName();
                    String link = application.getCaption(
                                                        value.documentLinkValue() );
                    view.showDialog(
                            new ViewDialog( (byte) 2,
                                                application.getCaption( "Error",
                                                                        "$0 is already linked to $1",
                                                                        caption, link ),
                                                null ) );
                }
                else {
                    try {
                        application.show( document.createNew( index ) );
                    }
                    catch ( ApplicationException ex ) {
                        application.show( ex );
                    }
                }
            }
        }
    }

    public static void recalculateFigures( final Application application, Document document, boolean recalculateAll ) {
    	// Shows details by default, still subject to the system property checked in the overload.
    	recalculateFigures( application, document, recalculateAll, true );
    }
    
    /**
     * recalculateAll uses an age definition built from 0.0 instead of the view-display mode used
     * otherwise. The explanation log is collected only when showDetails is true and
     * bsm.figures.viewAction.showExplanation is true, default false; after the run the user is
     * asked whether to see it, and YES shows it as HTML.
     */
    static public void recalculateFigures( final Application application, Document document, boolean recalculateAll, boolean showDetails ) {

        FigureAgeDefinition age = recalculateAll ? new FigureAgeDefinition( 0.0d ) :
                new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );
        FigureExplainer explainer = null;
        if ( showDetails && Value.toBoolean( System.getProperty( "bsm.figures.viewAction.showExplanation", "false" ) ) ) {
            explainer = application.currentTransaction().getFigureExplainer();
            explainer.startLocaLogging();
        }
        
        // Starts with an empty visited set; the root document's own link is not in it, so a child
        // linking back to the root reaches it once more.
        recalculateFiguresDeep( document, age, new HashSet<Value>() );

        // The figure age is set on the root document only after the whole tree has been
        // recalculated.
        FigureInfo.setMaxFigureAge( document );

        if ( explainer != null ) {
        	final MemoryLog log = explainer.getLocalLog();
        	BSM.answer( application, Phrase.hasFinished(
        			Loc.tooltip( "Recalculate figures" ).append( "", 
        					"." )
        			.append( Phrase.show( Loc.name( "Details" ) )
        					.append( "", "?" ) ) ), new AnswerListener() {
		
						@Override
						public void afterAnswer(BSM.Answer answer) {
							if ( answer == BSM.Answer.YES ) {
								application.showMessage( 
										log.toHtml( application, 100000 ).toString() );
							}
						}
		
			}, BSM.Answer.YES, BSM.Answer.NO );
        }
    }

    /**
     * Calculate figures for document and all sub and collection documents
     * @param document
     * @param age               age definition
     * @param calculated        links of documents already calculated
     */
    static private void recalculateFiguresDeep( Document document,
            							FigureAgeDefinition age, Set<Value> calculated ) {
    	
    	// Checked at each level of the recursion, so a long deep recalculation can be stopped
    	// between documents.
    	ThreadUtils.checkForStopRequest();
    	
        Application application = document.getApplication();
        // Only fields with RecalculateFigures true are followed. calculated holds each followed
        // link, so a document reached by several paths or through a cycle is recalculated once.
        // Children are handled before the document itself, which is recalculated last.
        for ( DocumentField field : document.getFields() ) {
        	
        	Value property = field.getProperty("RecalculateFigures");
			boolean recalculateFiguresDeep = ( property != null ) && property.booleanValue();
        	
			property = field.getProperty( "ReloadSubViewDocuments" );
			boolean reloadSubViewDocuments = ( property != null ) && property.booleanValue();
			
			
			if ( recalculateFiguresDeep ) {
	            Value value = document.getValue(field.getName());
	            // 8: document link, 7: value list
	            if ( value.getType() == 8 ) {
	                try {
	                	
	                	// A link whose document no longer exists is skipped; it stays in
	                	// calculated, so it is not tried again.
	                	if ( ! calculated.contains( value ) ) {
	                		calculated.add( value );
	                		Document sub = 
	                            application.load( value.documentLinkValue() );
	                		recalculateFiguresDeep( sub, age, calculated );
	                	}
	                }
	                catch ( DataNotFoundException ignore ) {
	                } // ignore
	            }
	            else if ( value.getType() == 7 ) {
	                for ( Value link : value.collectionValue() ) {
	                    try {
	                    	if ( ! calculated.contains( link ) ) {
	                    		calculated.add( link );
	                    		Document sub = 
	                                application.load( link.documentLinkValue() );
	                    		recalculateFiguresDeep( sub, age, calculated );
	                    		// Only list entries honour ReloadSubViewDocuments; every open view
	                    		// of an entry's document reloads it after the entry is
	                    		// recalculated.
	                    		if ( reloadSubViewDocuments ) {
	                    			Set<View> views = application.getViewManager().getViewsForDocument( 
	                    				link.documentLinkValue() );
	                    			for ( View view : views ) {
	                    				view.getDocument().reload();
	                    			}
	                    		}
	                    	}
	                    }
	                    catch ( DatastoreException ignore ) {
	                    } // ignore
	                }
	            }
			}
        }

        // The time of this document's own recalculation is logged only at debug level 2.
        long time = System.currentTimeMillis();
        document.recalculateFigures( age, true, true );
        if ( application.debug() == 2 ) {
            application.log( "recalculate figures: " + document + " (" + 
                                    ( System.currentTimeMillis() - time ) + " ms)" );
        }
    }


    /**
     * Lists every figure result of the document in a report with field caption, figure id,
     * timestamp, age and localized value.
     */
    public static void showFigures( Document document ) {

        Application application = document.getApplication();

        long now = System.currentTimeMillis();
        SimpleReport report =
                         new SimpleReport( Loc.name( "Figures" ).toString (application ), application );
        report.addColumn( "Field", (byte) 0 );
        report.addColumn( "Figure", (byte) 0 );
        report.addColumn( "Timestamp", (byte) 5 );

        report.addColumn( "Age", (byte) 0 );
        report.addColumn( "Value", (byte) 0 );

        ReportDefinition definition = report.getReportDefinition();
        definition.setShowTitle( false );

        for ( Map.Entry<Integer, Result> entry : FigureInfo.getAllFigureResults(
                                                          document ).entrySet() ) {

            int index = entry.getKey().intValue();
            Result result = entry.getValue();
            // The age from getAge(now) is split into whole hours and minutes and printed as hh:mm
            // with leading zeros: 2.5 gives '02:30', 0.1 gives '00:06', and 125.25 gives '125:15'.
            double a = result.getAge( now );
            int h = (int) a;
            int m = (int) ( ( a - h ) * 60 );
            StringBuilder duration = new StringBuilder();
            if ( h < 10 ) {
                duration.append( "0" );
            }
            duration.append( h ).append( ":" );
            if ( m < 10 ) {
                duration.append( "0" );
            }
            duration.append( m );

            String value =
                           document.getLocalizedValue( index, 
            		   			result.getValue().getValue() );

            report.addValue( "Field", document.getCaption( index ) );
            report.addValue( "Figure", result.getId().getFigureId().toString() );
            report.addValue( "Timestamp", result.getValue().getTimestamp() );

            report.addValue( "Age", duration.toString() );

            report.addValue( "Value", value );
            report.finishRow();
        }

        report.showReport( application, OutputFormat.LIST );
    }

    public static void showAdditionalInformation( Application application, View view ) {

        Document document = view.getDocument();
        try {
            // getAdditionalInformation(true) may return null, in which case nothing is shown.
            Document additionalInformation = document.getAdditionalInformation( true );
            if ( additionalInformation != null ) {
                application.showDocument( additionalInformation );
            }
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
            view.showError( Loc.error( "APPLICATION_ERROR" )
                                 .append( "<br>", ex.getOriginalException() ),
                             ex );
        }
    }

    public static void eventLog( Document document ) {
        // Constructing the view is the whole action; the instance is not kept here.
        new DocumentRelatedEventLogView( document ) ;
    }

    public static void runningBallots( Document document ) {
        // Constructing the object is the whole action; the instance is not kept here.
        new DocumentRunningWorkflows( document );
    }
    
    /**
     * Creates a new persistent mail with 'DRAFTS', adds one recipient built from this document's
     * link through the directory service, and shows the mail's document; a BsmException during
     * these steps is shown instead.
     */
    public static void mail( Application application, Document document ) {
    	
    	try {
			DirectoryService directoryService = 
					application.getComponentOfType( DirectoryService.class );
			PersistentMail mail = PersistentMail.createNew( 
					application, (byte)1, "DRAFTS" );
			mail.addRecipient( new EntityBasedExternalRecipient(
					directoryService, application.getClientId(), 
					new DocumentLink( document ) ) );
			application.show( mail.getDocument() );
		} catch (BsmException ex) {
			application.show( ex );
		}
    }

    public static void createDocument( View view ) throws ApplicationException, AccessException {
        Application application = view.getApplication();
        Document document = view.getDocument();
        // The type name comes from the current document's DocumentType field.
        String documentType = document.getValue( "DocumentType" ).stringValue();
        createDocument( application, documentType );
    }
    
    /**
     * A null or empty type does nothing. The type must be among the current user's creatable
     * documents; otherwise an AccessException carrying a no-access-to-create message is thrown to
     * the caller, not shown.
     */
    public static void createDocument( Application application, String documentType )
    		throws ApplicationException, AccessException {
        if ( documentType == null || documentType.isEmpty() ) {
            // do nothing
        }
        else {
            User user = application.getUser();
            AccessManager manager = AccessManager.getInstance();
            Set<String> creatable = user.getCreatableDocuments( manager );
            if ( creatable.contains( documentType ) ){
                Document newDocument = application.createDocument( documentType );
                application.showDocument( newDocument );
            }
            else {
            	throw new AccessException( Phrase.noAccessTo( Phrase.create( Loc.name( documentType ) ) ) );
            }
        }
    }
    
    /**
     * Rebuilds the view when its layout may have changed, unless bsm.gui.supportRelayout is false.
     * A view flagged for recreation is always rebuilt; otherwise the current layout for the
     * document is compared with oldLayoutId, and a null oldLayoutId means no comparison. Both
     * rebuild cases bypass the view cache.
     */
    public static void checkForLayoutChange( String oldLayoutId,
                                             View view ) {
        if ( ! supportRelayout() ) {
            return;
        }
        
        boolean needRelayout = false;
        boolean useCache = true;

        Application application = view.getApplication();
        Document document = view.getDocument();
        
        if ( ( document.getChangeState().notPersistent() ) ) {
       }
        
        if ( view.getRecreate() ) {
            needRelayout = true;
            useCache = false;
        }
        else if ( oldLayoutId != null ) {
            LayoutManager layoutManager =
                        LayoutManager.getInstance( application );
            String clientId = application.getClientId();
            Layout layout = layoutManager.get(clientId,
                                                                        document );
            if ( ! J.equal( oldLayoutId, layout.getId() ) ) {
                needRelayout = true;
                useCache = false;
            }
        }

        if ( needRelayout ) {
            recreateView( application, view, document, useCache );
        }
    }

    /**
     * Carries the old view's log view, open dialog and view validity over to the new view before
     * swapping the two in the application, so they survive the rebuild; only non-null items are
     * transferred. If building the view fails, the error is shown and the old view stays in place.
     */
    public static void recreateView( Application application, View oldView,
    		Document document, boolean useCache ) {
        LogView logView = oldView.getLogView();
        ViewDialog dialog = oldView.getDialog();
        DocumentValidity validity = oldView.getViewValidity();
        
        try {
            View newView =
                         application.createDocumentView( document, false, useCache );
            if ( logView != null ) {
                newView.setLogView( logView );
            }
            if ( dialog != null ) {
                newView.showDialog( dialog );
            }
            if ( validity != null ) {
                newView.setViewValidity( validity );
            }
            
            application.replace( oldView, newView );
        }
        catch ( ApplicationException ex ) {
            application.show( ex );
        }
    }
    
    private static boolean supportRelayout() {
        if ( supportRelayout == null ) {
            // Read once from bsm.gui.supportRelayout, default true, and cached in the static
            // field; later changes to the property are not seen.
            supportRelayout = Value.toBoolean( 
                    System.getProperty( "bsm.gui.supportRelayout", "true" ) );
        }
        return supportRelayout.booleanValue();
    }

    /**
     * Consider SHOW_IF in (sub)views for relayout calculation
     */
    private static boolean considerConditionsForRelayout() {
        if ( considerConditionsForRelayout == null ) {
            // Cached the same way from bsm.gui.considerConditionsForRelayout, default true.
            considerConditionsForRelayout = Value.toBoolean( 
                    System.getProperty( "bsm.gui.considerConditionsForRelayout", "true" ) );
        }
        return considerConditionsForRelayout.booleanValue();
    }

    public static void showAllStateChanges( View view, StateFlowManager stateFlowManager ) {
        Document document = view.getDocument();
        Application application = view.getApplication();
        // Only a document whose change state is exactly Saved may open the state change dialog;
        // any other state gets a request to save first.
        if ( document.getChangeState() != ChangeState.Saved ) {
            view.showDialog( 
                    new ViewDialog( (byte) 1,
                                    view.getApplication().getCaption( "System",
                                    "Please save the Document before performing Actions with it" ), null ) ); 
                          
        }
        else {
            application.show( new StateChangeDialog( stateFlowManager, document ) );
        }
    }
    
    public static void showHelp( View view ) {
        try {
        	ContextParameters parameters = new ContextParameters( view );
            // Runs scripts/ExplainDocument.java as a BeanShell class with the view as context; a
            // missing script or an evaluation error is silently ignored, so help simply does not
            // appear.
            BshUtils.runAsClass( new File( Fullname.fullname(
                                    "scripts/ExplainDocument.java" ) ), parameters );
        }
        catch ( FileNotFoundException ignore ) {
        }
        catch ( EvalError ignore ) {
        }
    }

    /**
     * Runs after a toolbar action: the AfterToolbarAction script if configured, then an event
     * named after the action if one is given, then hides the multi-select pane in the servlet GUI.
     * A script failure is logged and shown but does not stop the event.
     */
    public static void afterToolbarAction( View view, String action ) {
        Application application = view.getApplication();
        Document document = view.getDocument();
        Value afterToolbarAction = document.getProperty( "AfterToolbarAction" );
        if ( afterToolbarAction != null ) {
            try {
                application.performViewAction( view, afterToolbarAction.stringValue() );
            }
            catch ( Exception ex ) {
                application.log( ex );
                view.showError( Loc.error( "APPLICATION_ERROR" ).append( "<br>", ex ), ex );
            }
        }
        if ( action != null ) {
        	EventManager.dispatch( new EventContext( document, action ) );	
        }
        
        if ( application instanceof ServletApplication ) {
			( (ServletApplication) application ).getMultiSelectPane().hide();
		}
    }
    
    /**
     * Renders the Velocity template named by VelocityTemplate_<actionName> against the document
     * and shows the HTML under the action's caption. The context exposes the document through
     * DocumentFormatingContext plus an HtmlUtils instance as 'htmlUtils'. Any failure loading or
     * merging is only logged, so the user sees nothing.
     */
    public static void performVelocityTemplate( String actionName, View view, Application application ) {
        Document document = view.getDocument();
        Value templateName = document.getProperty( "VelocityTemplate_" + actionName );
        if ( templateName != null ) {
            VelocityComponent velocity = application.getComponentOfType( VelocityComponent.class );
            try {
				Template template = velocity.getTemplate( new FileTemplateAdapter( templateName.stringValue() ) );
				StringWriter sout = new StringWriter();
				Context context = new DocumentFormatingContext( document );
				context.put( "htmlUtils", new HtmlUtils() );
				template.merge( context, sout );
				application.showHtml( application.getCaption( "Action", actionName ), sout.toString() );
			} catch ( Exception ex ) {
				application.log( ex, "Error loading velocity template: " + templateName );
			}
        }
        else {
            application.log( "No velocity template property found: VelocityTemplate_" + actionName + " in document " + document );
        }
    }

    /**
     * Listener handed to DeleteSelectionDialog by delete; it holds the view whose document was
     * offered for deletion.
     */
    static class WaitForDeleteDialog implements ExtendedActionListener {
        private final View view;


        public WaitForDeleteDialog( View view ) {
            this.view = view;
        }

        @Override
        public void actionPerformed( ActionEvent e ) throws Exception {
            // Only the OK command is handled, and the view is closed only if its document is in
            // the dialog's deleted list, so a cancelled or failed deletion leaves it open. Closing
            // comes before the AFTER_DELETE callback.
            if ( e.getActionCommand().equals( "OK" ) ) {
                DeleteSelectionDialog dialog = (DeleteSelectionDialog) e.getSource();
                ValueList deleted = dialog.getDeleted();
                if ( deleted.find(
                               new Value( new DocumentLink( view.getDocument() ) ) ) != -1 ) {

                    view.getApplication().close( view );
                    view.fireCallback( ViewCallbackType.AFTER_DELETE );
                }
            }
        }
    }

	/**
	 * Runs a confirmed action from the dialog shown by performAction, as its unconfirmed branch
	 * does: the script, then the event named by the short action name. The callback's value is
	 * ignored, and failures, including a stopped transaction, are only logged.
	 */
	private static class ConfirmCallback implements SimpleCallback {

        private final String action;
		private final String name;
        private final View view;
        private final Application application;
        
        public ConfirmCallback( String action, String name, View view, Application application ) {
            this.action = action;
            this.name = name;
            this.view = view;
            this.application = application;
        }
        
        @Override
        public void callback( String value ) {
            try {
                application.performViewAction( view, action );
            	EventManager.dispatch( new EventContext( view.getDocument(), name ) );	
            }
            catch ( Exception ex ) {
            	application.log( ex );
            }
        }
        
    }
}
