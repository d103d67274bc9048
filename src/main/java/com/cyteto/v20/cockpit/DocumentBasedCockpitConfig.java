/*
 * Cockpit module configuration that passes the given document straight to the shared
 * document-based module configuration.
 */
package com.cyteto.v20.cockpit;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedCockpitConfig extends DefaultDocumentBasedModuleConfig {

    private static final long serialVersionUID = 1L;

    public DocumentBasedCockpitConfig(Document document) {
        super(document);
    }

}
