package com.cyteto.v20.report;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Only ties the config to a document; everything else comes from DefaultDocumentBasedModuleConfig.
 * ReportModule reads its line limits and replacements for invalid values from the document.
 */
public class DocumentBasedReportConfig extends DefaultDocumentBasedModuleConfig {

    private static final long serialVersionUID = 1L;

    public DocumentBasedReportConfig( Document document ) {
        super( document );
    }

}
