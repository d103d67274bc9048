package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.SimpleReportDefinitionAdapter;
import com.cyteto.v20.report.selection.ReportSelection;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The selection used when no stored one fits the data: the minimal report for each document type
 * of the data, all in one output format. It has no name until the user saves it under one.
 */
public class DefaultReportSelection extends ReportSelection {

    /**
     * For the document types of the links of a collection document.
     */
    public DefaultReportSelection( ReportManager reportManager, CollectionDocument reportData, OutputFormat outputFormat ) {
        super( null );
        Set<String> documentTypes = new LinkedHashSet<String>();
        for ( int i = 0; i < reportData.getDocumentCount(); i++ ) {
            DocumentLink link = reportData.getDocumentLink( i );
            if ( link != null ) {
                documentTypes.add( link.getType() );
            }
        }
        addEntries( documentTypes, outputFormat );
    }


    /**
     * For the document types of a list of documents.
     */
    public DefaultReportSelection( Application application, ReportManager reportManager, DocumentList reportData,
            OutputFormat outputFormat ) {
        super( null );
        Set<String> documentTypes = new LinkedHashSet<String>();
        for ( Document document : reportData ) {
            if ( document != null ) {
                documentTypes.add( document.getType() );
            }
        }
        addEntries( documentTypes, outputFormat );
    }


    private void addEntries( Set<String> documentTypes, OutputFormat outputFormat ) {
        for ( String documentType : documentTypes ) {
            addSelectionEntry( new SimpleReportSelectionEntry( documentType,
                    new SimpleReportDefinitionAdapter( DefaultReport.MINIMAL ), outputFormat ) );
        }
    }


    /**
     * The caption of the default selection, which lists show in brackets.
     */
    public static LocalizedString getDefaultSelectionName() {
        return new LocalizedString( "Report", "DefaultSelection" );
    }

}
