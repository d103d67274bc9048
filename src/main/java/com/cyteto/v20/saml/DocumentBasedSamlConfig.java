/*
 * Wraps the module's configuration document and keeps its own reference to it, which it uses to
 * read whether a certificate should be generated.
 */
package com.cyteto.v20.saml;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedSamlConfig extends DefaultDocumentBasedModuleConfig {

    
    private Document document;
    
    /**
     * @param document Document that contains configuration.
     *
     */
    public DocumentBasedSamlConfig( Document document ) {
        
        super( document );
        
        this.document = document;
        
    }

    /**
     * Returns the "GenCert" boolean when the document holds that value, and false when it is
     * absent.
     */
    boolean shouldGenerateCertificate() {

        if ( document.hasValue( "GenCert" ) ) {
            
            return document.booleanValue( "GenCert" );
            
        }
        
        return false;
        
    }
    
}
