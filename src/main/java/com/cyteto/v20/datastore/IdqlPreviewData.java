package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.designer.PreviewData;

/**
 * In case report designers want to use an IDQL definition as a source, we
 * can provide PreviewData for that datastore.
 */
public class IdqlPreviewData implements PreviewData {

    private Application application;

    private Document idqlDocument;

    private String datastoreName;

    private String documentType;


    public IdqlPreviewData( Document idqlDocument ) {
        // Datastore name and document type are read from the IDQL once, here; if it does not
        // parse, both stay null and the getters return null.
        application = idqlDocument.getApplication();
        this.idqlDocument = idqlDocument;
        try {
            DocumentFinder query = Query.createFromIDQL( idqlDocument );
            datastoreName = query.getDatastore();
            documentType = query.getDocumentType();
        } catch (ParseException e) {
        }
    }


    @Override
    public String getDatastoreName() {
        return datastoreName;
    }


    @Override
    public String getDocumentType() {
        return documentType;
    }


    /**
     * This source offers no data-only preview; previews go through createView only.
     */
    @Override
    public DocumentList createData() {
        // we won't implement this, thus there is no data-only preview
        return null;
    }


    @Override
    public boolean createsView() {
        return true;
    }


    @Override
    public void createView( OutputFormat previewFormat, View reportDesigner,
                            ReportDefinition reportDefinition, Document reportDefinitionDocument ) {
        // unsaved changes within the IDQL definition don't matter at this point.

        // changes within the report definition do matter
        if (!(reportDefinitionDocument.needSave()) && !reportDesigner.hasUnsavedData( true )) {
            // Runs only when neither the report definition document nor the designer has unsaved
            // changes; the IDQL document's own unsaved state is not checked.
            try {
                // A copy of the IDQL document carries the preview format and report name, so the
                // original is left untouched.
                Document currentExecution = new Document( idqlDocument );
                currentExecution.setValue( "Format", previewFormat.toString() );
                currentExecution.setValue( "Report", reportDefinition.getName() );
                QueryManager mgr = QueryManager.getInstance( application );
                mgr.startSearch( currentExecution );
            } catch (ParseException ex) {
                // Parse errors are shown to the user instead of being thrown.
                application.show( ex );
            }
        } else {
            reportDesigner.showMessage( Loc.error( "Please save the document first" ) );
        }


    }


}
