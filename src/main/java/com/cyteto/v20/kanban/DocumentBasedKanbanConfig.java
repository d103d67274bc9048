/*
 * Configuration for the Kanban module, built from a Document. All reading of the document is left
 * to the inherited constructor, so this class adds no settings of its own.
 */
package com.cyteto.v20.kanban;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * DocumentBasedModuleConfig subclass for the Kanban module.
 *
 */
public class DocumentBasedKanbanConfig
    extends DefaultDocumentBasedModuleConfig {

    private static final long serialVersionUID = 1L;



    public DocumentBasedKanbanConfig( Document document ) {

        super( document );

    }

};
