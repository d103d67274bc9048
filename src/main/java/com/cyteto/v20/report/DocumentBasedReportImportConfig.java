/*
 * Report import module configuration backed by a document; it passes that document to
 * DefaultDocumentBasedModuleConfig and adds nothing else.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedReportImportConfig extends DefaultDocumentBasedModuleConfig {

    private static final long serialVersionUID = 1L;

    public DocumentBasedReportImportConfig( Document document ) {
        super( document );
    }


}
