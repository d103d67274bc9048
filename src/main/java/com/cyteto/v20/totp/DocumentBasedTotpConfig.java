/*
 * Configuration of the TOTP module read from a document; construction is handed entirely to
 * DefaultDocumentBasedModuleConfig.
 */
package com.cyteto.v20.totp;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;


public class DocumentBasedTotpConfig extends DefaultDocumentBasedModuleConfig {


    public DocumentBasedTotpConfig( Document document ) {

        super(document);

    }


}
