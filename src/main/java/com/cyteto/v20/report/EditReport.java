/*
 * Builds a view in which a given list of documents of the report definition's document type can be
 * edited row by row in a grid. The constructor fills the view's own document with a read-only date
 * and an "Entries" list of the reloaded documents. It then picks grid columns from the definition
 * and lays out date, button and entry tables. The public save, reload, delete and close methods
 * take the action event and view, matching the four buttons. Each except close reaches the rows
 * through getEntries or the current selection, which differ by GUI generation: gui5, gui4 or an
 * edit-list sub view.
 */
package com.cyteto.v20.report;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class EditReport extends View {


    public EditReport( Application application, DocumentList documents,
                       ReportDefinition definition ) {

        super( application );

        setActionListener( new ActionListenerHelper( this ) );
        setComponentSpacing( 2 );
        setIcon( "folder" );
        setCaption( Loc.name( "Collection" ) );

        Document document = getDocument();
        // The view's document is cleared first, so only the fields added below exist on it.
        document.clear();
        document.setProperty( "_Height", 60 );

        // Date is disabled and set to the local time when the view is built, so it records when
        // the editor was opened.
        document.addValue( "Date", new Value( (byte) 0 ) );
        document.setProperty( "Date", "Enabled", new Value( false ) );
        document.setValue( "Date", application.getLocalTime().now() );

        // Each document is reloaded before it is listed, so the grid starts from stored values.
        ValueList entries = new ValueList();
        for( Document doc : documents ) {
            try {
                doc.reload();
                entries.add( doc );

            } catch ( DatastoreException e ) {
                // documents that cannot be reloaded are left out
            }
        }
        document.addValue( "Entries", new Value( (byte) 7 ) );
        document.setValue( "Entries", entries );
        // Restricts Entries to the definition's document type and hides the list's own new, find,
        // paste, cut and remove actions. Rows can therefore only be changed in the grid and
        // removed through the Delete button.
        document.setProperty( "Entries", "ShowListTag", false );
        document.setProperty( "Entries", FieldProperty.FullWidth, true );
        document.setProperty( "Entries", FieldProperty.AllowedDocumentType, Value.create( definition.getDocumentType() ) );
        document.setProperty( "Entries", "ImportantList", true );
        document.setProperty( "Entries", "ShowNew", false );
        document.setProperty( "Entries", "ShowFind", false );
        document.setProperty( "Entries", "ShowPaste", false );
        document.setProperty( "Entries", "ShowCut", false );
        document.setProperty( "Entries", "ShowRemove", false );

        DocumentTemplate template = application.getTemplate( definition.getDocumentType() );
        List<String> columns = new ArrayList<>();
        SessionTemplates sessionTemplates = SessionTemplates.getInstance( application );
        // A missing template stops the loop at once, leaving no columns. For each report column,
        // the field name is resolved directly when the definition is international and otherwise
        // as a localized field. Only visible columns without a formula that resolve to an index
        // are kept, under the template's own field name.
        for( int i=0; template != null && i<definition.size(); i++ ) {
            ReportColumn column = definition.get( i );
            String fieldName = column.fieldName( sessionTemplates, false );
            int realIndex = definition.getInternational() ?
                                template.getIndex( fieldName ) :
                                template.getIndexForLocalizedField( fieldName, application );
            if ( column.isVisible() &&
                    column.getFormula() == null &&
                    realIndex != -1 ) {
                columns.add( template.getName( realIndex ) );
            }
        }

        addTable( "InfoTable", new Geometry( 4, 1, 0, 0 ) );
        getTable( "InfoTable" ).setComponentSpacing( 5 );
        addField( new Geometry( 1, 1, 0, 0 ), "Date", "InfoTable" );

        addTable( "ButtonTable", new Geometry( 4, 1, 0, 1 ) );
        getTable( "ButtonTable" ).setComponentSpacing( 5 );
        // Each button sends an 'actionEvent:' command to the ActionListenerHelper installed at the
        // start of the constructor.
        addButton( new Geometry( 1, 1, 0, 0 ), null, "save_i1_16.gif", "Save", "actionEvent:Save", "ButtonTable" );
        addButton( new Geometry( 1, 1, 1, 0 ), null, "delete_document_i1_16.gif", "Delete", "actionEvent:Delete", "ButtonTable" );
        addButton( new Geometry( 1, 1, 2, 0 ), null, "reload_i1_16.gif", "Reload", "actionEvent:Reload", "ButtonTable" );
        addButton( new Geometry( 1, 1, 3, 0 ), null, "cancel_i1_16.gif", "Close", "actionEvent:Close", "ButtonTable" );

        addTable( "EntryTable", new Geometry( 4, 1, 0, 2 ) );
        getTable( "EntryTable" ).setComponentSpacing( 5 );
        FieldComponent gridField = addField( new Geometry( 4, 1, 0, 0 ), "Entries", "EntryTable" );
        generateColumnConfig( gridField, template, columns, documents );
    }


    /**
     * Turns paging controls off and shows quick search only under gui5. The page size comes from
     * the system property ListEditReportRowsPerPage, default 10: a value of 25 sets 25 rows, while
     * 0 or less leaves the ListConfig default. gui4 shows an editor grid; other generations show
     * an editable list.
     */
    private void generateColumnConfig( FieldComponent gridField, DocumentTemplate template, List<String> columns, DocumentList documents ) {

        ListConfig listConfig = new ListConfig();
        listConfig.setShowPagingControls( false );
        listConfig.setShowQuicksearch( application.gui5() );
        int rowsPerPage = Value.toInt( System.getProperty( "ListEditReportRowsPerPage", "10" ) );
        if ( rowsPerPage > 0 ) {
            listConfig.setRowsPerPage( rowsPerPage );
        }
        gridField.setListConfig( listConfig );
        if ( application.gui4() ) {
            gridField.setListStyle( ListStyle.EditorGrid );
        } else {
            gridField.setListStyle( ListStyle.Editable );
        }

        SimpleColumnConfig scc = new SimpleColumnConfig( application );

        // Each column gets a list loader whose RowLoadContext maps a grid row number back to the
        // matching document, so lookups can depend on that row. Columns with a loader force
        // loading on expand, and all columns are sortable.
        for( String column : columns ) {
            DocumentField field = template.getField( column );
            ListLoader listLoader = ListMaster.createLoader( application, field, new RowLoadContext( documents ) );
            ListColumn listColumn = new ListColumn( column, field.getCaption(), SortOrder.UNSORTED, field,
                                                    null, ColumnType.VALUE, null, false, EditorType.forField( field ), listLoader );
            listColumn.setSortable( true );
            if ( listLoader != null ) {
                listColumn.setForceLoadOnExpand( true );
            }
            scc.add( listColumn );
        }

        gridField.setColumnConfig( scc );
    }


    /**
     * Saves only entries that need it. A refused save adds the entry's validity comment in the
     * application language, and a datastore error adds a not-found phrase with the entry's display
     * name. All messages are shown together once, and the view is redisplayed in every case.
     */
    public void save(ActionEvent actionEvent, View view ) throws Exception {
        String message = "";
        for( Document entry : getEntries( view ) ) {
            try {
                if ( entry.needSave() && ! entry.save( false ) ) {
                    if ( entry.getValidity() != null ) {
                        message += entry.getValidity().getComment( application.getLanguage() ) + "\n";
                    }
                }

            } catch (DatastoreException ex) {
                message += Phrase.notFound( entry.getDisplayName() ).toString( application );
            }
        }

        if ( ! message.isEmpty() ) {
            showMessage( message );
        }

        view.redisplay( true );
    }


    /**
     * Reloads each entry and clears its validity, so errors from an earlier save no longer show.
     * Entries that fail to reload are silently kept as they are.
     */
    public void reload( ActionEvent actionEvent, View view ) throws Exception {
        for( Document entry : getEntries( view ) ) {
            try {
                entry.reload();
                entry.setValidity( null );

            } catch (DatastoreException ex) {
            }
        }

        view.redisplay( true );
    }


    public void close( ActionEvent actionEvent, View view ) throws Exception {
        view.close();
    }


    /**
     * Under gui4 the selection comes from the Entries value's selected items; otherwise it comes
     * from the selected rows of the edit-list sub view, if there is one. An empty selection shows
     * an error and returns before any dialog opens. Otherwise a DeleteSelectionDialog does the
     * deletion, and EditListActionListener removes the deleted rows from the grid afterwards.
     */
    public void delete( ActionEvent actionEvent, View view ) throws Exception {
        ValueList toDelete = new ValueList();

        if ( application.gui4() ) {
            toDelete = getDocument().collectionValue( "Entries" ).getSelected();
        } else {
            EditListView edit = getEditListView( view );
            if ( edit != null ) {
                edit.getSelection();
                for( int i=0; i<edit.size(); i++ ) {
                    if ( edit.isSelected( i ) ) {
                        toDelete.add( new Value( edit.getDocument( i, false ) ) );
                    }
                }
            }
        }

        if ( toDelete.size() == 0 ) {
            showMessage( Loc.error( "Please select at least one entry" ) );
            return;
        }

        ExtendedActionListener afterDelete = new EditListActionListener( view );
        ArchiveManagerContainer archives = ArchiveManagerContainer.getInstance( application );
        application.show(
            new DeleteSelectionDialog(
                application,
                afterDelete,
                toDelete,
                archives
            )
        );

    }


    /**
     * Collects the documents behind the grid rows. Under gui5 each link is looked up in the commit
     * buffer: links without a row view are skipped, and links whose row view has no document are
     * removed from Entries. Under gui4, links whose document check returns null are removed.
     * Otherwise the rows of the edit-list sub view are read, skipping null documents.
     */
    private List<Document> getEntries(View view) throws Exception {
        List<Document> result = new ArrayList<>();

        if (application.gui5()) {
            for (Value link : view.getFieldValue("Entries").collectionValue()) {
                Gui5EnabledView rowView = ((Gui5Application) application).getCommitBuffer().find(new Gui5Ref(link.documentLinkValue()));
                if (rowView != null) {
                    Document entry = rowView.getDocument();
                    if (entry != null) {
                        result.add(entry);
                    } else {
                        getDocument().collectionValue("Entries").remove(link);
                    }
                }
            }

        } else if (application.gui4()) {
            for (Value link : getDocument().collectionValue("Entries")) {
                Document entry = link.documentLinkValue().checkDocument();
                if (entry != null) {
                    result.add(entry);
                } else {
                    getDocument().collectionValue("Entries").remove(link);
                }
            }

        } else {
            EditListView edit = getEditListView(view);
            if (edit != null) {
                for (int i = 0; i < edit.size(); i++) {
                    Document entry = edit.getDocument(i, false);
                    if (entry != null) {
                        result.add(entry);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the first EditListView among the view's sub views, or null when there is none.
     */
    private EditListView getEditListView( View view ) {
        for( View subView : view.getSubViews( false ) ) {
            if ( subView instanceof EditListView ) {
                return (EditListView)subView;
            }
        }
        return null;
    }

    /**
     * Runs after the delete dialog closes, and only the OK command acts. It removes the dialog's
     * deleted values from Entries under gui4, or from the edit-list sub view otherwise, then
     * redisplays the view.
     */
    private class EditListActionListener implements ExtendedActionListener {

        private View view;

        public EditListActionListener( View view ) {
            this.view = view;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) throws Exception {

            if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                DeleteSelectionDialog dialog = (DeleteSelectionDialog)actionEvent.getSource();
                ValueList deleted = dialog.getDeleted();
                if ( application.gui4() ) {
                    for( int i=0; i<deleted.size(); i++ ) {
                        view.getDocument().collectionValue( "Entries" ).remove( deleted.get(i) );
                    }

                } else {
                    EditListView edit = getEditListView( view );
                    if ( edit != null ) {
                        for( int i=0; i<deleted.size(); i++ ) {
                            edit.remove( deleted.get(i) );
                        }
                    }
                }

                view.redisplay( true );
            }

        }

    }

    /**
     * Lets list loaders find the document of a grid row by its index in the documents list given
     * at construction. With three documents, rows 0 to 2 return them, and row 3 or -1 returns
     * null.
     */
    private class RowLoadContext implements LoadContext {

        private DocumentList rows;

        public RowLoadContext( DocumentList rows ) {
            this.rows = rows;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public Document getContextDocument( int gridRow ) {
            if ( gridRow >= 0 && gridRow < rows.size() ) {
                return rows.get( gridRow );
            } else {
                return null;
            }
        }
    }

}
