/*
 * Validates a password manager configuration document after the inherited checks. The entry named
 * Default must leave Role empty, every other entry must fill it, and TOTP may only be switched on
 * while the TOTP module is available.
 */
package com.cyteto.v20.access.password.document;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.totp.TotpModule;

import java.awt.event.ActionEvent;

public class BackendListener_PasswordManagerConfig
        extends DefaultTemplateActionListener {
    
    @Override
    public boolean validityChecking(ActionEvent e, Document d) {
        
        boolean r = super.validityChecking(e,d);
        
        // When an inherited check fails, the method returns at once, so none of the field errors
        // below are marked.
        if (!r) {
            
            return false;
        }
        
        else {
            
            // Collects every rule violation before returning, so the user sees all marked fields
            // together.
            boolean ok = true;
            
            if (J.equal("Default", d.stringValue("Name"))) {
                
                // must be null for Default
                
                if (J.notNull(d.get("Role"))) {
                    
                    d.markError("Role", Phrase.mustBeEmpty( Loc.name("Role") ) );
                    ok = false;
                }
            }
            else {
                
                // must be non-null for non-defaults
                
                if (J.isNull(d.get("Role"))) {
                    
                    d.markError("Role", Phrase.mustNotBeEmpty( Loc.name("Role") ) );
                    ok = false;
                }
            }
            
            if (d.hasValue("TotpActive") && d.booleanValue("TotpActive")
                    && !TotpModule.isAvailable()) {
                d.markError("TotpActive", Loc.system("Feature license expired: $0", "Totp"));
                ok = false;
            }
            
            return ok;
        }
    }
}
