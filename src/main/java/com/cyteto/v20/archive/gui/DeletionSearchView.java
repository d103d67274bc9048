/*
 * Lists documents that carry a delete flag, and lets the user clear that flag or pass them to a
 * deletion dialog. The constructor declares the view's own fields and caches the persistent
 * templates. It publishes their type names as the choice list for the type field, then lays out
 * buttons and fields. Reload runs one query per chosen template through DocumentIterator, which
 * keeps only flagged documents, then filters them by delete timestamp and free text into the
 * Documents list. Restore clears flags on the chosen documents, their forward-delete documents and
 * any flagged documents sharing a stored delete transaction; delete hands the selection to
 * DeleteSelectionDialog with a callback that reloads the list.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.DeleteFlagType;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DeletionSearchView
    extends View
{


    /**
     * The entity name of this reference also becomes the view's name in the constructor.
     */
    public static Gui5Ref REF = new Gui5Ref( "DeletionSearch" );
    public static String ICON = "database";
    public static LocalizedString CAPTION = Loc.local( "History",
        "Search marked documents" );

    /**
     * Archive container for the application, handed on to the deletion dialog.
     */
    private ArchiveManagerContainer archives;

    /**
     * Cache of the persistent templates searched here, null until getTemplates first fills it; the
     * constructor fills it through loadDocumentTypes, so restore can read the field directly.
     */
    private List< DocumentTemplate > templates = null;


    public DeletionSearchView( Application application )
    {
        super( application, REF );
        setActionListener( new ActionListenerHelper( this ) );
        archives = ArchiveManagerContainer.getInstance( application );
        Document document = getDocument();

        // The type field takes its choices from the collection that loadDocumentTypes publishes
        // under the name set on the next line.
        document.addValue( "DocumentType", (byte) 0 );
        document.setProperty( "DocumentType", "Collection",
            "DeletionSearchView_DocumentTypes" );
        document.setProperty( "DocumentType", "CaptionsCategory", "Document" );
        document.addValue( "Start", (byte) 4 );
        document.addValue( "End", (byte) 4 );
        document.addValue( "Text", (byte) 0 );
        // The result list is read-only and disabled, so its contents change only through setValue
        // in loadDocuments.
        document.addValue( "Documents", (byte) 7 );
        document.setProperty( "Documents", "UnspecifiedLinkType", true );
        document.setProperty( "Documents", "ForceReadOnlyList", true );
        document.setProperty( "Documents", "Enabled", false );

        // Must run before restore is used, because this call is what fills the templates cache.
        loadDocumentTypes();

        setComponentSpacing( 2 );
        setName( REF.getEntity() );
        setCaption( CAPTION );

        Geometry g = new Geometry();

        // The action strings match the public handlers reload, restore and delete below.
        addButton( g, "reload", "reload_i1_16.gif", null,
            "actionEvent:Reload" );
        g = g.next();

        String caption = Loc.local( "Value.Archive", "RemoveDeleteFlag" )
                .toString( application );
        addButton( g, caption, null, null, "actionEvent:Restore" );
        g = g.next();

        addButton( g, "delete", "delete_document_i1_16.gif", null,
            "actionEvent:Delete" );
        g = g.newLine();

        caption = Loc.name( "DocumentType" ).toString( application );
        ViewComponent c = addLabel( g, "lDocumentType" );
        ( (LabelComponent) c ).setCaption( caption );
        g = g.next();

        addField( g, "DocumentType" );
        g = g.newLine();

        addLabel( g, "Timespan" );
        g = g.next();

        addField( g, "Start" );
        g = g.next();

        addField( g, "End" );
        g = g.newLine();

        addLabel( g, "Freetext" );
        g = g.next();

        addField( g, "Text" );
        g = g.newLine();

        c = addLabel( g, "lDocuments" );
        caption = Loc.name( 2, "Document" ).toString( application );
        ( (LabelComponent) c ).setCaption( caption );
        g = g.next();

        addField( g, "Documents" );
    }


    /**
     * Runs the search again with the current field values.
     */
    public void reload( ActionEvent e, View sender )
    {
        loadDocuments();
    }


    /**
     * With nothing selected, every listed document is restored. For each entry the delete
     * transaction is read before the flag is cleared, because clearing first would leave nothing
     * to match related documents on. A failure on one entry is logged, and the loop goes on to the
     * next. Every document whose flag was cleared is collected in one collection document.
     */
    public void restore( ActionEvent e, View sender )
    {
        Application application = sender.getApplication();
        Datastore datastore = application.getDefaultDatastore();

        Document document = sender.getDocument();
        ValueList values = document.collectionValue( "Documents" );
        ValueList selected = values.getSelected();
        if ( selected.isEmpty() ) {
            selected = values;
        }

        CollectionDocument restored = new CollectionDocument( application );

        for ( Value v : selected ) {
            // Skips documents already restored as a sub or transaction document of an earlier
            // entry, so none is processed twice.
            if ( restored.containsDocument( v ) ) {
                continue;
            }

            try {
                Document doc = application.load( v.documentLinkValue() );

                String transaction = null;
                if ( Flags.useDeleteFlag() ) {
                    transaction = Flags.getDeleteFlag( doc );
                }

                Flags.setFlag( doc, FlagType.NOFLAG, DeleteFlagType.NOFLAG );
                restored.addDocument( doc );

                // Only the first list returned by getForwardDeleteDocuments is handled here; a
                // null list means there is nothing to restore with it.
                ValueList subValues
                        = doc.getForwardDeleteDocuments()[ 0 ];
                if ( subValues != null ) {
                    for ( Value subValue : subValues ) {
                        Document sub = application.load(
                                subValue.documentLinkValue() );
                        Flags.setFlag( sub, FlagType.NOFLAG,
                                DeleteFlagType.NOFLAG );
                        restored.addDocument( sub );
                    }
                }

                // Searches every cached persistent template, including marked and deleted
                // documents, and DocumentIterator keeps only those whose delete flag equals this
                // transaction.
                if ( transaction != null ) {
                    // search for all documents with the same transaction
                    List< Document > documents = new ArrayList<>();
                    DocumentIterator iterator = new DocumentIterator(
                            documents, transaction );
                    for ( DocumentTemplate template : templates ) {
                        Query query
                                = Query.create( false, template.getType() );
                        query.setShowMarkedDocuments( true );
                        query.setShowDeletedDocuments( true );
                        datastore.query( query, iterator );
                    }

                    // Each document sharing the transaction is cleared and added to the same
                    // collection.
                    for ( Document linked : documents ) {
                        Flags.setFlag( linked, FlagType.NOFLAG,
                                DeleteFlagType.NOFLAG );
                        restored.addDocument( linked );
                    }
                }
            }
            catch ( Exception ex ) {
                application.log( ex );
            }

        }

        loadDocuments();

        // The collection is shown only when at least one document was restored.
        if ( !restored.isEmpty() ) {
            application.showSilent( restored );
        }
    }


    /**
     * Uses the same selection rule as restore, where an empty selection means the whole list; the
     * dialog gets a callback that reloads the list.
     */
    public void delete( ActionEvent e, View sender )
    {
        Document document = sender.getDocument();
        Application application = sender.getApplication();
        ValueList values = document.collectionValue( "Documents" );
        ValueList selected = values.getSelected();
        if ( selected.isEmpty() ) {
            selected = values;
        }

        application.show( new DeleteSelectionDialog( application, ( event ) -> {
            loadDocuments();
        }, selected, archives ) );
    }


    /**
     * Builds the list once and caches it, so later calls return the same list. Non-persistent
     * templates are skipped, and the TimeTracking type is skipped while
     * BSM.deactivateTimeTracking() returns true.
     */
    private List< DocumentTemplate > getTemplates()
    {
        if ( templates == null ) {
            templates = new ArrayList<>();
            Datastore datastore = application.getDefaultDatastore();
            for ( DocumentTemplate template : Templates.getGlobalTemplates(
                datastore.getName() ) ) {
                if ( !template.isPersistent() ) {
                    continue;
                }
                if ( template.getType().equals( "TimeTracking" )
                        && BSM.deactivateTimeTracking() ) {
                    continue;
                }

                templates.add( template );
            }
        }

        return templates;
    }


    /**
     * Publishes the cached template type names as the choice list for the type field, under the
     * collection name given in the constructor.
     */
    private void loadDocumentTypes()
    {
        ValueList values = new ValueList();

        for ( DocumentTemplate template : getTemplates() ) {
            values.add( template.getType() );
        }

        application.getCollectionManager().put(
            "DeletionSearchView_DocumentTypes", values );
    }


    /**
     * With no type chosen it searches every cached template; otherwise it searches only the chosen
     * type's global template.
     */
    private void loadDocuments()
    {
        Datastore datastore = application.getDefaultDatastore();
        Collection< DocumentTemplate > types = new ArrayList<>();
        Document document = getDocument();

        String documentType = document.stringValue( "DocumentType" );
        String text = document.stringValue( "Text" );
        DateTime start = document.dateValue( "Start" );
        DateTime end = document.dateValue( "End" );
        // The end bound is shifted with add(5, 1) before use, so the after-check below compares
        // against the shifted value rather than the stored End.
        if ( end != null ) {
            end.add( 5, 1 );
        }

        if ( documentType != null ) {
            types.add( Templates.getGlobalTemplate( datastore.getName(),
                documentType ) );
        }
        else {
            types = getTemplates();
        }

        // Progress counts one step per template queried.
        ThreadInfo.start( types.size() );
        List< Document > documents = new ArrayList<>();
        QueryIterator iterator = new DocumentIterator( documents, null );
        for ( DocumentTemplate template : types ) {
            Query query = Query.create( false, template.getType() );
            query.setShowMarkedDocuments( true );
            query.setShowDeletedDocuments( true );
            // A DocumentIterator with a null value keeps every document that carries any delete
            // flag.
            datastore.query( query, iterator );
            ThreadInfo.countAndCheckForStopRequest();
        }
        ThreadInfo.stop();

        ValueList rows = new ValueList();
        Query textFilter = null;
        // A null or empty text leaves textFilter null, so no free-text filtering happens.
        if ( text != null && !text.isEmpty() ) {
            textFilter = new Query();
            textFilter.setFreetext( text );
        }

        for ( Document doc : documents ) {

            // Date bounds apply only while delete flags are in use, since the timestamp comes from
            // the flag. For example, with start at 1000 ms a timestamp of 999 ms makes before
            // true, and the document is skipped; a timestamp of exactly 1000 ms passes, because
            // before and after are strict.
            if ( ( start != null || end != null )
                    && Flags.useDeleteFlag() ) {
                long millis = Flags.getDeleteTimestamp( doc );
                Date date = new Date( millis );
                if ( start != null && date.before( start.getTime() ) ) {
                    continue;
                }
                if ( end != null && date.after( end.getTime() ) ) {
                    continue;
                }
            }

            if ( textFilter != null ) {
                if ( !textFilter.evaluateDocument( doc ) ) {
                    continue;
                }
            }

            rows.add( new Value( doc ) );
        }

        // Replaces the result list with the filtered rows.
        document.setValue( "Documents", rows );
    }


    /**
     * Query callback that gathers flagged documents into a list shared with the caller. With value
     * null it keeps any document whose delete flag is set; otherwise it keeps only those whose
     * flag equals value. It keeps nothing while delete flags are not in use.
     */
    private class DocumentIterator implements QueryIterator
    {

        private List< Document > documents;
        private String value;


        public DocumentIterator( List< Document > documents, String value )
        {
            this.documents = documents;
            this.value = value;
        }


        @Override
        public boolean iterate( Document document, boolean useAccessControl )
        {
            if ( Flags.useDeleteFlag() ) {
                String deleteFlag = Flags.getDeleteFlag( document );
                if ( deleteFlag != null ) {
                    if ( value == null || deleteFlag.equals( value ) ) {
                        documents.add( document );
                    }
                }
            }
            // Returns true for every document, whether kept or not.
            return true;
        }
    }
}
